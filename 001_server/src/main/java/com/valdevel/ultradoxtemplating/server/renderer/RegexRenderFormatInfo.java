/*
 * Hands a fixed regex description to the template engine as a renderer's format info, returning
 * the string unchanged.
 */
package com.valdevel.ultradoxtemplating.server.renderer;

import com.valdevel.jmte.RenderFormatInfo;

/**
 * Rendering options for a renderer.
 */
public class RegexRenderFormatInfo implements RenderFormatInfo {

    private final String pattern;


    public RegexRenderFormatInfo(String pattern) {
        this.pattern = pattern;
    }

    @Override
    public String getRegexPatternDescription() {
        return pattern;
    }

}
