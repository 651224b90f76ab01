/*
 * Mutable lexer token carrying a type, its text and an optional line and column, which stay -1
 * until set. The parser and HTMLUtil use its predicates to classify tags by name without regard to
 * case.
 */
package com.valdevel.ultradoxtemplating.server.htmlparser;

public final class HTMLToken {
	private HTMLType type;
	private String text;
	private int line = -1;
	private int column = -1;

	public HTMLToken(HTMLType type) {
		this("", type);
	}

	public HTMLToken(final String text, HTMLType type) {
		this.type = type;
		this.text = text;
	}

	/**
	 * The text is the substring of input starting at offset that is length characters long.
	 */
	public HTMLToken(String input, int offset, int length, HTMLType type) {
		this(input.toCharArray(), offset, length, type);
	}

	public HTMLToken(char[] input, int offset, int length, HTMLType type) {
		this(new String(input, offset, length), type);
	}

	public HTMLType getType() {
		return type;
	}

	public String getText() {
		return text;
	}

	/**
	 * True for null, empty or whitespace-only text.
	 */
	public boolean isTextWhitespace() {
		return this.text == null || "".equals(text) || text.trim().isEmpty();
	}

	@Override
	public String toString() {
		return String.format("%s[%s]@%d:%d", getType(), getText(), this.line, this.column);
	}

	@Override
	public boolean equals(final Object obj) {
		if (obj instanceof HTMLToken) {
			final HTMLToken other = (HTMLToken) obj;
			return other.getType() == this.getType() && other.getText().equals(this.getText());
		}
		return false;
	}

	public void setType(HTMLType type) {
		this.type = type;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setLine(int line) {
		this.line = line;
	}

	public int getLine() {
	  return line;
  }

	public void setColumn(int column) {
		this.column = column;
	}

	public int getColumn() {
		return column;
	}

	/**
	 * Matches start and empty tags, never end tags.
	 */
	public boolean isTag(String tagName) {
		return isStartTag(tagName);
	}

	public boolean isStartTag(String tagName) {
		return isStartTag() && getText().equalsIgnoreCase(tagName);
	}

	public boolean isEndTag(String tagName) {
		return getType() == HTMLType.END_TAG && getText().equalsIgnoreCase(tagName);
	}

	/**
	 * Empty tags count as start tags, so isStartTag("br") is true for a self-closing br.
	 */
	public boolean isStartTag() {
		return getType() == HTMLType.START_TAG || isEmptyTag();
	}
	
	public boolean isEmptyTag() {
		return getType() == HTMLType.EMPTY_TAG;
	}
	
	public boolean isEndTag() {
		return getType() == HTMLType.END_TAG;
	}
	
	public boolean isText() {
		return getType() == HTMLType.TEXT;
	}
	
	public boolean isHeadingTag() {
		return isTag("h1") || isTag("h2") || isTag("h3") || isTag("h4") || isTag("h5") || isTag("h6");
  }
	
	/**
	 * br and div are counted as paragraph tags along with p.
	 */
	public boolean isParagraphTag() {
		return isTag("p") || isTag("br") || isTag("div");
	}
	
	public boolean isListTag() {
		return isTag("ol") || isTag("ul");
	}

}
