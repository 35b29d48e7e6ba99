/*
 * Turns a push payload into a health-checkup notification that opens HealthCheckupActivity.
 * handleNotification converts the payload map into CheckupNotificationData to read the checkup
 * event id, wraps that id in a PendingIntent, builds a notification fitted to the OS version and
 * posts it. The event id doubles as the notification id, so a second push for the same event
 * replaces the first, while different events stack. On Android O and later a high-importance
 * channel is created before each notification is built.
 */
package in.mpower.getactive.mapp.android.events;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;

import com.google.gson.Gson;

import in.mpower.getactive.mapp.android.events.healthCheckUp.activity.HealthCheckupActivity;
import in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel.CheckupNotificationData;

import java.util.Map;

public class EventsNotificationHandler {

    private static final String NOTIFICATION_CHANNEL_ID = "ga-activity";
    private static final String NOTIFICATION_CHANNEL_NAME = "Getactive Activity";

    /**
     * Returns a fresh instance on every call; the class keeps no fields, so instances are
     * interchangeable.
     */
    public static EventsNotificationHandler getInstance() {
        return new EventsNotificationHandler();
    }

    public void handleNotification(Context context, String title, String body, Map<String, Object> data) {
        // Serializing the loosely typed map to JSON and parsing it back lets Gson map payload
        // entries onto CheckupNotificationData fields by name.
        String json = new Gson().toJson(data, Object.class);
        CheckupNotificationData notificationData = new Gson().fromJson(json, CheckupNotificationData.class);

        // The event id travels to the activity as a string extra, while notify below uses it as
        // the int notification id.
        Notification notification = getNotification(context, title, body, getIntent(context, String.valueOf(notificationData.getCheckUpEventId())));
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting with the same id for the same event updates the existing notification rather
        // than adding another one.
        notificationManager.notify(notificationData.getCheckUpEventId(), notification);
    }

    private PendingIntent getIntent(Context context, String id) {
        Intent intent = new Intent(context, HealthCheckupActivity.class);
        intent.putExtra("HEALTH_CHECKUP", id);
        // A unique action makes each Intent distinct under Intent.filterEquals, so getActivity
        // with request code 0 and flags 0 creates a new PendingIntent instead of returning an
        // earlier one that still carries an old checkup id.
        intent.setAction(String.valueOf(System.nanoTime()));
        return PendingIntent.getActivity(context, 0, intent, 0);
    }

    private Notification getNotification(Context context, String title, String content, PendingIntent intent) {
        // From Android O, notifications must be posted on a channel, so the channel is created
        // with the same id before building.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel(context, NOTIFICATION_CHANNEL_ID);

            return new Notification.Builder(context, NOTIFICATION_CHANNEL_ID)
                    .setSmallIcon(in.mpower.getactive.mapp.android.rewards.R.drawable.getactive_logo_yellow)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setContentIntent(intent)
                    .setAutoCancel(true)
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setWhen(System.currentTimeMillis())
                    .build();
        }

        // Before Android O, BigTextStyle lets a long body expand, and PRIORITY_MAX plays the role
        // that channel importance has on newer versions.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(in.mpower.getactive.mapp.android.rewards.R.drawable.icon_android)
                .setContentTitle(title)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(content))
                .setContentText(content)
                .setContentIntent(intent)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setWhen(System.currentTimeMillis());
        // On Lollipop and later this replaces the small icon set just above, so icon_android only
        // appears on older devices.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setSmallIcon(in.mpower.getactive.mapp.android.rewards.R.drawable.g2_loading_logo);
        }
        return  builder.build();
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private static void createNotificationChannel(Context context, String channelId) {
        // IMPORTANCE_HIGH lets the notification appear as a heads-up alert.
        NotificationChannel channel = new NotificationChannel(channelId, NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
        channel.setLightColor(Color.BLUE);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        // Vibration is turned off for this channel even though its importance is high.
        channel.enableVibration(false);
        channel.setImportance(NotificationManager.IMPORTANCE_HIGH);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(channel);
    }
}
