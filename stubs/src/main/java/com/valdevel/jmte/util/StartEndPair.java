/*
 * Replaces, for this project, the maker's template engine com.valdevel.jmte, which can not be had:
 * a small working engine written from the calls the project makes.
 */
package com.valdevel.jmte.util;

/** The range inside a pair of delimiters: start is the first index after the start delimiter, end the index of the end delimiter. */
public class StartEndPair {

	public final int start;
	public final int end;

	public StartEndPair(int start, int end) {
		this.start = start;
		this.end = end;
	}
}
