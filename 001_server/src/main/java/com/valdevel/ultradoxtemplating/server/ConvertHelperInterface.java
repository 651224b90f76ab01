package com.valdevel.ultradoxtemplating.server;

import com.valdevel.jmte.Engine;
import com.valdevel.ultradoxtemplating.shared.Variable;
import com.google.appengine.api.mail.MailService;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.Currency;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;

/**
 * Abstracts the interface of {@link ConvertHelper}.
 *
 */
public interface ConvertHelperInterface {

	String MIME_TYPE = "";

	String FILE_CONTENT = "";

	String INPUT_LOCALE = "";

	String OUTPUT_LOCALE = "";

	/**
	 * Optional signature of template.
	 */
	byte[] SIGNATURE_BYTES = new byte[0];

	/**
	 * Convenience method for sending an email.
	 *
	 * @param locale The locale used for translating messages.
	 * @param message Message describing the error to log and possibly send per email.
	 * @param recipientEmails Recipients of the error email.
	 * @param attachements Optional file attachments that should be sent in email.
	 */
	void reportError(Locale locale, String message, String[] recipientEmails, MailService.Attachment... attachements);

	/**
	 * Creates a resized copy of an existing image.
	 *
	 * @param originalImage Original provided image.
	 * @param width Desired width of the new image.
	 * @param height Desired height of the new image.
	 * @param imageType Desired image type of the new image.
	 * @return A buffered copy of the original image with changed size and type as specified by the call.
	 */
	BufferedImage createResizedCopy(Image originalImage, int width, int height, int imageType);

	/**
	 * Records one error message with its parameter data on the given template instance; the locale
	 * selects the message language.
	 */
	void addErrorToTemplate(String errorMessage, Object[] parameterData, Locale locale, TemplateItemInterface templateInstance);

	/**
	 * Like addErrorToTemplate, but the error details come from the given engine instead of a
	 * parameter array.
	 */
	void addErrorsToTemplate(String errorMessage, Engine engine, Locale locale, TemplateItemInterface templateInstance);

	Level getLogLevel(Level generalLevel);

	String enrichMessage(String message);

	/**
	 * Checks for preset locale parameter. If not provided, falls back to the given default locale.
	 *
	 * @param urlParameter Request parameters to read optional locale.
	 * @param defaultTemplateLocale Default locale.
	 * @return The locale to use.
	 */
	Locale getDefaultLocale(Map<String, Object> urlParameter, String defaultTemplateLocale);

	/**
	 * Similar to locale, we can set a default timeZone for each output.
	 *
	 * @param urlParameter Request parameters to read optional time zone.
	 * @return The time zone to use.
	 */
	TimeZone getDefaultTimeZone(Map<String, Object> urlParameter);

	/**
	 * Returns true, if rendering should be executed in test mode.
	 *
	 * @param urlParameter Request parameters to parse for test mode indicator.
	 * @return True in test mode.
	 */
	boolean isTestMode(Map<String, Object> urlParameter);

	/**
	 * Similar to other methods for default configs, we check for a default currency that may be specified in the URL parameter.
	 *
	 * @param urlParameter Request parameters to read optional currency.
	 * @return The currency to use.
	 */
	Currency getDefaultCurrency(Map<String, Object> urlParameter);

	/**
	 * Transforms an arbitrary string into a legal variable name.
	 *
	 * @param variableName String to convert.
	 * @return A legal variable name.
	 */
	String toVariableName(String variableName);

	/**
	 * Maps JMTE renderer to style format (transportable between client and server).
	 *
	 * @param rendererId Character ID of a renderer, like <code>image</code>.
	 * @return The corresponding format.
	 */
	Variable.Format getFormatByRenderer(String rendererId);

	/**
	 * Appends one variable to accu; the list is the accumulator and is changed in place.
	 */
	void addVariable(List<Variable> accu, String name, Variable.Format format, boolean optional, String defaultValue, String[] style, Locale locale);

	/**
	 * Appends to accu in place, like addVariable; the token and the JMTE engine are the inputs the
	 * variables are taken from.
	 */
	void addVariables(List<Variable> accu, String name, String token, String[] styles, Engine jmteEngine, Locale locale);

	/**
	 * Creates a JMTE engine for one rendering run from the request parameters, the output format
	 * and the test mode flag.
	 */
	Engine createEngine(Map<String, Object> urlParameter, TemplateApi.RendererOutputFormat httpOutputFormat, boolean testMode);

	/**
	 * Returns the raw bytes loaded from the given image URL.
	 */
	byte[] fetchImage(String url);

}
