/*
 * Replaces, for this project, the maker's template engine com.valdevel.jmte, which can not be had:
 * a small working engine written from the calls the project makes.
 */
package com.valdevel.jmte.token;

/** ${foreach collection item} or ${foreach collection item separator}. */
public class ForEachToken extends ExpressionToken {

	private final String varName;
	private final String separator;

	public ForEachToken(String expression, String varName, String separator) {
		super(expression);
		this.varName = varName;
		this.separator = separator;
	}

	public String getVarName() {
		return varName;
	}

	public String getSeparator() {
		return separator;
	}

	@Override
	public String emit() {
		return "foreach " + emitExpression() + " " + varName + (separator == null ? "" : " " + separator);
	}
}
