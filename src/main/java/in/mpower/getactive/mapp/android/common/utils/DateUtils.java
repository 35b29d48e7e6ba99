/*
 * Static date and time helpers built on java.util.Calendar: they find the start or end of a day,
 * week, month or year in a given time zone, shift dates by calendar fields, count elapsed units,
 * and format or parse simple date strings. Most boundary methods load an instant into a fresh
 * Calendar for the zone and then zero the hour, minute, second and millisecond fields. When a time
 * zone is null, the fallback differs by method: some use Asia/Calcutta, getTimeZoneFromString uses
 * GMT, and a few use the JVM default zone. Calendars are created per call, and the only shared
 * state is the constant TimeZone fields.
 */
package in.mpower.getactive.mapp.android.common.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public final class DateUtils {

    /**
     * DEFAULT_TIME_ZONE and INDIA_TIME_ZONE hold the same zone, and UTC_TIME_ZONE and
     * GMT_TIME_ZONE both hold GMT, so the names in each pair can be used interchangeably.
     */
    public static final TimeZone DEFAULT_TIME_ZONE = TimeZone.getTimeZone("Asia/Calcutta");
    public static final TimeZone UTC_TIME_ZONE = TimeZone.getTimeZone("GMT");
    public static final TimeZone GMT_TIME_ZONE = TimeZone.getTimeZone("GMT");
    public static final TimeZone INDIA_TIME_ZONE = TimeZone.getTimeZone("Asia/Calcutta");

    public static final String DEFAULT_TIME_ZONE_STRING = "Asia/Calcutta";
    public static final String UTC_TIME_ZONE_STRING = "GMT";

    /**
     * Chooses the boundary that getHoursSince, getDaysSince, getWeeksSince and getMonthsSince
     * measure from.
     */
    public enum REFERENCE_POINT {
        START_OF_DAY, START_OF_WEEK, START_OF_MONTH, START_OF_YEAR
    }

    public static void main(String[] args) {

    }

    private static long getUTCEpoch() {
        Calendar currentTime = Calendar.getInstance();
        Date current = currentTime.getTime();
        return current.getTime();
    }

    /**
     * Adds the zone's offset at the current instant to the raw epoch, so the wall-clock time of
     * that zone can be read as if it were GMT; for Asia/Calcutta, 19,800,000 ms (5h30m) is added,
     * and a null zone returns the epoch unchanged.
     */
    public static long getAdjustedUTCEpoch(TimeZone originTimezone) {
        long currenTime = getUTCEpoch();
        if (originTimezone == null) {
            return currenTime;
        }
        int offset = originTimezone.getOffset(currenTime);
        return (currenTime + offset);
    }

    /**
     * Both days are truncated to midnight in the JVM default zone and then compared, so 00:01 and
     * 23:59 on the same local day give true.
     */
    public static Boolean isSameDay(Date day1, Date day2) {

        Calendar calStart = Calendar.getInstance();
        Calendar calEnd = Calendar.getInstance();
        calStart.setTime(day1);
        calEnd.setTime(day2);

        resetHourMinSec(calStart);
        resetHourMinSec(calEnd);

        return calStart.equals(calEnd);
    }

    private static void resetHourMinSec(Calendar cal) {
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
    }

    /**
     * Counts only calendar-month boundaries in GMT and ignores the day of month; for example,
     * month 10 (November) of year Y and month 1 (February) of year Y+1 give (1*12) + (1 - 10) = 3,
     * and the result is negative when date2 is earlier.
     */
    public static int getMonthsDifference(Date date1, Date date2) {
        Calendar m_calendar = Calendar.getInstance();
        Calendar m_calendar1 = Calendar.getInstance();
        m_calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
        m_calendar1.setTimeZone(TimeZone.getTimeZone("GMT"));

        m_calendar.setTime(date1);
        m_calendar1.setTime(date2);

        return ((m_calendar1.get(Calendar.YEAR) - m_calendar.get(Calendar.YEAR)) * 12)
                + (m_calendar1.get(Calendar.MONTH) - (m_calendar.get(Calendar.MONTH)));
    }

    /**
     * Shifts now by the default zone's offset and then truncates in GMT, so the result is midnight
     * of the device's local calendar date, expressed as a GMT instant.
     */
    public static Date getTodayAsAdjustedUTC() {
        Date today = new Date(getAdjustedUTCEpoch(TimeZone.getDefault()));
        return getStartOfDate(today, DateUtils.GMT_TIME_ZONE);
    }

    public static Date shiftby(Date start, int field, int amount) {
        return shiftby(start, field, amount, DateUtils.GMT_TIME_ZONE);
    }

    /**
     * Calendar.add respects field rollover in the given zone, so adding one MONTH to the 31st can
     * land on a shorter month's last day.
     */
    public static Date shiftby(Date start, int field, int amount, TimeZone timezone) {
        Calendar today = Calendar.getInstance();
        today.setTimeZone(timezone);
        today.setTime(start);
        today.add(field, amount);
        return today.getTime();
    }

    /**
     * Returns 20:00:00.000 GMT of the day before the timestamp's GMT date, as epoch milliseconds.
     */
    public static long getYesterday8Pm(Date timestamp) {

        Calendar today = Calendar.getInstance();
        today.setTimeZone(DateUtils.GMT_TIME_ZONE);
        today.setTime(timestamp);

        today.add(Calendar.DATE, -1);
        today.set(Calendar.HOUR_OF_DAY, 20);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        return today.getTime().getTime();
    }

    /**
     * Returns 00:00:00.000 GMT of the day after the timestamp's GMT date, as epoch milliseconds.
     */
    public static long getTomorrow12Am(Date timestamp) {
        Calendar today = Calendar.getInstance();
        today.setTimeZone(DateUtils.GMT_TIME_ZONE);
        today.setTime(timestamp);
        today.add(Calendar.DATE, 1);
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        return today.getTime().getTime();
    }

    /**
     * Returns whichever of septh and currentV is closer to current; on a tie, septh is returned.
     */
    public static long getNearestDate(long septh, long currentV, long current) {
        return Math.abs(septh - current) > Math.abs(currentV - current) ? currentV : septh;
    }

    /**
     * A null id falls back to GMT, and TimeZone.getTimeZone also yields GMT for an unrecognised
     * id.
     */
    private static TimeZone getTimeZoneFromString(String timezone) {
        return timezone == null ? UTC_TIME_ZONE : TimeZone.getTimeZone(timezone);
    }

    public static long getDateDifference(Date benchMark) {
        return Math.abs(new Date().getTime() - benchMark.getTime());
    }

    /**
     * Whole hours elapsed since the chosen boundary, read from the current wall clock in the zone;
     * for START_OF_MONTH on the 3rd at 14:xx, (3 - 1) * 24 + 14 = 62. START_OF_WEEK counts from
     * Sunday, because DAY_OF_WEEK is 1 for Sunday.
     */
    public static int getHoursSince(DateUtils.REFERENCE_POINT referencePoint, String timeZoneString) {
        TimeZone timeZone = getTimeZoneFromString(timeZoneString);
        Calendar t = Calendar.getInstance(timeZone);
        switch (referencePoint) {
            case START_OF_MONTH:
                return (t.get(Calendar.DATE) - 1) * 24 + t.get(Calendar.HOUR_OF_DAY);
            case START_OF_WEEK:
                return (t.get(Calendar.DAY_OF_WEEK) - 1) * 24 + t.get(Calendar.HOUR_OF_DAY);
            case START_OF_DAY:
                return t.get(Calendar.HOUR_OF_DAY);
            case START_OF_YEAR:
                return (t.get(Calendar.DAY_OF_YEAR) - 1) * 24 + t.get(Calendar.HOUR_OF_DAY);
            default:
                return -1;
        }
    }

    /**
     * Counts the current day as day 1; for example, the 3rd of a month gives 3 for START_OF_MONTH,
     * and Sunday gives 1 for START_OF_WEEK.
     */
    public static int getDaysSince(DateUtils.REFERENCE_POINT referencePoint, TimeZone timeZone) {
        Calendar t = Calendar.getInstance(timeZone);
        switch (referencePoint) {
            case START_OF_MONTH:
                return t.get(Calendar.DATE);
            case START_OF_WEEK:
                return t.get(Calendar.DAY_OF_WEEK);
            case START_OF_DAY:
                return 1;
            case START_OF_YEAR:
                return t.get(Calendar.DAY_OF_YEAR);
            default:
                return -1;
        }
    }

    public static int getDaysSince(DateUtils.REFERENCE_POINT referencePoint, String timeZoneString) {
        TimeZone timeZone = getTimeZoneFromString(timeZoneString);
        return getDaysSince(referencePoint, timeZone);
    }

    /**
     * WEEK_OF_MONTH and WEEK_OF_YEAR follow the calendar's first-day-of-week and minimal-days
     * rules, so results can differ between locales.
     */
    public static int getWeeksSince(DateUtils.REFERENCE_POINT referencePoint, String timeZoneString) {
        TimeZone timeZone = getTimeZoneFromString(timeZoneString);
        Calendar t = Calendar.getInstance(timeZone);
        switch (referencePoint) {
            case START_OF_MONTH:
                return t.get(Calendar.WEEK_OF_MONTH);
            case START_OF_WEEK:
                return 1;
            case START_OF_DAY:
                return 0;
            case START_OF_YEAR:
                return t.get(Calendar.WEEK_OF_YEAR);
            default:
                return -1;
        }
    }

    public static int getMonthsSince(DateUtils.REFERENCE_POINT referencePoint, String timeZoneString) {
        TimeZone timeZone = getTimeZoneFromString(timeZoneString);
        Calendar t = Calendar.getInstance(timeZone);
        switch (referencePoint) {
            case START_OF_MONTH:
                return 1;
            case START_OF_WEEK:
                return 0;
            case START_OF_DAY:
                return 0;
            case START_OF_YEAR:
                // MONTH is zero-based, so March gives 2 + 1 = 3.
                return t.get(Calendar.MONTH) + 1;
            default:
                return -1;
        }
    }

    public static Date getUTCDate() {
        return Calendar.getInstance(UTC_TIME_ZONE).getTime();
    }

    /**
     * Converts the span max - min into whole units by truncating division on fixed lengths; a
     * 5,400,000 ms span gives 1 for HOUR and 90 for MINUTE. Any unit not listed returns
     * Integer.MIN_VALUE.
     */
    public static int getOffset(int unit, long min, long max) {
        long diff = max - min;
        switch (unit) {
            case Calendar.HOUR:
                return (int) (diff / (1000l * 60 * 60));
            case Calendar.DAY_OF_YEAR:
                return (int) (diff / (1000l * 60 * 60 * 24));
            case Calendar.MONTH:
                // a month is approximated as 30 days
                return (int) (diff / (1000l * 60 * 60 * 24 * 30));
            case Calendar.MINUTE:
                return (int) (diff / (1000l * 60));
            case Calendar.WEEK_OF_YEAR:
                return (int) (diff / (1000l * 60 * 60 * 24 * 7));

        }
        return Integer.MIN_VALUE;
    }

    public static long shiftToStartOfDay(long start, TimeZone tz) {
        return shiftToStartOfDayAsDate(start, tz).getTime();
    }

    public static Date shiftToStartOfDayAsDate(long start, TimeZone tz) {
        Calendar current = GregorianCalendar.getInstance(tz);
        current.setTimeInMillis(start);
        current.set(Calendar.HOUR_OF_DAY, 0);
        current.set(Calendar.MINUTE, 0);
        current.set(Calendar.SECOND, 0);
        current.set(Calendar.MILLISECOND, 0);
        return current.getTime();
    }

    /**
     * Both instants are truncated to midnight in the zone before subtracting, and rounding absorbs
     * 23- or 25-hour days around daylight-saving changes; 47 hours / 24 = 1.96 becomes 2. The
     * result is positive when septh falls on a later day than endpoint.
     */
    public static int getDaysOffset(long endpoint, long septh, String timezone) {

        TimeZone tz = getTimeZoneFromString(timezone);
        long referenceDay = shiftToStartOfDay(endpoint, tz);
        long currentDay = shiftToStartOfDay(septh, tz);
        return (int) Math.round((double) (currentDay - referenceDay) / (1000l * 60 * 60 * 24));
    }


    public static Date getStartofMonth(Date fromdate, TimeZone timezone) {
        Calendar current = GregorianCalendar.getInstance(timezone);
        current.setTime(fromdate);
        current.set(Calendar.DAY_OF_MONTH, 1);
        current.set(Calendar.HOUR_OF_DAY, 0);
        current.set(Calendar.MINUTE, 0);
        current.set(Calendar.SECOND, 0);
        current.set(Calendar.MILLISECOND, 0);
        return current.getTime();
    }

    public static long getCurrentTimeEpocInGMT() {
        long now = new Date().getTime();
        return now + TimeZone.getDefault().getOffset(now);
    }


    /**
     * Only the month and day are moved to 31 December; the time of day from fromdate is kept.
     */
    public static Date getEndofYear(Date fromdate, TimeZone timezone) {
        Calendar current = GregorianCalendar.getInstance(timezone);
        current.setTime(fromdate);
        current.set(Calendar.MONTH, Calendar.DECEMBER);
        current.set(Calendar.DAY_OF_MONTH, 31);
        return current.getTime();
    }

    public static Date getStartofYear(Date fromdate, TimeZone timezone) {
        return getStartofYearOfAsCalendar(fromdate.getTime(), timezone).getTime();
    }

    public static Calendar getStartofYearOfAsCalendar(long fromtime, TimeZone timezone) {
        Calendar current = GregorianCalendar.getInstance(timezone);
        current.setTimeInMillis(fromtime);
        current.set(Calendar.MONTH, Calendar.JANUARY);
        current.set(Calendar.DAY_OF_MONTH, 1);
        current.set(Calendar.HOUR_OF_DAY, 0);
        current.set(Calendar.MINUTE, 0);
        current.set(Calendar.SECOND, 0);
        current.set(Calendar.MILLISECOND, 0);
        return current;
    }

    public static Date getEndOfCurrentDay() {
        Date date = Calendar.getInstance().getTime();
        return getEndOfDay(date);
    }

    /**
     * A null date means the current time. The result is 23:59:59 in the JVM default zone; set(y,
     * m, d, h, m, s) leaves MILLISECOND as it was in the input.
     */
    public static Date getEndOfDay(Date date) {
        Calendar current = Calendar.getInstance();
        if (date != null) {
            current.setTime(date);
        }

        int year = current.get(Calendar.YEAR);
        int month = current.get(Calendar.MONTH);
        int day = current.get(Calendar.DAY_OF_MONTH);
        current.set(year, month, day, 23, 59, 59);
        return current.getTime();
    }


    public static Date getStartofCurrentMonth(TimeZone timezone) {
        return getStartofMonth(new Date(), timezone);
    }

    public static Date getStartofWeek(Date fromdate, TimeZone timezone) {
        return getStartofWeek(fromdate, Calendar.SUNDAY, timezone);
    }

    /**
     * dayofweek is how many days today lies after firstdayofweek. With today Wednesday (4) and a
     * Sunday (1) start, (4 + 6) % 7 = 3 days back; with today Sunday (1) and a Monday (2) start,
     * (1 + 5) % 7 = 6 days back.
     */
    public static Date getStartofWeek(Date fromdate, int firstdayofweek, TimeZone timezone) {

        Calendar current = GregorianCalendar.getInstance(timezone);
        current.setTime(fromdate);
        int today = current.get(Calendar.DAY_OF_WEEK);
        int dayofweek = (today + (7 - firstdayofweek)) % 7;
        current.add(Calendar.DAY_OF_YEAR, -dayofweek);
        current.set(Calendar.HOUR_OF_DAY, 0);
        current.set(Calendar.MINUTE, 0);
        current.set(Calendar.SECOND, 0);
        current.set(Calendar.MILLISECOND, 0);
        return current.getTime();
    }

    public static Date getStartofCurrentWeek(int firstdayofweek, TimeZone timezone) {
        Date today = GregorianCalendar.getInstance(timezone).getTime();
        return getStartofWeek(today, firstdayofweek, timezone);
    }

    public static Date getStartofCurrentWeek(TimeZone timezone) {
        return getStartofCurrentWeek(Calendar.SUNDAY, timezone);
    }

    public static Date getStartofYesterday(TimeZone timezone) {
        Calendar current = GregorianCalendar.getInstance(timezone);
        current.add(Calendar.DAY_OF_YEAR, -1);
        current.set(Calendar.HOUR_OF_DAY, 0);
        current.set(Calendar.MINUTE, 0);
        current.set(Calendar.SECOND, 0);
        current.set(Calendar.MILLISECOND, 0);
        return current.getTime();
    }

    /**
     * A null zone uses the JVM default zone, while most other methods fall back to
     * DEFAULT_TIME_ZONE.
     */
    public static Date getStartofToday(TimeZone timezone) {

        Calendar current = null;
        if (timezone == null) {
            current = GregorianCalendar.getInstance();

        } else {
            current = GregorianCalendar.getInstance(timezone);
        }
        current.set(Calendar.HOUR_OF_DAY, 0);
        current.set(Calendar.MINUTE, 0);
        current.set(Calendar.SECOND, 0);
        current.set(Calendar.MILLISECOND, 0);
        return current.getTime();
    }

    /**
     * The month length is taken from the date's GMT calendar, so a date near midnight in another
     * zone may count toward the neighbouring month.
     */
    public static int getDaysInMonth(Date lastday) {
        Calendar current = GregorianCalendar.getInstance(GMT_TIME_ZONE);
        current.setTime(lastday);
        return current.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    public static int getDaysInYear(Date lastday) {
        Calendar current = GregorianCalendar.getInstance(GMT_TIME_ZONE);
        current.setTime(lastday);
        return current.getActualMaximum(Calendar.DAY_OF_YEAR);
    }

    public static Date getStartOfDate(Date fromdate, TimeZone timezone) {
        Calendar current = GregorianCalendar.getInstance(timezone);
        current.setTime(fromdate);
        current.set(Calendar.HOUR_OF_DAY, 0);
        current.set(Calendar.MINUTE, 0);
        current.set(Calendar.SECOND, 0);
        current.set(Calendar.MILLISECOND, 0);
        return current.getTime();
    }

    /**
     * Midnight today in Asia/Calcutta, moved back the given number of years; for a 29 February
     * start, Calendar.add clamps to 28 February in a non-leap year.
     */
    public static Date getYoB(int years) {
        Calendar calBirth = GregorianCalendar.getInstance(DEFAULT_TIME_ZONE);
        calBirth.set(Calendar.HOUR_OF_DAY, 0);
        calBirth.set(Calendar.MINUTE, 0);
        calBirth.set(Calendar.SECOND, 0);
        calBirth.set(Calendar.MILLISECOND, 0);
        calBirth.add(Calendar.YEAR, years * -1);
        return calBirth.getTime();
    }

    /**
     * Uses fixed 365-day years and truncates, so leap days are ignored and the age rises only once
     * the full span of years times 365 days has passed.
     */
    public static int getAge(Date fromDate) {
        Calendar current = Calendar.getInstance(DEFAULT_TIME_ZONE);
        Calendar fromCalendar = Calendar.getInstance(DEFAULT_TIME_ZONE);
        fromCalendar.setTime(fromDate);
        return (int) ((current.getTimeInMillis() - fromCalendar
                .getTimeInMillis()) / (1000l * 60 * 60 * 24 * 365));
    }

    public static Date addToDate(Date date, int field, int delta) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(field, delta);
        return cal.getTime();
    }

    public static Date addToDate(Date date, int field, int delta, TimeZone timeZone) {
        // A null zone falls back to DEFAULT_TIME_ZONE, while the three-argument overload always
        // uses the JVM default zone.
        Calendar cal = GregorianCalendar.getInstance(timeZone == null ? DEFAULT_TIME_ZONE : timeZone);
        cal.setTime(date);
        cal.add(field, delta);
        return cal.getTime();
    }

    /**
     * Moves to the first day of the next month and then steps back one day, so the result is 00:00
     * on the last day of fromDate's month. From the 31st of January, add(MONTH, 1) clamps to late
     * February, set(DAY_OF_MONTH, 1) gives 1 February, and stepping back one day gives 31 January.
     */
    public static Date getEndofMonth(Date fromDate, TimeZone timezone) {
        Calendar current = GregorianCalendar.getInstance(timezone == null ? DEFAULT_TIME_ZONE : timezone);
        if (fromDate != null) {
            current.setTime(fromDate);
        }
        current.add(Calendar.MONTH, 1);
        current.set(Calendar.DAY_OF_MONTH, 1);
        current.set(Calendar.HOUR_OF_DAY, 0);
        current.set(Calendar.MINUTE, 0);
        current.set(Calendar.SECOND, 0);
        current.set(Calendar.MILLISECOND, 0);
        current.add(Calendar.DAY_OF_YEAR, -1);
        return current.getTime();
    }

    /**
     * Sets the weekday inside the calendar's current week, which is bounded by the locale's first
     * day of week, and keeps the time of day unchanged.
     */
    public static Date getEndOfWeek(Date fromDate, TimeZone timezone, int endofWeek) {
        Calendar current = GregorianCalendar.getInstance(timezone == null ? DEFAULT_TIME_ZONE : timezone);
        if (fromDate != null) {
            current.setTime(fromDate);
        }
        current.set(Calendar.DAY_OF_WEEK, endofWeek);
        return current.getTime();
    }

    public static String getDateWithSuffix(Date fromDate) {
        return new SimpleDateFormat("dd").format(fromDate) + getDateSuffix(fromDate) + " "
                + new SimpleDateFormat("MMM yyyy").format(fromDate);
    }

    /**
     * Days 11, 12 and 13 fall through to "th", as intended for English ordinals; the day is read
     * in the JVM default zone.
     */
    public static String getDateSuffix(Date fromDate) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(fromDate);
        switch (cal.get(Calendar.DAY_OF_MONTH)) {
            case 1:
            case 21:
            case 31:
                return ("st");
            case 2:
            case 22:
                return ("nd");
            case 3:
            case 23:
                return ("rd");
            default:
                return ("th");

        }
    }

    /**
     * A Date holds only an instant, so the returned value represents the same moment as fromDate.
     */
    public static Date portToTimezone(Date fromDate, TimeZone timezone) {
        Calendar current = GregorianCalendar.getInstance(timezone == null ? DEFAULT_TIME_ZONE : timezone);
        current.setTime(fromDate);
        return current.getTime();
    }

    /**
     * True once the current time has passed 23:59:59.999 of lastTakenDate's day in the zone,
     * meaning the next day has started there.
     */
    public static boolean isAfterDay(Date lastTakenDate, TimeZone timezone) {
        Calendar current = GregorianCalendar.getInstance(timezone == null ? DEFAULT_TIME_ZONE : timezone);
        current.setTime(lastTakenDate);
        current.set(Calendar.HOUR_OF_DAY, 23);
        current.set(Calendar.MINUTE, 59);
        current.set(Calendar.SECOND, 59);
        current.set(Calendar.MILLISECOND, 999);
        return new Date().after(current.getTime());
    }

    /**
     * Compares only the day of the month. getNthOccuranceOfDayInMonth cannot return null for n =
     * 3, because the third occurrence falls no later than the 21st.
     */
    public static boolean isThirdFridayOfMonth(Date fromDate, TimeZone timezone) {
        if (timezone == null) {
            timezone = DateUtils.INDIA_TIME_ZONE;
        }
        Date thirdFridayofDate = getNthOccuranceOfDayInMonth(3, Calendar.FRIDAY, fromDate, timezone);
        Calendar calThirdFriday = Calendar.getInstance(timezone);
        calThirdFriday.setTime(thirdFridayofDate);
        Calendar fromDateCalendar = Calendar.getInstance(timezone);
        fromDateCalendar.setTime(fromDate);
        return calThirdFriday.get(Calendar.DAY_OF_MONTH) == fromDateCalendar.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * i is the number of days from the 1st to the first occurrence of day. If the 1st is a Tuesday
     * (3) and day is Friday (6), then i = 3, and the third Friday is 1 + 14 + 3 = the 18th. A
     * target past the month's end rolls into the next month, and n = 0 rolls into the previous
     * month; both are caught by the month check and return null.
     */
    public static Date getNthOccuranceOfDayInMonth(int n, int day, Date fromDate, TimeZone timezone) {
        if (n > 5 || n < 0) {
            return null;
        }
        Calendar cal = Calendar.getInstance(timezone == null ? DEFAULT_TIME_ZONE : timezone);
        if (fromDate != null) {
            cal.setTime(fromDate);
        }
        int month = cal.get(Calendar.MONTH);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        int i = day - cal.get(Calendar.DAY_OF_WEEK);
        i = i < 0 ? i + 7 : i;
        cal.set(Calendar.DAY_OF_MONTH, 1 + ((n - 1) * 7) + i);
        if (cal.get(Calendar.MONTH) != month) {
            return null;
        }
        return cal.getTime();
    }

    /**
     * Parses "dd-MM-yyyy HH:mm" in the JVM default zone. A string that cannot be parsed is logged
     * and returns 0.
     */
    public static long getDateInMilliSecondFromDate(String date) {

        String timeStamp = date;
        String format = "dd-MM-yyyy HH:mm";
        SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.ENGLISH);
        long timeinmillis = 0;
        try {
            timeinmillis = dateFormat.parse(timeStamp).getTime();
        } catch (ParseException e) {
            GALogger.d("DateUtils", " ParseException in date" + e.getMessage());
        }
        return timeinmillis;
    }
}
