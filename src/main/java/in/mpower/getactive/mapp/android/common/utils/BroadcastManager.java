/*
 * Sends app-wide broadcasts through one static Context that setContext must supply first; until
 * then every sendBroadcast overload returns without sending.
 */
package in.mpower.getactive.mapp.android.common.utils;

import android.content.Context;
import android.content.Intent;

public class BroadcastManager {

    private static Context context;

    /**
     * Keeps the application context rather than the caller's, so the static field does not hold on
     * to a short-lived Activity; a null argument throws NullPointerException.
     */
    public static void setContext(Context context) {
        BroadcastManager.context = context.getApplicationContext();
    }

    public static void sendBroadcast(Intent intent) {
        if (context == null) {
            return;
        }
        context.sendBroadcast(intent);
    }

    public static void sendBroadcast(String action) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(action);
        context.sendBroadcast(intent);
    }

    /**
     * The flag is stored under an extra whose key is the action string itself.
     */
    public static void sendBroadcast(String action, Boolean value) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(action);
        intent.putExtra(action, value);
        context.sendBroadcast(intent);
    }

}
