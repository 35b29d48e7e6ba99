/*
 * Static calendar arithmetic relative to a time zone. It covers ordinal positions within the
 * current day, week, month or year; starts and ends of periods; fixed-length differences between
 * epoch milliseconds; age; and the nth weekday of a month. String zone IDs go through
 * getTimeZoneFromString, which maps null to GMT, while several Date methods replace a null
 * TimeZone with DEFAULT_TIME_ZONE. Methods keep no state between calls, and each one that needs a
 * Calendar creates its own. The private millisecond constants feed getOffset and getDaysOffset.
 */
package in.mpower.getactive.mapp.android.utils;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * A set of date helper methods
 */
public final class DateUtils {

	

	/**
	 * Reference points that the *Since methods measure from; each method reads them in its own
	 * unit.
	 */
	public enum REFERENCE_POINT {
		START_OF_DAY, START_OF_WEEK, START_OF_MONTH, START_OF_YEAR
	};

	public static final String UTC_TIME_ZONE_STRING = "GMT";
	/**
	 * DEFAULT_TIME_ZONE and INDIA_TIME_ZONE are both built from this one ID, just as UTC_TIME_ZONE
	 * and GMT_TIME_ZONE share GMT.
	 */
	public static final String DEFAULT_TIME_ZONE_STRING = "IST";

	public static final TimeZone UTC_TIME_ZONE = TimeZone
			.getTimeZone(UTC_TIME_ZONE_STRING); // "GMT"
	public static final TimeZone DEFAULT_TIME_ZONE = TimeZone
			.getTimeZone(DEFAULT_TIME_ZONE_STRING);
	public static final TimeZone INDIA_TIME_ZONE = TimeZone
			.getTimeZone(DEFAULT_TIME_ZONE_STRING);
	public static final TimeZone GMT_TIME_ZONE = TimeZone
			.getTimeZone(UTC_TIME_ZONE_STRING);

	/**
	 * Returns the calendar's day ordinal for today rather than a count of elapsed days.
	 * DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so a Tuesday gives 3. The first of a
	 * month gives 1 for START_OF_MONTH, and START_OF_DAY always gives 1.
	 */
	public static int getDaysSince(REFERENCE_POINT timeType, TimeZone timeZone) {
		// Now do computations
		Calendar calendar = Calendar.getInstance(timeZone);
		int currentWindow = -1;
		switch (timeType) {
		case START_OF_WEEK:
			currentWindow = calendar.get(Calendar.DAY_OF_WEEK);
			break;
		case START_OF_MONTH:
			currentWindow = calendar.get(Calendar.DAY_OF_MONTH);
			break;
		case START_OF_YEAR:
			currentWindow = calendar.get(Calendar.DAY_OF_YEAR);
			break;
		case START_OF_DAY:
			currentWindow = 1;
		default:
			break;
		}
		return currentWindow;
	}

	public static long getUTCEpoch() {
		// The result is milliseconds since the epoch, which does not depend on the default zone.
		Calendar calendar = Calendar.getInstance();
		Date currentTime = calendar.getTime();
		return currentTime.getTime();
	}

	/**
	 * Returns the UTC Time adjusted for the given timezone
	 * 
	 * @param timezone
	 * @return
	 */
	public static long getAdjustedUTCEpoch(TimeZone timezone) {
		long milis = getUTCEpoch();
		if (timezone != null) {
			// getOffset includes daylight saving at that instant; a zone at +5:30 adds 19,800,000
			// ms. A null zone leaves the value unadjusted.
			int offset = timezone.getOffset(milis);
			milis = milis + offset;
		}
		return milis;
	}

	/**
	 * Null maps to GMT, and TimeZone.getTimeZone also returns GMT for an ID it does not recognise,
	 * so an unrecognised ID yields GMT as well.
	 */
	private static TimeZone getTimeZoneFromString(String timeZone) {
		TimeZone tzone;
		if (timeZone == null) {
			tzone = UTC_TIME_ZONE;
		} else {
			tzone = TimeZone.getTimeZone(timeZone);
		}
		return tzone;
	}

