package com.valdevel.ultradoxtemplating.server.renderer;

import com.valdevel.ultradoxtemplating.server.TemplateApi;

import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * A renderer whose pattern names the input and output patterns (ip, op) and locales (il, ol). They are set before
 * the value is parsed; locales default to the locale of the rendering, time zones to the default time zone.
 */
public abstract class AbstractLocalizedPatternRenderer<T> extends AbstractParameterRenderer<T> {

	private static final String IN_PATTERN = "ip";
	private static final String OUT_PATTERN = "op";
	private static final String IN_LOCALE = "il";
	private static final String OUT_LOCALE = "ol";

	protected String inPattern;
	protected String outPattern;
	protected Locale inLocale;
	protected Locale outLocale;
	protected TimeZone inTimeZone;
	protected TimeZone outTimeZone;

	private Locale renderLocale;

	@Override
	public String render(Object o, String pattern, Locale locale, Map<String, Object> model) {
		renderLocale = locale;
		return super.render(o, pattern, locale, model);
	}

	@Override
	protected Map<String, Object> parsePattern(String pattern, Map<String, Object> model) {
		Map<String, Object> parameters = super.parsePattern(pattern, model);
		inPattern = (String) parameters.get(IN_PATTERN);
		outPattern = (String) parameters.get(OUT_PATTERN);
		inLocale = toLocale(parameters.get(IN_LOCALE));
		outLocale = toLocale(parameters.get(OUT_LOCALE));
		inTimeZone = TemplateApi.convertHelper.getDefaultTimeZone(model);
		outTimeZone = inTimeZone;
		return parameters;
	}

	private Locale toLocale(Object locale) {
		return locale == null ? renderLocale : Locale.forLanguageTag(String.valueOf(locale).replace('_', '-'));
	}
}
