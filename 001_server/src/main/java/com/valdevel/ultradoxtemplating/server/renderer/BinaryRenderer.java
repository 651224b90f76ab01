/*
 * Renders string or byte-array data converted between text, Base64, data URL and MD5 hash forms.
 * format first turns the value into bytes according to the if and ic options. It then writes those
 * bytes out according to of, oc and mediatype. A value that yields no bytes renders as [invalid
 * binary format].
 */
package com.valdevel.ultradoxtemplating.server.renderer;

import com.valdevel.jmte.RenderFormatInfo;
import com.valdevel.jmte.renderer.OptionRenderFormatInfo;
import com.valdevel.jmte.renderer.RawRenderer;
import com.valdevel.ultradoxtemplating.server.TemplateApi;
import com.google.api.client.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.annotation.adapters.HexBinaryAdapter;

public class BinaryRenderer extends AbstractParameterRenderer<Object> implements RawRenderer
{
    public static final String NAME = "binary";
    private static final Logger logger = Logger.getLogger(BinaryRenderer.class.getName());
    
    private static final String INPUT_FORMAT = "if";
    private static final String INPUT_CHARSET = "ic";
    private static final String OUTPUT_FORMAT = "of";
    private static final String OUTPUT_CHARSET = "oc";
    private static final String FORMAT_STRING = "string";
    private static final String FORMAT_BASE_64 = "base64"; 
    private static final String FORMAT_HASH = "hash";
    private static final String FORMAT_DATA_URL = "dataurl";
    private static final String MEDIA_TYPE = "mediatype";

    public BinaryRenderer(TemplateApi.RendererOutputFormat format) {
        logger.log(Level.FINE, "Constructing Binary renderer with output format=" + format);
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
        // Declares Object so that any value reaches parse unchanged, and format decides which
        // types it can use.
        return new Class[] { Object.class };
    }

    @Override
    protected Object parse(Object o) {
        // Allow String and byte array
        return o;
    }

    @Override
    protected String format(Object value, Locale locale, Map<String, Object> parameters, Map<String, Object> model) {
    	byte[] content = null;
    	String inputFormat = (String) parameters.get(INPUT_FORMAT);
        // The input charset defaults to UTF-8 through getCharset.
        String inputCharset = getCharset((String) parameters.get(INPUT_CHARSET));
    	if (value instanceof String) {
        	if (inputFormat != null && inputFormat.equals(FORMAT_BASE_64)) {
        		content = Base64.decodeBase64((String) value);
        	} else if (inputFormat != null && inputFormat.equals(FORMAT_DATA_URL)) {
        		String dataurl = (String) value;
        		int comma = dataurl.indexOf(',');
        		if (comma > 0) {
        			content = Base64.decodeBase64(dataurl.substring(comma + 1));
        		}
        	} else {
        		// Other strings are encoded with the input charset. An unsupported charset name
        		// falls back to the platform default instead of failing.
        		try {
					content = ((String) value).getBytes(inputCharset);
				} catch (UnsupportedEncodingException e) {
					content = ((String) value).getBytes();
				}
        	}
    	} else if (value instanceof byte[]) {
    		content  = (byte[]) value;
    	}

    	// Any value that is neither a String nor a byte array, such as a number, leaves content
    	// null here.
    	if (content != null) {
    		String outputFormat = (String) parameters.get(OUTPUT_FORMAT);
    		// Without an of option, the bytes are decoded back to text.
    		if (outputFormat == null) {
    			outputFormat = FORMAT_STRING;
    		}
          	if (outputFormat.equals(FORMAT_BASE_64)) {
        		return Base64.encodeBase64String(content);
        	} else if (outputFormat.equals(FORMAT_DATA_URL)) {
        		String mediatype = (String) parameters.get(MEDIA_TYPE);
                // For example, of=dataurl;mediatype=image/png gives data:image/png;base64,
                // followed by the encoded bytes. Without mediatype the prefix is data:;base64,.
                return "data:" + (mediatype == null ? "" : mediatype) + ";base64," + Base64.encodeBase64String(content);
        	} else if (outputFormat.equals(FORMAT_HASH)) {
               try {
                  // The MD5 digest is written as a hexadecimal string. [invalid] is returned only
                  // when the runtime has no MD5 implementation.
                  MessageDigest md5 = MessageDigest.getInstance("MD5");
                  return new HexBinaryAdapter().marshal(md5.digest(content));
               }
               catch (NoSuchAlgorithmException e) {
                  return "[invalid]";
               }
          	} else {
              // Reached for of=string and for any unrecognised of value. It decodes with oc,
              // defaulting to UTF-8, and falls back to the platform default charset when oc is
              // unsupported.
              String outputCharset = getCharset((String) parameters.get(OUTPUT_CHARSET));
              try {
                  return new String(content, outputCharset);
              } catch (UnsupportedEncodingException e) {
                  return new String(content);
              }
          	}
    	}
    	
    	return "[invalid binary format]";
    }

   /**
    * Maps a missing charset option to UTF-8 and passes any other name through unchecked, so a bad
    * name only fails at the encode or decode call.
    */
   private String getCharset(String charset) {
      if (charset == null) {
         return "UTF-8";
      }
      return charset;
   }
}
