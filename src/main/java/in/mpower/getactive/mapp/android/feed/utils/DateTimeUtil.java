/*
 * Turns epoch-millisecond timestamps into display strings: a short month-and-day date, a 12-hour
 * clock time, a Date object, or a compact relative age such as "5m" or "2w". getTimeAgo compares
 * the given date with the device clock and picks the coarsest unit that fits.
 */
package in.mpower.getactive.mapp.android.feed.utils;

import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/** Converts date timestamps to be more readable */
public class DateTimeUtil {

    private static final int SECOND_MILLIS = 1000;
    private static final int MINUTE_MILLIS = 60 * SECOND_MILLIS;
    private static final int HOUR_MILLIS = 60 * MINUTE_MILLIS;
    private static final int DAY_MILLIS = 24 * HOUR_MILLIS;
    /**
     * 7 * 86,400,000 = 604,800,000 ms, which still fits in an int.
     */
    private static final int WEEKS_MILLIS = 7 * DAY_MILLIS;


    public static String getDate (long milliSeconds) {
        Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
        calendar.setTimeInMillis(milliSeconds);

        // The "MMM dd" pattern gives an abbreviated month and a two-digit day, for example "Mar
        // 05".
        return DateFormat.format("MMM dd", calendar).toString();
    }

    public static String getTime (long milliSeconds) {
        Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
        calendar.setTimeInMillis(milliSeconds);

        // The "h:mm a" pattern gives a 12-hour time with no leading zero on the hour and an AM/PM
        // marker, for example "3:07 PM".
        return DateFormat.format("h:mm a", calendar).toString();
    }

    public static Date getTimeInDate (long milliSeconds) {
        Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
        calendar.setTimeInMillis(milliSeconds);

        // Returns a Date for the same instant as the given milliseconds.
        return calendar.getTime();
    }

    private static Date currentDate () {
        Calendar calendar = Calendar.getInstance();
        return calendar.getTime();
    }

    /**
     * date must not be null, because getTime is called on it at once.
     */
    public static String getTimeAgo (Date date) {
        long time = date.getTime();
        // Values below 10^12 are treated as seconds, so 1,500,000,000 becomes 1,500,000,000,000
        // ms.
        if (time < 1000000000000L) {
            // if timestamp given in seconds, convert to millis
            time *= 1000;
        }

        long now = currentDate().getTime();
        // A zero or negative timestamp also takes this branch.
        if (time > now || time <= 0) {
            return "in the future";
        }

        final long diff = now - time;
        if (diff < MINUTE_MILLIS) {
            return "just now";
        } else if (diff < 2 * MINUTE_MILLIS) {
            return "1m";
        } else if (diff < 60 * MINUTE_MILLIS) {
            // Integer division truncates, so an age of 150 s gives 2 and reads "2m".
            return diff / MINUTE_MILLIS + "m";
        } else if (diff < 2 * HOUR_MILLIS) {
            // Ages from 60 minutes to just under 120 minutes read "1h"; for example, 90 minutes
            // gives "1h".
            return "1h";
        } else if (diff < 24 * HOUR_MILLIS) {
            return diff / HOUR_MILLIS + "h";
        } else if (diff < 48 * HOUR_MILLIS) {
            return "1d";
        } else if (diff < 7 * DAY_MILLIS) {
            // For example, 3.5 days truncates to 3 and reads "3d".
            long days = diff / DAY_MILLIS;
            return days + "d";
        } else {
            // Integer division truncates before rounding, so an age of 20 days gives 2 and reads
            // "2w".
            long weeks = diff / WEEKS_MILLIS;
            return Math.round(weeks) + "w";
        }
    }
}
