package de.obvetec.calendar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Representation of a time amount consisting of elements like years, months and days.
 */
public class Duration implements Comparable<Duration>
{
   /**
    * Field ids reuse the Calendar field numbers so most units can be passed straight to
    * Calendar.add. WEEKS has no Calendar counterpart, so it takes its own id and is applied as 7
    * days.
    */
   public static final int YEARS = Calendar.YEAR;
   public static final int MONTHS = Calendar.MONTH;
   public static final int WEEKS = 101;
   public static final int DAYS = Calendar.DAY_OF_MONTH;
   public static final int HOURS = Calendar.HOUR_OF_DAY;
   public static final int MINUTES = Calendar.MINUTE;
   public static final int SECONDS = Calendar.SECOND;
   public static final int MILLISECONDS = Calendar.MILLISECOND;

   /**
    * The position in this list is the index into values and sets the order for formatting and for
    * adding to a date. The getters hard-code the same indices, and indices 4 to 7 are the time
    * units that normalizeTime folds together.
    */
   public static final List<Integer> DURATION_UNITS;

   static
   {
      List<Integer> tmpList = new ArrayList<Integer>(8);
      tmpList.add(YEARS);
      tmpList.add(MONTHS);
      tmpList.add(WEEKS);
      tmpList.add(DAYS);
      tmpList.add(HOURS);
      tmpList.add(MINUTES);
      tmpList.add(SECONDS);
      tmpList.add(MILLISECONDS);
      DURATION_UNITS = Collections.unmodifiableList(tmpList);
   }

   /** stores the different units */
   private final int[] values = new int[8];
   /** defines if time values was normalized to fit in their boundaries */
   private boolean isTimeNormalized;

   /**
    * Carry limits exist only for the time units. Larger units have no fixed size and are never
    * normalized.
    */
   private static final Map<Integer, Integer> UNIT_2_BOUNDARY = new HashMap<Integer, Integer>(4);

   static
   {
      UNIT_2_BOUNDARY.put(MILLISECONDS, 1000);
      UNIT_2_BOUNDARY.put(SECONDS, 60);
      UNIT_2_BOUNDARY.put(MINUTES, 60);
      UNIT_2_BOUNDARY.put(HOURS, 24);
   }

   public Duration()
   {
      Arrays.fill(values, 0);
      isTimeNormalized = false;
   }

   /**
    * Weeks and milliseconds start at zero.
    */
   public Duration(final int years, final int month, final int days, final int hours,
                   final int minutes, final int seconds)
   {
      Arrays.fill(values, 0);
      isTimeNormalized = false;
      set(YEARS, years);
      set(MONTHS, month);
      set(DAYS, days);
      set(HOURS, hours);
      set(MINUTES, minutes);
      set(SECONDS, seconds);
   }

   /**
    * Copies all values from another duration.
    * @param other time value to be copied
    */
   public Duration(Duration other)
   {
      Arrays.fill(values, 0);
      isTimeNormalized = false;
      // The normalized flag is not copied, so the copy normalizes again on its first normalizeTime
      // call.
      System.arraycopy(other.values, 0, this.values, 0, this.values.length);
   }

   /**
    * Compares this duration to another duration for equality.

    * @param obj object to check for equality
    * @return true if all values are equal
    */
   public boolean equals(Object obj)
   {
      boolean isEqual;
      if (obj == this)
      {
         isEqual = true;
      }
      else if (obj instanceof Duration)
      {
         isEqual = true;
         Duration other = (Duration) obj;
         for (int i = 0; i < values.length; ++i)
         {
            if (values[i] != other.values[i])
            {
               isEqual = false;
               break;
            }
         }
      }
      else
      {
         isEqual = false;
      }
      return isEqual;
   }

   /**
    * Computes a hash code for this duration.
    * @return hash code
    */
   public int hashCode()
   {
      // Each field is shifted four bits further than the one after it, so years end up shifted by
      // 28 and their higher bits fall off. Equal durations still hash equally.
      int result = 0;
      for(int element : values)
      {
         result = (result << 4) + element;
      }

      return result;
   }


   /**
    * Every field is negated, so adding a duration and its inverse gives an empty duration.
    */
   public Duration createInverseDuration()
   {
      Duration inverse = new Duration();
      for(int i = 0; i < values.length; ++i)
      {
         int value = values[i];
         inverse.values[i] = -value;
      }
      return inverse;
   }

   public String toString()
   {
      return DurationParser.format(this);
   }

   public boolean isEmpty()
   {
      boolean isEmpty = true;
      for (int value : values)
      {
         if (value != 0)
         {
            isEmpty = false;
            break;
         }
      }
      return isEmpty;
   }

