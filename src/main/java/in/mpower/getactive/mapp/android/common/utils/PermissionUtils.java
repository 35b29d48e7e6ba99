package in.mpower.getactive.mapp.android.common.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * Tells the user why an action that needs a permission (or a file) could not be done.
 */
public class PermissionUtils {

    public static void showPermissionDeniedToast(Context context, String message) {
        if (context != null) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }
}
