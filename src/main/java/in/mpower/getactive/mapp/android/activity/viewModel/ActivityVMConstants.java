/*
 * Shared date patterns, labels, navigation offsets, step thresholds and colours for the activity
 * view models and the builder.
 */
package in.mpower.getactive.mapp.android.activity.viewModel;

public class ActivityVMConstants {
    public static String GMT_TIME_ZONE = "GMT";

    /**
     * Key patterns build the lookup keys for the current, next and previous periods; the display
     * patterns below are only for titles.
     */
    public final static String dayKeyFormat = "dd-MMM-yyyy";
    public final static String monthKeyFormat = "MMM-yyyy";
    public final static String yearFormat = "yyyy";

    public final static String monthFormat = "MMM";
    public final static String dayDisplayFormat = "dd MMMM yyyy";
    public final static String monthDisplayFormat = "MMMM yyyy";

    public static final String TODAY = "Today";
    public static final String YESTERDAY = "Yesterday";

    /**
     * Added to the Calendar field of the chrono type, so one step moves by one day, month or year.
     */
    public final static int previousKey = -1;
    public final static int currentKey = 0;
    public final static int nextKey = 1;

    /**
     * The builder's hourly thresholds take these fractions of the recommended steps.
     * colorCoeficient is the width, in steps, of each heat-map blend band.
     */
    public final static double greenPerentage = 0.8;
    public final static double yellowPerentage = 0.5;
    public final static long colorCoeficient = 30;


    /**
     * Hourly slots in the charts; each one is built from four quarter-hour values, and 15 minutes
     * is 900,000 milliseconds.
     */
    public final static int numOfOneHourSteps = 24;
    public final static long FIFTEEN_MINUTE_DURATION = 15 * 60 * 1000L;


    public final static int recomendedSteps = 10000;

    public final static int numOfSleepDataPoints = 1_440;
    public final static String sleepDisplayTimeFormat = "hh:mm a";
    public static int minProgressHeight = 60;
    public static final String COLOR_ORANGE = "#fbb116";
    public static final String COLOR_GRAY = "#d0d0d0";
    public static final String COLOR_GREEN = "#5b921b";
    public static final String COLOR_YELLOW = "#f7dd13";
    public static final String COLOR_RED = "#ff5302";


    public final static int awakeBarHeight = 2;
    public static final String AWAKE = "#ff5302";
    public static final String LIGHT_SLEEP = "#0288d1";
    public static final String DEEP_SLEEP = "#004767";
    public final static int sleepBarHeight = 1;

}
