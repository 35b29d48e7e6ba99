/*
 * Holds the app's shared constants: endpoint URLs, HTTP header names, intent action and extra
 * names, preference keys, date and regex patterns, and numeric limits. The URLs are built by
 * joining one of the base server strings with a path, and some are templates to fill with
 * String.format. Beyond these, the class has one method that finds or creates the external-storage
 * working folder. It also has one mutable flag, isCrashlyticsEnabled, which CrashlyticsUtil reads
 * on every call.
 */
package in.mpower.getactive.mapp.android.common.utils;

import android.Manifest;
import android.os.Environment;

import java.io.File;

public final class Constants {
    // DEVELOPERS : ENSURE THIS get SET TO false WHEN DEPLOYING
    public static class Config {
        /**
         * A primitive constant set to a literal, so classes that read it compile the value in and
         * must be rebuilt after a change.
         */
        public static final boolean DEVELOPER_MODE = false;
    }

    private Constants() {
    } //Private constructor to prevent instantiation

    public static final String CHECKIN_QR_PREFIX = "_GCODE_";
    /**
     * Each URL below is a constant expression of literals and other constants, so javac folds it
     * and callers embed the finished string. The base names end in a slash, so every suffix starts
     * without one; URL_MARK_SEEN, for example, becomes this base followed by
     * api/0.1/user/data/notifications/markseen.
     */
    public static final String SERVER_NAME_SECURE = "https://www.appserver.example/";//https
    public static final String SERVER_FEED_STAGING = "https://www.appcloud.example/api/"; //staging
    public static final String GETACTIVE_CO_SCURE = "https://www.appcloud.example/";
    public static final String SERVER_NAME_NONSECURE = "http://www.appserver.example/";
    /**
     * REST_URI_SECURE and REST_URI hold the same string, built from the same parts.
     */
    public static final String REST_URI_SECURE = SERVER_NAME_SECURE + "api/0.1/user/";
    public static final String REST_URI = SERVER_NAME_SECURE + "api/0.1/user/";
    public static final String URL_FORGOT_PASSWORD = REST_URI + "auth/forgotpassowrd";
    public static final String URL_PROFILE_UPDATE = REST_URI + "data/profile/fupdate";
    public static final String URL_FETCH_DEVINFO = REST_URI + "data/profile/devfetch";
    public static final String URL_CREATE_TREK = REST_URI + "data/trek/join";
    public static final String URL_ABANDON_TREK = REST_URI + "data/trek/abandon";
    public static final String URL_FETCH_GROUP_MEMBERS = REST_URI + "data/trek/fetchgroupmembers";
    public static final String URL_MARK_SEEN = REST_URI + "data/notifications/markseen";
    public static final String URL_IMAGE_UPLOAD = SERVER_NAME_SECURE + "dres/images";
    public static final String URL_POST_REMOTE_LOGS = SERVER_NAME_SECURE + "dbg/dump";
    public static final String URL_GEN_ACCESS_TOKEN = REST_URI + "auth/genaccesstoken";
    /**
     * From here the api/m1 paths are appended to SERVER_NAME_SECURE directly, not to REST_URI's
     * api/0.1 path.
     */
    public static final String URL_REGISTER_FOR_PN = SERVER_NAME_SECURE + "api/m1/user/app/pn/register";
    public static final String URL_UNREGISTER_FOR_PN = SERVER_NAME_SECURE + "api/m1/user/app/pn/unregister";
    public static final String URL_APP_PREF_UPDATE = REST_URI + "data/profile/update";
    public static final String URL_WEIGHT_UPDATE = REST_URI + "data/profile/wtupdate";
    public static final String LOGIN_URL = SERVER_NAME_SECURE + "api/m1/user/auth/signin";
    public static final String REGISTRATION_URL = SERVER_NAME_SECURE + "api/m1/user/regn/doreg";
    public static final String NOTIFICATION_URL = SERVER_NAME_SECURE + "api/m1/user/data/notif/stream";
    public static final String NOTIFICATION_WIDGET_URL = SERVER_NAME_SECURE + "api/m1/user/data/widget";
    /**
     * Ends in a slash, so text appended to it forms a further path segment.
     */
    public static final String EMAIL_CHECK_BASE_URL = SERVER_NAME_SECURE + "api/m1/user/regn/checkuser/";
    public static final String INIT_RESET_PASSWORD_URL = SERVER_NAME_SECURE + "api/m1/user/auth/rpw/init";
    public static final String RESEND_OTP_URL = SERVER_NAME_SECURE + "api/m1/user/auth/rpw/otp/resend";
    public static final String OTP_VERIFY_URL = SERVER_NAME_SECURE + "api/m1/user/auth/rpw/otp/check";
    /**
     * The checkup, check-in, tribe and survey endpoints use GETACTIVE_CO_SCURE as their base, not
     * SERVER_NAME_SECURE.
     */
    public static final String CHECKUP_SLOTS_URL = GETACTIVE_CO_SCURE + "api/arogya/checkup/events/slots";
    public static final String CHECKUP_INIT_PAYMENT = GETACTIVE_CO_SCURE + "api/arogya/checkup/events/payment";
    public static final String CHECKUP_CONFIRM_BOOKING_URL = GETACTIVE_CO_SCURE + "api/arogya/checkup/events/order";
    public static final String COMMIT_PASSWORD_URL = SERVER_NAME_SECURE + "api/m1/user/auth/rpw/commit";
    public static final String CHECK_IN_URL = GETACTIVE_CO_SCURE + "api/checkin/scan";
    /**
     * Templates with %s or %d are filled by String.format in placeholder order, and String.format
     * does no URL encoding of the values.
     */
    public static final String CHECK_IN_FOLLOWUP_URL = GETACTIVE_CO_SCURE + "api/checkin/%s/followUpEvent";
    /**
     * Takes two values: String.format(CHECK_IN_HISTORY_URL, "a", "b") ends in
     * api/checkin/history/a/b.
     */
    public static final String CHECK_IN_HISTORY_URL = GETACTIVE_CO_SCURE + "api/checkin/history/%s/%s";
    public static final String CHECKUP_REPORT_URL = GETACTIVE_CO_SCURE + "api/arogya/checkup/events/%s/report";
    public static final String FETCH_CHECKUP_URL = GETACTIVE_CO_SCURE + "api/arogya/checkup/events/%s";
    public static final String FETCH_CHECKUP_LIST_URL = GETACTIVE_CO_SCURE + "api/arogya/checkup/events";
    public static final String CHECKUP_CANCEL_ORDER = GETACTIVE_CO_SCURE + "api/arogya/checkup/events/order/%s/cancel";
    public static final String CHECKUP_RESCHEDULE_SLOTS = GETACTIVE_CO_SCURE + "api/arogya/checkup/events/order/%s/slots";
    public static final String CHECKUP_RESCHEDULE_ORDER = GETACTIVE_CO_SCURE + "api/arogya/checkup/events/order/%s/reschedule";
    public static final String CHECKUP_SUBMIT_FEEDBACK = GETACTIVE_CO_SCURE + "api/arogya/checkup/order/%s/feedback";
    public static final String CHECKUP_FETCH_LABEL = GETACTIVE_CO_SCURE + "api/arogya/checkup/location";
    public static final String CHECKUP_UPDATE_LABEL = GETACTIVE_CO_SCURE + "api/arogya/checkup/location/%s";
    public static final String CHECKUP_CARD_FETCH_URL = GETACTIVE_CO_SCURE + "api/arogya/checkup/events/cards";

