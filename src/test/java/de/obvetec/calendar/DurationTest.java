/*
 * Checks parsing and short and long formatting by DurationParser, rejection of malformed text,
 * Duration sums, inverses, normalization and comparison, and adding durations to dates and
 * measuring between dates.
 */
package de.obvetec.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.text.ParseException;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;

public class DurationTest {

	@Test
	public void parsesAndFormats() throws ParseException {
		// Repeated units add up, so 1d2d is 3 days; M means months and m means minutes.
		assertEquals("3d 4h", DurationParser.format(DurationParser.parse("3d 4h")));
		assertEquals("-1h -30m", DurationParser.parse("-1h -30m").toString());
		assertEquals(3, DurationParser.parse("1d2d").getDays());
		assertEquals("1years 2months 5minutes", DurationParser.longFormat(DurationParser.parse("1y 2M 5m")));
		assertEquals("0", DurationParser.format(DurationParser.parse("0")));
		// A number without a unit, and a space between number and unit, are both rejected.
		for( String wrong : new String[] { "5", "3 d" } ) {
			try {
				DurationParser.parse(wrong);
				fail(wrong);
			} catch (ParseException expected) {
			}
		}
	}

	@Test
	public void addsInvertsNormalizesAndCompares() throws ParseException {
		Duration duration = DurationParser.parse("1d 5h");
		// Each sum starts from a copy, and the next line expects duration to still be 1d 5h.
		// Adding the inverse gives an empty duration.
		assertTrue(new Duration(duration).add(duration.createInverseDuration()).isEmpty());
		assertEquals("2d 10h", new Duration(duration).add(duration).toString());
		// 75 seconds carry into 1 m 15 s, and the 91 minutes then become 1 h 31 m.
		assertEquals("1h 31m 15s", new Duration(0, 0, 0, 0, 90, 75).normalizeTime().toString());
		// normalizeTime also carries hours into days: 50 h is 2 d 2 h.
		assertEquals("2d 2h", DurationParser.parse("50h").normalizeTime().toString());
		// 600 hours in milliseconds do not fit an int
		assertEquals("25d", DurationParser.parse("600h").normalizeTime().toString());
		// compareTo counts a day as 24 hours, so 600 h, which is 25 days, is larger than 24d.
		assertEquals(0, DurationParser.parse("1d").compareTo(DurationParser.parse("24h")));
		assertEquals(-1, DurationParser.parse("1h").compareTo(DurationParser.parse("1d")));
		assertEquals(1, DurationParser.parse("600h").compareTo(DurationParser.parse("24d")));
	}

	@Test
	public void addsToDatesAndMeasuresBetweenThem() throws ParseException {
		Calendar date = DurationParser.parse("1M 1d").addToDate(new GregorianCalendar(2024, Calendar.JANUARY, 31));
		assertEquals(new GregorianCalendar(2024, Calendar.MARCH, 1), date);
		Calendar from = new GregorianCalendar(2024, Calendar.JUNE, 5, 10, 0);
		Calendar to = new GregorianCalendar(2024, Calendar.JUNE, 6, 12, 30);
		// June 5 10:00 to June 6 12:30 is 1 d 2 h 30 m; swapping the arguments negates every
		// field.
		assertEquals("1d 2h 30m", Duration.calculateDuration(from, to).toString());
		assertEquals("-1d -2h -30m", Duration.calculateDuration(to, from).toString());
		// calculateDuration must leave its arguments unchanged.
		assertEquals(new GregorianCalendar(2024, Calendar.JUNE, 5, 10, 0), from);
	}
}
