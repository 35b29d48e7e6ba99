/*
 * Static entry point that empties the notification Realm through NotificationRealmModule.
 */
package in.mpower.getactive.mapp.android.notification;

public class NotificationUtils {

    public static void clearData() {
        NotificationRealmModule.clearData();
    }
}