	public static int getHoursSince(REFERENCE_POINT timeType, String timeZone) {
		// Convert timezone
		TimeZone tzone = getTimeZoneFromString(timeZone);
		Calendar calendar = Calendar.getInstance(tzone);
		int currentWindow = -1;

		// Counts whole hours since the reference point, with weeks starting on Sunday. Tuesday at
		// 14:20 gives (3 - 1) * 24 + 14 = 62 for START_OF_WEEK, and the 5th at 10:00 gives 4 * 24
		// + 10 = 106 for START_OF_MONTH.
		switch (timeType) {
		case START_OF_DAY:
			currentWindow = calendar.get(Calendar.HOUR_OF_DAY);
			break;
		case START_OF_WEEK:
			currentWindow = (calendar.get(Calendar.DAY_OF_WEEK) - 1) * 24
					+ calendar.get(Calendar.HOUR_OF_DAY);
			break;
		case START_OF_MONTH:
			currentWindow = (calendar.get(Calendar.DAY_OF_MONTH) - 1) * 24
					+ calendar.get(Calendar.HOUR_OF_DAY);
			break;
		case START_OF_YEAR:
			currentWindow = (calendar.get(Calendar.DAY_OF_YEAR) - 1) * 24
					+ calendar.get(Calendar.HOUR_OF_DAY);
			break;
		}
		return currentWindow;
	}

	public static int getDaysSince(REFERENCE_POINT timeType, String timeZone) {
		// Convert timezone
		TimeZone tzone = getTimeZoneFromString(timeZone);
		return getDaysSince(timeType, tzone);
	}

	public static int getWeeksSince(REFERENCE_POINT timeType, String timeZone) {
		// Convert timezone
		TimeZone tzone = getTimeZoneFromString(timeZone);
		Calendar calendar = Calendar.getInstance(tzone);
		int currentWindow = -1;

		// Day gives 0 and week gives 1 without consulting the calendar. Month and year use
		// WEEK_OF_MONTH and WEEK_OF_YEAR, whose numbering depends on the calendar locale's first
		// day of week and its minimal days in the first week.
		switch (timeType) {
		case START_OF_DAY:
			currentWindow = 0;
			break;

		case START_OF_WEEK:
			currentWindow = 1;
			break;

		case START_OF_MONTH:
			currentWindow = calendar.get(Calendar.WEEK_OF_MONTH);
			break;
		case START_OF_YEAR:
			currentWindow = calendar.get(Calendar.WEEK_OF_YEAR);
			break;
		}
		return currentWindow;
	}

	/**
	 * Returns the number of months since the reference point
	 * 
	 * @param timeType
	 * @param timeZoneString
	 * @return
	 */
	public static int getMonthsSince(REFERENCE_POINT timeType,
			String timeZoneString) {
		TimeZone tzone = getTimeZoneFromString(timeZoneString);
		Calendar calendar = Calendar.getInstance(tzone);
		int currentMonth = 0;

		switch (timeType) {
		case START_OF_DAY:
		case START_OF_WEEK:
			break;
		case START_OF_MONTH:
			currentMonth = 1;
			break;
		case START_OF_YEAR:
			// Calendar.MONTH is zero-based, so March gives 2 + 1 = 3; the day and week reference
			// points give 0.
			currentMonth = calendar.get(Calendar.MONTH) + 1;
			break;
		default:
			currentMonth = -1;
		}
		return currentMonth;
	}

	public static Date getUTCDate() {
		final Calendar cal = Calendar.getInstance(UTC_TIME_ZONE);

		return cal.getTime();
	}

	/**
	 * Splits rhs - lhs into whole units of the given Calendar field, using fixed lengths where a
	 * month counts as 30 days. Division truncates toward zero, so 90 minutes with HOUR gives 1,
	 * and an earlier rhs gives a negative or zero count. Calendar.HOUR, not HOUR_OF_DAY, selects
	 * hours. Any field other than the five listed returns Integer.MIN_VALUE.
	 */
	public static int getOffset(int calendarField, long lhs, long rhs) {
		long timeDelta = rhs - lhs;

		int offset = Integer.MIN_VALUE;
		switch (calendarField) {
		case Calendar.MINUTE:
			offset = (int) (timeDelta / DateUtils.MINUTE_OFFSET);
			break;

		case Calendar.HOUR:
			offset = (int) (timeDelta / DateUtils.HOUR_OFFSET);
			break;

		case Calendar.DAY_OF_YEAR:
			offset = (int) (timeDelta / DateUtils.DAY_OFFSET);
			break;

		case Calendar.WEEK_OF_YEAR:
			offset = (int) (timeDelta / DateUtils.WEEK_OFFSET);
			break;

		case Calendar.MONTH:
			offset = (int) (timeDelta / DateUtils.MONTH_OFFSET);
			break;

		default:
			break;

		}

		return offset;
	}

