/*
 * Replaces, for this project, the maker's template engine com.valdevel.jmte, which can not be had:
 * a small working engine written from the calls the project makes.
 */
package com.valdevel.jmte;

/** Describes the patterns a named renderer takes. */
public interface RenderFormatInfo {

	String getRegexPatternDescription();
}
