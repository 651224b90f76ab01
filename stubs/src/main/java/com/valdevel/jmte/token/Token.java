/*
 * Replaces, for this project, the maker's template engine com.valdevel.jmte, which can not be had:
 * a small working engine written from the calls the project makes.
 */
package com.valdevel.jmte.token;

public interface Token {

	/** The text between "${" and "}" of an expression, or the text itself of a text token. */
	String emit();
}
