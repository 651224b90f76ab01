/*
 * Replaces, for this project, the maker's template engine com.valdevel.jmte, which can not be had:
 * a small working engine written from the calls the project makes.
 */
package com.valdevel.jmte.template;

import java.util.Objects;

/** A variable a template uses, with the renderer and pattern it is rendered with and where it stands. */
public class VariableDescription {

	public enum Context {
		IF, TEXT, FOR_EACH
	}

	public final String name;
	public final String renderer;
	public final String format;
	public final Context context;

	public VariableDescription(String name, String renderer, String format, Context context) {
		this.name = name;
		this.renderer = renderer;
		this.format = format;
		this.context = context;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof VariableDescription)) {
			return false;
		}
		VariableDescription other = (VariableDescription) obj;
		return Objects.equals(name, other.name) && Objects.equals(renderer, other.renderer) && Objects.equals(format, other.format)
				&& context == other.context;
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, renderer, format, context);
	}
}
