/*
 * Replaces, for this project, the maker's template engine com.valdevel.jmte, which can not be had:
 * a small working engine written from the calls the project makes.
 */
package com.valdevel.jmte.util;

import java.util.ArrayList;
import java.util.List;

public class Util {

	/**
	 * Finds every range enclosed by the start and end delimiters. With useEscaping, a start delimiter preceded by a
	 * backslash is not one.
	 */
	public static List<StartEndPair> scan(String input, String splitStart, String splitEnd, boolean useEscaping) {
		List<StartEndPair> pairs = new ArrayList<StartEndPair>();
		int index = 0;
		while ((index = input.indexOf(splitStart, index)) != -1) {
			if (useEscaping && index > 0 && input.charAt(index - 1) == '\\') {
				index += splitStart.length();
				continue;
			}
			int start = index + splitStart.length();
			int end = input.indexOf(splitEnd, start);
			if (end == -1) {
				break;
			}
			pairs.add(new StartEndPair(start, end));
			index = end + splitEnd.length();
		}
		return pairs;
	}

	public static String unifyNewlines(String source) {
		return source.replace("\r\n", "\n").replace('\r', '\n');
	}
}
