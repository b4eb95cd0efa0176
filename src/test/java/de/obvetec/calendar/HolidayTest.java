/*
 * Checks that Holiday rules match dates: a day and month with an optional year, day ranges,
 * offsets from movable feasts, and year limits in parentheses, and that a reversed range is
 * refused.
 */
package de.obvetec.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.text.ParseException;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;

public class HolidayTest {

	private static boolean is(String rule, int year, int month, int day) throws ParseException {
		// Takes a 1-based month and builds a Holiday named h with a null second argument.
		return new Holiday("h", null, rule).isInTime(new GregorianCalendar(year, month - 1, day));
	}

	@Test
	public void matchesDaysRangesMovableFeastsAndYears() throws ParseException {
		assertEquals(true, is("24.12", 1999, 12, 24));
		assertEquals(true, is("24.12.", 2024, 12, 24));
		assertEquals(false, is("24.12.2024", 2023, 12, 24));
		assertEquals(true, is("24.12-26.12", 2024, 12, 26));
		assertEquals(false, is("24.12-26.12", 2024, 12, 27));
		// Easter Sunday 2024 is March 31, so two days earlier is Good Friday, March 29.
		assertEquals(true, is("$easter_day-2d", 2024, 3, 29));
		assertEquals(true, is("$easter_day", 1583, 4, 10));
		// A match on November 20, 2024 puts $advent on December 1, 2024, a Sunday.
		assertEquals(true, is("$advent-11d", 2024, 11, 20));
		// (1990-) sets a start year with no end; (1990-2000) also ends in 2000.
		assertEquals(false, is("3.10(1990-)", 1989, 10, 3));
		assertEquals(true, is("3.10(1990-)", 1990, 10, 3));
		assertEquals(false, is("1.5(1990-2000)", 2001, 5, 1));
		try {
			// A range whose end lies before its start in the year fails at construction.
			new Holiday("h", null, "31.12-1.1");
			fail();
		} catch (ParseException expected) {
		}
	}
}
