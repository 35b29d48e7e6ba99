/*
 * Handles Firebase instance ID refreshes by passing the new FCM token to FCMTokenManager, which
 * re-registers it with the backend. getToken gives other classes the current token.
 */
package in.mpower.getactive.mapp.android.common.fcmTokenManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import in.mpower.getactive.mapp.android.common.utils.GALogger;

public class FCMInstanceIDService extends FirebaseInstanceIdService {
    private static String LOG_TAG = "FCMInstanceIDService";

    @Override
    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        GALogger.info(LOG_TAG, "FCM Token refreshed");

        // getInstance(Context) builds a new manager from the application context before the token
        // is registered.
        FCMTokenManager.getInstance(getApplicationContext()).handleRefreshToken(refreshedToken);
    }

    public static String getToken() {
        return FirebaseInstanceId.getInstance().getToken();
    }
}
