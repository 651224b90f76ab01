/*
 * Converts a template value between plain object, JSON, XML and form-encoded text. format first
 * picks an input format, turning a string into a map through Gson for JSON or XStream for XML. It
 * then picks an output format and writes the value with Gson, with XStream, or for form output
 * with Gson followed by a JSONObject walk in encodeForm. The Gson, XStream and URLCodec instances
 * are static and shared by every instance of the renderer.
 */
package com.valdevel.ultradoxtemplating.server.renderer;

import com.valdevel.jmte.RenderFormatInfo;
import com.valdevel.jmte.renderer.OptionRenderFormatInfo;
import com.valdevel.jmte.renderer.RawRenderer;
import com.valdevel.ultradoxtemplating.server.TemplateApi;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.StaxDriver;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.net.URLCodec;
import org.json.JSONObject;

public class ObjectRenderer extends AbstractParameterRenderer<Object> implements RawRenderer {

	public static final String NAME = "object";
	private static final Logger logger = Logger.getLogger(ObjectRenderer.class.getName());

	private static final Gson gson = new GsonBuilder().create();
	/**
	 * The static block below limits this XStream to null, primitives, String and the Map,
	 * Collection and Number hierarchies, so fromXML and toXML accept only those types.
	 */
	private static final XStream xstream = new XStream(new StaxDriver());
	private static final URLCodec urlCodec = new URLCodec("UTF-8");
	static {
		// read only the plain types of a model: maps, collections, strings, numbers and booleans
		xstream.addPermission(NoTypePermission.NONE);
		xstream.addPermission(NullPermission.NULL);
		xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
		xstream.allowTypeHierarchy(Map.class);
		xstream.allowTypeHierarchy(Collection.class);
		xstream.allowTypeHierarchy(Number.class);
		xstream.allowTypes(new Class[] { String.class });
	}

	private static final String FORMAT = "format";
	private static final String INPUT_FORMAT = "if";
	private static final String OUTPUT_FORMAT = "of";

	private static final String FORMAT_FORM_PREFIX = "prefix";
	
	private static final String FORMAT_JSON = "json";
	private static final String FORMAT_XML = "xml";
	private static final String FORMAT_FORM = "form";
	private static final String FORMAT_OBJECT = "object";

	/**
	 * The output format is only logged here; the result depends only on the parameters of each
	 * call.
	 */
	public ObjectRenderer(TemplateApi.RendererOutputFormat format) {
		logger.log(Level.FINE, "Constructing Object renderer with output format=" + format);
	}

	@Override
	public RenderFormatInfo getFormatInfo() {
		// An empty option list, since every setting of this renderer comes from the parameters
		// map.
		return new OptionRenderFormatInfo(new String[0]);
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public Class[] getSupportedClasses() {
		return new Class[] { Object.class };
	}
	
	@Override
	protected Object parse(Object o) {
		return o;
	}

	@Override
	protected String format(Object value, Locale locale, Map<String, Object> parameters, Map<String, Object> model) throws RenderException {
		// A non-string value defaults to "object" and is left as it is, while a string defaults to
		// JSON. The "if" parameter overrides both, for example if=xml sends a string through
		// XStream.
		String inputFormat = FORMAT_OBJECT;
		if(value instanceof String) {
			inputFormat = FORMAT_JSON;
		}
		String in = (String) parameters.get(INPUT_FORMAT);
		if(in != null) {
			inputFormat = in;
		}
		
		if(value instanceof String) {
			if(inputFormat.equals(FORMAT_JSON)) {
				// A string that is not a JSON object, such as a JSON array or plain text, fails
				// here. The failure is only logged and the raw string stays the value, so JSON
				// output then writes it as a quoted JSON string.
				try {
					value = gson.fromJson((String) value, HashMap.class);
				} catch(Exception e) {
					logger.log(Level.WARNING, "Failed to convert string to JSON! Input string=" + value);
				}
			} else if(inputFormat.equals(FORMAT_XML)) {
				// Any input format other than json or xml leaves a string value unchanged.
				value = xstream.fromXML((String) value);
			}
		}
		
		// The output format comes from "of", else from "format", else defaults to JSON; an
		// unrecognised name also falls through to JSON.
		String outputFormat = FORMAT_JSON;
		String out = (String) parameters.get(OUTPUT_FORMAT);
		if(out == null) {
			out = (String) parameters.get(FORMAT);
		}
		if(out != null) {
			outputFormat = out;
		}
		
		if(outputFormat.equals(FORMAT_XML))  {
			return xstream.toXML(value);
		}
		else 
			if(outputFormat.equals(FORMAT_FORM))  {
				String prefix = (String) parameters.get(FORMAT_FORM_PREFIX);
				
				StringBuilder formBuilder = new StringBuilder();
				// Writing the value as Gson text first gives JSONObject input it can read. A value
				// that does not serialize to a JSON object, such as a list or a string, makes the
				// JSONObject constructor throw, which ends in a RenderException with the arguments
				// "form" and the value's simple class name.
				String json = gson.toJson(value);
				try {
					JSONObject object = new JSONObject(json);
					encodeForm(formBuilder, prefix, object);
				} catch (Exception e) {
					logger.log(Level.WARNING, "Failed to encode object as form!", e);
					throw new RenderException("invalid-value", new String[] { "form", value.getClass().getSimpleName() }, "object");
				}
				return formBuilder.toString();
			}
		return gson.toJson(value);
	}


	/**
	 * Appends one key=value pair for each leaf that is not an object, and recurses into nested
	 * objects with the key added to the prefix in brackets. The builder is shared across the
	 * recursion, so '&' goes before every pair except the first. For example {"a":{"b":"x"},"c":"y
	 * z"} with no prefix gives a[b]=x&c=y+z, and with prefix p gives p[a][b]=x&p[c]=y+z. Pair
	 * order follows the JSONObject key set, and only values are URL-encoded, not keys or the
	 * prefix.
	 */
	private void encodeForm(StringBuilder formBuilder, String prefix, JSONObject object) throws Exception {
		for(String key : object.keySet()) {
			Object value = object.get(key);
			if(value instanceof JSONObject) {
				encodeForm(formBuilder, prefix == null ? key : (prefix + "["  + key + "]"), (JSONObject) value);
			} else {
				if (formBuilder.length() > 0)
				{
					formBuilder.append('&');
				}
				if(prefix != null) {
					formBuilder.append(prefix).append('[').append(key).append("]=");
				} else {
					formBuilder.append(key).append('=');
				}
				formBuilder.append(urlCodec.encode(String.valueOf(value)));
			}
		}			
	}

}
