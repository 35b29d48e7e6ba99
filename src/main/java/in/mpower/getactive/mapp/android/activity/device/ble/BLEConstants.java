/*
 * Holds the fixed strings and numbers that the BLE device screens share: intent extra keys,
 * broadcast action names, add-device modes, device type tags, sync timing and server endpoints.
 * Each URL is built once, when the class loads, by joining BASE_URL with a path, and some paths
 * also include API_VERSION. Changing either base value therefore changes every endpoint built from
 * it. The class has no state and no methods.
 */
package in.mpower.getactive.mapp.android.activity.device.ble;

public class BLEConstants {

    /**
     * Senders and receivers must use the same key string, so keep each extra key and action
     * unchanged once it is in use.
     */
    public static final String INTENT_EXTRA_ADD_DEVICE_MODE = "in.mpower.ga.ADD_DEVICE_MODE";

    public static final String INTENT_EXTRA_DISCONNECT_REASON = "in.mpower.ga.DEVICE_DISCONNECTED_REASON";

    public static final String INTENT_EXTRA_DEVICE_CONNECTED = "in.mpower.ga.DEVICE_CONNECTED";

    public static final String ACTION_DEVICE_UPDATED = "in.mpower.ga.DEVICE_UPDATED";

    public static final String ACTION_DEVICE_DISCONNECTED = "in.mpower.ga.DEVICE_DISCONNECTED";

    public static final String ACTION_DEVICE_REMOVED = "in.mpower.ga.DEVICE_REMOVED";

    public static final String ACTION_NEW_DEVICE_ADDED = "in.mpower.ga.NEW_DEVICE_ADDED";

    /*
    * Add device modes - new - add - switch
    * */

    public final static String DEVICE_ADD_DEVICE_MODE_NEW = "ADD_DEVICE_MODE_NEW";

    /**
     * The three mode values are distinct plain strings, so code that compares them with equals can
     * tell new, add and switch apart.
     */
    public final static String DEVICE_ADD_DEVICE_MODE_ADD = "ADD_DEVICE_MODE_ADD";

    public final static String DEVICE_ADD_DEVICE_MODE_SWITCH = "ADD_DEVICE_MODE_SWITCH";

    /*
    * DEVICE TYPES - nxt - klik - tapp - slim - ez
    * */

    public final static String DEVICE_TYPE_NXT = "next";

    /**
     * Each type value is spelled differently from its constant name, for example "next" for
     * DEVICE_TYPE_NXT. A case-sensitive comparison must therefore use the value exactly as it is
     * written here.
     */
    public final static String DEVICE_TYPE_KLIK = "klik";

    public final static String DEVICE_TYPE_TAPP = "tapp";

    /**
     * This value and "eZ" mix upper and lower case, unlike the lowercase values of the other
     * types.
     */
    public final static String DEVICE_TYPE_SLIM = "Slim";

    public final static String DEVICE_TYPE_EZ = "eZ";


    public final static String INTENT_EXTRA_USER_LOGGED_IN = "in.mpower.ga.USER_LOGGED_IN";

    /*
    * New Device Registration Intent Extra Data
    * */

    public final static String INTENT_BLE_NEW_USER_ORG_ID = "in.mpower.ga.ORGID";

    public final static String INTENT_BLE_REGISTERED_EMAIL_ID = "in.mpower.ga.registeredEmailId";

    public final static String INTENT_BLE_NEW_USER_DISPLAY_NAME = "in.mpower.ga.newUserDisplayName";

    public final static String INTENT_BLE_NEW_USER_FULL_NAME = "in.mpower.ga.newUserFullName";

    public final static String INTENT_BLE_NEW_USER_PASSWORD = "in.mpower.ga.newUserPassword";

    public final static String INTENT_BLE_NEW_USER_DOB = "in.mpower.ga.newUserDOB";

    public final static String INTENT_BLE_NEW_USER_HEIGHT = "in.mpower.ga.newUserHeight";

    public final static String INTENT_BLE_NEW_USER_WEIGHT = "in.mpower.ga.newUserWeight";

    public final static String INTENT_BLE_NEW_USER_GENDER = "in.mpower.ga.newUserGender";

    public final static String INTENT_BLE_NEW_USER_MOBILE = "in.mpower.ga.newUserMobile";

    /**
     * Holds the key for a bundle, as opposed to the keys above, which each name a single
     * registration field.
     */
    public final static String INTENT_BLE_NEW_USER_BUNDLE = "in.mpower.ga.newUserDataBundle";

    public static final String INTENT_EXTRA_DEVICE_ADDRESS = "in.mpower.ga.DEVICE_ADDRESS";

    public static final String ACTION_FINISH_LOGIN_ACTIVITY = "in.mpower.ga.FINISH_LOGIN_ACTIVITY_ACTION";

    public static final String ACTION_FINISH_NEW_DEVICE_PAGES = "in.mpower.ga.FINISH_NEW_DEVICE_PAGES_ACTIVITY_ACTION";

    public static final String DEVICE_TYPE_FILTER_SCAN = "SCAN_FILTER_TYPE";

    //This is max allowed deviation in the time drift between RTC and CLK

    public static final long RTC_TIME_MAX_ALLOWED_DEVIATION_MILLIS = 30000L;

    public static final String API_VERSION = "0.1";

    public final static String BASE_URL = "https://www.fitband.example/";


    public static final int SYNC_DATA_PACKET_LENGTH = 19;


    /**
     * OUT_OF_SYNC and IN_SYNC must stay different values so that the two states can be told apart.
     */
    public static final int OUT_OF_SYNC = 0;


    public static final int IN_SYNC = 1;

    /**
     * Server responds with this code when there is a mismatch in the sync data index.
     */

    public final static int SYNC_DATA_MISMATCH_RESPONSE_CODE = 210;

    /**
     * Resolves to BASE_URL followed by "api/0.1/user/auth/genaccesstoken", so raising API_VERSION
     * moves the three versioned endpoints together.
     */
    public final static String URL_GEN_ACCESS_TOKEN = BASE_URL + "api/" + API_VERSION + "/user/auth/genaccesstoken";

    public final static String URL_PROMOTION_CHECK = BASE_URL + "api/" + API_VERSION + "/admin/promo/check";

    public final static String URL_NEW_DEV_EMAIL_VALIDITY_CHECK = BASE_URL + "api/" + API_VERSION + "/user/auth/checkuser";

    /**
     * This endpoint and the ones below it leave out the "api/" prefix and the version, so they do
     * not change when API_VERSION does.
     */
    public final static String URL_NEW_DEV_REGISTRATION = BASE_URL + "dr/api";

    public final static String URL_DEV_REG_DEVICE_ID_CHECK = BASE_URL + "cr";

    public final static String URL_SWITCH_DEVICE = BASE_URL + "dr/sd";

    public final static String SYNC_DATA_NOTIFICATION = "SYNC_DATA_NOTIFICATION_TRIGGER";

    /**
     * 15 minutes is 900000 milliseconds if a caller converts it for a timer.
     */
    public final static int SYNC_DATA_INTERVAL_MINS = 15;


    public final static String URL_SYNC_DATA_PACKET_POST = BASE_URL + "ud/bt";

    public final static String SYNC_DATA_CONTENT_TYPE = "text/plain";

    public final static String DEVICE_TYPE_SUGGESTED = "SUGGESTED_DEVICE";

}
