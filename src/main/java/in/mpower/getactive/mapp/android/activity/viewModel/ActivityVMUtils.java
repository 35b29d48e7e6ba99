/*
 * Static helpers for the activity view models. They read step, calorie and distance samples out of
 * nested ActivityData, and turn epoch milliseconds into day, month and year key strings and back
 * again. They also step through calendar periods, pick a ColorType from steps against a goal,
 * classify fling gestures and blend ARGB colours. The date helpers use Calendar and
 * SimpleDateFormat in the default zone and locale unless a method sets a zone itself, so keys and
 * period boundaries follow local time. getKeyString and parseStringToDate use the same three
 * patterns.
 */
package in.mpower.getactive.mapp.android.activity.viewModel;

import android.graphics.Color;
import android.view.MotionEvent;

import in.mpower.getactive.mapp.android.activity.data.ActivityData;
import in.mpower.getactive.mapp.android.activity.device.JStepsData;
import in.mpower.getactive.mapp.android.common.data.Callback;
import in.mpower.getactive.mapp.android.common.data.RefreshPolicy;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

public class ActivityVMUtils {

    /**
     * These formatters are shared by every call of the static methods below and use the default
     * zone and locale, so MMM gives a locale-dependent month abbreviation. getTimeFromTimeStamp
     * switches sleepDisplayTimeFormat to UTC.
     */
    private static SimpleDateFormat yearFormat = new SimpleDateFormat(
        "yyyy");
    private static SimpleDateFormat monthKeyFormat = new SimpleDateFormat(
        "MMM-yyyy");
    private static SimpleDateFormat monthFormat = new SimpleDateFormat(
        "MMM");
    private static SimpleDateFormat dayKeyFormat = new SimpleDateFormat(
        "dd-MMM-yyyy");
    private static SimpleDateFormat sleepDisplayTimeFormat = new SimpleDateFormat(
        "hh:mm a");

    public static Map<Long, JStepsData.Samples> getExtendedSteps(ActivityData activityData) {
        // Walks the chain one level at a time and returns null as soon as any level is missing;
        // otherwise it returns the extended steps map keyed by epoch time.
        if (activityData != null && activityData.getData() != null
            && activityData.getData().getSteps() != null
            && activityData.getData().getSteps().getExtended() != null) {
            return activityData.getData().getSteps().getExtended().getSteps();
        } else {
            return null;
        }
    }

    public static Map<Long, int[]> getSteps(ActivityData activityData) {
        // Uses the same null-safe walk as getExtendedSteps but ends at the plain samples map,
        // whose int[] values follow the layout noted at getTotalSteps.
        if (activityData != null) {
            if (activityData.getData() != null
                && activityData.getData().getSteps() != null && activityData
                .getData().getSteps().getSteps() != null
                && activityData.getData().getSteps().getSteps().getSamples() != null) {
                return activityData.getData().getSteps().getSteps()
                    .getSamples();
            }
        } else {
            return null;
        }
        return null;
    }

    public static Map<Long, JStepsData.Samples> getExtendedCalories(ActivityData activityData) {

        // There are no null checks here: activityData and every nested level down to getExtended()
        // must be present, or a NullPointerException is thrown. getExtendedDistance below has the
        // same precondition.
        return activityData.getData().getSteps().getExtended().getCalories();
    }

    public static Map<Long, JStepsData.Samples> getExtendedDistance(ActivityData activityData) {
        return activityData.getData().getSteps().getExtended().getDistance();
    }

    // sample layout: [0] steps, [1] calories, [2] distance
    public static long getTotalSteps(ActivityData activityData,
                                     long time) {
        // Reads the samples map directly, so it needs the same non-null chain as
        // getExtendedCalories.
        Map<Long, int[]> stepsMap = activityData.getData().getSteps().getSteps().getSamples();

        // Returns 0 when time is not an exact key or the stored step count is zero or negative; a
        // sample {420, 18, 310} at that key gives 420.
        return stepsMap.containsKey(time)
            && stepsMap.get(time)[0] > 0 ? stepsMap
            .get(time)[0] : 0L;
    }

