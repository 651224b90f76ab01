/*
 * Replaces, for this project, the maker's template engine com.valdevel.jmte, which can not be had:
 * a small working engine written from the calls the project makes.
 */
package com.valdevel.jmte.token;

public class PlainTextToken implements Token {

	private final String text;

	public PlainTextToken(String text) {
		this.text = text;
	}

	@Override
	public String emit() {
		return text;
	}
}
