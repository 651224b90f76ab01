/*
 * Replaces, for this project, the maker's template engine com.valdevel.jmte, which can not be had:
 * a small working engine written from the calls the project makes.
 */
package com.valdevel.jmte;

import com.valdevel.jmte.token.Token;

/** Told of each token the engine evaluates (before its output is written) or leaves out. */
public interface ProcessListener {

	enum Action {
		EVAL, SKIP
	}

	void log(TemplateContext context, Token token, Action action);
}