    public static long getTotalCalories(ActivityData activityData,
                                        long time) {
        Map<Long, int[]> stepsMap = activityData.getData().getSteps().getSteps().getSamples();
        // Same lookup as getTotalSteps but on index 1, so a sample {420, 18, 310} gives 18.
        return stepsMap.containsKey(time)
            && stepsMap.get(time)[1] > 0 ? stepsMap
            .get(time)[1] : 0L;
    }

    public static long getTotalDistance(ActivityData activityData,
                                        long time) {
        Map<Long, int[]> stepsMap = activityData.getData().getSteps().getSteps().getSamples();
        // Index 2 of the sample; a negative or missing value yields 0.
        return stepsMap.containsKey(time)
            && stepsMap.get(time)[2] > 0 ? stepsMap
            .get(time)[2] : 0L;
    }

    public static String getBucketFromTS(long time, ActivityDataModel.ActivityChronoType f) {
        Date d = new Date(time);
        // Picks the year key for YEAR and the month key for MONTH, and falls back to the day key
        // for any other chrono type.
        SimpleDateFormat formatter = f.equals(ActivityDataModel.ActivityChronoType.YEAR) ? yearFormat
            : (f.equals(ActivityDataModel.ActivityChronoType.MONTH) ? monthKeyFormat : dayKeyFormat);
        return formatter.format(d);
    }

    public static String getMonthFromTS(long time) {
        Date d = new Date(time);
        return monthFormat.format(d);
    }

    public static long getStartDateOfYear(int year) {
        // Only YEAR and DAY_OF_YEAR change, so the result is the first day of that year at the
        // current time of day, not at midnight.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.DAY_OF_YEAR, 1);
        return cal.getTime().getTime();
    }

    public static long getFirstDateOfMonth(long timeStamp) {
        // Keeps the clock time of timeStamp and moves only to day 1 of its month in the default
        // zone.
        Calendar cal = getCalender(timeStamp);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        return cal.getTime().getTime();
    }

    public static int dayOfMonth(long timeStamp) {
        Date date = new Date(timeStamp);
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c.get(Calendar.DAY_OF_MONTH);
    }

