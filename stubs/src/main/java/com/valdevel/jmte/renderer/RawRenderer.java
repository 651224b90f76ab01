/*
 * Replaces, for this project, the maker's template engine com.valdevel.jmte, which can not be had:
 * a small working engine written from the calls the project makes.
 */
package com.valdevel.jmte.renderer;

/** Marks a renderer whose output is markup and is not escaped. */
public interface RawRenderer {
}
