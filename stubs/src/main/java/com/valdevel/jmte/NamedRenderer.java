/*
 * Replaces, for this project, the maker's template engine com.valdevel.jmte, which can not be had:
 * a small working engine written from the calls the project makes.
 */
package com.valdevel.jmte;

import java.util.Locale;
import java.util.Map;

/** A renderer that a template names, as in ${value;name(pattern)}. */
public interface NamedRenderer {

	String render(Object o, String pattern, Locale locale, Map<String, Object> model);

	String getName();

	RenderFormatInfo getFormatInfo();

	Class<?>[] getSupportedClasses();
}
