/*
 * Converts between Duration objects and a compact text form such as "1y 2M 3d 4h". Parsing scans
 * the text once, collecting digits in a buffer and adding the buffered number to the matching
 * Duration field whenever a unit letter follows. Formatting walks Duration.DURATION_UNITS from
 * years down to milliseconds and writes each non-zero field with a one-letter or a full unit name;
 * short output parses back, since 'h' is accepted for hours.
 */
package de.obvetec.calendar;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

public class DurationParser
{
   /**
    * Unit letters are case-sensitive: 'M' is months but 'm' minutes, 'S' is milliseconds but 's'
    * seconds.
    */
   public static final char YEARS = 'y';
   public static final char MONTHS = 'M';
   public static final char WEEKS = 'w';
   public static final char DAYS = 'd';
   public static final char HOURS = 'H';
   // alternative notation for hours, also used when formatting
   private static final char HOURS_LOWER_CASE = 'h';
   public static final char MINUTES = 'm';
   public static final char SECONDS = 's';
   public static final char MILLISECONDS = 'S';

   private static final Map<Integer, String> SHORT_NAMES;
   private static final Map<Integer, String> FULL_NAMES;

   static
   {
      SHORT_NAMES = new HashMap<Integer, String>();
      SHORT_NAMES.put(Duration.YEARS,  String.valueOf(YEARS));
      SHORT_NAMES.put(Duration.MONTHS, String.valueOf(MONTHS));
      SHORT_NAMES.put(Duration.WEEKS,  String.valueOf(WEEKS));
      SHORT_NAMES.put(Duration.DAYS, String.valueOf(DAYS));
      SHORT_NAMES.put(Duration.HOURS, String.valueOf(HOURS_LOWER_CASE));
      SHORT_NAMES.put(Duration.MINUTES, String.valueOf(MINUTES));
      SHORT_NAMES.put(Duration.SECONDS, String.valueOf(SECONDS));
      SHORT_NAMES.put(Duration.MILLISECONDS, String.valueOf(MILLISECONDS));
      FULL_NAMES = new HashMap<Integer, String>();
      FULL_NAMES.put(Duration.YEARS, "years");
      FULL_NAMES.put(Duration.MONTHS, "months");
      FULL_NAMES.put(Duration.WEEKS, "weeks");
      FULL_NAMES.put(Duration.DAYS, "days");
      FULL_NAMES.put(Duration.HOURS, "hours");
      FULL_NAMES.put(Duration.MINUTES, "minutes");
      FULL_NAMES.put(Duration.SECONDS, "seconds");
      FULL_NAMES.put(Duration.MILLISECONDS, "milliseconds");
   }

   /**
    * Returns null for null input, and an empty Duration for "0" or for text that is blank after
    * trimming. Each number is added to its field rather than assigned, so a repeated unit
    * accumulates: "1d 2d" gives 3 days.
    */
   public static Duration parse(Object value)
      throws ParseException
   {
      Duration amounts;
      if (value == null)
      {
         amounts = null;
      }
      else
      {
         final String dateTimeStr = value.toString().trim();
         // Set by a '+' in front of a number and cleared once that number gets its unit; while
         // set, whitespace or a second '+' is an error.
         boolean leadingPlus = false;
         amounts = new Duration();
         if (! "0".equals(dateTimeStr))
         {
            final StringBuilder currentValue = new StringBuilder();
            for (int i = 0; i < dateTimeStr.length(); ++i)
            {
               final char c = dateTimeStr.charAt(i);
               int field;
               switch (c)
               {
                  case YEARS:
                     field = Duration.YEARS;
                     break;
                  case MONTHS:
                     field = Duration.MONTHS;
                     break;
                  case WEEKS:
                     field = Duration.WEEKS;
                     break;
                  case DAYS:
                     field = Duration.DAYS;
                     break;
                  case HOURS:
                  case HOURS_LOWER_CASE:
                     field = Duration.HOURS;
                     break;
                  case MINUTES:
                     field = Duration.MINUTES;
                     break;
                  case SECONDS:
                     field = Duration.SECONDS;
                     break;
                  case MILLISECONDS:
                     field = Duration.MILLISECONDS;
                     break;
                  default:
                     field = -1;
                     // A minus sign is buffered like a digit, so "-3d" yields -3 days, while
                     // "1-2d" fails only when Integer.parseInt rejects the buffer.
                     if (Character.isDigit(c) || (c == '-'))
                     {
                        currentValue.append(c);
                     }
                     else if (! Character.isWhitespace(c) || (currentValue.length() > 0) || leadingPlus)
                     {
                        if ((c == '+') && (currentValue.length() == 0) && !leadingPlus)
                        {
                           leadingPlus = true;
                        }
                        else
                        {
                           throw new ParseException(dateTimeStr, i);
                        }
                     }
                     break;
               }
               if (field != -1)
               {
                  try
                  {
                     // A unit letter with no number in front, as in "d", leaves the buffer empty,
                     // so parseInt throws and the error points at that letter.
                     int amount = Integer.parseInt(currentValue.toString());
                     amounts.add(field, amount);
                     currentValue.setLength(0);
                     leadingPlus = false;
                  }
                  catch (NumberFormatException ex)
                  {
                     throw new ParseException(dateTimeStr, i);
                  }

               }
            }
            // Digits left without a unit, as in "5d 3", or a dangling '+' below, are reported at
            // the last character.
            if (currentValue.length() > 0)
            {
               throw new ParseException("missing unit at end of '" + dateTimeStr + "'", dateTimeStr.length() - 1);
            }
            if (leadingPlus)
            {
               throw new ParseException(dateTimeStr, dateTimeStr.length() - 1);
            }
         }
      }
      return amounts;
   }

   public static String format(Duration amounts)
   {
      return format(amounts, SHORT_NAMES);
   }

   public static String longFormat(Duration amounts)
   {
      return format(amounts, FULL_NAMES);
   }

   /**
    * An empty duration gives "0", which parse maps back to an empty Duration. Otherwise each
    * non-zero value is followed directly by its unit name and a space, so 1 day and 2 hours give
    * "1d 2h", or "1days 2hours" with full names; the last space is cut off.
    */
   private static String format(Duration amounts, Map<Integer, String> unitStrings)
   {
      String name;
      if (amounts.isEmpty())
      {
         name = "0";
      }
      else
      {
         StringBuilder sb = new StringBuilder();
         for(int unit : Duration.DURATION_UNITS)
         {
            int value = amounts.get(unit);
            if (value != 0)
            {
               sb.append(value).append(unitStrings.get(unit)).append(' ');
            }
         }

         if (sb.length() > 0)
         {
            sb.setLength(sb.length() - 1);
         }

         name = sb.toString();
      }
      return name;
   }
}
