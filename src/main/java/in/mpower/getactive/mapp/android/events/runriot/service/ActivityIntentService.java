package in.mpower.getactive.mapp.android.events.runriot.service;

import android.app.IntentService;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import java.util.Arrays;
import java.util.List;

/**
 * Receives activity-recognition updates during a race and keeps the most probable activity, its
 * confidence and time in default shared preferences, where ActivityRecognitionUtil reads them.
 */
public class ActivityIntentService extends IntentService {

    /**
     * Moving by these during a race counts as cheating.
     */
    public static final List<Integer> NOT_VALID_ACTIVITIES = Arrays.asList(DetectedActivity.IN_VEHICLE, DetectedActivity.ON_BICYCLE);

    public ActivityIntentService() {
        super("ActivityIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !ActivityRecognitionResult.hasResult(intent)) {
            return;
        }
        ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
        DetectedActivity activity = result.getMostProbableActivity();
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putInt(".DETECTED_ACTIVITY", activity.getType())
                .putInt(".DETECTED_ACTIVITY_CONFIDENCE", activity.getConfidence())
                .putLong(".DETECTED_ACTIVITY_TIME", result.getTime())
                .apply();
    }
}
