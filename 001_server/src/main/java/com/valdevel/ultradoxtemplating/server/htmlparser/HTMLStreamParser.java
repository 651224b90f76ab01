/*
 * Turns a stream of lexer tokens into one small AST node per start tag, end tag or text run,
 * without nesting elements inside one another. nextElement peeks at the next token and dispatches
 * to startTag, endTag or text, which use match to require and consume each expected token type in
 * order. A mismatch throws IllegalStateException through reportError. Tokens wait in tokenBuffer:
 * la pulls from the lexer only when the buffer is too short, and consume drops the head. The
 * tag-name token is retyped from ID to START_TAG, EMPTY_TAG or END_TAG so callers can tell them
 * apart.
 */
package com.valdevel.ultradoxtemplating.server.htmlparser;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

/**
 * Hand coded parser for well-formed HTML.
 * <p>
 * Assumes, there are no issues with tag ordering etc.
 * 
 */
public class HTMLStreamParser {
	/**
	 * The backing HTML lexer.
	 */
	private final HTMLLexer lexer;

	/**
	 * Buffer of lookahead tokens.
	 */
	private final LinkedList<HTMLToken> tokenBuffer = new LinkedList<HTMLToken>();

	/**
	 * Lowercase names of elements that have no end tag; isEmpty lowercases its argument, so "BR"
	 * and "br" both match.
	 */
	private static final Set<String> EMPTY_ELEMENTS = new HashSet<String>();
	static {
		EMPTY_ELEMENTS.add("meta");
		EMPTY_ELEMENTS.add("base");
		EMPTY_ELEMENTS.add("br");
		EMPTY_ELEMENTS.add("hr");
		EMPTY_ELEMENTS.add("img");
	}

	public static boolean isEmpty(String elementName) {
		return EMPTY_ELEMENTS.contains(elementName.toLowerCase());
	}

	public HTMLStreamParser(final String input) {
		this.lexer = new HTMLLexer(input);
	}

	public HTMLStreamParser(HTMLLexer lexer) {
		this.lexer = lexer;
	}

	/**
	 * Returns null when the next token is none of the three handled types, which callers can use
	 * as the stop signal.
	 */
	public AST nextElement() {
		final HTMLToken la = la();
		if (la.getType() == HTMLType.TEXT) {
			return text();
		} else if (la.getType() == HTMLType.TAG_START) {
			return startTag();
		} else if (la.getType() == HTMLType.END_TAG_START) {
			return endTag();
		} else {
			return null;
		}
	}

	/**
	 * Expects TAG_START, a name ID, optional attributes, then EMPTY_TAG_END or TAG_END; the node
	 * has an ATTRIBUTES child only when at least one attribute follows the name.
	 */
	public AST startTag() {
		match(HTMLType.TAG_START);
		final HTMLToken idToken = match(HTMLType.ID);
		final AST result = new AST(idToken);
		// The name token keeps START_TAG unless the self-closing branch below changes it to
		// EMPTY_TAG.
		idToken.setType(HTMLType.START_TAG);

		if (la().getType() == HTMLType.ID) {
			final AST attributes = attributes();
			result.addChild(attributes);
		}
		if (la().getType() == HTMLType.EMPTY_TAG_END) {
			consume();
			idToken.setType(HTMLType.EMPTY_TAG);
		} else {
			match(HTMLType.TAG_END);
		}
		return result;
	}

	private void reportError(final String error) {
		throw new IllegalStateException(error);
	}

	public AST attributes() {
		final AST result = new AST(new HTMLToken("attrs", HTMLType.ATTRIBUTES));
		while (la().getType() == HTMLType.ID) {
			final AST attribute = attribute();
			result.addChild(attribute);
		}
		return result;

	}

	/**
	 * A bare attribute such as checked gives one child; width=3 or width="3" gives the name plus a
	 * value child, taken from either a STRING or a bare ID token.
	 */
	public AST attribute() {
		final AST result = new AST(new HTMLToken("attr", HTMLType.ATTRIBUTE));
		final HTMLToken idToken = match(HTMLType.ID);
		if (la().getType() != HTMLType.EQ) {
			result.addChild(idToken);
		} else {
			match(HTMLType.EQ);
			result.addChild(idToken);
			if (la().getType() == HTMLType.STRING) {
				final HTMLToken stringToken = match(HTMLType.STRING);
				result.addChild(stringToken);
			} else {
				final HTMLToken valueToken = match(HTMLType.ID);
				result.addChild(valueToken);
			}
		}
		return result;
	}

	public AST text() {
		HTMLToken textToken = match(HTMLType.TEXT);
		return new AST(textToken);
	}

	/**
	 * Same shape as startTag, but it has no attributes and must end with TAG_END.
	 */
	public AST endTag() {
		match(HTMLType.END_TAG_START);
		final HTMLToken idToken = match(HTMLType.ID);
		final AST result = new AST(idToken);
		idToken.setType(HTMLType.END_TAG);
		match(HTMLType.TAG_END);
		return result;
	}

	/**
	 * Checks the type of the next token and only then consumes it, so the returned token is always
	 * of the requested type.
	 */
	private HTMLToken match(HTMLType type) throws IllegalStateException {
		final HTMLToken token = la(0);
		if (token.getType() != type) {
			reportError(String.format("Type %s required, but found %s", type.toString(),
					token.toString()));
		}
		consume();
		return token;
	}

	/**
	 * Consumes the next token.
	 */
	private void consume() {
		tokenBuffer.remove(0);
	}

	/**
	 * Obtains the ith lookahead token. Note: lookahead token by 0 is
	 * the next token to be matched.
	 * 
	 * @param la
	 *            the ith
	 * @return the ith lookahead token
	 */
	private HTMLToken la(final int la) {
		// Fills the buffer up to the requested index, e.g. la(2) on an empty buffer calls the
		// lexer three times.
		while (la >= tokenBuffer.size()) {
			tokenBuffer.add(lexer.nextToken());
		}
		return tokenBuffer.get(la);
	}

	/**
	 * Obtains the next lookahead token, i.e. the next token to be matched.
	 * 
	 * @return the lookahead token
	 */
	private HTMLToken la() {
		return la(0);
	}

}
