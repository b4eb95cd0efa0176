/*
 * Holds one weekday's business periods, parsed from text such as 09:00-12:00,13:00-17:00 and
 * sorted by start time. TimeValue is a time of day reduced to milliseconds since midnight, and
 * Period pairs a start and end TimeValue ordered by start. The lookup methods find the period at,
 * after or before a time, or step to the neighboring period. TimeValue.setTime and addMillis move
 * a Calendar to or toward a period boundary.
 */
package de.obvetec.calendar;

import de.obvetec.util.Strings;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

class BusinessHours {

	private final List<Period> periods;
	
	/**
	 * Returns null for empty text or text without any period, which callers take as no business
	 * hours on that day; malformed periods raise ParseException.
	 */
	public static BusinessHours createBusinessHours(String config) throws ParseException {
		BusinessHours hours = null;
		if( !Strings.isEmpty(config) ) {
			List<Period> periods = new PeriodParser(config).parsePeriods();
			if( periods.size() != 0 ) {
				hours = new BusinessHours(periods);
			}
		}
		return hours;
	}
	
	private BusinessHours(List<Period> businessPeriods) {
		periods = businessPeriods;
		// Sorts the list in place, which the next and previous lookups rely on.
		Collections.sort(periods);
	}
	
	public boolean isInTime(TimeValue time) {
		for( Period period : periods ) {
			if( period.isInTime(time) ) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns the first period by start that ends at or after the time, so a time inside a period
	 * returns that period; a null time gives the first period, and the result is null when the
	 * time lies after every end.
	 */
	public Period getNextPeriod(TimeValue time) {
		for( Period period : periods ) {
			if( time == null || period.endTime.compareTo(time) >= 0 ) {
				return period;
			}
		}
		return null;
	}
	
	/**
	 * Returns the last period that starts at or before the time; a null time gives the last
	 * period, and the result is null when the time lies before every start.
	 */
	public Period getPrevPeriod(TimeValue time) {
		for( int i = periods.size(); i > 0; ) {
			Period period = periods.get(--i);
			if( time == null || period.startTime.compareTo(time) <= 0 ) {
				return period;
			}
		}
		return null;
	}
	
	/**
	 * Finds the current period by identity and returns its successor; returns null for the last
	 * period or one not in this list, and the first period for null.
	 */
	Period getNextPeriod(Period currentPeriod) {
		if( currentPeriod == null ) {
			return periods.get(0);
		}

		int n = periods.size() - 1;
		for( int i = 0; i < n; ++i ) {
			Period period = periods.get(i);
			if( currentPeriod == period ) {
				return periods.get(i + 1); 
			}
		}
		return null;
	}
	
	/**
	 * Uses the same identity lookup and returns the predecessor, null for the first period, and
	 * the last period for null.
	 */
	Period getPrevPeriod(Period currentPeriod) {
		if( currentPeriod == null ) {
			return periods.get(periods.size() - 1);
		}

		for( int i = periods.size() - 1; i > 0; --i ) {
			Period period = periods.get(i);
			if( currentPeriod == period ) {
				return periods.get(i - 1); 
			}
		}
		return null;
	}
	
	static class Period implements Comparable {
		private TimeValue startTime;
		private TimeValue endTime;
		
		public Period(TimeValue start, TimeValue end) {
			// Equal start and end are allowed, giving a zero-length period.
			if( start.compareTo(end) > 0 ) {
				throw new RuntimeException("start time must be less or equal to end time");
			}
			startTime = start;
			endTime = end;
		}
		
		public String toString() {
			return startTime + " - " + endTime;
		}
		
		public boolean isInTime(TimeValue time) {
			return startTime.compareTo(time) <= 0 && endTime.compareTo(time) >= 0; 
		}

		public TimeValue getStartTime() {
			return startTime;
		}
		
		public TimeValue getEndTime() {
			return endTime;
		}
		
		@Override
		public int compareTo(Object o) {
			Period other = (Period)o;
			return startTime.compareTo(other.startTime);
		}
	}
	
	protected static class TimeValue implements Comparable {
		private int fullValue;
		private int minute;
		private int hour;
		private int millisecond;
		private int second;

		public TimeValue(Calendar cal) {
			hour = cal.get(Calendar.HOUR_OF_DAY);
			minute = cal.get(Calendar.MINUTE);
			second = cal.get(Calendar.SECOND);
			millisecond = cal.get(Calendar.MILLISECOND);
			updateFullValue();
		}
		
		/**
		 * Accepts h:m, h:m:s or h:m:s:ms; the switch falls through, so four parts set both
		 * milliseconds and seconds. For example, "09:00" gives a fullValue of 32,400,000.
		 */
		public TimeValue(String timeStr) throws ParseException {
			List<String> values = Strings.split(timeStr, ':');
			int size = values.size();
			if( size < 2 || size > 4 ) {
				throw new ParseException("invalid time format " + timeStr, 0);
			}
			
			switch(size) {
				case 4:
					millisecond = Integer.parseInt(values.get(3));
				case 3:
					second = Integer.parseInt(values.get(2));
			}
			minute = Integer.parseInt(values.get(1));
			hour = Integer.parseInt(values.get(0));
			updateFullValue();
		}
		
		public String toString() {
			return hour + ":" + minute + ":" + second + ":" + millisecond;
		}

		private void updateFullValue() {
			fullValue = ((hour * 60 + minute) * 60 + second) * 1000 + millisecond;
		}
		
		@Override
		public int compareTo(Object o) {
			TimeValue other = (TimeValue)o;
			// For times within one day the difference fits an int.
			return fullValue - other.fullValue; 
		}
		
		/**
		 * Shifts baseDate by the millisecond distance to this time, keeping the date; if the
		 * resulting hour differs, as across a daylight-saving change, it sets the fields directly.
		 */
		void setTime(Calendar baseDate) {
			TimeValue currentTime = new TimeValue(baseDate);
			baseDate.add(Calendar.MILLISECOND, fullValue - currentTime.fullValue);
			int currentHour = baseDate.get(Calendar.HOUR_OF_DAY);
			if( currentHour != hour ) {
				baseDate.set(Calendar.HOUR_OF_DAY, hour);	
				baseDate.set(Calendar.MINUTE, minute);	
				baseDate.set(Calendar.SECOND, second);	
				baseDate.set(Calendar.MILLISECOND, millisecond);					
			}
		}
		
		/**
		 * Moves baseDate toward this time by at most millis and returns what is left, recomputing
		 * the distance after each move. For example, from 16:00 toward 17:00 with 2 hours it moves
		 * 1 hour and returns 3,600,000.
		 */
		public long addMillis(Calendar baseDate, long millis) {
			while(true) {
				TimeValue baseTime = new TimeValue(baseDate);
				int diff = fullValue - baseTime.fullValue; 
				if( diff == 0 || millis == 0 ) {
					return millis;
				} else {
					int step;
					if( millis > 0 ) {
						step = (int)Math.min(diff, millis); 
					} else {
						step = (int)Math.max(diff, millis); 
					}
					baseDate.add(Calendar.MILLISECOND, step);
					millis -= step;
				}
			}
		}
	}
	
	private static class PeriodParser {
		private final String config;
		
		private final int length;
		private int index;

		public PeriodParser(String config) {
			this.config = config;
			length = config.length();
		}
		
		/**
		 * Reads a start time, a '-' after it, then an end time, repeating until no ':' remains;
		 * text between periods is ignored, so any separator works.
		 */
		public List<Period> parsePeriods() throws ParseException {
			 index = 0;
			 List<Period> periods = new ArrayList<Period>();
			 while(true) {
				 String startTime = findNextTime();
				 if( startTime == null ) {
					 break;
				 }
				 int dashIndex = config.indexOf('-', index);
				 if( dashIndex < 0 ) {
					 throw new ParseException("invalid period configuration '" + config + "'", index);
				 }
				 // index now points at the dash, so the end time's search starts after the start
				 // time.
				 index = dashIndex;

				 String endTime = findNextTime();
				 if( endTime == null ) {
					 throw new ParseException("missing end time in period configuration '" + config + "'", dashIndex);
				 }
				 periods.add(createPeriod(startTime, endTime));
			 }
			 return periods;
		}
		
		private Period createPeriod(String startTime, String endTime) throws ParseException {
			TimeValue start = new TimeValue(startTime);
			TimeValue end = new TimeValue(endTime);
			return new Period(start, end);
		}
		
		/**
		 * Widens around the next ':', backwards over digits and forwards over digits and colons,
		 * so "x09:30:15-" yields "09:30:15". Leaves index after the time, or negative when no ':'
		 * is found.
		 */
		private String findNextTime() {
			index = config.indexOf(':', index);
			if( index < 0 ) {
				return null;
			}
			
			int start = index - 1;
			while( start >= 0 && Character.isDigit(config.charAt(start)) ) {
				--start;
			}
			++start;
			
			int end = index + 1;
			while( end < length && (Character.isDigit(config.charAt(end)) || config.charAt(end) == ':') ) {
				++end;
			}
			index = end;
			return config.substring(start, end);
		}
	}

}
