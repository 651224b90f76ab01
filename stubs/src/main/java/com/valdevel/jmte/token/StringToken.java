/*
 * Replaces, for this project, the maker's template engine com.valdevel.jmte, which can not be had:
 * a small working engine written from the calls the project makes.
 */
package com.valdevel.jmte.token;

/** A plain expression such as ${a.b} or ${a.b;renderer(pattern)}. */
public class StringToken extends ExpressionToken {

	public StringToken() {
	}

	public StringToken(String expression) {
		super(expression);
	}

	@Override
	public String emit() {
		return emitExpression();
	}
}
