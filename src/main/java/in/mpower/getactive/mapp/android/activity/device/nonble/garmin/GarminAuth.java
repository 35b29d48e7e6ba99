/*
 * Opens a caller-supplied Garmin authorization URL in a Custom Tab, with slide animations on entry
 * and exit. Nothing is assembled here, so the caller must pass a complete URL.
 */
package in.mpower.getactive.mapp.android.activity.device.nonble.garmin;

import android.app.Activity;
import android.net.Uri;
import android.support.customtabs.CustomTabsIntent;

public class GarminAuth {
    private final Activity _activity;
    private final String url;

    public GarminAuth(Activity activity, String url) {
        _activity = activity;
        this.url = url;
    }

    public void start() {
        CustomTabsIntent.Builder intentBuilder = new CustomTabsIntent.Builder();
        intentBuilder.setStartAnimations(_activity, android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        intentBuilder.setExitAnimations(_activity, android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        CustomTabsIntent customTabsIntent = intentBuilder.build();
        customTabsIntent.launchUrl(_activity, Uri.parse(getAuthorizationURL()));
    }

    /**
     * Returns the constructor's URL unchanged.
     */
    private String getAuthorizationURL() {
        return url;
    }
}
