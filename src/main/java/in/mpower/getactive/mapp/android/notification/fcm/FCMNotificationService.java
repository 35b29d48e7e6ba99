/*
 * Receives each FCM message and hands its data map straight to NotificationHandler on the calling
 * thread, instead of scheduling the job used by FCMNotificationJobService.
 */
package in.mpower.getactive.mapp.android.notification.fcm;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import in.mpower.getactive.mapp.android.common.utils.GALogger;

public class FCMNotificationService extends FirebaseMessagingService
{
    private static String LOG_TAG = FCMNotificationService.class.getSimpleName();

    @Override
    public void onMessageReceived(RemoteMessage message) {
        GALogger.info(LOG_TAG, "onMessageReceived");
        NotificationHandler.getInstance(getApplicationContext()).handleNotification(message.getData());
    }
}
