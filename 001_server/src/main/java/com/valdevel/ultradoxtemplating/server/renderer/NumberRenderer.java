/*
 * Renders a number in a template. parse passes a Number through as it is, reads a String with the
 * input pattern and locale, and rejects any other type. format writes the value with the output
 * pattern and locale. Both build their formatter in getFormat, and the patterns and locales come
 * from the parent's parsePattern.
 */
package com.valdevel.ultradoxtemplating.server.renderer;

import com.valdevel.jmte.RenderFormatInfo;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NumberRenderer extends AbstractLocalizedPatternRenderer<Number> {
	public static final String NAME = "number";
	private static final Logger logger = Logger.getLogger(NumberRenderer.class.getName());

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public RenderFormatInfo getFormatInfo() {
		return new RegexRenderFormatInfo("ip=pattern in,op=pattern out,il=locale in,ol=locale out");
	}

	@Override
	public Class<?>[] getSupportedClasses() {
		return new Class<?>[] { Number.class, String.class };
	}

	@Override
	protected Number parse(Object o) throws RenderException {
		if (o instanceof Number) {
			return (Number) o;
		} else if (o instanceof String) {
			try {
				// NumberFormat.parse reads from the start and ignores trailing text, so 12abc
				// gives 12. In English, 1,234 gives the Long 1234.
				return getFormat(inLocale, inPattern).parse((String) o);
			} catch (ParseException e) {
				logger.log(Level.WARNING, "Failed to convert string=" + o + " to number", e);
				throw new RenderException("invalid-value", new String[] { "number", (String) o }, "number");
			}
		} else if (o != null) {
			throw new RenderException("invalid-value", new String[] { "number", o.getClass().getSimpleName() }, "number");
		}
		// A null value stays null instead of failing.
		return null;
	}

	@Override
	protected String format(Number value, Locale locale, Map<String, Object> parameters, Map<String, Object> model) throws RenderException {
		return getFormat(outLocale, outPattern).format(value);
	}

	protected NumberFormat getFormat(Locale locale, String pattern) throws RenderException {
		if (pattern == null) {
			return NumberFormat.getNumberInstance(locale);
		}
		try {
			// The pattern #,##0.00 with German symbols formats 1234.5 as 1.234,50. A malformed
			// pattern is reported as a RenderException.
			return new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(locale));
		} catch (IllegalArgumentException e) {
			throw new RenderException("invalid-value", new String[] { "number pattern", pattern }, "number");
		}
	}
}