    public static final String SIGNIN_OTP_INIT_URL = SERVER_NAME_SECURE + "api/m1/user/auth/login/otp/init";
    public static final String SIGNIN_OTP_CHECK_URL = SERVER_NAME_SECURE + "api/m1/user/auth/login/otp/check";
    public static final String SIGNIN_OTP_RESEND_URL = SERVER_NAME_SECURE + "api/m1/user/auth/login/otp/resend";

    public static final String SIGNUP_OTP_INIT_URL = SERVER_NAME_SECURE + "api/m1/user/regn/otp/init";
    public static final String SIGNUP_OTP_CHECK_URL = SERVER_NAME_SECURE + "api/m1/user/regn/otp/check";
    public static final String SIGNUP_OTP_RESEND_URL = SERVER_NAME_SECURE + "api/m1/user/regn/otp/resend";
    /**
     * An alias of GETACTIVE_CO_SCURE, used as the base of the two survey URLs.
     */
    public static final String SERVER_SURVEY = GETACTIVE_CO_SCURE;

    public static final String LAUNCH_REGISTER_URL = SERVER_NAME_SECURE + "api/m1/user/app/lifecycle/resume";

    /**
     * The first argument fills the path segment and the second fills the eventId query value.
     */
    public static final String SURVEY_GET_URL = SERVER_SURVEY + "api/survey/v1/%s?eventId=%s";
    public static final String SURVEY_SUBMIT_URL = SERVER_SURVEY + "api/survey/v1/submit";

