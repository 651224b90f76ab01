/*
 * Callbacks for walking an AST: start tags with attributes, end tags, attributes and text.
 */
package com.valdevel.ultradoxtemplating.server.htmlparser;

public interface Visitor {
	public void visitStart(AST ast, Iterable<AST> attributes);
	public void visitEnd(AST ast);
	public void visitAttribute(AST ast);
	public void visitText(AST ast);
}
