/*
 * Reads locale, time zone, currency and test mode from a template's parameter map, using English,
 * UTC and USD when a value is missing. It builds a fresh JMTE Engine for each conversion, with one
 * named renderer per value format. It turns the variables a parsed template uses into Variable
 * entries, mapping each renderer id to a Format through getFormatByRenderer and dropping repeated
 * names in addVariable. Every log line passes through getLogLevel and enrichMessage, which here
 * return their input unchanged. reportError also mails the message, and two helpers scale an image
 * and fetch bytes over HTTP.
 */
package com.valdevel.ultradoxtemplating.server;

import com.valdevel.jmte.Engine;
import com.valdevel.jmte.NamedRenderer;
import com.valdevel.jmte.ParseException;
import com.valdevel.jmte.encoder.XMLEncoder;
import com.valdevel.jmte.template.VariableDescription;
import com.valdevel.ultradoxtemplating.server.renderer.BinaryRenderer;
import com.valdevel.ultradoxtemplating.server.renderer.BooleanRenderer;
import com.valdevel.ultradoxtemplating.server.renderer.CurrencyRenderer;
import com.valdevel.ultradoxtemplating.server.renderer.DateRenderer;
import com.valdevel.ultradoxtemplating.server.renderer.DateTimeRenderer;
import com.valdevel.ultradoxtemplating.server.renderer.EmailRenderer;
import com.valdevel.ultradoxtemplating.server.renderer.FieldRenderer;
import com.valdevel.ultradoxtemplating.server.renderer.HTMLRenderer;
import com.valdevel.ultradoxtemplating.server.renderer.HyperlinkRenderer;
import com.valdevel.ultradoxtemplating.server.renderer.NumberRenderer;
import com.valdevel.ultradoxtemplating.server.renderer.ObjectRenderer;
import com.valdevel.ultradoxtemplating.server.renderer.QRCodeRenderer;
import com.valdevel.ultradoxtemplating.server.renderer.SignatureRenderer;
import com.valdevel.ultradoxtemplating.server.renderer.SocialRenderer;
import com.valdevel.ultradoxtemplating.server.renderer.StringRenderer;
import com.valdevel.ultradoxtemplating.server.renderer.TimeRenderer;
import com.valdevel.ultradoxtemplating.shared.SharedUtils;
import com.valdevel.ultradoxtemplating.shared.Variable;
import com.google.appengine.api.mail.MailService;
import com.google.appengine.api.mail.MailServiceFactory;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Currency;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.i18n.MessageManager;
import org.apache.commons.io.IOUtils;

/**
 * The server's implementation of {@link ConvertHelperInterface}. The request parameters it reads stand in the model
 * under the keys {@link #LOCALE}, {@link #TIME_ZONE}, {@link #CURRENCY} and {@link #TEST_MODE}.
 */
public class ConvertHelper implements ConvertHelperInterface {

	public static final String LOCALE = "locale";
	public static final String TIME_ZONE = "timeZone";
	public static final String CURRENCY = "currency";
	public static final String TEST_MODE = "testMode";

	/**
	 * Fallbacks used when the parameter map lacks the matching key.
	 */
	private static final Locale DEFAULT_LOCALE = Locale.ENGLISH;
	private static final String DEFAULT_TIME_ZONE = "UTC";
	private static final String DEFAULT_CURRENCY = "USD";
	private static final String ERROR_SENDER = "noreply@templating.example";

	private static final Logger logger = Logger.getLogger(ConvertHelper.class.getName());

