/*
 * Holds the shared values for run events: endpoint addresses, display and number formats, colours,
 * user-facing messages, intent and extra keys, and numeric thresholds for location tracking,
 * server updates and penalties. Only isSimulated holds logic. It returns true only when the
 * private IS_SIMULATED switch is on and the app is built debuggable. With the switch set to false
 * as shown, it always returns false.
 */
package in.mpower.getactive.mapp.android.events.runriot;

import android.content.Context;
import android.content.pm.ApplicationInfo;

public class RunriotConstants {


    public static final String RUNRIOT_EVENT_API = "https://www.runapp.example/api/run/";
    public static final String RUNRIOT_STATUS_API = "https://www.runapp.example/api/run/status/group/";
    public static final String RUNRIOT_UPDATE_API = "https://www.runapp.example/api/run/play";
    public static final String RUNRIOT_LEADERBOARD_API = "https://www.runapp.example/lb/stream/response";


    /**
     * Twelve-hour time pattern with an AM/PM marker, so a time of 19:05 shows as "07:05 PM".
     */
    public static final String displayTimeFormat = "hh:mm a";
    public static final String COLOR_RED_TIMESUP = "#FA3C1F";
    public static final String COLOR_GREEN_TEXT_FINISH = "#79b641";
    public static final String COLOR_YELLOW_PROGRESS = "#fbb116";
    public static final String COLOR_ORANGE_PROGRESS = "#f9a87d";

    /**
     * Grouping separators, at least one integer digit and exactly two decimals.
     * RunriotUtils.getDistance applies it with rounding down, so 1234.567 shows as "1,234.56".
     */
    public static final String distanceFormatter = "###,###,##0.00";
    /**
     * Same grouping as distanceFormatter but with one decimal, so 12.34 shows as "12.3" under the
     * default rounding.
     */
    public static final String speedFormatter = "###,###,##0.0";

    public static final String PROGRESS_URL = "http://s3.ap-south-1.amazonaws.com/ga-prod-chat-bucket/1527075273701-3305d_runriot_progress";
    public static final String START_URL = "http://s3.ap-south-1.amazonaws.com:80/ga-prod-chat-bucket/1527075751171-efd8b_runriot_start";
    public static final String BACKGROUND_URL = "http://s3.ap-south-1.amazonaws.com:80/ga-prod-chat-bucket/1527075854618-99311_runriot_card_bg";
    public static final String WELCOME_URL = "http://s3.ap-south-1.amazonaws.com/ga-prod-chat-bucket/1527075617939-1ec93_runriot_welcome_less";

    public static final String COLOR_ORANGE = "#fffde7";
    public static final String COLOR_ORANGE_GREEN = "#55941b";


    public static final String DISPLAY_NO_LOCAL_DATA = "No data is available.";
    public static final String DISPLAY_EVENT_START_WARNING = "Something went wrong please try again. Please check device time ,gps signal.";
    public static final String DISPLAY_SERVER_ERROR_MSG = "Something went wrong please try again.";
    public static final String DISPLAY_GPS_WARNING = "GPS location not available, please come under open sky.";
    public static final String DISPLAY_TIME_INCORRECT_ERROR = "Please correct your device time ";
    public static final String DISPLAY_COMPLETE_RUN_SERVER_ERROR_MSG = "Failed to submit run details to server";
    public static final String SERVER_DATA_NOT_PRESENT_DISPLAY_WARNING = "Not able to connect to server , Please try after sometime ...";
    public static final String GPS_TRACKING_SERVICE_INTENT = "gpsTrackingServiceIntent";
    public static final String RUN_UPDATE_LOCATION_EVENT = "updateRunLocation";
    public static final String EVENT_ID = "eventId";
    public static final String DETECTED_ACTIVITY = ".DETECTED_ACTIVITY";
    public static final String DETECTED_ACTIVITY_CONFIDENCE = ".DETECTED_ACTIVITY_CONFIDENCE";
    public static final String DETECTED_ACTIVITY_TIME = ".DETECTED_ACTIVITY_TIME";
    public static final String RUN_ABANDON_FLAG = "runAbandonFlag";


    public static final int FINISH_START = 1001;
    public static final int DEFAULT_JOB_ID = 1;
    /**
     * One second in milliseconds. Several of the intervals below are derived from it, so changing
     * it rescales them too.
     */
    public static final int COUNTER_INTERVAL = 1000;
    public static final int ACTIVITY_UPDATE_INTERVAL = 2 * 1000; //2 sec
    public static final float MIN_DISPLACEMENT_TO_CONSIDER_PER_SEC = 0; //mtr #minimum displacement per sec to be considered as running
    public static final float MIN_DISPLACEMENT_NOT_TO_CONSIDER = 2.0f; //mtr
    public static final double MIN_DISTANCE_TO_SHOW_AVG_SPEED = 50.0;

    public static final int NO_OF_POINTS_TO_SEND = 10;

    /**
     * Computed in int arithmetic and then widened to long. 5 * 60 * 60 * 1000 = 18,000,000, which
     * fits in an int, so no overflow occurs.
     */
    public static final long MAX_TIME_FOR_LOCATION_UPADTE = 5 * 60 * 60 * 1000; //5 hours
    /**
     * 1000 * 2 = 2000 ms.
     */
    public static final long MIN_TIME_BW_UPDATES = COUNTER_INTERVAL * 2; // 2s
    /**
     * Integer division: 1000 / 20 = 50 ms. A COUNTER_INTERVAL under 20 would make this zero.
     */
    public static final long MIN_TIME_BW_UPDATES_BEFORE_START = COUNTER_INTERVAL/20; // 50 ms
    public static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 5; // 5 metres
    public static final long MAX_DISTANCE_FOR_LOCATION_UPADTE = 1000; //1000 meters
    /**
     * 5 * 60 * 1000 = 300,000 ms.
     */
    public static final long MIN_DURATION_TO_UPDATE_SERVER = 5 * 60 * 1000; // 5 minutes
    public static final double MIN_DISTANCE_TO_UPDATE_SERVER = 100;//mtr
    /**
     * 5 * 1000 = 5000 ms of added time.
     */
    public static final int EXTENDED_CHEATING_TIME_PENALTY_MS = 5 * 1000; // 5 seconds added for cheating


    public static final double MAX_SPEED_TO_CONSIDER = 20.0;
    public static final float MAX_ACCURACY_LIMIT_TO_CONSIDER = 30.0f;

    private static final boolean IS_SIMULATED = false;


    /**
     * Tests the FLAG_DEBUGGABLE bit of the application's flags and combines it with the
     * compile-time switch. Both must hold, so a release build never reports simulation even if the
     * switch is turned on.
     */
    public static boolean isSimulated(Context context) {
        boolean debuggable = (0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
        return IS_SIMULATED && debuggable;
    }



}
