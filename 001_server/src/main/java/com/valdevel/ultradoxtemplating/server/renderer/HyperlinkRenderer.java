/*
 * Renders a string as a hyperlink in the markup of the output format chosen at construction: ODF,
 * Word, HTML or plain text. The link text defaults to the address and the target to _self. Options
 * can set the text, target, color and text-decoration. The ODF, Word and HTML branches write the
 * address through encodeTarget, which subclasses override to change how the target appears.
 */
package com.valdevel.ultradoxtemplating.server.renderer;

import com.valdevel.jmte.RenderFormatInfo;
import com.valdevel.jmte.renderer.OptionRenderFormatInfo;
import com.valdevel.jmte.renderer.RawRenderer;
import com.valdevel.ultradoxtemplating.server.TemplateApi;

import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringEscapeUtils;

public class HyperlinkRenderer extends AbstractParameterRenderer<String> implements RawRenderer
{
    public static final String NAME = "link";
	private static final Logger logger = Logger.getLogger(HyperlinkRenderer.class.getName());

    /**
     * Option key shared with subclasses, which may put a value under it to fix the link text.
     */
    protected static final String TEXT = "text";
    protected final TemplateApi.RendererOutputFormat format;
    private static final String TARGET = "target";
    private static final String COLOR = "color";
    private static final String TEXT_DECORATION = "text-decoration";

	public HyperlinkRenderer(TemplateApi.RendererOutputFormat format) {
		this.format = format;
		logger.log(Level.FINE, "Constructing link renderer with output format=" + format);
	}

	@Override
	public RenderFormatInfo getFormatInfo() {
		return new OptionRenderFormatInfo();
	}

	@Override
	public String getName()
	{
		return NAME;
	}

	@Override
	public Class[] getSupportedClasses()
	{
		return new Class[] { String.class };
	}

	@Override
	protected String parse(Object o) throws RenderException {
		if (o instanceof String) {
			return (String) o;
		} else if (o != null) {
			logger.log(Level.WARNING, "Failed to convert object=" + o + " in link renderer");
			// Non-string values fail with invalid-value, which render turns into an error marker
			// in test mode or null otherwise.
			throw new RenderException("invalid-value", new String[] {"string", o.getClass().getSimpleName()}, "link");
		} else {
			return null;
		}
	}

	@Override
	protected String format(String value, Locale locale, Map<String, Object> parameters, Map<String, Object> model)
	{
		String href = value;
		String text = href;
		if (parameters.containsKey(TEXT))
			text = String.valueOf(parameters.get(TEXT));
		
		String target = "_self";
		if (parameters.containsKey(TARGET))
			target = String.valueOf(parameters.get(TARGET));

		if (format == TemplateApi.RendererOutputFormat.ODT) {
			logger.log(Level.INFO, "Rendering ODF link with href=" + href + " and text=" + text);
			return "<text:a xlink:href=\"" + encodeTarget(href) + "\" xlink:type=\"simple\" office:target-frame-name=\"" + StringEscapeUtils.escapeXml(target) + "\">" + StringEscapeUtils.escapeXml(text) + "</text:a>";
		} else if (format == TemplateApi.RendererOutputFormat.WORD) {
			String style = "";
			if (parameters.containsKey(COLOR)) {
				// The color is written as given into w:color. For Word, the only text-decoration
				// value with an effect is underline, which becomes a single underline.
				style += "<w:color w:val=\"" + parameters.get(COLOR) + "\"/>";
			}
			if (parameters.containsKey(TEXT_DECORATION) && parameters.get(TEXT_DECORATION).equals("underline")) {
				style += "<w:u w:val=\"single\"/>";
			}

			// Closes the surrounding run and text element, then inserts the hyperlink with its own
			// run using the encoded address as r:id. It then reopens a run with xml:space preserve
			// so the template text that follows stays well formed.
			return "</w:t></w:r><w:hyperlink w:history=\"1\" r:id=\"" + encodeTarget(href) + "\"><w:r><w:rPr>" + style + "</w:rPr><w:t>" + StringEscapeUtils.escapeXml(text) + "</w:t></w:r></w:hyperlink><w:r><w:t xml:space=\"preserve\">";
		} else if (format == TemplateApi.RendererOutputFormat.HTML) {
			logger.log(Level.INFO, "Rendering HTML link with href=" + href + " and text=" + text);

	        String style = "";
	        if (parameters.containsKey(COLOR)) {
	        	style += "color:" + parameters.get(COLOR) + ";";
	        }
	        if (parameters.containsKey(TEXT_DECORATION)) {
	        	style += "text-decoration:" + parameters.get(TEXT_DECORATION) + ";";
	        }
			// Link text is escaped as HTML4, while href and target use XML escaping. style
			// collects color and text-decoration as CSS declarations and is empty when neither
			// option is given.
			return "<a href=\"" + encodeTarget(href) + "\" target=\"" + StringEscapeUtils.escapeXml(target) + "\" style=\"" + style + "\">" + StringEscapeUtils.escapeHtml4(text) + "</a>";
		} else if (format == TemplateApi.RendererOutputFormat.PLAIN) {
			// Plain output is just the address with spaces replaced by %20; the text and target
			// options are ignored.
			return href.replaceAll(" ", "%20");
		} else {
		   // Any other output format gives null.
		   return null;
		}
	}

	/**
	 * Hook for how the address is written into markup. Here it is XML-escaped; EmailRenderer
	 * replaces it with a mailto prefix and no escaping.
	 */
	protected String encodeTarget(String target)
   {
		return StringEscapeUtils.escapeXml(target);
	}


}
