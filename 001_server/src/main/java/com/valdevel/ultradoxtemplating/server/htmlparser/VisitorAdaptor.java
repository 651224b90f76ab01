/*
 * Visitor whose callbacks all do nothing, so subclasses such as the one in decodeAttributes
 * override only what they need.
 */
package com.valdevel.ultradoxtemplating.server.htmlparser;

public class VisitorAdaptor implements Visitor {

  @Override
  public void visitAttribute(AST ast) {
  }

  @Override
  public void visitEnd(AST ast) {
  }

  @Override
  public void visitStart(AST ast, Iterable<AST> attributes) {
  }

  @Override
  public void visitText(AST ast) {
  }

}
