/*
 * Turns an incoming push payload map into a system notification that opens the single-feed screen,
 * then sends a reload broadcast. handleFeedNotification reads the title and short message and goes
 * on only when the payload holds a nested "data" map, which supplies the extras the tapped
 * notification carries. getNotification uses a channel-based builder on Android O and later and
 * the compat builder below it. Each notification id and pending-intent request code is random, so
 * new notifications stack instead of replacing earlier ones.
 */
package in.mpower.getactive.mapp.android.feed.ui.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;

import in.mpower.getactive.mapp.android.common.utils.BroadcastManager;
import in.mpower.getactive.mapp.android.feed.R;
import in.mpower.getactive.mapp.android.feed.ui.single_feed.SingleFeedActivity;

import java.util.Map;
import java.util.UUID;

public class FeedNotificationHandler {

    /**
     * Channel id used on O and later; the same id is passed on every call, so repeated channel
     * creation targets one channel.
     */
    private static final String NOTIFICATION_FEED = "feed_notifications";

    public static void handleFeedNotification(@NonNull Map<String, Object> data, @NonNull Context context) {
        // Title and short message are null when their keys are absent, and are passed on as they
        // are.
        String title = getProperty(data, "title", null);
        String shortMsg = getProperty(data, "shortmsg", null);
        Map<String, Object> msgData = null;
        if (data.containsKey("data")) {
            // The value under "data" must be a map; any other type makes this cast throw
            // ClassCastException.
            msgData = (Map<String, Object>) data.get("data");
        }
        // Without a nested data map, neither a notification nor a broadcast is sent.
        if (msgData != null) {
            pushFeedNotification(title, shortMsg, msgData, context);
            sendBroadcast();
        }
    }

    private static void pushFeedNotification(@NonNull String title, @NonNull String message, @NonNull Map<String, Object> data, @NonNull Context context) {
        Notification note = getNotification(title, message, getFeedNotificationIntent(data, context), context);
        note.flags |= Notification.FLAG_AUTO_CANCEL;
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The id is a UUID hash, so each notification gets its own slot instead of replacing the
        // previous feed notification.
        nm.notify(UUID.randomUUID().hashCode(), note);
    }

    private static Notification getNotification(@NonNull String title, @NonNull String message, @NonNull PendingIntent pendingIntent, @NonNull Context context) {
        // On O and later a notification needs a channel, so the channel is created before each
        // build.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            String channelId = NOTIFICATION_FEED;
            createNotificationChannel(context, channelId);
            Notification.Builder builder = new Notification.Builder(context, channelId)
                    .setSmallIcon(R.drawable.getactive_logo_yellow)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setContentIntent(pendingIntent)
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setAutoCancel(true);
            return builder.build();
        } else {
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.icon_android)
                    .setContentTitle(title)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                    .setContentText(message)
                    .setContentIntent(pendingIntent)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setAutoCancel(true);
            // From Lollipop up to below O, this icon replaces icon_android set just above.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                notificationBuilder.setSmallIcon(R.drawable.g2_loading_logo);
            }
            return notificationBuilder.build();
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private static void createNotificationChannel(Context context, String channelId) {
        CharSequence name = "Feed Notifications";
        // The channel starts at minimum importance, but the setImportance call below raises it to
        // default before registration.
        NotificationChannel mChannel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_MIN);
        mChannel.setLightColor(Color.BLUE);
        mChannel.setLockscreenVisibility(android.app.Notification.VISIBILITY_PUBLIC);
        mChannel.setImportance(NotificationManager.IMPORTANCE_DEFAULT);
        mChannel.enableVibration(false);
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.createNotificationChannel(mChannel);
    }

    private static PendingIntent getFeedNotificationIntent(@NonNull Map<String, Object> data, @NonNull Context context) {
        Intent intent = new Intent(context, SingleFeedActivity.class);
        // Missing keys become empty strings, so the activity receives all four id extras every
        // time.
        intent.putExtra("extra_tile_id", getProperty(data, "tileId", ""));
        intent.putExtra("extra_comment_id", getProperty(data, "commentId", ""));
        intent.putExtra("extra_reply_id", getProperty(data, "replyId", ""));
        intent.putExtra("extra_by_user_id", getProperty(data, "byTheUserId", ""));
        final String actionType = getProperty(data, "actionType", "");
        // True only when actionType is exactly "REACTED_TO_POST"; reactions to comments or replies
        // give false.
        intent.putExtra("extra_is_reaction", NotificationActionType.REACTED_TO_POST.name().equals(actionType));
        // A random request code keeps each PendingIntent distinct, so FLAG_UPDATE_CURRENT does not
        // overwrite the extras of earlier notifications.
        return PendingIntent.getActivity(context, UUID.randomUUID().hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Nullable
    private static String getProperty(@NonNull Map<String, Object> data, @NonNull String p, String defaultValue) {
        // Any value type becomes text through toString, e.g. the number 42 becomes "42".
        return data.containsKey(p) ? data.get(p).toString() : defaultValue;
    }

    private static void sendBroadcast() {
        // Sent after each posted notification so that listeners on this action can reload.
        Intent i = new Intent("in.mpower.ga.extra.DEVICE_SYNC_RELOAD_SERVER");
        BroadcastManager.sendBroadcast(i);
    }

    /**
     * Of these values, this class only compares against REACTED_TO_POST.
     */
    public enum NotificationActionType {REACTED_TO_POST, REACTED_TO_COMMENT, REACTED_TO_REPLY, COMMENTED_TO_POST, REPLY_TO_COMMENT, NEW_POST}

}
