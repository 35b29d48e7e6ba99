/*
 * Opens the Fitbit OAuth2 authorization page in a Custom Tab so the user can sign in and grant
 * access. The URL is built from fixed query-parameter constants. It asks for an authorization code
 * and the activity, sleep and profile scopes, forces a login prompt, and redirects back to the
 * app's getactive scheme.
 */
package in.mpower.getactive.mapp.android.activity.device.nonble.fitbit;

import android.app.Activity;
import android.net.Uri;
import android.support.customtabs.CustomTabsIntent;

public class FitbitAuth {
    private static final String RESPONSE_TYPE = "response_type=code";
    private static final String SCOPES = "&scope=activity sleep profile";
    private static final String CLIENT_ID = "&client_id=YOUR_CLIENT_ID";
    private static final String REDIRECT_URI = "&redirect_uri=getactive://fitbitauth";
    private static final String FORCE_PROMPT = "&prompt=login";
    private static final String AUTHORIZE_URL = "https://www.fitbit.com/oauth2/authorize?";
    private final Activity _activity;

    public FitbitAuth(Activity activity) {
        _activity = activity;
    }

    public void start() {
        CustomTabsIntent.Builder intentBuilder = new CustomTabsIntent.Builder();
        intentBuilder.setStartAnimations(_activity, android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        intentBuilder.setExitAnimations(_activity, android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        CustomTabsIntent customTabsIntent = intentBuilder.build();
        customTabsIntent.launchUrl(_activity, Uri.parse(getAuthorizationURL()));
    }

    private String getAuthorizationURL() {
        // AUTHORIZE_URL ends in "?" and only RESPONSE_TYPE lacks a leading "&", so it must come
        // first; each later constant carries its own separator.
        return (AUTHORIZE_URL + RESPONSE_TYPE + SCOPES + CLIENT_ID + REDIRECT_URI + FORCE_PROMPT);
    }
}