	/**
	 * Derived lengths in milliseconds: 60,000 per minute, 3,600,000 per hour, 86,400,000 per day,
	 * 604,800,000 per week and 2,592,000,000 per 30-day month. Each reads the one declared above
	 * it, so their order must be kept. The plain long constants below are compile-time constants
	 * and are inlined, so their later position does not matter.
	 */
	private static final long MINUTE_OFFSET = new Long(
			DateUtils.SECONDS_IN_A_MINUTE * DateUtils.MILLISECONDS_IN_A_SECOND);
	private static final long HOUR_OFFSET = new Long(DateUtils.MINUTE_OFFSET
			* DateUtils.MINUTES_IN_A_HOUR);
	private static final long DAY_OFFSET = new Long(DateUtils.HOUR_OFFSET
			* DateUtils.HOURS_IN_A_DAY);
	private static final long WEEK_OFFSET = new Long(DateUtils.DAY_OFFSET
			* DateUtils.DAYS_IN_A_WEEK);
	private static final long MONTH_OFFSET = new Long(DateUtils.DAY_OFFSET
			* DateUtils.DAYS_IN_A_MONTH);

	private static final long MILLISECONDS_IN_A_SECOND = 1000;
	private static final long SECONDS_IN_A_MINUTE = 60;
	private static final long MINUTES_IN_A_HOUR = 60;
	private static final long HOURS_IN_A_DAY = 24;
	private static final long DAYS_IN_A_WEEK = 7;
	private static final long DAYS_IN_A_MONTH = 30;

	/*
	 * Returns the start of the day, in the given timezone, of a time expressed
	 * as milliseconds since epoch
	 */
	public static long shiftToStartOfDay(long utcEpoch, TimeZone timezone) {
		// Fields are set in the given zone, so the result is that zone's local midnight for the
		// day containing utcEpoch, as epoch milliseconds.
		final Calendar cal = GregorianCalendar.getInstance(timezone);
		cal.setTimeInMillis(utcEpoch);
		cal.set(GregorianCalendar.HOUR_OF_DAY, 0);
		cal.set(GregorianCalendar.MINUTE, 0);
		cal.set(GregorianCalendar.SECOND, 0);
		cal.set(GregorianCalendar.MILLISECOND, 0);

		return cal.getTime().getTime();
	}

	/*
	 * Given two successive times (to being the later), in utc returns the
	 * number of local days between them in given time zone
	 */
	public static int getDaysOffset(long from, long to, String timezone) {
		TimeZone timeZone = getTimeZoneFromString(timezone);

		/* Shift both times to start of day in user's local time */
		final long localShiftedFrom = shiftToStartOfDay(from, timeZone);
		final long localShiftedTo = shiftToStartOfDay(to, timeZone);

		// Rounding rather than truncating keeps daylight-saving days of 23 or 25 hours at one day
		// each. Because both ends are first moved to midnight, 23:00 on one day to 01:00 the next
		// counts as 1, even though they are two hours apart.
		return (int) Math.round((double) (localShiftedTo - localShiftedFrom)
				/ DateUtils.DAY_OFFSET);
	}

	/**
	 * Returns a date corresponding to start of the month of the date passed,
	 * in the given timezone
	 * 
	 * @param date
	 * @param timezone
	 * @return
	 */
	public static Date getStartofMonth(Date date, TimeZone timezone) {
		// The fields are read in timezone, so the first of the month is local to that zone; an
		// instant late on the last evening of a month in UTC can already fall in the next month in
		// a zone ahead of UTC.
		Calendar cal = GregorianCalendar.getInstance(timezone);
		cal.setTime(date);
		cal.set(GregorianCalendar.DAY_OF_MONTH, 1);
		cal.set(GregorianCalendar.HOUR_OF_DAY, 0);
		cal.set(GregorianCalendar.MINUTE, 0);
		cal.set(GregorianCalendar.SECOND, 0);
		cal.set(GregorianCalendar.MILLISECOND, 0);

		return cal.getTime();
	}

