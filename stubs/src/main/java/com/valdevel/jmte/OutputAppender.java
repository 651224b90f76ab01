/*
 * Replaces, for this project, the maker's template engine com.valdevel.jmte, which can not be had:
 * a small working engine written from the calls the project makes.
 */
package com.valdevel.jmte;

import com.valdevel.jmte.token.Token;

/** Writes text to the output of a transformation. */
public class OutputAppender {

	public void append(StringBuilder output, String text, Token token) {
		output.append(text);
	}
}
