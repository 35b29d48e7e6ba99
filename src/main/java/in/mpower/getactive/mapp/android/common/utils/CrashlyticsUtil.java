/*
 * Forwards a key-value tag to Crashlytics unless Constants.isCrashlyticsEnabled is false.
 */
package in.mpower.getactive.mapp.android.common.utils;

import com.crashlytics.android.Crashlytics;

public class CrashlyticsUtil {
    public static void addCrashlyticsTag(String key, String value) {
        if (! Constants.isCrashlyticsEnabled) {
            return;
        }
        Crashlytics.setString(key, value);
    }
}