	public static Date getStartofYear(Date date, TimeZone timezone) {
		Calendar cal = GregorianCalendar.getInstance(timezone);
		cal.setTime(date);
		cal.set(GregorianCalendar.MONTH, GregorianCalendar.JANUARY);
		cal.set(GregorianCalendar.DAY_OF_MONTH, 1);
		cal.set(GregorianCalendar.HOUR_OF_DAY, 0);
		cal.set(GregorianCalendar.MINUTE, 0);
		cal.set(GregorianCalendar.SECOND, 0);
		cal.set(GregorianCalendar.MILLISECOND, 0);

		return cal.getTime();
	}

	/** Returns starting date of the current month **/

	public static Date getStartofCurrentMonth(TimeZone timezone) {
		Date today = new Date();
		return getStartofMonth(today, timezone);
	}
	
	public static Date getStartofWeek(Date today, TimeZone timezone) {
		return getStartofWeek(today, Calendar.SUNDAY, timezone);
	}

	public static Date getStartofWeek(Date date, int startDay, TimeZone timezone) {
		Calendar cal = GregorianCalendar.getInstance(timezone);
		cal.setTime(date);
		// Setting DAY_OF_WEEK keeps the same calendar week, whose boundaries follow the locale's
		// first day of week. The chosen day can therefore lie before or after date, and the time
		// is then reset to midnight.
		cal.set(GregorianCalendar.DAY_OF_WEEK, startDay);
		cal.set(GregorianCalendar.HOUR_OF_DAY, 0);
		cal.set(GregorianCalendar.MINUTE, 0);
		cal.set(GregorianCalendar.SECOND, 0);
		cal.set(GregorianCalendar.MILLISECOND, 0);

		return cal.getTime();
	}

	public static Date getStartofCurrentWeek(int startDay, TimeZone timezone) {
		Calendar startOfWeekCalendar = GregorianCalendar
				.getInstance(timezone);
		// The current instant, reduced to the start of its week by getStartofWeek.
		Date startOfWeek = startOfWeekCalendar.getTime();
		return getStartofWeek(startOfWeek, startDay, timezone);
	}

	public static Date getStartofCurrentWeek(TimeZone timezone) {
		return getStartofCurrentWeek(Calendar.SUNDAY, timezone);
	}
	
	

	public static Date getStartofYesterday(TimeZone timezone) {
		Calendar startOfYesterdayCalendar = GregorianCalendar
				.getInstance(timezone);
		// Steps back one day before clearing the time, so the result is midnight at the start of
		// the previous local day, even across month and year boundaries.
		startOfYesterdayCalendar.add(Calendar.DATE, -1);
		startOfYesterdayCalendar.set(GregorianCalendar.HOUR_OF_DAY, 0);
		startOfYesterdayCalendar.set(GregorianCalendar.MINUTE, 0);
		startOfYesterdayCalendar.set(GregorianCalendar.SECOND, 0);
		startOfYesterdayCalendar.set(GregorianCalendar.MILLISECOND, 0);

		return startOfYesterdayCalendar.getTime();
	}

	public static Date getStartofToday(TimeZone timezone) {
		Calendar todayCalendar = GregorianCalendar.getInstance(timezone);
		todayCalendar.set(GregorianCalendar.HOUR_OF_DAY, 0);
		todayCalendar.set(GregorianCalendar.MINUTE, 0);
		todayCalendar.set(GregorianCalendar.SECOND, 0);
		todayCalendar.set(GregorianCalendar.MILLISECOND, 0);

		return todayCalendar.getTime();
	}

	public static Date getStartOfDate(Date date, TimeZone timezone) {
		Calendar onDate = GregorianCalendar.getInstance(timezone);
		onDate.setTime(date);
		onDate.set(GregorianCalendar.HOUR_OF_DAY, 0);
		onDate.set(GregorianCalendar.MINUTE, 0);
		onDate.set(GregorianCalendar.SECOND, 0);
		onDate.set(GregorianCalendar.MILLISECOND, 0);

		return onDate.getTime();
	}

