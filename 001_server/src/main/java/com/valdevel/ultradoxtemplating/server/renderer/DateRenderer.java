/*
 * Date-only renderer. getDateFormat builds either a standard date format from a style constant or
 * a custom SimpleDateFormat, in the output locale.
 */
package com.valdevel.ultradoxtemplating.server.renderer;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.logging.Logger;

public class DateRenderer extends AbstractDateTimeRenderer
{
    public static final String NAME = "date";
    private static final Logger logger = Logger.getLogger(DateRenderer.class.getName());

    @Override
    public String getName()
    {
        return NAME;
    }
   
    protected DateFormat getDateFormat() {
       DateFormat dateFormat;
    	int formatConstant = getFormatConstant();
         // -1 means no style constant applies, so outPattern is used as a SimpleDateFormat
         // pattern.
         if (formatConstant != -1  ) {
            dateFormat = DateFormat.getDateInstance(formatConstant, outLocale);
         } else {
            dateFormat = new SimpleDateFormat(outPattern, outLocale);
         }
         return dateFormat;
    }
}
