package in.mpower.getactive.mapp.android.rewards;

/**
 * The date pattern has a literal T and no zone or fractional seconds.
 */
public final class StampConstants {

    //Keys for common constants
    public static final String EXTRA_CHALLENGE_ID = "extra_challenge_id";

    //Date format
    public static final String STAMP_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
}
