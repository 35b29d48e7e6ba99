// Stand-in for Crashlytics crash reporting (com.crashlytics.android): logs and keys go to the local log only; no report is sent.
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    private static final String TAG = "Crashlytics";

    public static void log(String message) {
        Log.d(TAG, message);
    }

    public static void setString(String key, String value) {
        Log.d(TAG, key + "=" + value);
    }
}