    private static final String GA_FOLDER = "Getactive";

    /**
     * ACTIVE repeats the PROD literal instead of referring to it, so pointing it at stage means
     * editing its own literal.
     */
    public static final String HEALTH_CHECKUP_SERVER_NAME_PROD = "https://www.appcloud.example/";
    public static final String HEALTH_CHECKUP_SERVER_NAME_STAGE = "https://www.appcloud.example/stage/";
    public static final String HEALTH_CHECKUP_SERVER_NAME_ACTIVE = "https://www.appcloud.example/";

    public static final String TRIBE_REPOSOND_TO_INVITATION_URL = GETACTIVE_CO_SCURE + "api/tribe/user/%s";
    public static final String TRIBE_USER_MANAGE = GETACTIVE_CO_SCURE + "api/tribe/%s/membership";
    /**
     * Takes two strings, then two integers. %d throws IllegalFormatConversionException for a
     * non-integer argument. The arguments (t, s, 0, 20) give
     * api/tribe/t/members?status=s&offset=0&limit=20.
     */
    public static final String TRIBE_MEMBERLIST_URL = GETACTIVE_CO_SCURE + "api/tribe/%s/members?status=%s&offset=%d&limit=%d";

    public static final String TRIBE_BULK_USER_MANAGE = GETACTIVE_CO_SCURE + "api/tribe/%s/membership/bulk";
    /**
     * Takes five arguments in this order: tribe, query, status, offset, limit. The query goes in
     * as given, so text with spaces or & must be encoded before formatting.
     */
    public static final String SEARCH_TRIBE_USER_URL = GETACTIVE_CO_SCURE + "api/tribe/%s/search?q=%s&status=%s&offset=%d&limit=%d";


