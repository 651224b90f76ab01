/*
 * Replaces, for this project, the maker's template engine com.valdevel.jmte, which can not be had:
 * a small working engine written from the calls the project makes.
 */
package com.valdevel.jmte.renderer;

import com.valdevel.jmte.RenderFormatInfo;

/** The options a renderer's pattern may hold. */
public class OptionRenderFormatInfo implements RenderFormatInfo {

	private final String[] options;

	public OptionRenderFormatInfo(String... options) {
		this.options = options;
	}

	@Override
	public String getRegexPatternDescription() {
		return String.join("|", options);
	}
}
