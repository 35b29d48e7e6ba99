/*
 * On logout, clears stored activity data by delegating to ActivityRealmModule.clearData.
 */
package in.mpower.getactive.mapp.android.activity.data;

import in.mpower.getactive.mapp.android.activity.RealmModule.ActivityRealmModule;

public class ActivityUtils {

    public static void clearDataOnLogout() {
        ActivityRealmModule.clearData();
    }
}