	@Override
	public void reportError(Locale locale, String message, String[] recipientEmails, MailService.Attachment... attachements) {
		// The message is logged before any mail is built, so it is recorded even when sending
		// fails.
		logger.log(getLogLevel(Level.SEVERE), enrichMessage(message));
		MailService.Message mail = new MailService.Message();
		mail.setSender(ERROR_SENDER);
		mail.setSubject(message);
		mail.setTextBody(message);
		mail.setAttachments(attachements);
		try {
			// With no recipients, a null or an empty array alike, the mail goes to the
			// application's admins through sendToAdmins; otherwise only to the given addresses.
			if (recipientEmails == null || recipientEmails.length == 0) {
				MailServiceFactory.getMailService().sendToAdmins(mail);
			} else {
				mail.setTo(recipientEmails);
				MailServiceFactory.getMailService().send(mail);
			}
		} catch (IOException | RuntimeException e) {
			logger.log(getLogLevel(Level.SEVERE), enrichMessage("Failed to send error email"), e);
		}
	}

	@Override
	public BufferedImage createResizedCopy(Image originalImage, int width, int height, int imageType) {
		// The width and height must be positive or the BufferedImage constructor throws
		// IllegalArgumentException.
		BufferedImage resized = new BufferedImage(width, height, imageType);
		Graphics2D graphics = resized.createGraphics();
		// The source is stretched to exactly width by height, so its aspect ratio is not kept.
		graphics.drawImage(originalImage, 0, 0, width, height, null);
		graphics.dispose();
		return resized;
	}

	@Override
	public void addErrorToTemplate(String errorMessage, Object[] parameterData, Locale locale, TemplateItemInterface templateInstance) {
		// Looks up entry description under provider errors and id errorMessage, filling the
		// placeholders from parameterData in the given locale.
		String description = MessageManager.getText("errors", errorMessage, "description", parameterData, locale);
		logger.log(getLogLevel(Level.WARNING), enrichMessage("Error in template with name=" + templateInstance.getName() + ": " + description));
	}

	@Override
	public void addErrorsToTemplate(String errorMessage, Engine engine, Locale locale, TemplateItemInterface templateInstance) {
		// Each parse error the engine recorded for this template goes through addErrorToTemplate
		// with its own message key and arguments.
		for (ParseException error : engine.getParseErrors(errorMessage)) {
			addErrorToTemplate(error.getMessageKey(), error.getArguments(), locale, templateInstance);
		}
	}

	@Override
	public Level getLogLevel(Level generalLevel) {
		// Every log call in this class passes its level through here, so an override changes all
		// of them at once.
		return generalLevel;
	}

	@Override
	public String enrichMessage(String message) {
		return message;
	}

	@Override
	public Locale getDefaultLocale(Map<String, Object> urlParameter, String defaultTemplateLocale) {
		Object locale = urlParameter.get(LOCALE);
		if (locale == null) {
			locale = defaultTemplateLocale;
		}
		// A locale in the URL parameters wins over the template's default, and English is used
		// only when both are null. Underscores become hyphens so a value such as de_AT reads as
		// the tag de-AT.
		return locale == null ? DEFAULT_LOCALE : Locale.forLanguageTag(String.valueOf(locale).replace('_', '-'));
	}

	@Override
	public TimeZone getDefaultTimeZone(Map<String, Object> urlParameter) {
		Object timeZone = urlParameter.get(TIME_ZONE);
		// TimeZone.getTimeZone returns GMT for an ID it does not know rather than throwing.
		return TimeZone.getTimeZone(timeZone == null ? DEFAULT_TIME_ZONE : String.valueOf(timeZone));
	}

	@Override
	public boolean isTestMode(Map<String, Object> urlParameter) {
		// A missing key becomes the string null, which parses to false. Only true, in any letter
		// case, turns test mode on.
		return Boolean.parseBoolean(String.valueOf(urlParameter.get(TEST_MODE)));
	}

	@Override
	public Currency getDefaultCurrency(Map<String, Object> urlParameter) {
		Object currency = urlParameter.get(CURRENCY);
		try {
			// The code is uppercased so eur gives EUR. An unknown code makes Currency.getInstance
			// throw, and USD is then used instead.
			return Currency.getInstance(currency == null ? DEFAULT_CURRENCY : String.valueOf(currency).toUpperCase());
		} catch (IllegalArgumentException e) {
			return Currency.getInstance(DEFAULT_CURRENCY);
		}
	}