    public static final String HEADER_TIMEZONE = "X-GA-TIMEZONE";
    public static final String HEADER_VERSION = "_GA_APIV";
    /**
     * Matches the 0.1 in REST_URI's path by value only; changing one leaves the other as it is.
     */
    public static final String API_VERSION = "0.1";
    public static final String HEADER_USER = "X-GA-USER";
    public static final String HEADER_SIG = "X-GA-API-SIG";
    public static final String HEADER_TOKEN = "X-GA-API-TOKEN";
    public static final String HEADER_SIGNUP_ENCODE = "X-GA-REG-ENC-ID";
    public static final String NO_INTERNET_ACCESS = "No Internet Connection. Please make sure you have an active internet connection";
    public static final String UNKNOWN_ERROR = "Some error occurred. Please try again";
    public static final String ANDROID = "Android";
    /**
     * API level 18 is the first Android release with the platform Bluetooth Low Energy APIs.
     */
    public static final int BLE_SUPPORT_MIN_ANDROID_VERSION = 18;
    public static final String EXTRA_OFFLINE_DATA = "in.mpower.ga.extra.OFFLINE_DATA";
    public static final String EXTRA_OFFLINE_DATA_NOTIFY = "in.mpower.ga.extra.OFFLINE_DATA_NOTIFY";
    /**
     * Holds the same string as EXTRA_DEVICE_SYNC_RELOAD_SERVER, so an extra put under either name
     * is read back under the other.
     */
    public static final String UPDATE_NOTIFICATION_WIDGET = "in.mpower.ga.extra.DEVICE_SYNC_RELOAD_SERVER";
    public static final String EXTRA_DATA_WHAT = "in.mpower.ga.extra.DATA_WHAT";
    public static final String EXTRA_DEVICE_SYNC_RELOAD_SERVER = "in.mpower.ga.extra.DEVICE_SYNC_RELOAD_SERVER";
    public static final String EXTRA_DEVICE_USER_EMAIL_ID = "in.mpower.ga.extra.USER_EMAIL_ID";
    public static final String ACTION_DATA_REFRESHED_FROM_SERVER = "in.mpower.ga.action.ACTION_DATA_REFRESHED_FROM_SERVER";
    public static final String ACTION_STOP_SERVICE = "in.mpower.ga.data.device.stopservice";
    public static final String ACTION_SYSTEM_NOTIFICATION_DATA_REFRESH = "in.mpower.ga.action.SYSTEM_NOTIFY_DATA_REFRESH";
    public static final String ACTION_SYSTEM_NOTIFICATION_LOW_BATTERY = "in.mpower.ga.action.SYSTEM_NOTIFY_LOW_BATTERY";
    public static final String ACTION_DEVICE_SYNC_STARTED = "in.mpower.ga.action.ACTION_DEVICE_SYNC_STARTED";
    public static final String ACTION_DEVICE_SYNC_DATA_AVLBL = "in.mpower.ga.action.ACTION_DEVICE_SYNC_DATA_AVLBL";
    public static final String ACTION_PERMISSION_GRANTED = "in.mpower.ga.action.PERMISSION_GRANTED";
    public static final String EXTRA_GRANTED_PERMISSION = "in.mpower.ga.extra.GRANTED_PERMISSION";
    public static final String ACTION_DEVICE_SYNC_ENDED = "in.mpower.ga.action.ACTION_DEVICE_SYNC_ENDED";
    public static final String ACTION_START_SERVICE = "in.mpower.ga.data.device.startservice";
    public static final String ACTION_RDH_START = "in.mpower.ga.acti on.rdh.start";
    public static final String ACTION_RDH_END = "in.mpower.ga.action.rdh.end";

    public static final String SP_DEVICE_REGISTRATION = "in.mpower.ga.data.device.registration";
    public static final String SP_RESIDUE_DATA = "RESIDUE_SYNC_DATA_TO_UPLOAD";
    public static final String SP_RESIDUE_DATA_DEVICE_ID = "SYNC_DATA_DEVICE_ID";
    public static final String SP_FIREBASE_TOKEN = "FIREBASE_TOKEN";
    public static final String SP_SURVEY = "SURVEY_PREF";

    /**
     * The patterns use SimpleDateFormat letters, where MM is month, mm is minute and HH is the
     * 24-hour hour.
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd";
    /**
     * The quoted 'T' is a literal separator. The pattern has no zone or millisecond part, and
     * STAMP_DATE_FORMAT holds the same pattern.
     */
    public static final String DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
    public static final String STAMP_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
    /**
     * hh is the 12-hour hour, from 01 to 12, and a adds the AM/PM marker, which is what tells
     * morning from evening.
     */
    public static final String TIME_FORMAT = "hh:mm a";
    public static final String HL_APP_ID = "YOUR_HL_APP_ID";
    public static final String HL_APP_KEY = "YOUR_HL_APP_KEY";
    public static final String DOT = ".";
    public static final String EMPTY = "";
    public static final String FORWARD_SLASH = "/";
    public static final String UNDERSCORE = "_";
    /**
     * With String.matches the whole input must be one or more ASCII letters or digits, so spaces,
     * punctuation and accented letters fail.
     */
    public static final String ALPHA_NUMERIC_PATTERN = "[A-Za-z0-9]+";
    public static final String EMAIL_PATTERN = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
    public static final String EVENT_INTENT = "EVENT_INTENT";
    public static final String DATA = "DATA";
    public static final String LB_INTENT = "LB_INTENT";
    public static final String FEED_INTENT = "FEED_INTENT";
    public static final String DATA_INTENT = "DATA_INTENT";
    public static final String EXTRA_CONVERSATION = "extra_conversation";
    public static final String ALARM_STATUS = "ALARM_STATUS";
    public static final String USER_STATUS = "USER_STATUS";
    public static final String SED_ALARM_STATUS = "SED_ALARM_STATUS";

