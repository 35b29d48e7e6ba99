// Stand-in for Google Analytics (play-services-analytics): the served 8.4.0 links only against play-services 8.4.0
// internals and fails at run time beside 16.x; an analytics service, so plain: trackers keep the hits they're sent.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) instance = new GoogleAnalytics();
        return instance;
    }

    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
