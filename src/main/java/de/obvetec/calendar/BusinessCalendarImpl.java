/*
 * Adds durations in business time on top of the base calendar's business hours and holidays. add
 * first moves whole years, months and weeks in calendar time, then steps single days counting only
 * business days, then snaps into a business period. Finally it spends the hours-to-milliseconds
 * part only inside business periods, crossing to later or earlier periods and business days as
 * needed. The jump and day-search helpers change the Calendar passed in and return it or the hours
 * they found.
 */
package de.obvetec.calendar;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

public class BusinessCalendarImpl extends BusinessCalendar {
	
	public BusinessCalendarImpl(String name) throws ParseException {
		super(name);
	}
	
	/**
	 * Leaves cal unchanged inside a period, moves it to the start of the next period of the same
	 * day when one lies ahead, and otherwise to the first period start of the next business day.
	 */
	@Override
	public Calendar jumpToNextBusinessTime(Calendar cal) {
		BusinessHours businessHours = getBusinessHours(cal);
		if( businessHours != null ) {
			BusinessHours.TimeValue time = new BusinessHours.TimeValue(cal);
			BusinessHours.Period period = businessHours.getNextPeriod(time);
			if( period != null ) {
				BusinessHours.TimeValue periodStart = period.getStartTime();
				if( periodStart.compareTo(time) > 0 ) {
					periodStart.setTime(cal);
				}
				return cal;
			}
		}
		
		businessHours = getNextBusinessDay(cal); 
		// The cast selects the TimeValue overload, since a plain null would match both
		// getNextPeriod overloads and not compile; a null time returns the first period.
		BusinessHours.Period firstPeriod = businessHours.getNextPeriod((BusinessHours.TimeValue)null);
		firstPeriod.getStartTime().setTime(cal);
		
		return cal;
	}

	/**
	 * Mirrors jumpToNextBusinessTime: inside a period cal stays, after a period's end it moves
	 * back to that end, and before the day's first period it moves to the last period end of the
	 * previous business day.
	 */
	public Calendar jumpToPrevBusinessTime(Calendar cal) {
		BusinessHours businessHours = getBusinessHours(cal);
		BusinessHours.TimeValue time = new BusinessHours.TimeValue(cal);
		BusinessHours.Period period = (businessHours != null) ? businessHours.getPrevPeriod(time) : null;
		if( period != null ) {
			BusinessHours.TimeValue periodEnd = period.getEndTime();
			if( periodEnd.compareTo(time) < 0 ) {
				periodEnd.setTime(cal);
			}
		} else {
			businessHours = getPrevBusinessDay(cal); 
			BusinessHours.Period lastPeriod = businessHours.getPrevPeriod((BusinessHours.TimeValue)null);
			lastPeriod.getEndTime().setTime(cal);
		}
		
		return cal;
	}

	@Override
	public Calendar add(Calendar baseDate, Duration duration) {
		if( baseDate == null ) {
			baseDate = Calendar.getInstance();
		}
		addDays(baseDate, duration);
		addTime(baseDate, duration);
		
		return baseDate;
	}
	
	@Override
	public Date add(Date baseDate, Duration duration) {
		Calendar cal = Calendar.getInstance();
		if( baseDate != null ) {
			cal.setTime(baseDate);
		}
		return add(cal, duration).getTime();
	}
	
	private void addDays(Calendar baseDate, Duration duration) {
		baseDate.add(Calendar.YEAR, duration.getYears());
		baseDate.add(Calendar.MONTH, duration.getMonths());
		baseDate.add(Calendar.DAY_OF_MONTH, duration.getWeeks()*7);
		
		// A start on a non-business day goes to midnight of the next business day and, after
		// counting, back to the previous business time: with default hours and no holidays, a
		// Saturday base with zero days ends at Friday 17:00, and with one day at Monday 17:00.
		boolean startAtBusinessDay = isBusinessDay(baseDate);
		if( !startAtBusinessDay ) {
			getNextBusinessDay(baseDate);
		}
		
		int businessDays = duration.getDays();
		// Each step moves one calendar day and only business days change the count, so a negative
		// count walks backwards the same way.
		while( businessDays != 0 ) {
			baseDate.add(Calendar.DAY_OF_MONTH, businessDays > 0 ? 1 : -1);
			if( isBusinessDay(baseDate) ) {
				if( businessDays > 0 ) { 
					--businessDays;
				} else {
					++businessDays;
				}
			}
		}
		
		if( startAtBusinessDay ) {
			jumpToNextBusinessTime(baseDate);
		} else {
			jumpToPrevBusinessTime(baseDate);
		}		
	}
	
	/**
	 * Expects baseDate inside or at the edge of a period, as addDays leaves it. Each round lets
	 * addMillis run toward the period's end, or start when negative, and keeps the remainder,
	 * which continues from the next period or business day. With 09:00-17:00, 16:00 plus 2 hours
	 * spends 1 hour up to 17:00, resumes at 09:00 of the next business day and ends at 10:00.
	 */
	private void addTime(Calendar baseDate, Duration duration) {
		long millis = ((duration.getHours() * 60 + duration.getMinutes()) * 60 + duration.getSeconds()) * 1000L + duration.getMilliseconds();
		if( millis != 0 ) {
			BusinessHours.TimeValue time = new BusinessHours.TimeValue(baseDate);
			BusinessHours businessHours = getBusinessHours(baseDate);
			BusinessHours.Period period;
			if( millis > 0 ) {
				period = businessHours.getNextPeriod(time);
			} else {
				period = businessHours.getPrevPeriod(time);
			}
			
			while(true) {
				if( millis > 0 ) {
					BusinessHours.TimeValue periodEnd = period.getEndTime();
					millis = periodEnd.addMillis(baseDate, millis);
				} else {
					BusinessHours.TimeValue periodStart = period.getStartTime();
					millis = periodStart.addMillis(baseDate, millis);
				}
				if( millis == 0 ) {
					break;
				}
				if( millis > 0 ) {
					period = businessHours.getNextPeriod(period);
					if( period == null ) {
						businessHours = getNextBusinessDay(baseDate);
						period = businessHours.getNextPeriod((BusinessHours.TimeValue)null);
					}
					period.getStartTime().setTime(baseDate);
				} else {
					period = businessHours.getPrevPeriod(period);
					if( period == null ) {
						businessHours = getPrevBusinessDay(baseDate); 
						period = businessHours.getPrevPeriod((BusinessHours.TimeValue)null);
					}
					period.getEndTime().setTime(baseDate);
				}
			} 
		}
	}

	private BusinessHours getNextBusinessDay(Calendar cal) {
		// Resets to midnight and then advances at least one day, so the result is always a later
		// day, repeating until getBusinessHours finds hours.
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		
		BusinessHours businessHours;
		do {
			cal.add(Calendar.DAY_OF_MONTH, 1);
			businessHours = getBusinessHours(cal);
		} while( businessHours == null );

		return businessHours;
	}
	
	/**
	 * Moves back at least one day, keeping the time of day, until a day with business hours is
	 * found; callers set the time afterwards.
	 */
	private BusinessHours getPrevBusinessDay(Calendar cal) {
		BusinessHours businessHours = null;
		while( businessHours == null ) {
			cal.add(Calendar.DAY_OF_MONTH, -1);
			businessHours = getBusinessHours(cal);
		}
		return businessHours;
	}
}
