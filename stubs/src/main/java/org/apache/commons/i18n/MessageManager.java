// For this project, a small replacement of commons-i18n's MessageManager, written from its callers.
// Messages are read from XML properties files on the class path: messages/<provider>.xml and,
// looked up first, messages/<provider>_<language>.xml. The key of an entry is <id>.<entry>.
package org.apache.commons.i18n;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public final class MessageManager {

	private static final String DEFAULT_PROVIDER = "default";

	private static final Map<String, Properties> cache = new ConcurrentHashMap<String, Properties>();

	private MessageManager() {
	}

	public static String getText(String id, String entry, Object[] arguments, Locale locale) {
		return getText(DEFAULT_PROVIDER, id, entry, arguments, locale);
	}

	public static String getText(String providerId, String id, String entry, Object[] arguments, Locale locale) {
		String key = id + "." + entry;
		String text = null;
		if (locale != null && !locale.getLanguage().isEmpty()) {
			text = load(providerId + "_" + locale.getLanguage()).getProperty(key);
		}
		if (text == null) {
			text = load(providerId).getProperty(key);
		}
		if (text == null) {
			throw new IllegalArgumentException("No message for provider=" + providerId + ", id=" + id + ", entry=" + entry);
		}
		if (arguments != null) {
			for (int i = 0; i < arguments.length; i++) {
				// Each placeholder {i} is replaced literally by String.valueOf of its argument,
				// unlike commons-i18n, which formats the text with java.text.MessageFormat.
				text = text.replace("{" + i + "}", String.valueOf(arguments[i]));
			}
		}
		return text;
	}

	private static Properties load(String name) {
		return cache.computeIfAbsent(name, key -> {
			String resource = "messages/" + key + ".xml";
			Properties properties = new Properties();
			ClassLoader loader = Thread.currentThread().getContextClassLoader();
			InputStream in = loader != null ? loader.getResourceAsStream(resource) : null;
			if (in == null) {
				in = MessageManager.class.getClassLoader().getResourceAsStream(resource);
			}
			if (in != null) {
				try (InputStream stream = in) {
					properties.loadFromXML(stream);
				} catch (IOException e) {
					throw new IllegalStateException("Failed to read " + resource, e);
				}
			}
			return properties;
		});
	}
}