   /**
    * Sets the amount for the specified field.
    * @param field the field to set (defined by Duration constants)
    * @param amount the amount to apply to this field
    */
   public void set(final int field, final int amount)
   {
      // Throws IllegalArgumentException for an id not in DURATION_UNITS.
      final int index = getValueIndex(field);
      this.values[index] = amount;
      // indices from 4 on hold the time units (hours and below)
      if (index >= 4)
      {
         isTimeNormalized = false;
      }
   }

   /**
    * Adds the specified amount for the given field.
    * @param field the field to add amount to (defined by Duration constants)
    * @param amount additional amount to apply to this field
    * @return this method returns itself to allow the chaining of calls.
    */
   public Duration add(int field, int amount)
   {
      int index = getValueIndex(field);
      values[index] = this.values[index] + amount;
      if (index >= 4)
      {
         isTimeNormalized = false;
      }
      return this;
   }

   /**
    * Adds all values from given duration to this duration instance.
    * @param duration the summand
    * @return this method returns itself to allow the chaining of calls.
    */
   public Duration add(Duration duration)
   {
      // A null summand adds nothing but still clears the normalized flag.
      if (duration != null)
      {
         for (int i = 0; i < this.values.length; ++i)
         {
            values[i] += duration.values[i];
         }
      }
      isTimeNormalized = false;
      return this;
   }

   /**
    * Folds hours, minutes, seconds and milliseconds into one total and splits it again, e.g. 0h
    * 90m 75s becomes 1h 31m 15s. Java division truncates toward zero, so mixed signs collapse into
    * one: 1h -30m becomes 30m. Years, months and weeks are untouched, and days change only by the
    * carry.
    */
   public Duration normalizeTime()
   {
      if (! isTimeNormalized)
      {
         int secondsFactor = UNIT_2_BOUNDARY.get(MILLISECONDS);
         int minutesFactor = secondsFactor * UNIT_2_BOUNDARY.get(SECONDS);
         int hoursFactor = minutesFactor * UNIT_2_BOUNDARY.get(MINUTES);
   
         long millis = get(MILLISECONDS);
         millis += (long) get(SECONDS) * secondsFactor;
         millis += (long) get(MINUTES) * minutesFactor;
         millis += (long) get(HOURS) * hoursFactor;
   
         int newHours = (int) (millis / hoursFactor);
         millis %= hoursFactor;
         int newMinutes = (int) (millis/ minutesFactor);
         millis %= minutesFactor;
         int newSeconds = (int) (millis / secondsFactor);
         int newMillis = (int) (millis % secondsFactor);
   
         int hoursBoundary = UNIT_2_BOUNDARY.get(HOURS);
         // Only more than 24 hours carries into days: 50h becomes 2d 2h, while exactly 24h stays
         // in the hours field.
         if (Math.abs(newHours) > hoursBoundary)
         {
            // move whole days out of the hours into the days field
            int hoursInBoundaries = newHours % hoursBoundary;
            int carry = newHours / hoursBoundary;
            
            newHours = hoursInBoundaries;
            add(DAYS, carry);
         }
         // These setters clear the flag, so it can be set only after them.
         setHours(newHours);
         setMinutes(newMinutes);
         setSeconds(newSeconds);
         setMilliseconds(newMillis);

         isTimeNormalized = true;
      }
      return this;
   }

   /**
    * Gets the amount for the specified field.
    * @param field the field value (defined by Duration constants) to get
    */
   public int get(final int field)
   {
      return this.values[getValueIndex(field)];
   }

   private int getValueIndex(int field)
   {
      final int index = DURATION_UNITS.indexOf(field);
      if (index < 0)
      {
         throw new IllegalArgumentException("invalid field " + field);
      }
      return index;
   }

   public int getYears()
   {
      return values[0];
   }


   public void setYears(final int years)
   {
      values[0] = years;
   }

   /**
    * @return amount of months
    */
   public int getMonths()
   {
      return values[1];
   }

   /**
    * @param months amount of months
    */
   public void setMonths(final int months)
   {
      values[1] = months;
   }

   public int getWeeks()
   {
      return values[2];
   }

   public void setWeeks(final int weeks)
   {
      values[2] = weeks;
   }

   public int getDays()
   {
      return values[3];
   }

   public void setDays(final int days)
   {
      values[3] = days;
   }

   public int getHours()
   {
      return values[4];
   }

   public void setHours(final int hours)
   {
      values[4] = hours;
      isTimeNormalized = false;
   }

   public int getMinutes()
   {
      return values[5];
   }

   public void setMinutes(final int minutes)
   {
      values[5] = minutes;
      isTimeNormalized = false;
   }

   public int getSeconds()
   {
      return values[6];
   }

   public void setSeconds(final int seconds)
   {
      values[6] = seconds;
      isTimeNormalized = false;
   }

