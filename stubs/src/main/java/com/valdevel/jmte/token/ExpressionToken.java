/*
 * Replaces, for this project, the maker's template engine com.valdevel.jmte, which can not be had:
 * a small working engine written from the calls the project makes.
 */
package com.valdevel.jmte.token;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An expression: a path of segments separated by dots, optionally followed by ";renderer" or ";renderer(pattern)".
 */
public abstract class ExpressionToken implements Token, Cloneable {

	private List<String> segments = new ArrayList<String>();
	private String rendererName;
	private String rendererFormat;

	protected ExpressionToken() {
	}

	protected ExpressionToken(String expression) {
		String path = expression.trim();
		int semicolon = path.indexOf(';');
		if (semicolon != -1) {
			String renderer = path.substring(semicolon + 1).trim();
			path = path.substring(0, semicolon).trim();
			int open = renderer.indexOf('(');
			if (open != -1 && renderer.endsWith(")")) {
				rendererFormat = renderer.substring(open + 1, renderer.length() - 1);
				renderer = renderer.substring(0, open).trim();
			}
			rendererName = renderer;
		}
		setSegments(path.isEmpty() ? new ArrayList<String>() : Arrays.asList(path.split("\\.")));
	}

	public List<String> getSegments() {
		return segments;
	}

	public void setSegments(List<String> segments) {
		this.segments = new ArrayList<String>(segments);
	}

	public String getExpression() {
		return String.join(".", segments);
	}

	public String getFirstSegment() {
		return segments.isEmpty() ? null : segments.get(0);
	}

	public String getLastSegment() {
		return segments.isEmpty() ? null : segments.get(segments.size() - 1);
	}

	public boolean isComposed() {
		return segments.size() > 1;
	}

	public String getRendererName() {
		return rendererName;
	}

	public String getRendererFormat() {
		return rendererFormat;
	}

	/** The expression with its renderer part, as written. */
	protected String emitExpression() {
		if (rendererName == null) {
			return getExpression();
		}
		return getExpression() + ";" + rendererName + (rendererFormat == null ? "" : "(" + rendererFormat + ")");
	}

	@Override
	public Object clone() {
		try {
			ExpressionToken clone = (ExpressionToken) super.clone();
			clone.segments = new ArrayList<String>(segments);
			return clone;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
