/*
 * Formats run times and distances, and drives the ongoing notification that shows run progress.
 * buildForegroundNotification registers receiveRunriotUpdate for the "update" action and keeps the
 * built notification in a static field. Each matching broadcast then supplies time, distance,
 * event distance, progress and status extras. The receiver rewrites the notification's custom
 * view, re-posts it under FOREGROUND_ID, and cancels it once RunStatusChecker reports the race
 * done. deRegisterReceiver must be paired with each build: it unregisters the receiver and clears
 * the chronometer flag that both share statically.
 */
package in.mpower.getactive.mapp.android.events.runriot;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import in.mpower.getactive.mapp.android.common.utils.UnitSystemUtils;
import in.mpower.getactive.mapp.android.events.R;
import in.mpower.getactive.mapp.android.events.runriot.marvel.RunRiotActivity;
import in.mpower.getactive.mapp.android.events.runriot.marvel.RunStatusChecker;
import in.mpower.getactive.mapp.android.events.runriot.marvel.model.RunStatus;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.concurrent.TimeUnit;

public class RunriotUtils {

    /**
     * Broadcasts must use this exact action to reach receiveRunriotUpdate through the filter built
     * in buildForegroundNotification.
     */
    public static final String BROADCAST_ACTION_UPDATE_PROGRESS = "update";

    /**
     * Shows up to three decimals and drops trailing zeros, so 1.5 prints as "1.5" and 1.2345 as
     * "1.234" under the default half-even rounding.
     */
    public static DecimalFormat runDistanceFormatter = new DecimalFormat("###,###,##0.###");


    /**
     * At one hour or more, returns hours padded to width two with a space, then minutes and
     * seconds. For example, 3,725,000 ms becomes " 1:02:05". Below one hour, only minutes and
     * seconds are returned, so 125,000 ms becomes "02:05".
     */
    public static String convertMillisToString(long millis) {
        if (millis >= TimeUnit.HOURS.toMillis(1)) {
            return String.format("%2d:%02d:%02d",
                    TimeUnit.MILLISECONDS.toHours(millis),
                    TimeUnit.MILLISECONDS.toMinutes(millis) %
                            TimeUnit.HOURS.toMinutes(1),
                    TimeUnit.MILLISECONDS.toSeconds(millis) % TimeUnit.MINUTES.toSeconds(1));
        } else {
            return String.format("%02d:%02d",
                    TimeUnit.MILLISECONDS.toMinutes(millis%TimeUnit.HOURS.toMillis(1)),
                    TimeUnit.MILLISECONDS.toSeconds(millis) % TimeUnit.MINUTES.toSeconds(1));
        }
    }


    public static final String NOTIFICATION_CHANNEL_ID = "GA_DEV_INFO";

    /**
     * Ensures the chronometer base is set only on the first update after registration. Later
     * updates leave the running chronometer alone, so its display does not jump on each broadcast.
     */
    private static boolean isChronoRunning = false;

    /**
     * Used both to post and to cancel the notification, so both calls must share the same value.
     */
    public static int FOREGROUND_ID = 1338;
    /**
     * Stays null until buildForegroundNotification runs. The receiver ignores broadcasts until
     * then.
     */
    private static Notification notification = null;

    public static BroadcastReceiver receiveRunriotUpdate = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;
            if (notification == null) return;

            // Any missing numeric extra defaults to 0.
            long activityTimeElapsed = intent.getLongExtra("timeElapsed", 0);
            double totalDistanceCovered = intent.getDoubleExtra("distanceCovered", 0);
            int eventDistance = intent.getIntExtra("eventDistance",0);
            int progress = intent.getIntExtra("progress", 0);
            String statusName = intent.getStringExtra("status");
            // A missing or unrecognised status drops the whole update, leaving the view unchanged.
            if (statusName == null) return;
            RunStatus status;
            try {
                status = RunStatus.valueOf(statusName);
            } catch (IllegalArgumentException e) {
                return;
            }


            notification.contentView.setProgressBar(R.id.completedProgress, 100, progress, false);
            // Distance is capped at the event distance before formatting, so an overrun never
            // shows more than the target.
            notification.contentView.setTextViewText(R.id.tvCompletedDistance, getDistanceCovered(totalDistanceCovered, eventDistance) + UnitSystemUtils.getDistanceUnit() + " ");
            notification.contentView.setTextViewText(R.id.stepsToComplete, " / " + UnitSystemUtils.distanceToString(eventDistance) + UnitSystemUtils.getDistanceUnit());

            if (!isChronoRunning) {
                isChronoRunning = true;
                // Start the chronometer from the time already elapsed
                final long base = TimeUnit.MILLISECONDS.toSeconds(activityTimeElapsed) * 1000L;
                notification.contentView.setChronometer(R.id.tvTotalTime, SystemClock.elapsedRealtime() - base, null, true);
            }

            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The same notification object is modified in place. Re-posting it under the same ID
            // replaces the one already shown.
            nm.notify(FOREGROUND_ID, notification);

