/*
 * Replaces, for this project, the maker's template engine com.valdevel.jmte, which can not be had:
 * a small working engine written from the calls the project makes.
 */
package com.valdevel.jmte.util;

/** Gives names made of a prefix and a counter. */
public class UniqueNameGenerator<A, B> {

	private final String prefix;
	private int counter = 0;

	public UniqueNameGenerator(String prefix) {
		this.prefix = prefix;
	}

	public String nextUniqueName() {
		counter++;
		return currentUniqueName();
	}

	public String currentUniqueName() {
		return prefix + counter;
	}
}
