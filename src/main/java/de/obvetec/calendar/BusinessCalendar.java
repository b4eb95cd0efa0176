/*
 * Maps calendar names to business calendars built from the properties resource, and answers for a
 * date whether it is a public holiday, whether it is a business day and which business hours
 * apply. getInstance goes through a map that creates one calendar per name on first request; a
 * null name yields a calendar on which every day is a business day. Construction reads the weekday
 * hours and holidays of the named group. A reload of the resource empties that map and rereads the
 * name list, so later getInstance calls build fresh calendars. Holiday checks fill a per-month bit
 * cache lazily, and getBusinessHours combines the weekday hours with that check for the
 * subclasses' date arithmetic.
 */
package de.obvetec.calendar;

import de.obvetec.i18n.I18n;
import de.obvetec.util.ErrorLogger;
import de.obvetec.util.IntHashMap;
import de.obvetec.util.PropertiesFile;
import de.obvetec.util.PropertiesGroup;
import de.obvetec.util.ResourceLoader;
import de.obvetec.util.UniqueArrayList;
import de.obvetec.util.concurrent.UniqueInstanceCreatorMap;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public abstract class BusinessCalendar {
	
	private static final ErrorLogger logger = ErrorLogger.getLogger(BusinessCalendar.class);
	
	private static final String PROPERTIES_RESOURCE = "/obvetec.calendar.properties";
	private static final String DEFAULT_BUSINESS_HOURS = "09:00-17:00";
	/**
	 * The holiday cache covers 300 years starting here, 1900 through 2199; isPublicHoliday
	 * evaluates other years without caching.
	 */
	private static final int FIRST_YEAR_IN_CACHE = 1900;
	
	private static List<String> allCalendarNames;
	/**
	 * Each calendar is built by createInstance on first request; a ParseException is wrapped in a
	 * RuntimeException here and unwrapped again by getInstance.
	 */
	private static final UniqueInstanceCreatorMap<String, BusinessCalendar> name2calendar = new UniqueInstanceCreatorMap<String, BusinessCalendar>(4) {
		@Override
		protected BusinessCalendar createInstance(String name) {
			BusinessCalendar calendar;
			if( name == null ) {
				calendar = new RegularCalendar();
			} else {
				try {
					calendar = new BusinessCalendarImpl(name);
				} catch (ParseException e) {
					logger.error(e.getMessage(), e);
					throw new RuntimeException(e);
				}
			}
			return calendar;
		}
	};
	
	/**
	 * Static fields initialize in textual order, so name2calendar already exists when
	 * loadProperties runs; allCalendarNames has no initializer, so the value loadProperties
	 * assigns is not overwritten afterwards.
	 */
	private static final PropertiesGroup allProperties = loadProperties();
	
	// per year and month one bit per day of month; -1 means not yet computed
	private final long [][] isPublicHolidayCache = new long[300][12]; 
	private boolean businessOnHoliday = false;
	
	private final String name;
	private final PropertiesGroup calProperties;
	private final IntHashMap<BusinessHours> businessHours;
	private final List<Holiday> holidays;
	private final I18n i18n;

	/**
	 * Used only by RegularCalendar, which has no properties and no holidays: every day is a
	 * business day.
	 */
	private BusinessCalendar() {
		for( long [] monthCache : isPublicHolidayCache ) {
			Arrays.fill(monthCache, -1);	
		}
		name = null;
		calProperties = null;
		businessHours = null;
		holidays = Collections.emptyList();
		i18n = null;
	}
	
	protected BusinessCalendar(String name) throws ParseException {
		for( long [] monthCache : isPublicHolidayCache ) {
			Arrays.fill(monthCache, -1);	
		}
		
		// The name field is taken from the group's own "name" entry, not from the argument.
		calProperties = allProperties.getPropertiesGroup(name);
		this.name = calProperties.get("name");
		businessHours = new IntHashMap<BusinessHours>();
		// With no properties at all the calendar falls back to Monday to Friday 09:00-17:00 and
		// has no holidays.
		if( calProperties.isEmpty() ) {
			logger.warn("Found no properties for businiess calendar '" + name + "'. Use default configuration.");
			addDefaultBusinessHours(businessHours);
			holidays = new ArrayList<Holiday>(0);
			i18n = null;
		} else {
			PropertiesGroup weekdays = calProperties.getPropertiesGroup("weekday");
			// An entry without a period makes createBusinessHours return null, which
			// addBusinessHoursForDay skips, so that weekday has no business hours.
			addBusinessHoursForDay(Calendar.MONDAY, BusinessHours.createBusinessHours(weekdays.get("monday")));
			addBusinessHoursForDay(Calendar.TUESDAY, BusinessHours.createBusinessHours(weekdays.get("tuesday")));
			addBusinessHoursForDay(Calendar.WEDNESDAY, BusinessHours.createBusinessHours(weekdays.get("wednesday")));
			addBusinessHoursForDay(Calendar.THURSDAY, BusinessHours.createBusinessHours(weekdays.get("thursday")));
			addBusinessHoursForDay(Calendar.FRIDAY, BusinessHours.createBusinessHours(weekdays.get("friday")));
			addBusinessHoursForDay(Calendar.SATURDAY, BusinessHours.createBusinessHours(weekdays.get("saturday")));
			addBusinessHoursForDay(Calendar.SUNDAY, BusinessHours.createBusinessHours(weekdays.get("sunday")));
			if( businessHours.isEmpty() ) {
				logger.warn("Found no business hours for calendar '" + name + "'. Use default business days.");
				addDefaultBusinessHours(businessHours);
			}
			
			// Holiday names are localized through the bundle named by "i18n", or a default bundle
			// when it is unset; a holiday with key k uses message "holiday.k".
			i18n = I18n.getInstance(calProperties.get("i18n", "de.obvetec.calendar#message"));
			PropertiesGroup holidayProps = calProperties.getPropertiesGroup("holiday");
			Set<Map.Entry<String, String>> holiEntries = holidayProps.getEntries();
			holidays = new ArrayList<Holiday>(holiEntries.size());
			for( Map.Entry<String, String> holidayEntry : holiEntries ) {
				String key = holidayEntry.getKey();
				holidays.add(new Holiday(key, 
						i18n != null ? i18n.message("holiday." + key) : null, 
						holidayEntry.getValue()));
			}
		}
	}
	
	private static PropertiesGroup loadProperties() {
		PropertiesFile propertiesFile = new PropertiesFile(PROPERTIES_RESOURCE, PropertiesFile.UtilsPropertiesLoader.INSTANCE) {
			@Override
			protected void reload() {
				name2calendar.clear();
				allCalendarNames = loadCalendarNames(this);
			}
		};
		allCalendarNames = loadCalendarNames(propertiesFile);
		return propertiesFile.getPropertiesGroup("calendar");
	}
	
	/**
	 * Collects names from keys shaped calendar.<name>.name by cutting off the 9-character prefix
	 * and 5-character suffix: "calendar.de.name" gives "de", while "calendar.de.by.name" gives
	 * "de.by", which is dropped because it holds a dot. nameIndex > 9 requires a non-empty name
	 * part. A failed key read is logged and yields an empty list.
	 */
	private static List<String> loadCalendarNames(PropertiesFile propertiesFile) {
		List<String> allKeys = null;
		try {
			allKeys = propertiesFile.getKeyList();
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
		}
		List<String> result;
		if( allKeys == null ) {
			result = Collections.emptyList();
		} else {
			UniqueArrayList<String> uniqueNames = new UniqueArrayList<String>();
			result = uniqueNames;
			for( String key : allKeys ) {
				if( key.startsWith("calendar.") ) {
					int nameIndex = key.lastIndexOf(".name");
					if( nameIndex > 9 && key.endsWith(".name") ) {
						key = key.substring(9, key.length() - 5);
						if( !key.contains(".") ) {
							uniqueNames.add(key);
						}
					}
				}
			}
			uniqueNames.trimToSize();
		}
		return result;
	}
	
	/**
	 * A null name gives the calendar without holidays on which every day is a business day. A
	 * ParseException from the configuration reaches the caller unwrapped; other runtime exceptions
	 * pass through unchanged.
	 */
	public static BusinessCalendar getInstance(String name) throws ParseException {
		try {
			return name2calendar.getOrCreate(name);
		} catch (RuntimeException re) {
			if( re.getCause() instanceof ParseException ) {
				throw (ParseException)re.getCause();
			}
			throw re;
		}
	}
	
	public static void addConfigurationChangedCallback(ResourceLoader.ResourceCallback callback) {
		PropertiesFile.UtilsPropertiesLoader.INSTANCE.addCallback(PROPERTIES_RESOURCE, callback);
	}
	
	/**
	 * Returns the field itself, as read at class load or at the last reload.
	 */
	public static List<String> getConfiguredCalendarNames() {
		return allCalendarNames;
	}
	
	private void addBusinessHoursForDay(int day, BusinessHours businessHours) throws ParseException {
		if( businessHours != null ) {
			this.businessHours.put(day, businessHours);
		}
	}
	
	private static void addDefaultBusinessHours(IntHashMap<BusinessHours> businessHours) throws ParseException {
		businessHours.put(Calendar.MONDAY, BusinessHours.createBusinessHours(DEFAULT_BUSINESS_HOURS));
		businessHours.put(Calendar.TUESDAY, BusinessHours.createBusinessHours(DEFAULT_BUSINESS_HOURS));
		businessHours.put(Calendar.WEDNESDAY, BusinessHours.createBusinessHours(DEFAULT_BUSINESS_HOURS));
		businessHours.put(Calendar.THURSDAY, BusinessHours.createBusinessHours(DEFAULT_BUSINESS_HOURS));
		businessHours.put(Calendar.FRIDAY, BusinessHours.createBusinessHours(DEFAULT_BUSINESS_HOURS));
	}
	
	public String getName() {
		return name;
	}
	
	/**
	 * Returns the localized names of the holidays falling on the date, in the order of the
	 * holidays list, or null when there are none.
	 */
	public String [] getHolidayNames(Calendar cal, Locale locale) {
		Holiday [] holidays = getHolidayForDay(cal);
		String[] names;
		if( holidays == null ) {
			names = null;
		} else {
			names = new String[holidays.length];
			for( int i = 0; i < holidays.length; ++i ) {
				names[i] = holidays[i].getName(locale);
			}
		}
		return names;
	}
	
	private Holiday getFirstHolidayForDay(Holiday.DayValue day) {
		for( Holiday holiday : holidays ) {
			if( holiday.isInTime(day) ) {
				return holiday;
			}
		}
		return null;
	}
	
	/**
	 * Unlike getFirstHolidayForDay this collects every matching holiday, and it returns null
	 * rather than an empty array when none match.
	 */
	private Holiday[] getHolidayForDay(Calendar cal) {
		Holiday.DayValue day =  new Holiday.DayValue(cal);
		List<Holiday> holidays = new ArrayList<Holiday>(1);
		for( Holiday holiday : this.holidays ) {
			if( holiday.isInTime(day) ) {
				holidays.add(holiday);
			}
		}
		return (holidays.size() > 0 ? holidays.toArray(new Holiday[holidays.size()]) : null); 
	}
	
	public final boolean isPublicHoliday(Calendar cal) {
		boolean isHoliday;
		Holiday.DayValue day =  new Holiday.DayValue(cal);
		// Within 1900-2199 the answer comes from the month's bit mask, computed once per year and
		// month on first access; other years test the holidays directly on each call.
		int yearIndex = day.year - FIRST_YEAR_IN_CACHE;
		if( yearIndex < 0 || yearIndex >= 300 ) {
			isHoliday = getFirstHolidayForDay(day) != null;
		} else {
			int dayIndex = day.day - 1;
			long cachedMonth = isPublicHolidayCache[yearIndex][day.month - 1];
			if( cachedMonth < 0 ) {
				int monthIndex = day.month - 1;
				// cal.getMaximum gives the largest day of month over all months (31 for
				// GregorianCalendar), not the length of this month; with a maximum of 31 only bits
				// 0 to 30 are used, so the mask stays non-negative and never equals the -1 marker.
				cachedMonth = getPublicHolidaysForMonth(day, cal.getMaximum(Calendar.DAY_OF_MONTH));
				isPublicHolidayCache[yearIndex][monthIndex] = cachedMonth;
			}
			isHoliday = ((cachedMonth >> dayIndex) & 1) == 1; 
		}
		return isHoliday;
	}
	
	// builds the month bit mask, lowest bit is the first day of the month
	private long getPublicHolidaysForMonth(Holiday.DayValue day, int maximum) {
		// Walks from the last day down to day 1, adding a bit for a holiday and shifting after
		// every day except day 1, so day i ends at bit i-1: with only day 3 a holiday, the mask
		// becomes 1 at day 3, then 2 and 4, giving bit 2. Overwrites day.day of the passed
		// DayValue as it goes.
		long month = 0;
		for( int i = maximum; i > 0; --i ) {
			day.day = i;
			if( getFirstHolidayForDay(day) != null ) {
				++month;
			}
			if( i > 1 ) {
				month <<= 1;
			}
		}
		return month;
	}
	
	public final boolean isBusinessDay(Calendar cal) {
		// The null check covers the calendar for the null name, which has no hours table; there
		// every day is a business day.
		return businessHours == null || getBusinessHours(cal) != null;
	}
	
	/**
	 * Returns the hours for the weekday, or null when that weekday has none or, while
	 * businessOnHoliday is false, when the date is a public holiday; callers read null as not a
	 * business day. The hours table must be present, which isBusinessDay checks first.
	 */
	protected final BusinessHours getBusinessHours(Calendar cal) {
		BusinessHours bHours = businessHours.get(cal.get(Calendar.DAY_OF_WEEK));
		if( bHours != null && !businessOnHoliday && isPublicHoliday(cal) ) {
			bHours = null;
		}
		return bHours;
	}
	
	public abstract Calendar add(Calendar baseDate, Duration duration);
	public abstract Date add(Date baseDate, Duration duration);

	public abstract Calendar jumpToNextBusinessTime(Calendar cal);

	
	public static class CalendarRules {
		
	}
	
	
	/**
	 * Backs the null name: durations are added in plain calendar time and any moment counts as
	 * business time.
	 */
	private static class RegularCalendar extends BusinessCalendar {
		protected RegularCalendar() {
			super();
		}
		
		@Override
		public Calendar add(Calendar baseDate, Duration duration) {
			return duration.addToDate(baseDate);
		}
		
		@Override
		public Date add(Date baseDate, Duration duration) {
			return duration.addToDate(baseDate);
		}
		
		@Override
		public Calendar jumpToNextBusinessTime(Calendar cal) {
			return cal;
		}
	}

}
