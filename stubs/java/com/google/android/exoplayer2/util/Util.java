// Stand-in for ExoPlayer 2.7 (com.google.android.exoplayer2): user agent and SDK level helpers.
package com.google.android.exoplayer2.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public final class Util {
    public static final int SDK_INT = Build.VERSION.SDK_INT;

    private Util() {
    }

    public static String getUserAgent(Context context, String applicationName) {
        String version;
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = "?";
        }
        // Unlike ExoPlayer's Util, this user agent has no Linux prefix and no ExoPlayerLib version
        // suffix.
        return applicationName + "/" + version + " (Android " + Build.VERSION.RELEASE + ")";
    }
}
