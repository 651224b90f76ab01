/*
 * Renders string or integer values as form fields. For ODT output it wraps a fixed text-field
 * control in an office:forms block and does not use the incoming value. For every other output
 * format the value is returned unchanged. Values of other types parse to null, so render returns
 * null without formatting.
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

public class FieldRenderer extends AbstractParameterRenderer<String> implements RawRenderer {

	
	private final static Logger logger = Logger.getLogger(FieldRenderer.class.getName());

	private static final String NAME = "field";
	private static final String PLACEHOLDER = "placeholder";

	/**
	 * Fixed at construction; ODT is the only format that changes the result.
	 */
	private final TemplateApi.RendererOutputFormat format;

	/**
	 * Opening markup of the forms container and form element that wrap the generated control.
	 * FORM_END must follow the control to close both elements.
	 */
	private static final String FORM_START = "<office:forms form:automatic-focus=\"false\" form:apply-design-mode=\"false\">" +
			"<form:form form:name=\"Formular\" form:apply-filter=\"true\" form:command-type=\"table\" form:control-implementation=\"ooo:com.sun.star.form.component.Form\" office:target-frame=\"\" xlink:href=\"\" xlink:type=\"simple\">";
	private static final String FORM_END = "</form:form></office:forms>";
	
	public FieldRenderer(TemplateApi.RendererOutputFormat format) {
		this.format = format;
		logger.log(Level.FINE, "Constructing string renderer with output format=" + format);
	}
	
	@Override
	public RenderFormatInfo getFormatInfo() {
		// Announces placeholder as an option accepted by this renderer.
		return new OptionRenderFormatInfo(PLACEHOLDER);
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public Class[] getSupportedClasses() {
		return new Class[] { String.class, Integer.class};
	}

	@Override
	protected String parse(Object o) {
      if (o instanceof String)
         return (String) o;
      else if (o instanceof Integer) {
			// Integers become their decimal text, so both supported classes are formatted the same
			// way.
			return String.valueOf(o);
      }
      return null;
	}

	@Override
	protected String format(String value, Locale locale, Map<String, Object> parameters, Map<String, Object> model) {
		if (format == TemplateApi.RendererOutputFormat.ODT) {
			StringBuilder formBuilder = new StringBuilder();
			formBuilder.append(FORM_START);
			if (parameters.containsKey(PLACEHOLDER)) {
				
			}
			// The control's name, ids, length limit, current value and help text are fixed
			// strings, so every field rendered this way carries the same attributes.
			formBuilder.append("<form:text form:name=\"TextfeldName\" form:control-implementation=\"ooo:com.sun.star.form.component.TextField\" " +
					"xml:id=\"control1\" form:id=\"control1\" form:max-length=\"20\" form:current-value=\"Standardtext\" form:value=\"Standardtext\" form:convert-empty-to-null=\"true\">");
			formBuilder.append("<form:properties><form:property form:property-name=\"DefaultControl\" office:value-type=\"string\" office:string-value=\"com.sun.star.form.control.TextField\" /><form:property form:property-name=\"HelpText\" office:value-type=\"string\" office:string-value=\"Hilfetext\" /></form:properties>");
			formBuilder.append("</form:text>");
			formBuilder.append(FORM_END);
			// The ODT markup replaces the incoming value entirely.
			value = formBuilder.toString();
		}
		logger.log(Level.INFO, "Rendered string=" + value);
		return value;
	}


}
