/*
 * Renders a String or Integer template value as text, shaped by a map of named options. format
 * first cuts a substring with the from/to options and may return a "true" or "false" test result
 * straight away. Otherwise it adds a prefix and suffix, then changes case, trims, limits length,
 * and adds breaks or wrapping, replacement, decoding and encoding. For HTML, ODT and Word it then
 * XML-escapes the text. Last, it swaps the internal break marker for the line break that the
 * constructor chose for the output format.
 */
package com.valdevel.ultradoxtemplating.server.renderer;

import com.valdevel.jmte.RenderFormatInfo;
import com.valdevel.jmte.encoder.XMLEncoder;
import com.valdevel.jmte.renderer.OptionRenderFormatInfo;
import com.valdevel.jmte.renderer.RawRenderer;
import com.valdevel.ultradoxtemplating.server.TemplateApi.RendererOutputFormat;
import com.valdevel.ultradoxtemplating.shared.SharedUtils;

import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.EncoderException;
import org.apache.commons.codec.net.URLCodec;
import org.apache.commons.lang3.StringEscapeUtils;

public class StringRenderer extends AbstractParameterRenderer<String> implements RawRenderer {
	public static final String NAME = "string";

	private static final XMLEncoder encoder = new XMLEncoder();

	// options
	private static final String UPPERCASE = "uppercase";
	private static final String LOWERCASE = "lowercase";
	private static final String CAMELCASE = "camelcase";
	private static final String TITLECASE = "titlecase";
	private static final String ELLIPSIS = "ellipsis";
	private static final String MAX_LENGTH = "max";
	private static final String TRIM = "trim";
	private static final String WRAP = "wrap";
	private static final String PRE = "pre";
	private static final String POST = "post";
	private static final String BREAK = "break";
	private static final String BEFORE = "before";
	private static final String AFTER = "after";
	/**
	 * The marker has no XML special characters, so it passes through the escaping step unchanged.
	 * Only after that step is it swapped for the real break markup, which keeps that markup from
	 * being escaped.
	 */
	private static final String INTERNAL_NEWLINE = "_NL_"; // to minimize escaping wihout forgetting what to escape
	private static final String ENCODE = "encode";
	private static final String DECODE = "decode";
	private static final String FROM = "from";
	private static final String FROM_FIRST = "fromFirst";
	private static final String FROM_AFTER_FIRST = "fromAfterFirst";
	private static final String FROM_LAST = "fromLast";
	private static final String FROM_AFTER_LAST = "fromAfterLast";
	private static final String TO = "to";
	private static final String TO_FIRST = "toFirst";
	private static final String TO_AFTER_FIRST = "toAfterFirst";
	private static final String TO_LAST = "toLast";
	private static final String TO_AFTER_LAST = "toAfterLast";
	private static final String STARTS_WITH = "startsWith";
	private static final String ENDS_WITH = "endsWith";
	private static final String CONTAINS = "contains";
	private static final String EQUALS = "equals";
	private static final String REPLACE = "replace";
	private static final String WITH = "with";

	private final String newline;
	private final RendererOutputFormat format;
	private final URLCodec urlCodec = new URLCodec("UTF-8");

	private static final Logger logger = Logger.getLogger(StringRenderer.class.getName());

	public StringRenderer(RendererOutputFormat format) {
		this.format = format;
		logger.log(Level.FINE, "Constructing string renderer with output format=" + format);
		// For Word the break closes the current text element, adds a break and reopens a text
		// element that keeps spaces. Any other format, including null, gets a plain "\n".
		if (format == RendererOutputFormat.HTML)
			this.newline = "<br>";
		else if (format == RendererOutputFormat.ODT)
			this.newline = "<text:line-break/>";
		else if (format == RendererOutputFormat.WORD)
		 this.newline = "</w:t><w:br/><w:t xml:space=\"preserve\">";
		else
			this.newline = "\n";
	}

	public RenderFormatInfo getFormatInfo() {
		// Only these five option names are reported, although format reads many more keys from the
		// parameter map.
		return new OptionRenderFormatInfo(new String[] { TRIM, UPPERCASE, LOWERCASE, CAMELCASE, WRAP });
	}

	public String getName() {
		return NAME;
	}

	@Override
	public Class[] getSupportedClasses() {
		return new Class[] { String.class, Integer.class };
	}

	@Override
	protected String parse(Object object) {
		if (object instanceof String)
			return (String) object;
		else if (object instanceof Integer) {
			// An Integer becomes its decimal text and any other type gives null.
			return String.valueOf(object);
		}
		return null;
	}

