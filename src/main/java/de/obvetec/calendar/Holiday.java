/*
 * Decides whether a calendar day is a holiday described by a configuration string. The constructor
 * parses that string once into a start rule, an optional end rule and an optional year range, and
 * isInTime compares a DayValue against them. Fixed rules hold a day, month and optional year; the
 * Easter and Advent rules compute a fixed day per year from a base date plus a Duration offset and
 * cache it.
 */
package de.obvetec.calendar;

import de.obvetec.i18n.Message;
import de.obvetec.util.IntHashMap;
import de.obvetec.util.Numbers;
import de.obvetec.util.Strings;

import java.text.ParseException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class Holiday
{
   /**
    * A config starting with this marker continues with a DurationParser text, so "$easter_day"
    * alone is the date from getEasterDay and "$easter_day-2d" lies two days before it.
    */
   public static final String PATTERN_EASTER_DAY = "$easter_day";
   public static final String PATTERN_ADVENT = "$advent";
   private final String propertyName;
   private final Message holidayName;
   private HolidayRule startDay;
   private HolidayRule endDay = null;
   /**
    * A year bound of -1 leaves that side of the range open in isInTime.
    */
   private int startYear = -1;
   private int endYear = -1;

   public Holiday(String propertyName, Message holidayName, String config)
      throws ParseException
   {
      this.propertyName = propertyName;
      this.holidayName = holidayName;
      parseConfig(config);
   }

   String getName(Locale locale)
   {
      return (this.holidayName != null) ? this.holidayName.toString(locale, true) : propertyName;
   }

   public boolean isInTime(Calendar cal)
   {
      DayValue day = new DayValue(cal);
      return isInTime(day);
   }

   /**
    * A day with year -1 skips the year range check. Without an end rule the day must match the
    * start rule exactly, otherwise it must lie between both rules inclusive; a fixed rule without
    * a year matches its day and month in every year.
    */
   public boolean isInTime(DayValue day)
   {
      return ((day.year <= -1) ||
             // check range if one is set
             ( ((startYear <= -1) || (day.year >= startYear)) &&
               ( (endYear <= -1) || (day.year <= endYear)) )) &&
             // date matches if there is only one date set or the specified day
             ((endDay == null) ? (startDay.compareTo(day) == 0) :
                  // or it is in range
                  ((startDay.compareTo(day) <= 0) && (endDay.compareTo(day) >= 0)));
   }

   /**
    * Text after the first '(' up to ')' is read as a year range such as "(2000-2010)"; the part
    * before it is an Easter or Advent pattern, or one or two dates like "24.12" or "24.12-26.12".
    */
   private void parseConfig(String config) throws ParseException
   {
      String[] strings = Strings.splitAtFirst(config, '(');
      String s = strings[0];
      if (strings[1] != null)
      {
         parseYearRange(Strings.splitAtFirst(strings[1], ')')[0]);
      }
      if (s.startsWith(PATTERN_EASTER_DAY))
      {
         startDay =  parseEasterRule(s.substring(PATTERN_EASTER_DAY.length()));
      }
      else if (s.startsWith(PATTERN_ADVENT))
      {
         startDay = parseAdventRule(s.substring(PATTERN_ADVENT.length()));
      }
      else
      {
         List<String> dates = Strings.split(s, '-');
         if ((dates.size() == 0) || (dates.size() > 2))
         {
            throw new ParseException("invalid holiday configuration '" + s + "'", 0);
         }
         startDay = parseDay(dates.get(0));
         if (dates.size() == 2)
         {
            endDay = parseDay(dates.get(1));
            // An end date without a year takes the start date's year so both compare alike;
            // startDay is always a FixedDayRule in this branch.
            if ((endDay instanceof FixedDayRule) && ((FixedDayRule) endDay).year < 0)
            {
               ((FixedDayRule) endDay).year = ((FixedDayRule) startDay).year;
            }
            // Ranges cannot wrap the year end: "31.12-1.1" is rejected because month 12 compares
            // above month 1.
            if (startDay.compareTo(endDay) > 0)
            {
               throw new ParseException("start date must be less or equal to end date", 0);
            }
         }
      }
   }

   private HolidayRule parseEasterRule(String durationStr) throws ParseException
   {
      Duration duration = DurationParser.parse(durationStr);
      return new EasterDayRule(duration);
   }

   private HolidayRule parseAdventRule(String durationStr) throws ParseException
   {
      Duration duration = DurationParser.parse(durationStr);
      return new AdventRule(duration);
   }

   private void parseYearRange(String rangeStr)
   {
      String[] strings = Strings.splitAtFirst(rangeStr, '-');
      startYear = Numbers.parseInt(strings[0], -1);
      endYear = Numbers.parseInt(strings[1], -1);
   }


   /**
    * Accepts "day.month" or "day.month.year" after dropping a blank last segment; non-numeric
    * parts throw NumberFormatException from Integer.parseInt rather than ParseException.
    */
   private static FixedDayRule parseDay(String dayStr) throws ParseException
   {
      dayStr = dayStr.trim();
      List<String> strings = Strings.split(dayStr, '.');
      if (Strings.isWhite(strings.get(strings.size() - 1)))
      {
         strings.remove(strings.size() - 1);
      }
      FixedDayRule day = new FixedDayRule();
      switch(strings.size())
      {
         case 2: // ok, just ignore
            break;
         case 3:
            day.year = Integer.parseInt(strings.get(2));
            break;
         default:
            throw new ParseException("invalid day format '" + dayStr + "'", 0);
      }
      day.month = Integer.parseInt(strings.get(1));
      day.day = Integer.parseInt(strings.get(0));
      return day;
   }

   private static Calendar getEasterDay(int year)
   {
      int x;
      if (year < 1583)
      {
         // Julian Easter
         final int d = (19 * (year % 19) + 15) % 30;
         final int e = (2 * (year % 4) + 4 * (year % 7) - d + 34) % 7;
         x = d + e + 114;
      }
      else
      {
         // Gregorian Easter
         final int a = year % 19;
         final int b = year / 100;
         final int h = (19 * a + b - (b / 4) - ((b - ((b + 8) / 25) + 1) / 3) + 15) % 30;
         final int k = (32 + 2 * (b % 4) + 2 * ((year%100) / 4) - h - year % 4) % 7;
         final int l = (a + 11 * h + 22 * k) / 451;
         x = h + k - 7 * l + 114;
      }
      // x packs month and day: month index x/31 - 1 and day x%31 + 1, so x = 114 gives month index
      // 2 (March) and day 22.
      return new GregorianCalendar(year, x/31 - 1, x%31 + 1);
   }

   /**
    * Yields the Sunday on or before December 3: DAY_OF_WEEK is 1 for Sunday, so a Wednesday (4)
    * moves back three days to November 30.
    */
   private static Calendar getAdventDay(int year)
   {
      Calendar advent = new GregorianCalendar(year, Calendar.DECEMBER, 3);
      advent.add(Calendar.DATE, -(advent.get(Calendar.DAY_OF_WEEK) - 1));
      return advent;
   }

   static class DayValue
   {
      int year = -1;
      int day;
      int month;

      public DayValue(int day, int month, int year)
      {
         this.day = day;
         this.month = month;
         this.year = year;
      }

      public DayValue(Calendar cal)
      {
         this.day = cal.get(Calendar.DAY_OF_MONTH);
         this.month = cal.get(Calendar.MONTH) + 1;
         this.year = cal.get(Calendar.YEAR);
      }
   }

   /**
    * Rules compare with each other through the raw Comparable and with a DayValue; a negative
    * result means the rule lies before the day.
    */
   interface HolidayRule extends Comparable
   {
      int compareTo(DayValue date);
   }

   static class FixedDayRule implements HolidayRule
   {
      int year = -1;
      int day;
      int month;

      public FixedDayRule()
      {
      }

      FixedDayRule(Calendar calendar)
      {
         this.day = calendar.get(Calendar.DAY_OF_MONTH);
         this.month = calendar.get(Calendar.MONTH) + 1;
         this.year = calendar.get(Calendar.YEAR);
      }

      /**
       * If either rule lacks a year, only month and day decide the order.
       */
      public int compareTo(Object o)
      {
         FixedDayRule other = (FixedDayRule) o;
         return ((year >= 0) && (other.year >= 0) && (year != other.year)) ? (year - other.year) :
                (((month != other.month)) ? month - other.month :
                (day - other.day));
      }

      public int compareTo(DayValue date)
      {
         return ((year >= 0) && (year != date.year)) ? (year - date.year) :
                (((month != date.month)) ? month - date.month :
                (day - date.day));
      }
   }

   static abstract class DynamicHolidayRule implements HolidayRule
   {
      /**
       * Caches the fixed day per year so the base date and offset are computed once for each year
       * asked about.
       */
      private IntHashMap<FixedDayRule> daysForYears = new IntHashMap<FixedDayRule>();
      final Duration offset;

      public DynamicHolidayRule(Duration offset)
      {this.offset = offset;}

      public int compareTo(DayValue date)
      {
         FixedDayRule dayForYear = daysForYears.get(date.year);
         if (dayForYear == null)
         {
            dayForYear = findDayForYear(date.year);
            daysForYears.put(date.year, dayForYear);
         }
         return dayForYear.compareTo(date);
      }

      abstract FixedDayRule findDayForYear(int year);
   }

   static class EasterDayRule extends DynamicHolidayRule
   {
      public EasterDayRule(Duration offset)
      {super(offset);}

      /**
       * Orders two Easter rules by their offsets via Duration.compareTo; any other rule type
       * throws ClassCastException.
       */
      public int compareTo(Object o)
      {
         return this.offset.compareTo(((EasterDayRule) o).offset);
      }

      FixedDayRule findDayForYear(int year)
      {
         Calendar easterDay = getEasterDay(year);
         // Duration.addToDate shifts the calendar in place, which is harmless since getEasterDay
         // returns a new one on each call.
         easterDay = this.offset.addToDate(easterDay);
         return new FixedDayRule(easterDay);
      }
   }

   static class AdventRule extends DynamicHolidayRule
   {
      public AdventRule(Duration offset)
      {super(offset);}

      public int compareTo(Object o)
      {
         return this.offset.compareTo(((AdventRule) o).offset);
      }

      FixedDayRule findDayForYear(int year)
      {
         Calendar adventDay = getAdventDay(year);
         adventDay = this.offset.addToDate(adventDay);
         return new FixedDayRule(adventDay);
      }
   }
}
