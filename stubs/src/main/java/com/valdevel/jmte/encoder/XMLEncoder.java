/*
 * Replaces, for this project, the maker's template engine com.valdevel.jmte, which can not be had:
 * a small working engine written from the calls the project makes.
 */
package com.valdevel.jmte.encoder;

/** Escapes the characters that XML and HTML markup reserve. */
public class XMLEncoder {

	public String encode(String text) {
		StringBuilder encoded = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			switch (c) {
			case '&':
				encoded.append("&amp;");
				break;
			case '<':
				encoded.append("&lt;");
				break;
			case '>':
				encoded.append("&gt;");
				break;
			case '"':
				encoded.append("&quot;");
				break;
			case '\'':
				encoded.append("&#39;");
				break;
			default:
				encoded.append(c);
			}
		}
		return encoded.toString();
	}
}
