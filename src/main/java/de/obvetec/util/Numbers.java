package de.obvetec.util;

/**
 * Number parsing with a default for null or unparsable text.
 */
public class Numbers
{
    public static int parseInt(String s, int defaultValue)
    {
        Integer value = parseInteger(s, null);
        return (value == null) ? defaultValue : value;
    }

    public static Integer parseInteger(String s, Integer defaultValue)
    {
        try
        {
            return (s == null) ? defaultValue : Integer.valueOf(s.trim());
        }
        catch (NumberFormatException e)
        {
            return defaultValue;
        }
    }

    /**
     * Null stays null; other numbers are cut to an int.
     */
    public static Integer integerValue(Number number)
    {
        return (number == null) ? null : Integer.valueOf(number.intValue());
    }

}
