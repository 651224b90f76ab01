/*
 * Turns template values into Dates and renders them back as text. Input runs through parseDate,
 * which takes a Date, a Number or a String. A String is tried with the configured input pattern,
 * then a fixed list of patterns, then strict ISO 8601 via Joda. format changes the date in the
 * output time zone using set and add parameters. It then returns a comparison result as "true" or
 * "false", epoch millis or seconds, or text from the subclass's DateFormat, optionally lowercased
 * or uppercased. Input and output pattern, locale and time zone are inherited fields.
 */
package com.valdevel.ultradoxtemplating.server.renderer;

import com.valdevel.jmte.RenderFormatInfo;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public abstract class AbstractDateTimeRenderer extends AbstractLocalizedPatternRenderer<Date>
{
    private static final Logger logger = Logger.getLogger(AbstractDateTimeRenderer.class.getName());
    
    /**
     * Used for input when no pattern is configured; X accepts an ISO 8601 zone such as Z or +01.
     */
    public static final String DEFAULT_PATTERN = "yyyy-MM-dd'T'HH:mm:ssX";
    /**
     * MILLIS and SECONDS are not SimpleDateFormat patterns: as input or output pattern they mean
     * epoch milliseconds or epoch seconds.
     */
    private static final String MILLIS = "millis";
    private static final String SECONDS = "seconds";
    
    private static final String DATE_ONLY_PATTERN = "yyyy-MM-dd";
    private static final String ANOTHER_DATE_ONLY_PATTERN = "MM/dd/yyyy";
    private static final String TIME_ONLY_PATTERN = "HH:mm";
    private static final String JSON_PATTERN = "EEE MMM dd HH:mm:ss z yyyy";
    private static final String NEW_GOOGLE_FORMS_DATE_PATTERN = "yyyy-MM-dd HH:mm";
    private static final String GOOGLE_FORMS_DATE_PATTERN = "MM/dd/yyyy HH:mm:ss";
    private static final String HTML_FORMS_DATE_PATTERN = "yyyy-MM-dd'T'HH:mm";
    private static final String ISO_MILLIS_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";
    
    /**
     * Order matters because the first pattern that parses wins, and DateFormat.parse accepts a
     * match at the start of the text and ignores what follows it.
     */
    private final static String[] DATE_PATTERNS = new String[]
    {
        ISO_MILLIS_PATTERN, GOOGLE_FORMS_DATE_PATTERN, NEW_GOOGLE_FORMS_DATE_PATTERN, 
        HTML_FORMS_DATE_PATTERN, JSON_PATTERN, DATE_ONLY_PATTERN, 
        ANOTHER_DATE_ONLY_PATTERN, TIME_ONLY_PATTERN
    };
    
    /**
     * Keys read from the parameters map in format: the plain field names set a calendar field, the
     * add keys shift it, and before, after and equals switch the output to a boolean.
     */
    private static final String UPPERCASE = "uppercase";
    private static final String LOWERCASE = "lowercase";
    private static final String ADD_MINUTE = "addMinute";
    private static final String ADD_HOUR = "addHour";
    private static final String ADD_DAY = "addDay";
    private static final String ADD_WEEK = "addWeek";
    private static final String ADD_MONTH = "addMonth";
    private static final String ADD_YEAR = "addYear";
    private static final String MINUTE = "minute";
    private static final String HOUR = "hour";
    private static final String DAY = "day";
    private static final String MONTH = "month";
    private static final String YEAR = "year";
    private static final String BEFORE = "before";
    private static final String AFTER = "after";
    private static final String EQUALS = "equals";
    
    /**
     * Null input returns null, and any type other than Date, Number or String throws
     * RenderException; a null pattern falls back to DEFAULT_PATTERN.
     */
    public static Date parseDate(Object o, String pattern, Locale locale, TimeZone timeZone) throws RenderException
    {
        if (pattern == null)
            pattern = DEFAULT_PATTERN;

        if (o instanceof Date)
        {
            return (Date) o;
        }
        else if (o instanceof Number)            
        {
            long value  = ((Number)o).longValue();
            if (pattern.equals(SECONDS))
            {
              // With pattern "seconds" a Number 1700 becomes 1,700,000 ms; any other pattern
              // treats a Number as epoch millis.
              value *= 1000;
            }
            return new Date(value);
        }
        else if (o instanceof String)            
        {
            if (pattern.equals(MILLIS))
            {
                // Non-numeric text makes Long.valueOf throw NumberFormatException, which is not
                // caught here.
                long value = Long.valueOf((String)o);
                return new Date(value);
            }
            else if (pattern.equals(SECONDS))
            {
                long value = Long.valueOf((String)o) * 1000;
                return new Date(value);
            }

        	// try to parse it as a normal date
            try
            {
                logger.log(Level.INFO, "Trying to parse date="+o+" with input pattern="+pattern+", inLocale="+locale+", inTimeZone="+timeZone);
                // The configured pattern is tried first with the given locale and zone; a
                // ParseException falls through to the fallback list.
                SimpleDateFormat dateFormat = new SimpleDateFormat(pattern, locale);
                dateFormat.setTimeZone(timeZone);
                return dateFormat.parse((String) o);
            }
            catch (ParseException e)
            {
                // try again
            }
            
            // Each fallback uses the same locale and zone; the locale matters for the day and
            // month names in JSON_PATTERN.
            for (String datePattern: DATE_PATTERNS)
            {
                // try to parse it as a normal date
                try
                {
                    logger.log(Level.INFO, "Trying to parse date="+o+" with pattern="+datePattern+", locale="+locale+", timeZone="+timeZone);
                    SimpleDateFormat dateFormat = new SimpleDateFormat(datePattern, locale);
                    dateFormat.setTimeZone(timeZone);
                    return dateFormat.parse((String) o);
                }
                catch (ParseException e)
                {
                    logger.log(Level.FINE, "Failed to parse date/time", e);
                    // try again
                }
            }
            
        	// fall back to ISO 8601 parsing with Joda
            try
            {
                logger.log(Level.INFO, "Trying to parse date "+o+" with ISO 8601 format, locale="+locale+", timeZone="+timeZone);
                // ISODateTimeFormat.dateTime needs a full date, a time with fraction and an
                // offset, e.g. "2020-01-02T10:30:00.000+01:00"; the zone comes from the text, so
                // timeZone is not applied.
                DateTimeFormatter parser = ISODateTimeFormat.dateTime();
                DateTime dateTime = parser.parseDateTime((String) o);
                return dateTime.toDate();
            }
            catch (IllegalArgumentException e)
            {
                // failed, no luck
                logger.log(Level.WARNING, "Failed to parse date/time", e);
                // Only reached after every pattern has failed; the exception carries the offending
                // text.
                throw new RenderException("invalid-value", new String[] {"date", (String)o}, "date/time");
            }
        }
        else if (o != null)
        {
            logger.log(Level.WARNING, "Failed to convert object="+o+" in date/time renderer");
            // Unsupported types are reported by their simple class name rather than their value.
            throw new RenderException("invalid-value", new String[] {"date", o.getClass().getSimpleName()}, "date/time");
        }
        return null;
    }
    
    public RenderFormatInfo getFormatInfo()
    {
        return new RegexRenderFormatInfo("ip=pattern in,op=pattern out,il=locale in, ol=locale out");
    }

    public abstract String getName();

    public Class[] getSupportedClasses()
    {
        // These match the branches of parseDate, with Integer and Long handled by the Number
        // branch.
        return new Class[] { Date.class, String.class, Integer.class, Long.class };
    }

    @Override
    protected Date parse(Object o) throws RenderException
    {
        logger.log(Level.INFO, "AbstractDateTimeFormatter retrieved date/time="+o);
        // Also used in format for comparison operands, so those are read with the input pattern,
        // locale and zone, not the output ones.
        return parseDate(o, inPattern, inLocale, inTimeZone);
    }

    /**
     * format sets the output time zone on the returned formatter before each use.
     */
    protected abstract DateFormat getDateFormat();
    
    @Override
    protected String format(Date value, Locale locale, Map<String, Object> parameters, Map<String, Object> model) throws RenderException
    {
        String result = null;
        try
        {
            
            // Built in the output zone and locale, so hour=9 means 9 on the output wall clock; the
            // locale also decides week rules for addWeek.
            GregorianCalendar calendar = new GregorianCalendar(outTimeZone, outLocale);
            calendar.setTime(value);
            
            // Fields are adjusted from year down to minute, each set before added. With day=1 and
            // addMonth=1 on 2024-01-31, the month step first gives Feb 29, then the day step gives
            // Feb 1.
            adjustCalendar(calendar, parameters, ADD_YEAR, YEAR, Calendar.YEAR);
            adjustCalendar(calendar, parameters, ADD_MONTH, MONTH, Calendar.MONTH);
            // Weeks can only be shifted; there is no set key for them.
            adjustCalendar(calendar, parameters, ADD_WEEK, null, Calendar.WEEK_OF_YEAR);
            adjustCalendar(calendar, parameters, ADD_DAY, DAY, Calendar.DAY_OF_MONTH);
            adjustCalendar(calendar, parameters, ADD_HOUR, HOUR, Calendar.HOUR_OF_DAY);
            adjustCalendar(calendar, parameters, ADD_MINUTE, MINUTE, Calendar.MINUTE);

            value = calendar.getTime();
            
            // check if we need to compare
            Object equals = parameters.get(EQUALS);
            Object before = parameters.get(BEFORE);
            Object after = parameters.get(AFTER);
            
            // Any comparison key makes the output "true" or "false" and skips millis, seconds,
            // text and case options.
            if (equals != null || before != null || after != null)
            {
                try
                {
                    DateFormat dateFormat = getDateFormat();
                    dateFormat.setTimeZone(outTimeZone);
                    // only compare down to parsable granularity as rendered by format
                    Date normalizedDate = dateFormat.parse(dateFormat.format(value));
                    if (equals != null)
                    {
                        // When equals is present, before and after are ignored.
                        return String.valueOf(normalizedDate.equals(dateFormat.parse(dateFormat.format(parse(equals)))));
                    } 
                    else
                    {
                        Boolean status = null;
                        if (before != null)
                        {
                            status = normalizedDate.before(dateFormat.parse(dateFormat.format(parse(before))));
                        }
                        if (after != null)
                        {
                            boolean afterStatus = normalizedDate.after(dateFormat.parse(dateFormat.format(parse(after))));
                            // With both keys the result is true only when the date lies strictly
                            // between after and before.
                            status = (status == null) ? afterStatus : (afterStatus && status.booleanValue()); 
                        }
    
                        if (status != null)
                        {
                            return String.valueOf(status);
                        }
                    }
                } 
                catch (ParseException e)
                {
                    logger.log(Level.WARNING, "Failed to format date for comparison", e);
                    // A comparison that cannot reparse the formatted text yields null output.
                    return null;
                }
            }
            else if (this.outPattern != null && this.outPattern.equals(MILLIS))
            {
                result = String.valueOf(value.getTime());
            }
            else if (this.outPattern != null && this.outPattern.equals(SECONDS))
            {
                // Integer division truncates toward zero, so 1999 ms renders as "1".
                result = String.valueOf(value.getTime() / 1000L);
            }
            else
            {
                DateFormat dateFormat = getDateFormat();
                dateFormat.setTimeZone(outTimeZone);
                result = dateFormat.format(value);
                // Only key presence matters; with both keys present uppercase is applied last and
                // wins.
                if (parameters.containsKey(LOWERCASE))
                    result = result.toLowerCase();
                if (parameters.containsKey(UPPERCASE))
                    result = result.toUpperCase();
            }
            
            // Not reached on the comparison paths, which return earlier.
            logger.log(Level.INFO, "Formatting date=" + value + " with timezone=" + outTimeZone+", locale="+outLocale+" to " + result);
        }
        catch (IllegalArgumentException e)
        {
            // Both exception types are logged and end the method with result, which is still null
            // if formatting failed before it was assigned.
            logger.log(Level.WARNING, "Failed to format date", e);
        }
        catch (NullPointerException e)
        {
            logger.log(Level.WARNING, "Failed to format date", e);
        }
        return result;
    }

    /**
     * Values go through String.valueOf and Integer.valueOf, so 3 and "3" both work and negatives
     * such as addDay=-1 shift backwards. "3.5" is rejected with a warning. If set parsed but add
     * did not, the set stays applied.
     */
    private void adjustCalendar(GregorianCalendar calendar, Map<String, Object> parameters, String add, String set, int calendarField)
    {
        if (add != null || set != null)
        {
            Object addValue = null;
            Object setValue = null;
            if (add != null)
            {
                addValue = parameters.get(add);
            }
            if (set != null)
            {
                setValue = parameters.get(set);
            }
            try
            {
                if (setValue != null)
                {
                    Integer value = Integer.valueOf(String.valueOf(setValue));
                    // Calendar.MONTH is zero-based, so month=0 is January. The calendar is
                    // lenient, so day=32 in January rolls over to Feb 1.
                    calendar.set(calendarField, value);
                }
                if (addValue != null)
                {
                    Integer value = Integer.valueOf(String.valueOf(addValue));
                    calendar.add(calendarField, value);
                }
            }
            catch (NumberFormatException e)
            {
                logger.log(Level.WARNING, "Failed to adjust calendar due to invalid add=" + addValue + " or set=" + setValue);
            }
        }
    }
    
    /**
     * Maps outPattern names to DateFormat styles ignoring case, with null giving MEDIUM and any
     * other text giving -1.
     */
    protected int getFormatConstant()
    {
        int current = -1;
        if (outPattern == null)
        {
            current = DateFormat.MEDIUM;
        }
        else if (outPattern.equalsIgnoreCase("FULL"))
        {
            current = DateFormat.FULL;
        }
        else if (outPattern.equalsIgnoreCase("LONG"))
        {
            current = DateFormat.LONG;
        }
        else if (outPattern.equalsIgnoreCase("MEDIUM"))
        {
            current = DateFormat.MEDIUM;
        }
        else if (outPattern.equalsIgnoreCase("SHORT"))
        {
            current = DateFormat.SHORT;
        }
        return current;
    }

}
