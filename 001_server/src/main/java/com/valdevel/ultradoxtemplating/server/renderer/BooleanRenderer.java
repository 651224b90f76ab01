/*
 * Renders boolean-like values as one of two texts or symbols chosen by options. parse turns
 * strings, booleans and any other object into a Boolean. format then picks the true and false
 * texts from a named symbol set, lets explicit true/false options override them, and emits them
 * according to the output format fixed at construction. For plain output, numeric character
 * references are converted into the actual character.
 */
package com.valdevel.ultradoxtemplating.server.renderer;

import com.valdevel.jmte.RenderFormatInfo;
import com.valdevel.jmte.renderer.NullRenderer;
import com.valdevel.jmte.renderer.OptionRenderFormatInfo;
import com.valdevel.jmte.renderer.RawRenderer;
import com.valdevel.ultradoxtemplating.server.TemplateApi;

import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BooleanRenderer extends AbstractParameterRenderer<Boolean> implements RawRenderer, NullRenderer
{
   public static final String NAME = "boolean";
   private static final Logger logger = Logger.getLogger(BooleanRenderer.class.getName());

   private static final String SYMBOL = "symbol";
   private static final String TRUE_TEXT = "true";
   private static final String FALSE_TEXT = "false";

   /**
    * Only PLAIN changes how the chosen texts are emitted.
    */
   private final TemplateApi.RendererOutputFormat format;
   
	public BooleanRenderer(TemplateApi.RendererOutputFormat format) {
       this.format = format;
       logger.log(Level.FINE, "Constructing boolean renderer with output format=" + format);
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
	protected Boolean parse(Object o) {
		if (o instanceof String) {
			// Boolean.valueOf gives true only for a case-insensitive "true", so strings like "yes"
			// or "1" render as false.
			return Boolean.valueOf((String)o);
		} else if (o instanceof Boolean) {
			return (Boolean) o;
		} else {
		   // Any other non-null object counts as true. Null gives false, so a missing value still
		   // renders the false text instead of nothing.
		   return o != null; 
		}
	}

	@Override
	protected String format(Boolean value, Locale locale, Map<String, Object> parameters, Map<String, Object> model) {
	   // Defaults are numeric character references, used when no symbol option is given or the
	   // name is not one of those below.
	   String trueText = "&#10004;";
      String falseText = "&#10006;";
      
      String symbols = (String) parameters.get(SYMBOL);
      if (symbols != null) {
      	if (symbols.equals("checkbox")) {
         	trueText = "&#9745;";
      		falseText = "&#9744;";
      	} else if (symbols.equals("yes/no")) {
            trueText = "Yes";
            falseText = "No";
         } else if (symbols.equals("face")) {
      		trueText = "&#9786;";
         	falseText = "&#9785;";
      	} else if (symbols.equals("male")) {
         	trueText = "&#9794;";
         	falseText = "&#9792;";
      	} else if (symbols.equals("female")) {
         	trueText = "&#9792;";
         	falseText = "&#9794;";
      	} else if (symbols.equals("heart")) {
         	trueText = "&#9829;";
         	falseText = "&#9825;";
      	} else if (symbols.equals("flag")) {
         	trueText = "&#9873;";
         	falseText = "&#9872;";
      	} else if (symbols.equals("circle")) {
         	trueText = "&#9899;";
         	falseText = "&#9898;";
      	} else if (symbols.equals("star")) {
         	trueText = "&#10022;";
         	falseText = "&#10023;";
      	}
      }
      // Explicit true and false options override any symbol set. A key given without = stores
      // null, and format then returns null for that case.
      if (parameters.containsKey(TRUE_TEXT)) {
         trueText = (String) parameters.get(TRUE_TEXT);
      }
      if (parameters.containsKey(FALSE_TEXT)) {
         falseText = (String) parameters.get(FALSE_TEXT);
      }
		
		if (format == TemplateApi.RendererOutputFormat.PLAIN) {
			if (value) {
				// For example, &#9745; yields the substring 9745 between the &# prefix and the
				// last character, and Character.toChars turns that into its code point. Texts like
				// Yes that do not start with &# are returned as they are.
				if (trueText != null && trueText.startsWith("&#")) {
					return new String(Character.toChars(Integer.valueOf(trueText.substring(2, trueText.length() - 1))));
				} else {
					return trueText;
				}
			} else {
				if (falseText != null && falseText.startsWith("&#")) {
					return new String(Character.toChars(Integer.valueOf(falseText.substring(2, falseText.length() - 1))));
				} else {
					return falseText;
				}
			}
		} else {
			// Non-plain formats receive the text unchanged, with character references left in
			// place.
			if (value) {
				return trueText;
			} else {
				return falseText;
			}
		}
	}

}