	@Override
	protected String format(String value, Locale locale, Map<String, Object> parameters, Map<String, Object> model) {

		if (value == null)
			return "";

		String substring = value;
		
		// options with parameters
		int from = -1;
		int to = -1;
		if (parameters.get(FROM) != null)
			from = Integer.valueOf(String.valueOf(parameters.get(FROM)));
		if (parameters.get(FROM_FIRST) != null)
			from = value.indexOf((String) parameters.get(FROM_FIRST));
		String fromAfterFirst = (String) parameters.get(FROM_AFTER_FIRST);
		if (fromAfterFirst != null && value.contains(fromAfterFirst))
			from = value.indexOf(fromAfterFirst) + fromAfterFirst.length();
		if (parameters.get(FROM_LAST) != null)
			from = value.lastIndexOf((String) parameters.get(FROM_LAST));
		String fromAfterLast = (String) parameters.get(FROM_AFTER_LAST);
		if (fromAfterLast != null && value.contains(fromAfterLast))
			from = value.lastIndexOf(fromAfterLast) + fromAfterLast.length();
		if (parameters.get(TO) != null)
			to = Integer.valueOf(String.valueOf(parameters.get(TO)));
		if (parameters.get(TO_FIRST) != null)
			to = value.indexOf((String) parameters.get(TO_FIRST));
		String toAfterFirst = (String) parameters.get(TO_AFTER_FIRST);
		if (toAfterFirst != null && value.contains(toAfterFirst))
			to = value.indexOf(toAfterFirst) + toAfterFirst.length();
		if (parameters.get(TO_LAST) != null)
			to = value.lastIndexOf((String) parameters.get(TO_LAST));
		String toAfterLast = (String) parameters.get(TO_AFTER_LAST);
		if (toAfterLast != null && value.contains(toAfterLast))
			to = value.lastIndexOf(toAfterLast) + toAfterLast.length();
		// Both bounds are clamped to the length, and an end before the start collapses to an empty
		// result. Example: "abcdefg" with from=5 and to=2 gives to=5 and "".
		if (from > -1 && to > -1) {
			from = Math.min(value.length(), from);
			to = Math.min(value.length(), to);
			if (to < from) 
				to = from;
			substring = value.substring(from, to);
		}
		else if (from > -1) {
			from = Math.min(value.length(), from);
			substring = value.substring(from);
		}
		else if (to > -1) {
			to = Math.min(value.length(), to);
			substring = value.substring(0, to);
		}
		// The test options return "true" or "false" at once, in this priority order, and skip
		// every later step including XML escaping.
		if (parameters.get(STARTS_WITH) != null)
			return String.valueOf(substring.startsWith((String) parameters.get(STARTS_WITH)));
		if (parameters.get(ENDS_WITH) != null)
			return String.valueOf(substring.endsWith((String) parameters.get(ENDS_WITH)));
		if (parameters.get(CONTAINS) != null)
			return String.valueOf(substring.contains((String) parameters.get(CONTAINS)));
		if (parameters.get(EQUALS) != null)
			return String.valueOf(substring.equals(parameters.get(EQUALS)));
		
		value = substring;

		// The prefix and suffix are added before the case, trim and max steps, so those steps
		// change them too.
		if (parameters.get(PRE) != null)
			value = parameters.get(PRE) + value;
		if (parameters.get(POST) != null)
			value = value + parameters.get(POST);

		// options without parameters
		if (parameters.containsKey(CAMELCASE)) {
			// For a multi-character value both underscores and spaces are treated as word
			// separators. A single character is simply upper-cased.
			if (value.length() > 1) {
				value = SharedUtils.toCamelCase(value, "_", "", true);
				value = SharedUtils.toCamelCase(value, " ", "", true);
			} else {
				value = value.toUpperCase();
			}
		}
		if (parameters.containsKey(LOWERCASE))
			value = value.toLowerCase();
		if (parameters.containsKey(UPPERCASE))
			value = value.toUpperCase();
		// Titlecase upper-cases only the first character and leaves the rest as it is.
		if (parameters.containsKey(TITLECASE)) {
			if (value.length() > 1)
				value = value.substring(0, 1).toUpperCase() + value.substring(1);
			else
				value = value.toUpperCase();
		}

		if (parameters.containsKey(TRIM))
			value = value.trim();

		// options with parameters
		if (parameters.get(MAX_LENGTH) != null) {
			// Integer.valueOf throws NumberFormatException for non-numeric text. The ellipsis goes
			// on after the cut, so the result can be longer than max. Example: "abcdef" with max 3
			// and ellipsis "..." gives "abc...".
			int maxLength = Integer.valueOf(String.valueOf(parameters.get(MAX_LENGTH)));
			if (value.length() > maxLength) {
				value = value.substring(0, maxLength);
				if (parameters.get(ELLIPSIS) != null)
					value = value + parameters.get(ELLIPSIS);
			}
		}
		// Only "before" or "after" add a marker; any other value adds nothing.
		if (parameters.get(BREAK) != null) {
			if (BEFORE.equals(parameters.get(BREAK)))
				value = INTERNAL_NEWLINE + value;
			else if (AFTER.equals(parameters.get(BREAK)))
				value = value + INTERNAL_NEWLINE;
		}
		// containsKey is used so that a bare wrap with no value still applies. Carriage returns go
		// first. An empty or missing delimiter turns each newline into a break, "space" joins the
		// lines with spaces, and any other delimiter drops the original newlines and breaks at the
		// delimiter. Example: wrap "|" on "a|b\nc" gives "a" + marker + "bc".
		if (parameters.containsKey(WRAP)) {
			String delimiter = (String) parameters.get(WRAP);
			value = value.replace("\r", "");
			if (delimiter == null || delimiter.isEmpty())
				value = value.replace("\n", INTERNAL_NEWLINE);
			else if (delimiter.equals("space")) {
				value = value.replace("\n", " ");
			} else {
				value = value.replace("\n", ""); // ignore original breaks
				value = value.replace(delimiter, INTERNAL_NEWLINE);
			}
			if (parameters.containsKey(TRIM)) {
				// trim all wrapped lines
				int i = 0;
				// Each pass trims the text on both sides of the marker. The search then resumes
				// just past the marker, counted from the trimmed left part. Example: "a " + marker
				// + " b" becomes "a" + marker + "b", and i becomes 1+4=5.
				while ((i = value.indexOf(INTERNAL_NEWLINE, i)) > -1) {
					String line = value.substring(0, i).trim();
					value = line + INTERNAL_NEWLINE
							+ value.substring(i + INTERNAL_NEWLINE.length()).trim();
					i = line.length() + INTERNAL_NEWLINE.length();
				}
			}
			logger.log(Level.INFO, "Wrapping string with delimiter=" + delimiter + ", resulting string=" + value);
		}
		
		// Replacement runs only when both replace and with are given.
		String replace = (String) parameters.get(REPLACE);
		String with = (String) parameters.get(WITH);
		if (replace != null && with != null)
			value = value.replace(replace, with);
		
		// Decoding runs before encoding, so a value can be decoded and re-encoded in one call.
		// Unknown types are ignored. If URL decoding fails, the failure is logged and the value is
		// kept as it was.
		if (parameters.get(DECODE) != null) {
			String encodingType = (String) parameters.get(DECODE);
			if (encodingType != null) {
				if (encodingType.equals("url")) {
					try {
						value = urlCodec.decode(value);
					} catch (DecoderException e) {
						logger.log(Level.WARNING, "Failed to decode value=" + value, e);
					}
				} else if (encodingType.equals("unescape")) {
					value = StringEscapeUtils.unescapeJava(value);
				} else if (encodingType.equals("csv")) {
					value = unescapeCsv(value);
				} else if (encodingType.equals("html")) {
					value = StringEscapeUtils.unescapeHtml4(value);
				} else if (encodingType.equals("xml")) {
					value = StringEscapeUtils.unescapeXml(value);
				} else if (encodingType.equals("javascript")) {
					value = StringEscapeUtils.unescapeEcmaScript(value);
				} else if (encodingType.equals("json")) {
					value = StringEscapeUtils.unescapeJson(value);
				}
			}
		}
		// If URL encoding fails, the failure is logged and the value is kept. Any type not listed
		// leaves the value unchanged.
		if (parameters.get(ENCODE) != null) {
			String encodingType = (String) parameters.get(ENCODE);
			if (encodingType != null) {
				if (encodingType.equals("url")) {
					try {
						value = urlCodec.encode(value);
					} catch (EncoderException e) {
						logger.log(Level.WARNING, "Failed to encode value=" + value, e);
					}
				} else if (encodingType.equals("escape")) {
					value = StringEscapeUtils.escapeJava(value);
				} else if (encodingType.equals("csv")) {
					value = escapeCsv(value);
				} else if (encodingType.equals("html")) {
					value = StringEscapeUtils.escapeHtml4(value);
				} else if (encodingType.equals("xml")) {
					value = StringEscapeUtils.escapeXml11(value);
				} else if (encodingType.equals("javascript")) {
					value = StringEscapeUtils.escapeEcmaScript(value);
				} else if (encodingType.equals("json")) {
					value = StringEscapeUtils.escapeJson(value);
				}
			}
		}

		// Escaping happens here, after every text step and before the markers become markup.
		if (format == RendererOutputFormat.ODT || format == RendererOutputFormat.HTML || format == RendererOutputFormat.WORD) {
			// this rendered will only be used for plain ODT, HTML or Word output. So escape the xml
			value = encoder.encode(value);
			logger.log(Level.INFO, "Escaped xml characters, result=" + value);
		}
		
		// The swap runs only when wrap or break was given. Otherwise any marker text that came in
		// with the input is left as it is.
		if (parameters.containsKey(WRAP) || parameters.get(BREAK) != null) {
			value = value.replace(INTERNAL_NEWLINE, newline);
		}

		logger.log(Level.INFO, "Rendered string=" + value);
		return value;
	}

	private String escapeCsv(String value) {
		// Only commas get a backslash, and unescapeCsv undoes exactly this.
		return value.replace(",", "\\,");
	}

	private String unescapeCsv(String value) {
		return value.replace("\\,", ",");
	}
}
