package in.mpower.getactive.mapp.android.utils;

import android.app.Activity;
import android.view.View;

/**
 * Utility to find the next unused Id in a given Activity.
 * 
 */
public class IdGenerator {
    public static int findId(Activity act, int startFrom) {
        View v = null;
        int id = startFrom;

        while ((v = act.findViewById(id)) != null) {
            id++;

            // Ids wrap from 0x00FFFFFF back to 1, so a search that passes the top keeps to
            // 1..0x00FFFFFF.
            if (id > 0x00FFFFFF) {
                // The minimum user id should always be available.
                id = 0x00000001;
            }
        }

        return id;
    }
}