    public static int startDayOfTheMonthInWeek(long timeStamp) {
        Date date = new Date(timeStamp);
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.DAY_OF_MONTH, 1);
        // Returns a Calendar.DAY_OF_WEEK value, where SUNDAY is 1 and SATURDAY is 7, for the first
        // day of the timestamp's month.
        return c.get(Calendar.DAY_OF_WEEK);
    }

    public static int numOfDaysInMonth(long timeStamp) {
        Date date = new Date(timeStamp);
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // getActualMaximum accounts for month length and leap years, so a leap-year February gives
        // 29.
        return c.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    public static ColorType getActivityLevelForDay(Long totalSteps, int goal) {
        // Thresholds are fractions of goal, truncated to whole steps. With goal 10000, 8000 or
        // more is GREEN, 5000 to 7999 is YELLOW, 1 to 4999 is RED, and 0 or less is GRAY. A goal
        // of 0 makes any non-negative count GREEN. totalSteps is unboxed, so it must not be null.
        return totalSteps >= (long) ((double) goal * 0.8) ? ColorType.GREEN
            : (totalSteps >= (long) ((double) goal * 0.5) ? ColorType.YELLOW
            : (totalSteps > 0L ? ColorType.RED : ColorType.GRAY));
    }

    public static String getMonthName(int position) {
        Calendar c = Calendar.getInstance();
        // position is a zero-based Calendar.MONTH value (0 is January). Day 1 is set before the
        // time is read, so a current day of 31 cannot roll the date into the next month.
        c.set(Calendar.MONTH, position);
        c.set(Calendar.DAY_OF_MONTH, 1);
        SimpleDateFormat monthDate = new SimpleDateFormat("MMM");
        return monthDate.format(c.getTime());
    }

    public static String getKeyString(long timeStamp,
                                      ActivityDataModel.ActivityChronoType chronoType) {
        Date date = new Date(timeStamp);
        // Uses the same patterns as getBucketFromTS, but any chrono type other than DAY or MONTH
        // falls back to the year key instead of the day key.
        SimpleDateFormat sdf = chronoType.equals(ActivityDataModel.ActivityChronoType.DAY) ? dayKeyFormat
            : (chronoType.equals(ActivityDataModel.ActivityChronoType.MONTH) ? monthKeyFormat
            : yearFormat);
        return sdf.format(date);
    }

    public static long getPrevKeyTimeStamp(long timeStamp,
                                           ActivityDataModel.ActivityChronoType activityChronoType) {
        Calendar c = getCalender(timeStamp);
        // Steps back one unit of the chosen period, with YEAR as the fallback. Calendar.add clamps
        // the day, so stepping back a month from the 31st lands on the previous month's last day.
        c.add(activityChronoType.equals(ActivityDataModel.ActivityChronoType.DAY) ? Calendar.DAY_OF_MONTH
            : (activityChronoType.equals(ActivityDataModel.ActivityChronoType.MONTH) ? Calendar.MONTH
            : Calendar.YEAR), -1);
        return c.getTime().getTime();
    }


    public static long getNextDayTimeStamp(long date) {
        Calendar c = getCalender(date);
        // Adds one calendar day in the default zone and keeps the clock time.
        c.add(Calendar.DAY_OF_MONTH, 1);
        return c.getTime().getTime();
    }


    public static String getTimeFromTimeStamp(long endTimeInMillis) {
        Date mDate = new Date(endTimeInMillis);
        // Formats on a 12-hour clock in UTC, not the device zone; the zone is set on the shared
        // formatter on every call.
        sleepDisplayTimeFormat
            .setTimeZone(TimeZone.getTimeZone("UTC"));
        return sleepDisplayTimeFormat.format(mDate);
    }

    /**
     * Returns a Calendar in the default zone positioned at timeStamp; callers change its fields
     * and read back epoch millis.
     */
    private static Calendar getCalender(long timeStamp) {
        Date date = new Date(timeStamp);
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c;
    }

    public static RefreshPolicy<ActivityData> createDataRefreshPolicy(
        boolean refreshAlways,
        Callback<ActivityData> activityCallback) {
        RefreshPolicy.Builder<ActivityData> refreshPolicyBuilder = RefreshPolicy
            .builder(ActivityData.class);
        // Either refreshes on every request or only when the data is older than 120000 ms (two
        // minutes); the callback is attached in both cases.
        if (refreshAlways) {
            refreshPolicyBuilder.withRefreshAlways(true);
        } else {
            refreshPolicyBuilder
                .withRefreshIfOlderThan(120000L);
        }
        refreshPolicyBuilder.withCallback(activityCallback);
        return refreshPolicyBuilder.build();
    }

    public static Date getYesterDaysTimeFromTodaysTime(
        Date todaysTime) {
        Calendar dateCalObj = Calendar.getInstance();
        dateCalObj.setTime(todaysTime);
        // Calendar.DATE steps one calendar day back in the default zone and keeps the time of day.
        dateCalObj.add(Calendar.DATE, -1);
        return dateCalObj.getTime();
    }


    /**
     * The axis with the larger movement decides the direction, and ties go to vertical. Both the
     * movement and the matching velocity must exceed 100. For example, diffX 150, diffY 40 and
     * velocityX 300 give RIGHT, while velocityX 80 gives NOTHING. Positive Y points down the
     * screen, hence BOTTOM for diffY > 0.
     */
    public static SwipeEventType getSwipeEventType(MotionEvent start, MotionEvent end,
                                                   float velocityX, float velocityY) {
        final int SWIPE_THRESHOLD = 100;
        final int SWIPE_VELOCITY_THRESHOLD = 100;
        SwipeEventType result = SwipeEventType.NOTHING;
        try {
            float diffY = end.getY() - start.getY();
            float diffX = end.getX() - start.getX();
            if (Math.abs(diffX) > Math.abs(diffY)) {
                if (Math.abs(diffX) > SWIPE_THRESHOLD
                    && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                    if (diffX > 0) {
                        result = SwipeEventType.RIGHT;
                    } else {
                        result = SwipeEventType.LEFT;
                    }
                }
            } else {
                if (Math.abs(diffY) > SWIPE_THRESHOLD
                    && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                    if (diffY > 0) {
                        result = SwipeEventType.BOTTOM;
                    } else {
                        result = SwipeEventType.TOP;
                    }
                }
            }
        } catch (Exception exception) {
            // Any exception, such as one from a null event, is printed and NOTHING is returned.
            exception.printStackTrace();
        }
        return result;
    }

    /**
     * Takes the calendar date of epoch in the zone named by ActivityVMConstants.GMT_TIME_ZONE. It
     * returns local midnight of that date, because the second formatter parses in the default
     * zone.
     */
    public static Date adjustTimeToGMT(long epoch) {

        SimpleDateFormat actual = new SimpleDateFormat("dd-MMM-yyyy");
        actual.setTimeZone(TimeZone.getTimeZone(ActivityVMConstants.GMT_TIME_ZONE));
        String dateString = actual.format(new Date(epoch));
        SimpleDateFormat todaysFormat = new SimpleDateFormat("dd-MMM-yyyy");

        try {
            return todaysFormat.parse(dateString);
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
    }

    public static Date getTodays12AMTime() {
        // Formatting drops the time of day, so parsing the string back gives midnight of today in
        // the default zone.
        SimpleDateFormat todaysFormat = new SimpleDateFormat("dd-MMM-yyyy");
        String todaysDateString = todaysFormat.format(new Date());
        try {
            return todaysFormat.parse(todaysDateString);
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads today's date in the default zone, then parses it in the
     * ActivityVMConstants.GMT_TIME_ZONE zone, which gives that zone's midnight of the local
     * calendar date.
     */
    public static Date getTodays12amGMTTime() {
        Date todays12amTime = new Date();
        String todaysDateString;
        SimpleDateFormat todaysFormat = new SimpleDateFormat("dd-MMM-yyyy");
        todaysFormat.setTimeZone(TimeZone.getDefault());//Todays TimeZone
        todaysDateString = todaysFormat.format(todays12amTime);

        SimpleDateFormat gmtTodays12amFormat = new SimpleDateFormat("dd-MMM-yyyy");
        gmtTodays12amFormat.setTimeZone(TimeZone.getTimeZone(ActivityVMConstants.GMT_TIME_ZONE));

        try {
            return gmtTodays12amFormat.parse(todaysDateString);
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
    }

    public static Date parseStringToDate(String todaysDate,
                                         ActivityDataModel.ActivityChronoType todays12AMTime) {
        SimpleDateFormat fmt = null;
        // todays12AMTime selects the pattern just as getKeyString does for DAY, MONTH and YEAR, so
        // those keys parse back to the start of their period in local time. A string that does not
        // match is rethrown as an unchecked exception.
        switch (todays12AMTime) {
            case MONTH:
                fmt = new SimpleDateFormat("MMM-yyyy");
                break;
            case YEAR:
                fmt = new SimpleDateFormat("yyyy");
                break;
            default:
                fmt = new SimpleDateFormat("dd-MMM-yyyy");
        }

        try {
            return fmt.parse(todaysDate);
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
    }


    //Mixes two colors channel by channel:
    //color1 is weighted by amount, color2 by (1 - amount)

    public static int mixTwoColors(int color1, int color2, float amount) {
        final byte ALPHA_CHANNEL = 24;
        final byte RED_CHANNEL = 16;
        final byte GREEN_CHANNEL = 8;
        final byte BLUE_CHANNEL = 0;
        // Example with amount 0.25: red 200 in color1 and 40 in color2 gives 200*0.25 + 40*0.75 =
        // 80. Amount 1 returns color1 and 0 returns color2. The cast truncates, and & 0xff keeps
        // each channel to one byte.
        final float inverseRation = 1f - amount;

        int a = (int) ((Color.alpha(color1) * amount) + (Color.alpha(color2) * inverseRation)) & 0xff;
        int r = (int) ((Color.red(color1) * amount) + (Color.red(color2) * inverseRation)) & 0xff;
        int g = (int) ((Color.green(color1) * amount) + (Color.green(color2) * inverseRation)) & 0xff;
        int b = (int) ((Color.blue(color1) * amount) + (Color.blue(color2) * inverseRation)) & 0xff;

        // Shifts each channel back to its ARGB position; with alpha in the top byte, results with
        // alpha of 128 or more are negative ints.
        return (a << ALPHA_CHANNEL) | (r << RED_CHANNEL) | (g << GREEN_CHANNEL) | (b << BLUE_CHANNEL);
    }

}
