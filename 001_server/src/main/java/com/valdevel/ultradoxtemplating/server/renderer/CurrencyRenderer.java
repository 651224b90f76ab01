/*
 * Formats amounts as currency for a locale, extending the number renderer. The currency code comes
 * from the pattern or, failing that, from the model's default. parse accepts numbers directly; it
 * parses strings first with the inherited number format and then with the currency format.
 * getFormat builds the locale's currency format with the chosen currency set on it.
 */
package com.valdevel.ultradoxtemplating.server.renderer;

import com.valdevel.ultradoxtemplating.server.TemplateApi;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Currency;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CurrencyRenderer extends NumberRenderer {
   public static final String NAME = "currency";
   private static final Logger logger = Logger.getLogger(CurrencyRenderer.class.getName());

   /**
    * Currency code taken from the model's default currency when the renderer is constructed, so it
    * is fixed for this instance.
    */
   private String defaultCurrency;
   
   public CurrencyRenderer(Map<String, Object> model) {
   	defaultCurrency = TemplateApi.convertHelper.getDefaultCurrency(model).getCurrencyCode();
   }
   
   @Override
   public String getName() {
       return NAME;
   }

   @Override
   protected Number parse(Object o) throws RenderException {
      if (o instanceof Number)
         return (Number) o;
      if (o instanceof String) {
         String string = (String) o;
         // super.getFormat is called explicitly so the inherited number format is tried first.
         // Only on a ParseException does the currency-aware override below get a turn.
         NumberFormat format = super.getFormat(inLocale, inPattern);
         try {
            logger.log(Level.INFO, "Parsing string=" + string + " to number with parser=" + format + ", locale=" + inLocale.toString());
            return format.parse(string);
         } catch (ParseException e) {
            logger.log(Level.WARNING, "Failed to convert string=" + string + " to number using decimal format, try currency format instead", e);
            format = getFormat(inLocale, inPattern);
            try {
               logger.log(Level.INFO, "Parsing string=" + string + " to number with parser=" + format + ", locale=" + inLocale.toString());
               return format.parse(string);
            } catch (ParseException ce) {
               logger.log(Level.WARNING, "Failed to convert string=" + string + " to number using currency format", ce);
               // Both parsers failed, so the input text is reported as an invalid currency value.
               throw new RenderException("invalid-value", new String[] { "currency", string }, "currency");
            }
         }
      } else if (o != null) {
         logger.log(Level.WARNING, "Failed to convert object=" + o + " in currency renderer");
         // Values that are neither numbers nor strings are rejected, with their simple class name
         // as the message argument.
         throw new RenderException("invalid-value", new String[] { "currency", o.getClass().getSimpleName() }, "currency");
      } else {
         return null;
      }
   }

   @Override
   protected NumberFormat getFormat(Locale locale, String pattern) throws RenderException {
      logger.log(Level.INFO, "Creating currency format for locale=" + locale + ", pattern=" + pattern);
      // The locale decides the layout of the amount, while the currency set below decides which
      // currency is shown.
      NumberFormat format = NumberFormat.getCurrencyInstance(locale);
      if (pattern == null)
        pattern = defaultCurrency;
      if (pattern != null) {
         try {
            // The code is uppercased first, so eur becomes EUR. An unknown code makes
            // Currency.getInstance throw IllegalArgumentException, which is turned into a
            // RenderException naming the code.
            Currency currency = Currency.getInstance(pattern.toUpperCase());
            format.setCurrency(currency);
         } catch (IllegalArgumentException e) {
            throw new RenderException("invalid-value", new String[] { "currency", pattern }, "currency");
         }
      }
      return format;
   }
}
