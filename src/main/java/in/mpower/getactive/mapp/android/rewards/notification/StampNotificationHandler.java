/*
 * Turns a push message's title, text and data map into a system notification that opens
 * StampsActivity for the challenge named in the data. handleNotification parses the map, builds a
 * PendingIntent, then builds a notification suited to the running Android version, and posts it.
 * On Android O and later a high-importance channel is registered before each build. Instances hold
 * no state, so each call stands alone.
 */
package in.mpower.getactive.mapp.android.rewards.notification;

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

import in.mpower.getactive.mapp.android.rewards.R;
import in.mpower.getactive.mapp.android.rewards.StampsActivity;

import java.util.Map;

public class StampNotificationHandler {
    private static final String NOTIFICATION_CHANNEL_ID = "ga-stamp";
    private static final String NOTIFICATION_CHANNEL_NAME = "Getactive Stamp";

    /**
     * Returns a fresh instance on every call; nothing is shared between them.
     */
    public static StampNotificationHandler getInstance() {
        return new StampNotificationHandler();
    }

    public void handleNotification(Context context, String title, String message, Map<String, Object> data) {
        Long challengeId = null;
        Long taskExecutionId = null;
        String rewardRef = null;
        Integer pos = null;
        String rewardStatus = null;

        // Numbers go through Double.valueOf on their text, so both "42" and "42.0" become 42; a
        // fraction like 42.9 is truncated to 42, and non-numeric text throws
        // NumberFormatException.
        if (data.containsKey("challengeId")) {
            challengeId = Double.valueOf(data.get("challengeId").toString()).longValue();
        }
        if (data.containsKey("taskExecutionId")) {
            taskExecutionId = Double.valueOf(data.get("taskExecutionId").toString()).longValue();
        }
        if (data.containsKey("rewardRef")) {
            // The cast throws ClassCastException when the value is not a String.
            rewardRef = (String) data.get("rewardRef");
        }
        if (data.containsKey("pos")) {
            pos = Double.valueOf(data.get("pos").toString()).intValue();
        }

        if (data.containsKey("rewardStatus")) {
            rewardStatus = (String) data.get("rewardStatus");
        }

        // Without a challengeId there is nothing to open, so no notification is shown.
        if (challengeId == null) {
            return;
        }
        Notification notification = getNotification(context, title, message, getIntent(context, challengeId, taskExecutionId, rewardRef, pos));
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Using the challenge id's hash as the notification id means a later message for the same
        // challenge replaces the earlier one instead of stacking.
        notificationManager.notify(challengeId.hashCode(), notification);
    }

    private PendingIntent getIntent(Context context, Long challengeId, Long executionId, String service, Integer pos) {
        final Intent targetIntent = new Intent(context, StampsActivity.class);
        targetIntent.putExtra("extra_challenge_id", challengeId.toString());
        // The request code comes from the id's string hash, so each challenge gets its own
        // PendingIntent, while FLAG_UPDATE_CURRENT refreshes the extras of an existing one for the
        // same challenge.
        return PendingIntent.getActivity(context, challengeId.toString().hashCode(), targetIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private Notification getNotification(Context context, String title, String message, PendingIntent intent) {
        Notification notification;
        // From Android O a notification must name a channel, so the channel is created first; the
        // compat builder below serves older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel(context, NOTIFICATION_CHANNEL_ID);
            Notification.Builder builder = new Notification.Builder(context, NOTIFICATION_CHANNEL_ID)
                    .setSmallIcon(R.drawable.getactive_logo_yellow)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setContentIntent(intent)
                    .setAutoCancel(true)
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setWhen(System.currentTimeMillis());
            notification = builder.build();
        } else {
            // Before channels existed, urgency was set per notification, hence PRIORITY_MAX;
            // BigTextStyle lets long messages expand.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.icon_android)
                    .setContentTitle(title)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                    .setContentText(message)
                    .setContentIntent(intent)
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setWhen(System.currentTimeMillis());
            // On Lollipop and later this icon replaces the one set above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.setSmallIcon(R.drawable.g2_loading_logo);
            }
            notification = builder.build();
        }
        return notification;
    }

    /**
     * Called before every notification on O and later; Android keeps an already registered
     * channel's importance and user settings when the same id is registered again.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private static void createNotificationChannel(Context context, String channelId) {
        NotificationChannel channel = new NotificationChannel(channelId, NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
        channel.setLightColor(Color.BLUE);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        channel.enableVibration(false);

        channel.setImportance(NotificationManager.IMPORTANCE_HIGH);
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.createNotificationChannel(channel);
    }
}
