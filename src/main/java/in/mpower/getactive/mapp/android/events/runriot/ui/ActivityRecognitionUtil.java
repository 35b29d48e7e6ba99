/*
 * Registers activity recognition updates and reads back the latest detection stored in default
 * shared preferences. requestUpdatesHandler resets three keys (type, confidence, time) to -1, then
 * registers a PendingIntent that starts ActivityIntentService, with a requested interval of 2000
 * ms. The remaining methods interpret those keys. The static pendingIntent is shared with
 * removeActivityListener, which can only unregister after requestUpdatesHandler has created it.
 */
package in.mpower.getactive.mapp.android.events.runriot.ui;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;

import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import in.mpower.getactive.mapp.android.common.utils.GALogger;
import in.mpower.getactive.mapp.android.events.R;
import in.mpower.getactive.mapp.android.events.runriot.RunriotConstants;
import in.mpower.getactive.mapp.android.events.runriot.model.Mode;
import in.mpower.getactive.mapp.android.events.runriot.service.ActivityIntentService;

public class ActivityRecognitionUtil {
    public static final String RUNRIOT_TAG = "RUNRIOT";

    /**
     * Assigned by requestUpdatesHandler and read by removeActivityListener; it stays null until a
     * non-simulated request has been made.
     */
    public static PendingIntent pendingIntent;



    public static void requestUpdatesHandler(ActivityRecognitionClient client, Context context) {
        // In simulation mode nothing is registered and the stored detection is left as it was.
        if (RunriotConstants.isSimulated(context)) {
            return;
        }

        // Resets the last detection to -1 sentinels so the readers below ignore results from an
        // earlier session: isCheating and isRunningOrWalking then return false, and
        // getActivityMode returns null.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt(".DETECTED_ACTIVITY", -1)
                .putInt(".DETECTED_ACTIVITY_CONFIDENCE", -1)
                .putLong(".DETECTED_ACTIVITY_TIME", -1L)
                .apply();
        /*
         * Create a PendingIntent that Location Services uses to send activity
         * recognition updates back to this app.
         */
        Intent intent = new Intent(context, ActivityIntentService.class);
        /*
         * Return a PendingIntent that starts the IntentService.
         */
        pendingIntent = PendingIntent.getService(
                context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Request code 0 with FLAG_UPDATE_CURRENT gives the same PendingIntent identity on each
        // call, so this cancels a registration made by a previous invocation before requesting
        // again.
        client.removeActivityUpdates(pendingIntent);

        /*
         * Request activity recognition updates using the detection
         * interval and PendingIntent.
         */
        Task<Void> resultTask = client.requestActivityUpdates(2000L
                , pendingIntent);

        // Both listeners only log, so the caller never learns the outcome; the stored values stay
        // at -1 until an update is written.
        resultTask.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void result) {
                GALogger.info("RunRiot", "results " + result);
            }
        });

        resultTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                GALogger.error("RunRiot", "failed to add listener for activity ", e);
            }
        });


    }

    public static void removeActivityListener(ActivityRecognitionClient client) {

        // This is a no-op before requestUpdatesHandler has run or without a client. pendingIntent
        // is not cleared afterwards.
        if (client != null && pendingIntent != null) {
            client.removeActivityUpdates(pendingIntent);
        }
    }



    /**
     * Flags a run when the last detected type is in the service's disallowed set and confidence is
     * strictly above 70. For example, 71 flags and 70 does not, and the -1 sentinel after a reset
     * never does.
     */
    public static boolean isCheating(Context context) {
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(context);
        int type = sharedPreferences.getInt(".DETECTED_ACTIVITY", -1);
        final int confidence = getActivityModeConfidence(context);
        return ActivityIntentService.NOT_VALID_ACTIVITIES.contains(type) && confidence > 70;
    }

    /**
     * A reported UNKNOWN and an unmapped code such as the -1 sentinel return different fixed
     * strings, so the two cases can be told apart.
     */
    public static String getActivityString(Context context, int detectedActivityType) {
        Resources resources = context.getResources();
        switch (detectedActivityType) {
            case DetectedActivity.ON_BICYCLE:
                return resources.getString(R.string.bicycle);
            case DetectedActivity.ON_FOOT:
                return resources.getString(R.string.foot);
            case DetectedActivity.RUNNING:
                return resources.getString(R.string.running);
            case DetectedActivity.STILL:
                return resources.getString(R.string.still);
            case DetectedActivity.UNKNOWN:
                return "Google Unknown";
            case DetectedActivity.TILTING:
                return resources.getString(R.string.tilting);
            case DetectedActivity.IN_VEHICLE:
                return resources.getString(R.string.vehicle);
            case DetectedActivity.WALKING:
                return resources.getString(R.string.walking);
            default:
                return "Default Unknown";
        }
    }

    /**
     * Returns null for the -1 sentinel or any unlisted code, so callers must null-check the Mode.
     */
    public static Mode getActivityMode(Context context) {
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(context);
        int type = sharedPreferences.getInt(".DETECTED_ACTIVITY", -1);
        switch (type) {
            case DetectedActivity.IN_VEHICLE:
                return Mode.IN_VEHICLE;
            case DetectedActivity.ON_BICYCLE:
                return Mode.ON_BICYCLE;
            case DetectedActivity.ON_FOOT:
                return Mode.ON_FOOT;
            case DetectedActivity.RUNNING:
                return Mode.RUNNING;
            case DetectedActivity.STILL:
                return Mode.STILL;
            case DetectedActivity.UNKNOWN:
                return Mode.UNKNOWN;
            case DetectedActivity.TILTING:
                return Mode.TILTING;
            case DetectedActivity.WALKING:
                return Mode.WALKING;
            default:
                return null;
        }
    }

    /**
     * Boxed result; -1 means no confidence has been stored since the last reset.
     */
    public static Integer getActivityModeConfidence(Context context) {
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getInt(".DETECTED_ACTIVITY_CONFIDENCE", -1);
    }

    /**
     * -1L means no detection time has been stored since the last reset.
     */
    public static Long getActivityModeTime(Context context) {
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getLong(".DETECTED_ACTIVITY_TIME", -1L);
    }


    /**
     * Only WALKING, RUNNING and ON_FOOT count; the -1 sentinel or any other type gives false.
     */
    public static boolean isRunningOrWalking(Context context) {
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(context);
        final int datectedActivity = sharedPreferences.getInt(".DETECTED_ACTIVITY", -1);
        return datectedActivity == DetectedActivity.WALKING || datectedActivity == DetectedActivity.RUNNING
                || datectedActivity == DetectedActivity.ON_FOOT;
    }

}
