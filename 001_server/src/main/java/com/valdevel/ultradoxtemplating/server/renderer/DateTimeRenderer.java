/*
 * Date-and-time renderer. getDateTimeInstance or a custom SimpleDateFormat is chosen in the output
 * locale.
 */
package com.valdevel.ultradoxtemplating.server.renderer;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.logging.Logger;

public class DateTimeRenderer extends AbstractDateTimeRenderer
{
    public static final String NAME = "datetime";
    private static final Logger logger = Logger.getLogger(DateTimeRenderer.class.getName());

    @Override
    public String getName()
    {
        return NAME;
    }
   
    protected DateFormat getDateFormat() {
       DateFormat dateFormat;
    	int formatConstant = getFormatConstant();
         // The same style constant is used for both the date part and the time part. -1 falls back
         // to outPattern as a SimpleDateFormat pattern.
         if (formatConstant != -1  ) {
            dateFormat = DateFormat.getDateTimeInstance(formatConstant, formatConstant, outLocale);
         } else {
            dateFormat = new SimpleDateFormat(outPattern, outLocale);
         }
         return dateFormat;
    }
}
