/*
 * Checks BusinessCalendar: adding durations on the default hours of an unknown name, the holidays
 * of the shipped de calendar, the rule-free calendar for a null name, and reloading after the
 * properties file changes. Instances are shared per name until a reload. One test triggers a
 * reload by rewriting the file on disk and waiting for the change callback, then restores the file
 * so that later tests see the shipped content.
 */
package de.obvetec.calendar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import de.obvetec.util.ResourceLoader;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class BusinessCalendarTest {

	/**
	 * The month is 1-based here and converted to Calendar's 0-based month; the year is always
	 * 2024.
	 */
	private static Calendar at(int month, int day, int hour, int minute) {
		return new GregorianCalendar(2024, month - 1, day, hour, minute);
	}

	private static Calendar add(BusinessCalendar calendar, Calendar date, String duration) throws Exception {
		return calendar.add(date, DurationParser.parse(duration));
	}

	@Test
	public void addsBusinessDaysAndTimeOnTheDefaultHours() throws Exception {
		BusinessCalendar calendar = BusinessCalendar.getInstance("unknown");
		assertSame(calendar, BusinessCalendar.getInstance("unknown"));
		assertEquals(at(6, 7, 10, 0), add(calendar, at(6, 5, 10, 0), "2d"));
		// June 5, 2024 is a Wednesday, and the asserts imply hours of 9:00 to 17:00. From 16:00
		// one hour is used up to 17:00, so the other 30 minutes end at 9:30 the next morning.
		assertEquals(at(6, 6, 9, 30), add(calendar, at(6, 5, 16, 0), "1h 30m"));
		// At 18:00 the day is over, so counting starts Thursday at 9:00 and one day later is
		// Friday at 9:00.
		assertEquals(at(6, 7, 9, 0), add(calendar, at(6, 5, 18, 0), "1d"));
		// A negative duration counts backwards: 10:00 back to 9:00 uses one hour, and the second
		// hour comes off Tuesday's 17:00.
		assertEquals(at(6, 4, 16, 0), add(calendar, at(6, 5, 10, 0), "-2h"));
		// June 8 is a Saturday, so counting starts Monday at 9:00 and one 8-hour day ends Monday
		// at 17:00.
		assertEquals(at(6, 10, 17, 0), add(calendar, at(6, 8, 12, 0), "1d"));
		// 600 business hours are 75 business days; in milliseconds they do not fit an int
		assertEquals(at(9, 18, 10, 0).getTime(), calendar.add(at(6, 5, 10, 0).getTime(), DurationParser.parse("600h")));
		// Outside business time the result is the next start, here Monday at 9:00; inside business
		// time the time is kept.
		assertEquals(at(6, 10, 9, 0), calendar.jumpToNextBusinessTime(at(6, 8, 12, 0)));
		assertEquals(at(6, 5, 12, 0), calendar.jumpToNextBusinessTime(at(6, 5, 12, 0)));
		BusinessCalendarImpl impl = (BusinessCalendarImpl) calendar;
		// jumpToPrevBusinessTime goes to the last end before the time: 17:00 the same day, or
		// Friday's 17:00 for a Sunday.
		assertEquals(at(6, 5, 17, 0), impl.jumpToPrevBusinessTime(at(6, 5, 18, 0)));
		assertEquals(at(6, 7, 17, 0), impl.jumpToPrevBusinessTime(at(6, 9, 12, 0)));
		assertEquals(false, calendar.isBusinessDay(at(6, 8, 12, 0)));
	}

	@Test
	public void readsTheShippedCalendarWithItsHolidays() throws Exception {
		// The de calendar comes from the shipped properties file.
		assertTrue(BusinessCalendar.getConfiguredCalendarNames().contains("de"));
		BusinessCalendar calendar = BusinessCalendar.getInstance("de");
		assertEquals("Deutschland", calendar.getName());
		// Good Friday 2024 falls on March 29.
		Calendar goodFriday = at(3, 29, 12, 0);
		assertEquals(true, calendar.isPublicHoliday(goodFriday));
		assertEquals(false, calendar.isBusinessDay(goodFriday));
		assertEquals(true, calendar.isBusinessDay(at(3, 28, 12, 0)));
		// Names come in the requested locale, and Locale.ROOT gives the English name; a day
		// without a holiday gives null rather than an empty array.
		assertArrayEquals(new String[] { "Karfreitag" }, calendar.getHolidayNames(goodFriday, Locale.GERMAN));
		assertArrayEquals(new String[] { "Christmas" }, calendar.getHolidayNames(at(12, 26, 0, 0), Locale.ROOT));
		assertNull(calendar.getHolidayNames(at(12, 27, 0, 0), Locale.ROOT));
		// The test expects October 3 to be a holiday in 2024 but not in 1989.
		assertEquals(true, calendar.isPublicHoliday(at(10, 3, 0, 0)));
		assertEquals(false, calendar.isPublicHoliday(new GregorianCalendar(1989, Calendar.OCTOBER, 3)));
		// Good Friday and Easter Monday are skipped
		assertEquals(at(4, 2, 10, 0), add(calendar, at(3, 28, 10, 0), "1d"));
	}

	@Test
	public void theRegularCalendarHasNoBusinessRules() throws Exception {
		// A null name gives a calendar with no business rules: every day, Sunday included, is a
		// business day and none is a holiday, so 2d is two plain calendar days.
		BusinessCalendar calendar = BusinessCalendar.getInstance(null);
		Calendar sunday = at(6, 9, 12, 0);
		assertEquals(true, calendar.isBusinessDay(sunday));
		assertEquals(false, calendar.isPublicHoliday(at(12, 25, 0, 0)));
		assertNull(calendar.getHolidayNames(at(12, 25, 0, 0), Locale.ROOT));
		assertEquals(at(6, 11, 12, 0), add(calendar, sunday, "2d"));
	}

	@Test
	public void aChangedFileReloadsTheCalendars() throws Exception {
		// Releases a permit on each reload, so the test can wait for the reload to happen.
		final Semaphore changes = new Semaphore(0);
		BusinessCalendar.addConfigurationChangedCallback(new ResourceLoader.ResourceCallback() {
			public void resourceChanged(String resource) {
				changes.release();
			}
		});
		BusinessCalendar before = BusinessCalendar.getInstance("de");
		// new File needs the resource to be a plain file on disk, not an entry inside a jar.
		File file = new File(BusinessCalendar.class.getResource("/obvetec.calendar.properties").toURI());
		byte[] content = Files.readAllBytes(file.toPath());
		long modified = file.lastModified();
		try {
			// The appended lines add a calendar named test with Monday hours 08:00-12:00. Content
			// is read and written as ISO-8859-1, the encoding of properties files.
			Files.write(file.toPath(), (new String(content, "ISO-8859-1")
					+ "calendar.name=x\ncalendar.names=x\ncalendar.test.name=Test\ncalendar.test.weekday.monday=08:00-12:00\n").getBytes("ISO-8859-1"));
			// Moves the timestamp two seconds ahead, so it differs even where file times are
			// stored in whole seconds.
			file.setLastModified(modified + 2000);
			assertTrue(changes.tryAcquire(10, TimeUnit.SECONDS));
			assertEquals(Arrays.asList("de", "test"), BusinessCalendar.getConfiguredCalendarNames());
			assertNotSame(before, BusinessCalendar.getInstance("de"));
			// The test calendar only has Monday 8:00 to 12:00. From Wednesday 10:00, counting
			// starts Monday June 10 at 8:00, and 3 hours end at 11:00.
			assertEquals(at(6, 10, 11, 0), add(BusinessCalendar.getInstance("test"), at(6, 5, 10, 0), "3h"));
		} finally {
			// Restoring the content and the timestamp triggers a second reload; waiting for it
			// keeps later code from seeing the test calendar.
			Files.write(file.toPath(), content);
			file.setLastModified(modified);
			changes.tryAcquire(10, TimeUnit.SECONDS);
		}
		assertEquals(Arrays.asList("de"), BusinessCalendar.getConfiguredCalendarNames());
	}
}