	/**
	 * Returns the start of today moved back by the given number of years
	 * 
	 * @param numberOfYears
	 * @return
	 */
	public static Date getYoB(int numberOfYears) {
		Calendar root = GregorianCalendar.getInstance(DEFAULT_TIME_ZONE);

		root.set(GregorianCalendar.HOUR_OF_DAY, 0);
		root.set(GregorianCalendar.MINUTE, 0);
		root.set(GregorianCalendar.SECOND, 0);
		root.set(GregorianCalendar.MILLISECOND, 0);

		// Calendar.add clamps a day that does not exist, so moving from the 29th of February to a
		// non-leap year lands on the 28th.
		root.add(Calendar.YEAR, (numberOfYears * -1));

		return root.getTime();
	}

	public static int getAge(Date dob) {

		Calendar todayCal = Calendar.getInstance(DEFAULT_TIME_ZONE);

		Calendar dobCal = Calendar.getInstance(DEFAULT_TIME_ZONE);
		dobCal.setTime(dob);

		// Whole calendar years: one less until this year's birthday is reached, whatever the leap
		// days in between.
		int returnValue = todayCal.get(Calendar.YEAR) - dobCal.get(Calendar.YEAR);
		dobCal.add(Calendar.YEAR, returnValue);
		// For example, someone born in August is 34 calendar years apart from today in March: the
		// birthday moved to this year falls in August, after today, so the age is 33.
		return dobCal.after(todayCal) ? returnValue - 1 : returnValue;

	}

	public static void main(String[] args) {
	}

	/**
	 * A null zone becomes DEFAULT_TIME_ZONE; the zone decides where day, month and daylight-saving
	 * boundaries fall when units are added.
	 */
	public static Date addToDate(Date date, int calendarEntityType, int value,
			TimeZone timeZone) {
		if (timeZone == null) {
			timeZone = DEFAULT_TIME_ZONE;
		}
		Calendar dateCal = GregorianCalendar.getInstance(timeZone);
		dateCal.setTime(date);
		dateCal.add(calendarEntityType, value);
		return dateCal.getTime();
	}

	public static Date addToDate(Date date, int calendarEntityType, int value) {
		// Uses the device's default zone and locale, unlike the overload above.
		Calendar dateCal = Calendar.getInstance();
		dateCal.setTime(date);
		dateCal.add(calendarEntityType, value);
		return dateCal.getTime();
	}

	/**
	 * returns the last date of month
	 * 
	 * @param date
	 * @param timeZone
	 * @return
	 */
	public static Date getEndofMonth(Date date, TimeZone timeZone) {

		if (timeZone == null) {
			timeZone = DEFAULT_TIME_ZONE;
		}
		Calendar dateCal = GregorianCalendar.getInstance(timeZone);
		if (date != null) {
			dateCal.setTime(date);
		}

		// Adding a month before setting day 1 avoids month-length problems: the 31st of January
		// plus one month clamps to the end of February, day 1 gives the 1st of February, and
		// stepping back a day gives the 31st of January. The result is midnight at the start of
		// the last day, not its end; a null date starts from now.
		dateCal.add(Calendar.MONTH, 1);
		dateCal.set(GregorianCalendar.DAY_OF_MONTH, 1);
		dateCal.set(GregorianCalendar.HOUR_OF_DAY, 0);
		dateCal.set(GregorianCalendar.MINUTE, 0);
		dateCal.set(GregorianCalendar.SECOND, 0);
		dateCal.set(GregorianCalendar.MILLISECOND, 0);

		dateCal.add(Calendar.DATE, -1);
		return dateCal.getTime();
	}

	public static Date getEndOfWeek(Date date, TimeZone timeZone, int endOfWeek) {
		if (timeZone == null) {
			timeZone = DEFAULT_TIME_ZONE;
		}
		Calendar dateCal = GregorianCalendar.getInstance(timeZone);
		if (date != null) {
			dateCal.setTime(date);
		}

		// Only the weekday changes, within the calendar's week, and the time of day is kept; a
		// null date uses the current time.
		dateCal.set(GregorianCalendar.DAY_OF_WEEK, endOfWeek);
		return dateCal.getTime();
	}

