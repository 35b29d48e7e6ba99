package in.mpower.getactive.mapp.android.chat.attachment;

import android.content.Context;
import android.widget.Toast;

/**
 * Tells the user why a chat attachment action (permission, file, network) could not be done.
 */
public class PermissionUtils {

    public static void showPermissionDeniedToast(Context context, String message) {
        if (context != null) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }
}
