/*
 * Posts a system notification built from a push payload map. refType, checkInId and the title and
 * message are read from the payload. For a SURVEY payload the whole map is serialized to JSON and
 * passed to FeedbackPopupActivity through the tap intent. The notification id is the hash of
 * checkInId, so a later payload with the same checkInId replaces the earlier notification. On API
 * 26 and above the channel is created before each build. Older versions use the compat builder.
 */
package in.mpower.getactive.mapp.android.activity;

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

import in.mpower.getactive.mapp.android.rewards.R;
import in.mpower.getactive.mapp.android.survey.ui.popUpQuestions.FeedbackPopupActivity;

import java.util.Map;

public class ActivityNotificationHandler {

    private static final String NOTIFICATION_CHANNEL_ID = "ga-activity";
    private static final String NOTIFICATION_CHANNEL_NAME = "Getactive Activity";

    /**
     * Returns a fresh object on every call. The class keeps no fields, so any instance behaves the
     * same.
     */
    public static ActivityNotificationHandler getInstance(){
        return new ActivityNotificationHandler();
    }

    public void handleNotification(Context context, final String title, final String message, Map<String,Object> data) {
        final String ref_id = (String) data.get("refId");
        final String ref_type = (String) data.get("refType");
        final String action_ref_id = (String) data.get("checkInId");
        String json = null;
        // refType must be present, or this throws NullPointerException. For any other type, json
        // stays null and the popup receives a null extra.
        if(ref_type.equalsIgnoreCase("SURVEY")) {
             json = new Gson().toJson(data, Object.class);
        }

        final Notification notification = getNotification(context, title, message, getIntent(context, json));
        // AUTO_CANCEL removes the notification once the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // For example, two payloads with the same checkInId give the same hashCode, so the second
        // replaces the first. A missing checkInId throws NullPointerException.
        notificationManager.notify(action_ref_id.hashCode(), notification);

    }


    private PendingIntent getIntent(Context context,String notif) {
        Intent notificationIntent = new Intent(context, FeedbackPopupActivity.class);
        notificationIntent.putExtra("FEEDBACK_NOTIF", notif);
        // A unique action per call makes each Intent distinct. Otherwise, with request code 0 and
        // no flags, getActivity would return an earlier PendingIntent still carrying its old
        // FEEDBACK_NOTIF extra.
        notificationIntent.setAction(String.valueOf(System.nanoTime()));
        int flags = 0;
        return PendingIntent.getActivity(context, 0, notificationIntent, flags);
    }

    private Notification getNotification(Context context, String title, String message, PendingIntent contentIntent) {
        // From API 26 a notification must name a channel, so the channel is created before the
        // builder uses its id.
        if(Build.VERSION.SDK_INT>=26){
            createNotificationChannel(context,NOTIFICATION_CHANNEL_ID);
            return new Notification.Builder(context,NOTIFICATION_CHANNEL_ID)
                    .setSmallIcon(R.drawable.getactive_logo_yellow)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setContentIntent(contentIntent)
                    .setAutoCancel(true)
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setWhen(System.currentTimeMillis())
                    .build();

        }else {
            // The compat builder takes no channel here. BigTextStyle lets a long message expand
            // past one line.
            NotificationCompat.Builder notification = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.icon_android)
                    .setContentTitle(title)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                    .setContentText(message)
                    .setContentIntent(contentIntent)
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setWhen(System.currentTimeMillis());


            // On Lollipop and above, this icon replaces the one set on the builder above.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                notification.setSmallIcon(R.drawable.g2_loading_logo);
            }
            return notification.build();
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private static void createNotificationChannel(Context context,String NOTIFICATION_CHANNEL_ID) {
        // Creating a channel whose id already exists does not reset the user's settings for that
        // channel.
        NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME,
                NotificationManager.IMPORTANCE_HIGH);

        notificationChannel.setLightColor(Color.BLUE);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        notificationChannel.enableVibration(false);
        notificationChannel.setImportance(NotificationManager.IMPORTANCE_HIGH);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(notificationChannel);
    }
}
