/*
 * Replaces, for this project, the maker's template engine com.valdevel.jmte, which can not be had:
 * a small working engine written from the calls the project makes.
 */
package com.valdevel.jmte;

import java.util.Map;

/** Looks up a dotted path through nested maps. */
public class DefaultModelAdaptor {

	public Object getValue(Map<String, Object> model, String expression) {
		Object value = model;
		for (String segment : expression.split("\\.")) {
			if (!(value instanceof Map)) {
				return null;
			}
			value = ((Map<?, ?>) value).get(segment.trim());
		}
		return value;
	}
}