    /**
     * These four keys are package-private, so only classes in this utils package can read them.
     */
    static final String LOCAL_APP_RATING = "in.mpower.ga.store.apprating";
    static final String KEY_LOCAL_APP_PREFERENCES = "KEY_GA_LOCAL_APP_PREFERENCES";
    static final String KEY_THIRD_PATRY_FLOW_PREFERENCE = "third_party_flow_preference";
    static final String KEY_IS_OLD_FLOW = "is_old_flow";
    /**
     * final fixes only the array reference. Any caller can still reassign its nine elements, which
     * would change the list for every other reader.
     */
    public static final String[] REQUIRED_PERMISSIONS_FOR_BLE_DEVICE = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CALL_PHONE, Manifest.permission.PROCESS_OUTGOING_CALLS,
            Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS, Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALL_LOG};

    /**
     * A fixed literal, not read from the build, so it changes only when edited here.
     */
    public static final String CURRENT_APP_VERSION = "2.6.72";
    public static final String LOCATION_UPDATE_TIME = "LOCATION_UPDATE_TIME";
    public static final String PREF_WEIGHT_POPUP = "gaweight_lastask";
    public static final String INVITATION = "invitation";
    public static final String FEED_UNREAD = "FEED_UNREAD";
    public static final String POSTS_COUNT = "POSTS_COUNT";
    public static final String REFRESH_EVENTS = "REFRESH_EVENTS";
    public static final String REWARD = "reward";
    public static final String FEEDBACK_NOTIF = "FEEDBACK_NOTIF";
    public static final String REGISTER_ON_LAUNCH = "REGISTER_ON_LAUNCH";
    public static final String TIME_FORMAT_MODE = "TIME_FORMAT_MODE";
    /**
     * Ends in a slash, so a value can be appended as the next path segment; POINTS_URL takes one
     * %s as its last segment.
     */
    public static final String POINTS_DESC_URL = SERVER_NAME_SECURE + "util/rewards/points/descr/";
    public static final String POINTS_URL = SERVER_NAME_SECURE + "api/m1/user/data/rwrds/points/txn/month/%s";

    public static final String BUDDY_DATA = "BUDDY_LIST_DATA_LB";
    public static final String BUDDY_INVITES_DATA = "BUDDY_INVITES_DATA_LB";
    public static final String BUDDY_REJECTION_DATA = "BUDDY_REJECTION_DATA_LB";

    public static final int PROFILE_IMAGE_WIDTH = 400;
    public static final int PROFILE_IMAGE_HEIGHT = 400;
    /**
     * Each day-view limit is ten times the matching extended-view one: 600 against 60, and 4000
     * against 400.
     */
    public static final int DAY_VIEW_RED_LIMIT = 60 * 10;
    public static final int DAY_VIEW_YELLOW_LIMIT = 400 * 10;
    public static final int EXTENDED_VIEW_RED_LIMIT = 6 * 10;
    public static final int EXTENDED_VIEW_YELLOW_LIMIT = 40 * 10;
    public static final int MAX_PROFILE_IMAGE_WIDTH = 250;
    public static final int MAX_PROFILE_IMAGE_HEIGHT = 250;
    public static final int PROFILE_PIC_ZOOM = 200;


    /**
     * Builds the path of the Getactive folder under the external storage root. On first use it
     * creates that folder, along with any missing parents.
     */
    public static File getWorkingDirectory() {
        File tmpFile = new File(Environment.getExternalStorageDirectory()
                + "/" + GA_FOLDER);
        // The boolean that mkdirs returns is ignored, so the returned File can name a folder that
        // does not exist, for example when storage permission is not granted.
        if (!tmpFile.exists())
            tmpFile.mkdirs();
        return tmpFile;
    }

    /**
     * Not final: addCrashlyticsTag reads it on each call, so setting it to false at run time turns
     * tagging into a no-op from then on.
     */
    public static boolean isCrashlyticsEnabled = true;
}
