package de.obvetec.util;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Null-tolerant string helpers. Splitting is literal, not by regular expression.
 */
public class Strings
{
    /**
     * The name of the platform's default charset, as URLEncoder takes it.
     */
    public static final String ENCODING_SYSTEM_DEFAULT = Charset.defaultCharset().name();

    public static boolean isEmpty(String s)
    {
        return (s == null) || (s.length() == 0);
    }

    /**
     * True for null, "" and text of blanks only.
     */
    public static boolean isWhite(String s)
    {
        return (s == null) || (s.trim().length() == 0);
    }

    public static String emptyIfNull(String s)
    {
        return (s == null) ? "" : s;
    }

    public static String nullIfEmpty(String s)
    {
        return isEmpty(s) ? null : s;
    }

    /**
     * Null stays null.
     */
    public static String toString(Object o)
    {
        return (o == null) ? null : o.toString();
    }

    /**
     * Null sorts before every other text.
     */
    public static int compare(String s1, String s2)
    {
        if (s1 == null)
        {
            return (s2 == null) ? 0 : -1;
        }
        return (s2 == null) ? 1 : s1.compareTo(s2);
    }

    /**
     * Keeps empty parts, also a trailing one: "24.12." gives [24, 12, ""]. Null gives an empty
     * list. The list may be changed.
     */
    public static List<String> split(String s, char separator)
    {
        List<String> parts = new ArrayList<String>();
        if (s != null)
        {
            int start = 0;
            int index;
            while ((index = s.indexOf(separator, start)) >= 0)
            {
                parts.add(s.substring(start, index));
                start = index + 1;
            }
            parts.add(s.substring(start));
        }
        return parts;
    }

    /**
     * Returns {before, after} the first separator. After is null when the separator is absent.
     */
    public static String[] splitAtFirst(String s, char separator)
    {
        int index = (s == null) ? -1 : s.indexOf(separator);
        return (index < 0) ? new String[] {s, null} : new String[] {s.substring(0, index), s.substring(index + 1)};
    }

    /**
     * Splits at the first of any of the given separators. Second is null when none is found.
     */
    public static Pair.Str splitAtFirst(String s, char... separators)
    {
        int index = -1;
        for (char separator : separators)
        {
            int i = (s == null) ? -1 : s.indexOf(separator);
            if ((i >= 0) && ((index < 0) || (i < index)))
            {
                index = i;
            }
        }
        return (index < 0) ? new Pair.Str(s, null) : new Pair.Str(s.substring(0, index), s.substring(index + 1));
    }

    /**
     * Returns {before, after} the last separator. When it is absent, before is null and after the
     * whole text.
     */
    public static String[] splitAtLast(String s, char separator)
    {
        int index = (s == null) ? -1 : s.lastIndexOf(separator);
        return (index < 0) ? new String[] {null, s} : new String[] {s.substring(0, index), s.substring(index + 1)};
    }

    /**
     * A negative index counts from the end, -1 is the last part. Null for null text or an index
     * out of range.
     */
    public static String splitAndGetPart(String s, char separator, int index)
    {
        if (s == null)
        {
            return null;
        }
        List<String> parts = split(s, separator);
        if (index < 0)
        {
            index += parts.size();
        }
        return ((index < 0) || (index >= parts.size())) ? null : parts.get(index);
    }

    /**
     * Replaces every literal occurrence. Null stays null.
     */
    public static String replace(String s, String search, String replacement)
    {
        return (s == null) ? null : s.replace(search, replacement);
    }

    public static String removePrefix(String prefix, String s)
    {
        return ((s != null) && s.startsWith(prefix)) ? s.substring(prefix.length()) : s;
    }

    public static String removeSuffix(String s, String suffix)
    {
        return ((s != null) && s.endsWith(suffix)) ? s.substring(0, s.length() - suffix.length()) : s;
    }

    /**
     * Puts the prefix in front unless the text already starts with it. Null stays null.
     */
    public static String assurePrefix(String prefix, String s)
    {
        return ((s == null) || s.startsWith(prefix)) ? s : prefix + s;
    }

}