	public static Date portToTimezone(Date dateToPort, TimeZone timeZone) {
		// Adjust date now to the time zone specified by us
		if (timeZone == null) {
			timeZone = DEFAULT_TIME_ZONE;
		}
		Calendar dateCal = GregorianCalendar.getInstance(timeZone);
		dateCal.setTime(dateToPort);
		return dateCal.getTime();
	}

	public static boolean isAfterDay(Date date, TimeZone timeZone) {

		if (timeZone == null) {
			timeZone = DEFAULT_TIME_ZONE;
		}
		Calendar dateCal = GregorianCalendar.getInstance(timeZone);
		dateCal.setTime(date);
		// Compares against the last millisecond of date's local day, so the result is true only
		// once now has passed that day, that is, when date falls on an earlier local day than
		// today.
		dateCal.set(GregorianCalendar.HOUR_OF_DAY, 23);
		dateCal.set(GregorianCalendar.MINUTE, 59);
		dateCal.set(GregorianCalendar.SECOND, 59);
		dateCal.set(GregorianCalendar.MILLISECOND, 999);
		Date currentDate = new Date();
		return currentDate.after(dateCal.getTime());
	}

	/**
	 * Returns true if timestamp occurs on third Friday of the month
	 * 
	 * @param timestamp
	 * @param timezone
	 * @return
	 */
	public static boolean isThirdFridayOfMonth(Date timestamp, TimeZone timezone) {
		if (timezone == null) {
			timezone = INDIA_TIME_ZONE;
		}

		// For n = 3 the day found is at most 1 + 14 + 6 = 21, so it stays in the month and is
		// never null here; comparing the day of month is enough because both dates lie in
		// timestamp's month.
		Date thirdFriday = getNthOccuranceOfDayInMonth(3, Calendar.FRIDAY,
				timestamp, timezone);

		Calendar calTF = Calendar.getInstance(timezone);
		calTF.setTime(thirdFriday);

		Calendar calTS = Calendar.getInstance(timezone);
		calTS.setTime(timestamp);

		return (calTF.get(Calendar.DATE) == calTS.get(Calendar.DATE));

	}

	/**
	 * 
	 * <p>
	 * Finds out the nth occurrence of a day in the month of timestamp in
	 * timezone
	 * <p>
	 * Valid dayOfWeek are denoted by variables in Calendar class
	 * 
	 * @param n
	 *            nth occurrence
	 * @param dayOfWeek
	 *            represent a day of the week
	 * @param timestamp
	 *            the date to get the month
	 * @param timeZone
	 *            the timezone to be used while creating the month. If specified
	 *            as null then DEFAULT_TIME_ZONE will be used
	 * @return the date if any otherwise null
	 */
	public static Date getNthOccuranceOfDayInMonth(int n, int dayOfWeek,
			Date timestamp, TimeZone timeZone) {
		// An n outside 0 to 5 returns null at once.
		if (n > 5 || n < 0) {
			return null;
		}

		if (timeZone == null) {
			timeZone = DEFAULT_TIME_ZONE;
		}

		Calendar cal = Calendar.getInstance(timeZone);

		if (timestamp != null) {
			cal.setTime(timestamp);
		}

		int monthCheck = cal.get(Calendar.MONTH);
		cal.set(Calendar.DAY_OF_MONTH, 1);

		int dayOfWeekFromTimestamp = cal.get(Calendar.DAY_OF_WEEK);
		// Days from the first of the month to the first dayOfWeek, wrapped into the range 0 to 6.
		int addDayCount = dayOfWeek - dayOfWeekFromTimestamp;

		if (addDayCount < 0) {
			addDayCount += 7;
		}
		// For example, a month starting on a Wednesday (4), asked for the third Friday (6), gives
		// addDayCount 2, so the day is 14 + 1 + 2 = 17.
		int addCount = (n - 1) * 7 + 1 + addDayCount;
		cal.set(Calendar.DAY_OF_MONTH, addCount);

		// The lenient calendar rolls a day past the month's end into the next month, so a fifth
		// occurrence that does not exist is caught here and returns null.
		if (cal.get(Calendar.MONTH) != monthCheck) {
			return null;
		}

		return cal.getTime();
	}
}