   public int getMilliseconds()
   {
      return values[7];
   }

   public void setMilliseconds(final int milliseconds)
   {
      values[7] = milliseconds;
      isTimeNormalized = false;
   }

   public Date addToDate(Date baseDate)
   {
      return addToDate(baseDate, null);
   }

   /**
    * Mutates and returns the given calendar, or the current time when it is null. Units are added
    * from years down, so 31 January plus 1M 1d first clamps to the end of February and then adds
    * the day.
    */
   public Calendar addToDate(Calendar baseDate)
   {
      if (baseDate == null)
      {
         baseDate = Calendar.getInstance();
      }
      for(int unit : DURATION_UNITS)
      {
         int amount = get(unit);
         if (amount != 0)
         {
            if (unit == WEEKS)
            {
               baseDate.add(Calendar.DAY_OF_MONTH, amount * 7);
            }
            else
            {
               baseDate.add(unit, amount);
            }
         }
      }
      return baseDate;
   }

   /**
    * An empty duration without a business calendar only copies the date. A null baseDate means the
    * current time.
    */
   public Date addToDate(Date baseDate, BusinessCalendar calendar)
   {
      Date date;
      if (calendar == null && isEmpty() && baseDate != null)
      {
         date = new Date(baseDate.getTime());
      }
      else
      {
         Calendar cal = Calendar.getInstance();
         if (baseDate != null)
         {
            cal.setTime(baseDate);
         }
         date = addToDate(cal, calendar).getTime();
      }
      return date;
   }

   public Calendar addToDate(Calendar baseDate, BusinessCalendar calendar)
   {
      Calendar result = addToDate(baseDate);
      if (calendar != null)
      {
         result = calendar.jumpToNextBusinessTime(result);
      }
      return result;
   }

   /**
    * Compares the current duration with another one.
    * It considers all values of the individual units.
    *
    * @param that duration to compare this one to
    * @return -1 if this duration is smaller than that one<br>
    *          0 if this duration equals the other one<br>
    *          1 if this duration is bigger than the other one
    */
   public int compareTo(Duration that)
   {
      // Compares approximate lengths, so 1d and 24h compare as 0 although equals returns false.
      long thisVal = this.getAbsoluteValue();
      long otherVal = that.getAbsoluteValue();
      return thisVal < otherVal ? -1 : (thisVal == otherVal ? 0 : 1);
   }

   private long getAbsoluteValue()
   {
      long value = getAsAbsoluteDays() * 24 * 60 * 60 * 1000;
      value += getTimeAsAbsoluteMillis();
      return value;
   }

   /**
    * A year counts as 365 days and months get approximated lengths: 1M gives 30 + 1 - 0 = 31 days,
    * and 12M gives 360 + 6 - 1 = 365 days.
    */
   private long getAsAbsoluteDays()
   {
      int months = getMonths();
      return getYears() * 365 + months * 30 + ((months + 1) / 2) -
              ((months + 1) / 12) + getWeeks() * 7 + getDays();
   }

   private long getTimeAsAbsoluteMillis()
   {
      return ((((getHours() * 60 + getMinutes()) * 60) + getSeconds()) * 1000L) + getMilliseconds();
   }

   /**
    * The result holds only days down to milliseconds and is negative when from is after to. Each
    * unit is counted greedily, so points 1 day 2 hours apart give 1d 2h. The loops take as many
    * steps as the amounts they count.
    */
   public static Duration calculateDuration(Calendar from, Calendar to)
   {
      Duration result = new Duration();

      int direction = 1;
      int comp = from.compareTo(to);
      if (comp != 0)
      {
         if (comp > 0)
         {
            direction = -1;
            Calendar tmp = to;
            to = from;
            from = tmp;
         }
         // countDifference moves its from calendar forward. The clone leaves the caller's calendar
         // unchanged while each smaller unit continues from the point already reached.
         from = (Calendar) from.clone();
         result.setDays(countDifference(from, to, DAYS) * direction);
         result.setHours(countDifference(from, to, HOURS) * direction);
         result.setMinutes(countDifference(from, to, MINUTES) * direction);
         result.setSeconds(countDifference(from, to, SECONDS) * direction);
         result.setMilliseconds(countDifference(from, to, MILLISECONDS) * direction);
      }
      return result;
   }

   /**
    * Steps from forward one unit at a time until it reaches or passes to. If it passes, it steps
    * back once, so from never ends after to.
    */
   private static int countDifference(Calendar from, Calendar to, int unit)
   {
      int count = 0;
      int comp;
      while ((comp = from.compareTo(to)) < 0)
      {
         from.add(unit, 1);
         ++count;
      }

      if (comp > 0)
      {
         --count;
         from.add(unit, -1);
      }
      return count;
   }
}
