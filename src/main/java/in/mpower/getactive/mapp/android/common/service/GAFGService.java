/*
 * Runs the handler registry inside a foreground service, using the ongoing notification from the
 * first registered handler that offers one, or else a low-priority default notification on its own
 * channel. startForeground is called before the base class starts the registry.
 */
package in.mpower.getactive.mapp.android.common.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import in.mpower.getactive.mapp.android.common.R;

/**
 * This service runs as a foreground service. It creates a default notification IFF one isn't provided
 * by another service handler.
 */
public class GAFGService extends GAService {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The registry was set in GAService.onCreate, which the platform runs before
        // onStartCommand. Choosing a handler's notification here also lets that handler update it
        // later.
        NotificationInfo notificationInfo = serviceHandlerRegistry.getNotification();
        if(notificationInfo == null) {
            //Create a default notification
            notificationInfo = createDefaultNotification();
        }

        // This runs on every start command, because on Oreo and later the service is launched with
        // startForegroundService and must promote itself promptly.
        startForeground(notificationInfo.getId(), notificationInfo.getNotification());

        return super.onStartCommand(intent, flags, startId);
    }

    private NotificationInfo createDefaultNotification() {
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        String channelId = "getactive_default";
        // Notification channels exist only from API 26, so on earlier versions the channel id set
        // on the builder has no effect.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && mNotificationManager != null) {
            mNotificationManager.createNotificationChannel(new NotificationChannel(
                    channelId, "GetActive", NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder  = new NotificationCompat.Builder(this)
                .setChannelId(channelId)
                .setOngoing(true)
                .setContentTitle("GetActive")
                .setSmallIcon(R.drawable.icon_android);


        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            builder.setPriority(Notification.PRIORITY_LOW);
        }

        // From Lollipop this icon replaces the one set on the builder above.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setSmallIcon(R.drawable.g2_loading_logo);
        }

        Notification notif = builder.build();

        // This fixed id is the one startForeground posts under, so reposting with it replaces this
        // notification.
        return new NotificationInfo(10000, notif);
    }
}
