/*
 * Replaces, for this project, the maker's template engine com.valdevel.jmte, which can not be had:
 * a small working engine written from the calls the project makes.
 */
package com.valdevel.jmte;

/** An ${if}, ${foreach}, ${else} or ${end} that has no partner; the message key names the kind. */
@SuppressWarnings("serial")
public class ParseException extends RuntimeException {

	private final String messageKey;
	private final String token;

	public ParseException(String messageKey, String token) {
		super(messageKey + ": ${" + token + "}");
		this.messageKey = messageKey;
		this.token = token;
	}

	public String getMessageKey() {
		return messageKey;
	}

	public Object[] getArguments() {
		return new Object[] { "${" + token + "}" };
	}
}
