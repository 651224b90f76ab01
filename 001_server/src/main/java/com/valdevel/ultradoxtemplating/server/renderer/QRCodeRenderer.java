/*
 * Builds the image URL of a QR code service for a value. A map holding a contactId key becomes a
 * vCard 2.1 text written directly in percent-encoded form: the field prefixes are literal escapes,
 * and the values are added through the inherited append helper. Any other value is URL-encoded as
 * text. The pattern chooses between the home and the work address, and the image size comes from
 * the inherited resolution getters.
 */
package com.valdevel.ultradoxtemplating.server.renderer;

import com.valdevel.jmte.RenderFormatInfo;
import com.valdevel.jmte.renderer.OptionRenderFormatInfo;
import com.valdevel.ultradoxtemplating.server.TemplateApi;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class QRCodeRenderer extends AbstractImageRenderer {

	public static final String NAME = "qrcode";
	private static final Logger logger = Logger.getLogger(QRCodeRenderer.class.getName());
	private static final String HOME = "home";
	private static final String WORK = "work";

	public QRCodeRenderer(TemplateApi.RendererOutputFormat format) {
		super(format);
	}

	@Override
	public String renderEncodedImageUrl(Object value, String pattern, Locale locale) {
		logger.log(Level.INFO, "Invoking QRCode renderer with pattern=" + pattern);

		StringBuilder url = new StringBuilder();
		// Only maps with a contactId key are treated as contacts; any other map falls to the else
		// branch and is encoded as its String.valueOf text.
		if (value instanceof Map && ((Map) value).containsKey("contactId")) {
			Map contact = (Map) value;
			url.append("http://api.qrserver.com/v1/create-qr-code/?data=BEGIN%3AVCARD%0AVERSION%3A2.1");
			Map name = (Map) contact.get("name");
			if (name != null) {
				String givenName = (String) name.get("givenName");
				String familyName = (String) name.get("familyName");
				String fullName = (String) name.get("fullName");
				String title = (String) name.get("namePrefix");
				// FN is taken from fullName, and N is written as family;given;;prefix, which is
				// the vCard N order with the additional-names part left empty.
				append(url, "%0AFN%3A", fullName);
				append(url, "%0AN%3A", familyName);
				append(url, "%3B", givenName);
				append(url, "%3B%3B", title);
			}

			Map phoneHome = (Map) contact.get("phoneHome");
			if (phoneHome != null) {
				append(url, "%0ATEL%3BHOME%3BVOICE%3A", (String) phoneHome.get("number"));
			}

			Map phoneWork = (Map) contact.get("phoneWork");
			if (phoneWork != null) {
				append(url, "%0ATEL%3BWORK%3BVOICE%3A", (String) phoneWork.get("number"));
			}

			Map phoneMobile = (Map) contact.get("phoneMobile");
			if (phoneMobile != null) {
				append(url, "%0ATEL%3BCELL%3BVOICE%3A", (String) phoneMobile.get("number"));
			}
			
			Map emailWork = (Map) contact.get("emailWork");
			if (emailWork != null) {
				append(url, "%0AEMAIL%3BWORK%3BINTERNET%3A", (String) emailWork.get("address"));
			}

			Map emailHome = (Map) contact.get("emailHome");
			if (emailHome != null) {
				append(url, "%0AEMAIL%3BHOME%3BINTERNET%3A", (String) emailHome.get("address"));
			}
			
			// Only the first website, and further down the first organization, are written; a
			// missing or empty list adds nothing.
			List<Map> websites = (List<Map>) contact.get("websites");
			if(websites != null && websites.size() > 0) {
				append(url, "%0AURL%3A", (String) websites.get(0).get("href"));
			}

			Map address = (Map) contact.get("addressHome");
			Map addressWork = (Map) contact.get("addressWork");
			// The work address is used only when the pattern starts with "work" and the contact
			// has one. Otherwise the home address is used, so pattern "work" without an
			// addressWork still renders the home address, and no ADR line is written when that is
			// null too.
			if (pattern != null && pattern.startsWith(WORK) && addressWork != null) {
				address = addressWork;
			}
			if (address != null) {
				// ADR comes out as ;;street;city;;postcode;country, with the PO box and region
				// parts left empty.
				append(url, "%0AADR%3A%3B%3B", (String) address.get("street"));
				append(url, "%3B", (String) address.get("city"));
				append(url, "%3B%3B", (String) address.get("postcode"));
				append(url, "%3B", (String) address.get("country"));
			}

			List<Map> organizations = (List<Map>) contact.get("organizations");
			if(organizations != null && organizations.size() > 0) {
				append(url, "%0AORG%3A", (String) organizations.get(0).get("orgName"));
			}

			url.append("%0AEND%3AVCARD%0A&size=" + getResX() + "x" + getResY());
		} else {
			try {
				// String.valueOf turns a null value into the text "null" before encoding, and
				// URLEncoder writes spaces as '+'.
				url.append("http://api.qrserver.com/v1/create-qr-code/?data=" + URLEncoder.encode(String.valueOf(value), "UTF-8") + "&size=" + getResX() + "x" + getResY());
			} catch (UnsupportedEncodingException e) {
			}
		}
		return url.toString();
	}

	@Override
	public RenderFormatInfo getFormatInfo() {
		// Of these two options, only a pattern starting with "work" changes the output.
		return new OptionRenderFormatInfo(new String[] { HOME, WORK });
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public Class[] getSupportedClasses() {
		return new Class[] { String.class, Map.class };
	}

}
