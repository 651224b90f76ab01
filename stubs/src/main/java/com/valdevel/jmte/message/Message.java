/*
 * Replaces, for this project, the maker's template engine com.valdevel.jmte, which can not be had:
 * a small working engine written from the calls the project makes.
 */
package com.valdevel.jmte.message;

import java.util.Locale;

public interface Message {

	String format(Locale locale);
}
