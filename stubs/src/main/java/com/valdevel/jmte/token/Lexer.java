/*
 * Replaces, for this project, the maker's template engine com.valdevel.jmte, which can not be had:
 * a small working engine written from the calls the project makes.
 */
package com.valdevel.jmte.token;

public class Lexer {

	/**
	 * Lexes the text of an expression, the range between "${" and "}". An empty range gives a text token.
	 */
	public Token nextToken(char[] template, int start, int end) {
		String input = new String(template, start, end - start);
		if (start >= end) {
			return new PlainTextToken(input);
		}
		String expression = input.trim();
		String[] words = expression.split("\\s+", 2);
		if (expression.equals("else")) {
			return new ElseToken();
		} else if (expression.equals("end")) {
			return new EndToken();
		} else if (words[0].equals("if") && words.length == 2) {
			boolean negated = words[1].startsWith("!");
			return new IfToken(negated ? words[1].substring(1) : words[1], negated);
		} else if (words[0].equals("foreach") && words.length == 2) {
			String[] parts = words[1].split("\\s+", 2);
			if (parts.length == 2) {
				String[] variable = parts[1].split(" ", 2);
				return new ForEachToken(parts[0], variable[0], variable.length == 2 ? variable[1] : null);
			}
		}
		return new StringToken(expression);
	}
}
