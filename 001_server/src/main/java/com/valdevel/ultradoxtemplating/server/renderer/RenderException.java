/*
 * Carries a message key, its arguments and a context name for a rendering failure, while the
 * exception message is the same fixed text for every instance.
 */
package com.valdevel.ultradoxtemplating.server.renderer;

public class RenderException extends Exception {

	private String messageKey;
	private String context;
	private Object[] arguments;

	public RenderException(String messageKey, Object[] arguments, String context) {
		super("Exception while rendering value");
		this.messageKey = messageKey;
		this.arguments = arguments;
		this.context = context;
	}

	public Object[] getArguments() {
		return arguments;
	}

	public String getMessageKey() {
		return messageKey;
	}

	public String getContext() {
		return context;
	}

}
