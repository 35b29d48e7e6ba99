/*
 * Logout cleanup for rewards; it only delegates to RewardsRealmModule.clearData().
 */
package in.mpower.getactive.mapp.android.rewards;

import in.mpower.getactive.mapp.android.rewards.local_persistance.RewardsRealmModule;

public class StampUtils {

    public static void clearDataOnLogout(){
        RewardsRealmModule.clearData();
    }
}
