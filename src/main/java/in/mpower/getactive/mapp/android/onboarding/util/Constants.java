/*
 * Shared string keys for intent extras and preferences, a permission request code, an exit
 * animation duration in milliseconds, and numeric status codes that API responses are compared
 * against. All values are compile-time constants, and the class cannot be extended.
 */
package in.mpower.getactive.mapp.android.onboarding.util;

public final class Constants {

    //Keys for data passing between activity using Extras and preference
    public static final String EXTRA_USER_DATA = "user_data";

    public static final String EXTRA_SIGNIN_DATA = "signInData";

    public static final String USER_CHECK_RESPONSE = "password_setting_string";

    public static final String EXTRA_GFIT_EMAIL = "gfit_email";

    public static final String EXTRA_REG_USER_DATA = "extra_reg_user_data";

    public static final String EXTRA_OTP_DATA = "extra_otp_data";

    public static final String KEY_ONBOARDING_PREFERENCE = "onboarding_preference";

    public static final String IS_REGISTRATION_FLOW_KEY = "isRegistrationFlow";

    public static final String DEVICE_ALREADY_IN_USE_FLOW_KEY = "device_already_in_use_flow";

    public static final String SHOULD_SHOW_GET_ACTIVE_OPTION_KEY = "should_show_getactive_option";

    //Request codes and values
    public static final int GOOGLE_FIT_PERMISSION_REQUEST_CODE = 123;

    //Animation durations
    public static final int EXIT_ANIMATION_DURATION = 500;

    //API response codes
    public static final int EMAIL_ALREADY_REGISTERED_STATUS = 602;

    public static final int INVALID_PARAMETER_STATUS = 701;

    /**
     * The success status reuses 200, the HTTP OK value, while the other statuses here (602, 650,
     * 651 and 701) lie outside the standard HTTP status range.
     */
    public static final int REGISTRATION_SUCCESS_STATUS = 200;

    public static final int DEVICE_CAN_NOT_BE_USED_WITH_GIVEN_EMAIL_ID = 650;

    public static final int DEVICE_ALREADY_IN_USE_STATUS = 651;

}
