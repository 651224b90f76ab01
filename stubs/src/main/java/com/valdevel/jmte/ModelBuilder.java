/*
 * Replaces, for this project, the maker's template engine com.valdevel.jmte, which can not be had:
 * a small working engine written from the calls the project makes.
 */
package com.valdevel.jmte;

import java.util.HashMap;
import java.util.Map;

/** Builds a model from alternating keys and values. */
public class ModelBuilder {

	private final Map<String, Object> model = new HashMap<String, Object>();

	public ModelBuilder(Object... keysAndValues) {
		for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
			model.put(String.valueOf(keysAndValues[i]), keysAndValues[i + 1]);
		}
	}

	public Map<String, Object> build() {
		return model;
	}
}