	@Override
	public String toVariableName(String variableName) {
		// Every run of characters other than ASCII letters and digits becomes one space and the
		// ends are trimmed before the camel-case step.
		String name = SharedUtils.toCamelCase(variableName.replaceAll("[^A-Za-z0-9]+", " ").trim(), " ", "", false);
		// An empty result gets an underscore prefix, and so does one starting with a digit: a
		// result of 2nd value becomes _2nd value. The returned name therefore never starts with a
		// digit and is never empty.
		return name.isEmpty() || Character.isDigit(name.charAt(0)) ? "_" + name : name;
	}

	@Override
	public Variable.Format getFormatByRenderer(String rendererId) {
		// The renderer id is matched to a Format name ignoring case, so number gives NUMBER. A
		// null id, or one with no Format of that name, falls back to STRING.
		for (Variable.Format format : Variable.Format.values()) {
			if (format.name().equalsIgnoreCase(rendererId)) {
				return format;
			}
		}
		return Variable.Format.STRING;
	}

	@Override
	public void addVariable(List<Variable> accu, String name, Variable.Format format, boolean optional, String defaultValue, String[] style,
			Locale locale) {
		// The first variable added under a name wins, and later ones with the same name are
		// dropped.
		for (Variable variable : accu) {
			if (variable.getName().equals(name)) {
				return;
			}
		}
		accu.add(new Variable(name, format, optional, defaultValue, style));
	}

	@Override
	public void addVariables(List<Variable> accu, String name, String token, String[] styles, Engine jmteEngine, Locale locale) {
		// Each used variable is added as required, with the token as its default value.
		for (VariableDescription variable : jmteEngine.getUsedVariableDescriptions(name)) {
			addVariable(accu, variable.name, getFormatByRenderer(variable.renderer), false, token, styles, locale);
		}
	}

	@Override
	public Engine createEngine(Map<String, Object> urlParameter, TemplateApi.RendererOutputFormat httpOutputFormat, boolean testMode) {
		logger.log(getLogLevel(Level.FINE), enrichMessage("Creating engine for format=" + httpOutputFormat + ", test mode=" + testMode));
		// A new engine is made on each call because several renderers are built with this call's
		// output format and the currency renderer with its parameter map.
		Engine engine = new Engine();
		for (NamedRenderer renderer : Arrays.asList(new StringRenderer(httpOutputFormat), new DateRenderer(),
				new TimeRenderer(), new DateTimeRenderer(), new NumberRenderer(), new CurrencyRenderer(urlParameter),
				new BooleanRenderer(httpOutputFormat), new HyperlinkRenderer(httpOutputFormat), new EmailRenderer(httpOutputFormat),
				new HTMLRenderer(httpOutputFormat), new QRCodeRenderer(httpOutputFormat), new SignatureRenderer(httpOutputFormat),
				new BinaryRenderer(httpOutputFormat), new ObjectRenderer(httpOutputFormat), new SocialRenderer(httpOutputFormat),
				new FieldRenderer(httpOutputFormat))) {
			engine.registerNamedRenderer(renderer);
		}
		// Every output format except PLAIN gets XML encoding of the rendered values.
		if (httpOutputFormat != TemplateApi.RendererOutputFormat.PLAIN) {
			engine.setEncoder(new XMLEncoder());
		}
		return engine;
	}

	@Override
	public byte[] fetchImage(String url) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			// Integer division maps 200 to 299 onto 2, so any other status fails: 404 / 100 is 4.
			if (connection.getResponseCode() / 100 != 2) {
				connection.disconnect();
				throw new IOException("Fetching image with url=" + url + " answered " + connection.getResponseCode());
			}
			// Try-with-resources closes the response stream after it is read in full.
			try (InputStream in = connection.getInputStream()) {
				return IOUtils.toByteArray(in);
			}
		} catch (IOException e) {
			// A malformed URL is also an IOException, so it arrives here too and leaves the method
			// unchecked.
			throw new UncheckedIOException(e);
		}
	}

}
