package in.mpower.getactive.mapp.android.notification;

/**
 * Fields declared in an interface are implicitly public static final, so every value here is a
 * compile-time constant.
 */
public interface GCMConstants {

    /**
     * This intent should be broadcasted when a user clicks on accept in the
     * notification
     */
    public String ACTION_ACCEPT = "in.mpower.getactive.mapp.android.gcm.ACTION_ACCEPT";
    /**
     * This intent should be broadcasted when a user clicks on decline in the
     * notification
     */
    public String ACTION_DECLINE = "in.mpower.getactive.mapp.android.gcm.ACTION_DECLINE";
    /**
     * Key to be used in the Intent to get the actual notification
     */
    public String EXTRAS_NOTIFICATION = "NOTIFICATION";
    public String EXTRAS_NOTIFICATION_TYPE = "in.mpower.getactive.mapp.android.gcm.EXTRAS_NOTIFICATION_TYPE";
    /**
     * Key to be used in the Intent to get the notification view
     * {@link NotificationView} for the clicked action
     */
    public String EXTRAS_NOTIFICATION_VIEW = "in.mpower.getactive.mapp.android.gcm.EXTRAS_NOTIFICATION_VIEW";


    /**
     * Keys for promotion payload extras. NOTIFICATION_TYPE_PROMO below is a type value, not an
     * extra key.
     */
    public static final String EXTRAS_NOTIFICATION_TYPE_PROMO_TITLE = "in.mpower.getactive.mapp.android.gcm.EXTRAS_NOTIFICATION_TYPE_PROMO_TITLE";
    public static final String EXTRAS_NOTIFICATION_TYPE_PROMO_URL = "in.mpower.getactive.mapp.android.gcm.EXTRAS_NOTIFICATION_TYPE_PROMO_URL";
    public static final String EXTRAS_NOTIFICATION_TYPE_PROMO_LONGMSG = "in.mpower.getactive.mapp.android.gcm.EXTRAS_NOTIFICATION_TYPE_PROMO_LONGMSG";
    public static final String NOTIFICATION_TYPE_PROMO = "PROMOTION";


}
