/*
 * Replaces, for this project, the maker's template engine com.valdevel.jmte, which can not be had:
 * a small working engine written from the calls the project makes.
 */
package com.valdevel.jmte;

/** What a ProcessListener sees of a running transformation. */
public class TemplateContext {

	public final Engine engine;
	public final StringBuilder output;

	public TemplateContext(Engine engine, StringBuilder output) {
		this.engine = engine;
		this.output = output;
	}
}
