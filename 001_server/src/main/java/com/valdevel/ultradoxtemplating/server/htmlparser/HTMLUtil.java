/*
 * Helpers over a parsed AST. They collect text nodes, flatten the tree into a pre-order list,
 * write it back out as HTML or XML through a Visitor, and read and unquote attribute values. They
 * also number structural elements with location annotations and URL-decode attribute values. parse
 * builds the tree with HTMLParser over an HTMLLexer.
 */
package com.valdevel.ultradoxtemplating.server.htmlparser;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class HTMLUtil {
	private static final String XML_DECL = "<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>";
	private static final String NEWLINE = System.getProperty("line.separator");

	/**
	 * Walks the tree in pre-order; with skipWS set, text nodes whose text is null, empty or only
	 * whitespace are left out.
	 */
	public static List<AST> getAllTextNodes(AST ast, boolean skipWS) {
		List<AST> result = new ArrayList<AST>();
		if (ast.getType() == HTMLType.TEXT) {
			if (!skipWS || !ast.getToken().isTextWhitespace()) {
				result.add(ast);
			}
		}
		Iterable<AST> children = ast.children();
		for (AST child : children) {
			final List<AST> allChildTextNodes = getAllTextNodes(child, skipWS);
			result.addAll(allChildTextNodes);
		}
		return result;
	}

	/**
	 * Lists each node before its descendants and follows every START_TAG subtree with a newly
	 * created END_TAG node of the same name; EMPTY_TAG nodes get none. For example, p holding text
	 * x gives [p, x, /p].
	 */
	public static List<AST> flat(AST ast) {
		final List<AST> result = new ArrayList<AST>();
		result.add(ast);
		final Iterable<AST> children = ast.children();
		for (AST child : children) {
			final List<AST> allChildTextNodes = flat(child);
			result.addAll(allChildTextNodes);
		}

		if (ast.getType() == HTMLType.START_TAG) {
			// add extra end tags for start tags
			final String tagName = ast.getText();
			final AST extraEndTag = new AST(new HTMLToken(tagName, HTMLType.END_TAG));
			result.add(extraEndTag);
		}

		return result;
	}

	public static String toXMLString(AST ast) {
		return XML_DECL + NEWLINE + toHTMLString(ast);
	}

	public static String toHTMLString(AST ast) {
		return toHTMLString(ast, false);
	}

	/**
	 * Attribute values are written exactly as stored, with no quoting or escaping added; end tags
	 * are skipped for names HTMLParser.isEmpty reports.
	 */
	public static String toHTMLString(AST ast, boolean flat) {
		final StringBuilder html = new StringBuilder();
		ast.accept(new Visitor() {

			@Override
			public void visitAttribute(AST ast) {
			}

			@Override
			public void visitEnd(AST ast) {
				final String text = ast.getText();
				if (!HTMLParser.isEmpty(text)) {
					html.append("</").append(text).append(">");
				}
			}

			@Override
			public void visitStart(AST ast, Iterable<AST> attributes) {
				html.append('<').append(ast.getText());
				// add attrs
				for (AST attribute : attributes) {
					html.append(' ');
					final AST id = attribute.down();
					html.append(id.getText());
					final AST value = id.right();
					if (value != null) {
						html.append('=');
						html.append(value.getText());
					}
				}
				// add a slash for self closing tags
				if (ast.getType() == HTMLType.EMPTY_TAG) {
					html.append('/');
				}
				html.append('>');
			}

			@Override
			public void visitText(AST ast) {
				html.append(ast.getText());
			}

		}, flat);
		return html.toString();
	}

	public static String getAttributeValue(AST startTagNode, String attributeName, boolean noQuotes) {
		final String attributeValue = getAttributeValue(startTagNode, attributeName);
		if (noQuotes) {
			return noQuotes(attributeValue);
		}
		return attributeValue;
	}

	/**
	 * Returns the value of the first attribute whose name matches regardless of case. It returns
	 * null when there is no ATTRIBUTES child, no matching attribute, or the attribute has no
	 * value.
	 */
	public static String getAttributeValue(AST startTagNode, String attributeName) {
		String attributeValue = null;

		AST attributesTag = startTagNode.child(HTMLType.ATTRIBUTES);
		if (attributesTag != null) {
			Iterable<AST> attributes = attributesTag.children(HTMLType.ATTRIBUTE);
			for (AST attribute : attributes) {
				final AST id = attribute.down();
				final AST value = id.right();
				if (id.getText().equalsIgnoreCase(attributeName)) {
					// attributes without a value have no value node
					attributeValue = value != null ? value.getText() : null;
					break;
				}
			}
		}
		return attributeValue;
	}

	/**
	 * Drops CR and LF until the first non-whitespace character, then the regex removes line breaks
	 * that are followed only by whitespace up to the end. For example, "\n  a\n " becomes "  a ".
	 */
	public static String trimNewlines(String toBeTrimmed) {
		final StringBuilder trimmed = new StringBuilder();
		final char[] charArray = toBeTrimmed.toCharArray();
		boolean start = true;
		boolean end = false;
		for (char c : charArray) {
			if ((start || end) && (c == '\n' || c == '\r')) {
				// skip it
			} else {
				if (!Character.isWhitespace(c)) {
					start = false;
				}
				trimmed.append(c);
			}
		}
		return trimmed.toString().replaceAll("[\\r\\n]+(?=\\s*$)", "");
	}

	/**
	 * Strips one leading and one trailing quote independently, and either quote kind may be used
	 * at either end. So "'a\"" gives a, and a lone quote gives the empty string.
	 */
	public static String noQuotes(String maybeQuoted) {
		if (maybeQuoted == null || maybeQuoted.equals("")) {
			return maybeQuoted;
		} else {
			int startIndex = 0;
			int endIndex = maybeQuoted.length();
			boolean needsStripping = false;

			if (maybeQuoted.startsWith("\"") || maybeQuoted.startsWith("'")) {
				startIndex = 1;
				needsStripping = true;
			}
			if (maybeQuoted.length() >= 2 && (maybeQuoted.endsWith("\"") || maybeQuoted.endsWith("'"))) {
				endIndex = maybeQuoted.length() - 1;
				needsStripping = true;
			}

			if (!needsStripping) {
				return maybeQuoted;
			}

			return maybeQuoted.substring(startIndex, endIndex);
		}
	}

	public static AST parse(String html) {
		final HTMLLexer l = new HTMLLexer(html);
		final HTMLParser p = new HTMLParser(l);
		return p.file();
	}

	/**
	 * Keeps only nodes with an Integer annotation, i.e. those numbered by addLocationAnnotations.
	 */
	public static List<AST> filterForLocationAnnotations(List<AST> path) {
		final List<AST> newPath = new ArrayList<AST>();
		for (AST node : path) {
			if (node.getAnnotation() instanceof Integer) {
				newPath.add(node);
			}
		}
		return newPath;
	}

	/**
	 * Counters run in flat document order, and each resets the counter one level below it. A table
	 * resets rows, tr resets cells, td and headings reset paragraphs, and lists reset items, so
	 * two tables with one row each both get row 1. The order of the else-if chain decides which
	 * counter a tag matching more than one test uses.
	 */
	public static void addLocationAnnotations(AST ast) {
		int tableCounter = 0;
		int listCounter = 0;
		int listItemCounter = 0;
		int rowCounter = 0;
		int cellCounter = 0;
		int paraCounter = 0;
		int sectionCounter = 0;

		final List<AST> nodes = flat(ast);
		for (AST node : nodes) {
			// Nil nodes are skipped before any token check.
			if (node.isNil()) {
				continue;
			} else if (node.getToken().isStartTag("table")) {
				tableCounter++;
				node.setAnnotation(tableCounter);
				rowCounter = 0;
			} else if (node.getToken().isStartTag("tr")) {
				rowCounter++;
				node.setAnnotation(rowCounter);
				cellCounter = 0;
			} else if (node.getToken().isStartTag("td")) {
				cellCounter++;
				node.setAnnotation(cellCounter);
				paraCounter = 0;
			} else if (node.getToken().isParagraphTag()) {
				paraCounter++;
				node.setAnnotation(paraCounter);
			} else if (node.getToken().isHeadingTag()) {
				sectionCounter++;
				node.setAnnotation(sectionCounter);
				paraCounter = 0;
			} else if (node.getToken().isListTag()) {
				listCounter++;
				node.setAnnotation(listCounter);
				listItemCounter = 0;
			} else if (node.getToken().isStartTag("li")) {
				listItemCounter++;
				node.setAnnotation(listItemCounter);
			}
		}
	}
	
	/**
	 * '+' becomes %2B so URLDecoder keeps a literal plus instead of a space. A '%' not followed by
	 * two hex digits becomes %25 so it survives decoding. For example, a+b%zz%41 decodes to
	 * a+b%zzA. An unsupported charset is rethrown as IllegalArgumentException.
	 */
	public static void decodeAttributes(AST ast, final String charset) {
	  ast.accept(new VisitorAdaptor() {
	    @Override
	    public void visitAttribute(AST ast) {
	    	if (ast.getToken().getType() == HTMLType.ATTRIBUTE) {
		      AST id = ast.down();
		      AST value = id.right();
		      // Attributes without a value are left unchanged.
		      if (value == null) {
		        return;
		      }
		      final String encoded = value.getText();
		      try {
			      final String decoded = URLDecoder.decode(encoded.replace("+", "%2B").replaceAll("%(?![0-9a-fA-F]{2})", "%25"), charset);
	          value.setText(decoded);
          } catch (UnsupportedEncodingException e) {
	          throw new IllegalArgumentException(e);
          }
		    }
	    }
	  });
  }
}