            // On a finished status the update is still posted first and then removed.
            if (RunStatusChecker.isRaceDone(status)) {
                nm.cancel(FOREGROUND_ID);
            }

        }
    };


    /**
     * A zero or negative time gives "00:00:00". A positive time under an hour gives only minutes
     * and seconds, so 5000 ms returns "00:05".
     */
    public static String getTotalTimeTaken(long timeTaken) {

        return (timeTaken>0) ? RunriotUtils.convertMillisToString(timeTaken): "00:00:00";
    }

    /**
     * Caps the covered distance at the event distance, so 5230 covered of a 5000 event formats as
     * 5000.
     */
    public static String getDistanceCovered(double distanceCovered,int eventDistance) {
        if(distanceCovered > eventDistance){
            distanceCovered = eventDistance;
        }
        return getDistance(distanceCovered);
    }

    /**
     * Divides by the unit conversion value. Exact multiples print through Double.toString without
     * grouping, so with a value of 1000, 5000 gives "5.0". Other values go through
     * distanceFormatter truncated to two decimals, so 5239 gives "5.23".
     */
    private static String getDistance(double distanceCovered) {

        double convertedDistance = (distanceCovered /(double)UnitSystemUtils.getConversationValue());
        DecimalFormat df2 = new DecimalFormat(RunriotConstants.distanceFormatter);
        // Rounding down keeps the shown distance from ever exceeding the distance actually
        // covered: 1.239 shows as 1.23, not 1.24.
        df2.setRoundingMode(RoundingMode.DOWN);
        return distanceCovered % UnitSystemUtils.getConversationValue() == 0 ? Double.toString(convertedDistance) : df2.format(convertedDistance);
    }

    /**
     * Builds a channel with default importance and no vibration, badge or lights, visible in full
     * on the lock screen. Re-creating a channel with an existing ID does not add a second one, so
     * this can run on every build.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private static String createNotificationChannel(Context context) {
        String name = context.getResources().getString(R.string.getactive_runriot_channel);
        NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT);
        channel.enableVibration(false);
        channel.setShowBadge(false);
        channel.enableLights(false);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(channel);
        return NOTIFICATION_CHANNEL_ID;
    }

    public static Notification buildForegroundNotification(Context context, @NonNull String eventId) {


        final IntentFilter filter = new IntentFilter(BROADCAST_ACTION_UPDATE_PROGRESS);
        // Registration happens on every build, so each call needs a matching deRegisterReceiver.
        context.registerReceiver(receiveRunriotUpdate, filter);

        RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.notification_small);
        Intent notificationIntent = new Intent(context, RunRiotActivity.class);
        // A fresh action makes each intent distinct. Without it, PendingIntent.getActivity with
        // request code 0 could hand back an earlier PendingIntent carrying a stale eventId,
        // because extras do not count toward intent equality.
        notificationIntent.setAction(String.valueOf(System.nanoTime()));

        notificationIntent.putExtra("eventId", eventId);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
        // API 26 requires a notification channel. Older versions use the compat builder without
        // one.
        if (Build.VERSION.SDK_INT >= 26) {
            String CHANNEL_ID = createNotificationChannel(context);
            notification = new Notification.Builder(context, CHANNEL_ID).setOngoing(true)
                    .setContentTitle(context.getResources().getString(R.string.getactive))
                    .setSmallIcon(R.drawable.getactive_logo_yellow)
                    .setContentIntent(pendingIntent)
                    .setCustomContentView(contentView)
                    .setUsesChronometer(true).build();
        } else {
            notification = new NotificationCompat.Builder(context).setOngoing(true)
                    .setContentTitle(context.getResources().getString(R.string.getactive))
                    .setSmallIcon(R.drawable.getactive_logo_yellow)
                    .setContentIntent(pendingIntent)
                    .setContent(contentView)
                    .setUsesChronometer(true).build();
        }
        // Also stored in the static field, so later broadcasts update this same instance.
        return notification;
    }


    /**
     * Unregistering a receiver that is not registered throws IllegalArgumentException. Resetting
     * the flag lets the next registration set a fresh chronometer base.
     */
    public static void deRegisterReceiver(Context context){
        context.unregisterReceiver(receiveRunriotUpdate);
        isChronoRunning = false;
    }


    /**
     * FINISH always gives 100. START, IN_PROGRESS and TIMED_OUT give the truncated percentage:
     * 2450 of 5000 gives 49, and 5500 of 5000 gives 110 with no cap. Any other status, or an event
     * distance of zero, gives 0. A null distanceCovered throws on unboxing when a percentage is
     * computed.
     */
    public static int getProgress(RunStatus runStatus, Double distanceCovered, int eventDistance) {
        int progress = 0;

        if (runStatus.equals(RunStatus.FINISH)) {
            progress = 100;
        } else if (eventDistance != 0 &&
                (runStatus.equals(RunStatus.IN_PROGRESS) || runStatus.equals(RunStatus.START))) {
            progress = (int) ((distanceCovered / (double) eventDistance) * 100);
        }else if (eventDistance != 0 && runStatus.equals(RunStatus.TIMED_OUT)) {
            progress = (int) ((distanceCovered / (double) eventDistance) * 100);
        }

        return progress;
    }

}
