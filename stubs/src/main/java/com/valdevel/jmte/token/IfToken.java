/*
 * Replaces, for this project, the maker's template engine com.valdevel.jmte, which can not be had:
 * a small working engine written from the calls the project makes.
 */
package com.valdevel.jmte.token;

/** ${if a}, ${if !a} or ${if a;renderer(pattern)}. */
public class IfToken extends ExpressionToken {

	private final boolean negated;

	public IfToken(String expression, boolean negated) {
		super(expression);
		this.negated = negated;
	}

	public boolean isNegated() {
		return negated;
	}

	@Override
	public String emit() {
		return "if " + (negated ? "!" : "") + emitExpression();
	}
}
