/*
 * Replaces, for this project, the maker's template engine com.valdevel.jmte, which can not be had:
 * a small working engine written from the calls the project makes.
 */
package com.valdevel.jmte.message;

import com.valdevel.jmte.Engine;
import com.valdevel.jmte.token.Token;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

/** A message read from a resource bundle; format transforms it with its model, where "token" is the token's text. */
public class ResourceBundleMessage implements Message {

	private final String key;
	private String baseName;
	private Token token;
	private Map<String, Object> model = new HashMap<String, Object>();

	public ResourceBundleMessage(String key) {
		this.key = key;
	}

	public ResourceBundleMessage withBaseName(String baseName) {
		this.baseName = baseName;
		return this;
	}

	public ResourceBundleMessage onToken(Token token) {
		this.token = token;
		return this;
	}

	public ResourceBundleMessage withModel(Map<String, Object> model) {
		this.model = model;
		return this;
	}

	public String formatPlain(Locale locale) {
		return ResourceBundle.getBundle(baseName, locale).getString(key);
	}

	@Override
	public String format(Locale locale) {
		Map<String, Object> messageModel = new HashMap<String, Object>(model);
		if (token != null) {
			messageModel.put("token", token.emit());
		}
		return new Engine().transform(formatPlain(locale), locale, messageModel);
	}
}
