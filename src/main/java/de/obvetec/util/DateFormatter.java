package de.obvetec.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date parsing and formatting. A new format is made for each call, as formats are not thread-safe.
 */
public class DateFormatter
{
    public static Date parse(String pattern, String text) throws ParseException
    {
        return new SimpleDateFormat(pattern).parse(text);
    }

    /**
     * Date and time in the default locale's form, for showing to users.
     */
    public static String format(Date date)
    {
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(date);
    }

    public static String formatGMT(String pattern, Locale locale, Date date)
    {
        SimpleDateFormat format = new SimpleDateFormat(pattern, locale);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(date);
    }

}
