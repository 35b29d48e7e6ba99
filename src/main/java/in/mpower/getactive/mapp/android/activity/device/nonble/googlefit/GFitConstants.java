/*
 * Shared device-type tags and key names for the Google Fit integration, plus a check that treats
 * both the gfit tag and the phone tag as Google Fit sources.
 */
package in.mpower.getactive.mapp.android.activity.device.nonble.googlefit;

public class GFitConstants {

    public static final String DEVICE_TYPE = "gfit";

    public static final String DEVICE_TYPE_MIB = "GMIB";
    public static final String MIBAND_IDENTIFIER = "com.xiaomi.hm.health";

    public static final String DEVICE_TYPE_PHONE = "Phone";
    public static final String DEVICE_TYPE_FITBIT = "fitbit";
    public static final String DEVICE_TYPE_GARMIN = "garmin";

    /**
     * Key names for user detail fields, with KEY_USER_BUNDLE naming the group that holds them.
     */
    public static final String KEY_EMAIL = "email";
    public static final String KEY_FULLNAME = "fullname";
    public static final String KEY_DISPLAY_NAME = "name";
    public static final String KEY_PROFILE_PIC = "profile_pic";
    public static final String KEY_ACCESS_TOKEN = "access_token";
    public static final String KEY_GENDER = "gender";
    public static final String KEY_BIRTHDAY = "birthday";
    public static final String KEY_USER_BUNDLE = "USER_DETAILS";

    /**
     * Null-safe because the constants are the receivers of equals, so a null deviceType returns
     * false.
     */
    public static boolean isDeviceGFit(String deviceType) {
        return DEVICE_TYPE.equals(deviceType) || DEVICE_TYPE_PHONE.equals(deviceType);
    }

}
