/*
 * Exposes the notification module to the rest of the app through string keys on
 * CommunicationInterface. It answers an unread-count query, navigates to the notification list or
 * the promo dialog, and registers or unregisters the FCM token. clearData shuts down
 * NotificationDataManager. The callback form of fetchData returns null for every query.
 */
package in.mpower.getactive.mapp.android.notification;

import android.content.Context;
import android.content.Intent;

import in.mpower.getactive.mapp.android.common.fcmTokenManager.FCMTokenManager;
import in.mpower.getactive.mapp.android.common.utils.GALogger;
import in.mpower.getactive.mapp.android.common.utils.communication.CommunicationCallback;
import in.mpower.getactive.mapp.android.common.utils.communication.CommunicationInterface;
import in.mpower.getactive.mapp.android.notification.WithPagination.Notification;
import in.mpower.getactive.mapp.android.notification.WithPagination.NotificationListActivity;
import in.mpower.getactive.mapp.android.notification.data.NotificationDataManager;

import java.util.Map;

public class NotificationCommunicator implements CommunicationInterface {

    /**
     * Matched case-insensitively in navigate, while "NAV_PROMO_DIALOG" must match exactly.
     */
    public static String navKey = "NAV_NOTIFICATIONS";


    @Override
    public Object fetchData(String query,
                            Map<String, Object> params) {
        // The count comes from Notification.getUnseenNotifications, which loads every row whose
        // seen value is 0. Other queries return null.
        if (query.equals("NOTIFICATION_UNREAD_COUNT")) {
            return Notification.getUnseenNotifications().size();
        }
        return null;
    }

    @Override
    public Object fetchData(String query,
                            Map<String, Object> params,
                            CommunicationCallback callback) {
        return null;
    }

    @Override
    public void navigate(Context context,
                         String navigationKey,
                         Intent intentIfAny) {
        if (navigationKey.equalsIgnoreCase(navKey)) {

            Intent i = new Intent(context,
                    NotificationListActivity.class);
            // REORDER_TO_FRONT brings an already running list activity forward instead of stacking
            // a second one.
            i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            context.startActivity(i);
        } else if (navigationKey.equals("NAV_PROMO_DIALOG") &&
                intentIfAny != null) {
            // The caller's intent is reused so its extras reach PromoDialogActivity; only its
            // target class is replaced. A null intent launches nothing.
            intentIfAny.setClass(context,
                    PromoDialogActivity.class);
            intentIfAny.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

            context.startActivity(intentIfAny);

        }

    }

    @Override
    public boolean performAction(String action) {
        FCMTokenManager instance =
                FCMTokenManager.getInstance();

        // A missing manager is logged with a fresh Exception for its stack trace, and the action
        // is reported as failed.
        if (instance == null) {
            GALogger.warning(getClass().getName(),
                    "FCMTokenManager doesnt exists to carry out the action " +
                            action,
                    new Exception());
            return false;
        }
        // Only FCM_REGISTER reports true. FCM_UNREGISTER calls unRegisterToken but still ends in
        // false, as do unknown actions.
        if (action.equals("FCM_REGISTER")) {
            instance.registerToken(true);
            return true;
        } else if (action.equals("FCM_UNREGISTER")) {
            instance.unRegisterToken();
        }

        return false;
    }

    @Override
    public boolean clearData() {
        return NotificationDataManager.shutDown();
    }
}
