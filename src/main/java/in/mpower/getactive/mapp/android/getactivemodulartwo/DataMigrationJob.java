/*
 * Performs a one-time migration of JSON entries inside the "ga_data_local_store_v2" store from
 * older keys to newer ones. The old profile entry acts as the trigger: when it is present, it is
 * copied to the new key and removed, and only then do the other steps run. Those steps rewrite the
 * auth entry, drop data tags, split one combined entry into notification and badge entries, and
 * merge three trek entries into one. Because the trigger is removed on the first pass, later calls
 * return early.
 */
package in.mpower.getactive.mapp.android.getactivemodulartwo;

import android.content.Context;

import in.mpower.getactive.mapp.android.badges.data.JBadgesData;
import in.mpower.getactive.mapp.android.common.data.DataStoreManager;
import in.mpower.getactive.mapp.android.common.profile.JProfile;
import in.mpower.getactive.mapp.android.common.utils.GALogger;
import in.mpower.getactive.mapp.android.common.utils.json.DataAdapterException;
import in.mpower.getactive.mapp.android.common.utils.json.JSONAdapter;
import in.mpower.getactive.mapp.android.events.data.JGroupTrekSet;
import in.mpower.getactive.mapp.android.notification.data.JNotificationData;

final class DataMigrationJob {

    public static void dataTransferJob(Context context) {
        boolean shouldTransferData = false;
        //Get json data for given property by the key
        String dataKey = "ga_data_local_store_v2";
        DataStoreManager.StoredItem item;
        // Reads the profile from its old key, "ga_local_store_key_pofile", so it can be saved
        // under "ga_local_store_key_profile".
        item = DataStoreManager.getFromFile(dataKey, "ga_local_store_key_pofile");
        if (item != null && item.getData() != null) {
            String jsonData = (String) item.getData();
            JProfile jProfile = null;
            try {
                // The profile is parsed and serialised again before saving, so only fields that
                // JProfile maps are kept.
                jProfile = JSONAdapter.toObject(jsonData, JProfile.class);
                if (jProfile != null)
                    DataStoreManager.saveToFile(dataKey, "ga_local_store_key_profile", JSONAdapter.toJSON(jProfile));
            } catch (DataAdapterException e) {
                e.printStackTrace();
            }
            // The old key is removed even if parsing failed, so a bad profile is dropped and the
            // rest of the migration still runs.
            DataStoreManager.removeFromFile(dataKey, "ga_local_store_key_pofile");
            GALogger.info("GetActive", "Profile data moved...");
            shouldTransferData = true;
        }

        // With no old profile there is nothing to migrate, and every later step is skipped.
        if (!shouldTransferData)
            return;

        //Now move the authentication data to standard file
        item = DataStoreManager.getFromFile(context.getString(R.string.authPref), context.getString(R.string.authPref));
        if (item != null && item.getData() != null) {
            String authData = (String) item.getData();
            // A plain text replace renames every occurrence of the JSON key "_data" to "data",
            // wherever it is nested.
            authData = authData.replace("\"_data\":", "\"data\":");
            DataStoreManager.saveToFile(context.getString(R.string.authPref), context.getString(R.string.authPref), authData);
        }

        //Remove the data tags
        DataStoreManager.removeFromFile(dataKey, "ga_local_store_key_datatags");

        //Now move the badges and notification data
        item = DataStoreManager.getFromFile(dataKey, "ga_local_store_key_rwrdnotif");
        if (item != null && item.getData() != null) {
            String jData = (String) item.getData();
            try {
                // The same JSON is parsed twice, once as notification data and once as badge data,
                // and each result is saved under its own key.
                JNotificationData notificationData = JSONAdapter.toObject(jData, JNotificationData.class);
                if (notificationData != null)
                    DataStoreManager.saveToFile(dataKey, "ga_local_store_key_notif", JSONAdapter.toJSON(notificationData));
                JBadgesData badgesData = JSONAdapter.toObject(jData, JBadgesData.class);
                if (badgesData != null) {
                    GALogger.info("GetActive", JSONAdapter.toJSON(badgesData));
                    DataStoreManager.saveToFile(dataKey, "ga_local_store_key_badges", JSONAdapter.toJSON(badgesData));
                }
            } catch (DataAdapterException e) {
                e.printStackTrace();
            }
            // The combined entry is removed even if either parse threw; a throw in the first parse
            // also skips the badge save.
            DataStoreManager.removeFromFile(dataKey, "ga_local_store_key_rwrdnotif");
        }

        //Merge data of three json groups into one
        item = DataStoreManager.getFromFile(dataKey, "ga_local_store_key_grouptrekdata");
        if (item != null && item.getData() != null) {
            String jData = (String) item.getData();
            try {
                // The existing group trek entry is the base, and an unparseable one becomes an
                // empty set so the merge still saves.
                JGroupTrekSet jGroupTrekSet = JSONAdapter.toObject(jData, JGroupTrekSet.class);
                if (jGroupTrekSet == null)
                    jGroupTrekSet = new JGroupTrekSet();
                boolean userTrekMoved = false;
                item = DataStoreManager.getFromFile(dataKey, "ga_local_store_key_usrtrekdata");
                if (item != null && item.getData() != null) {
                    JGroupTrekSet jGroupTrekSet1 = JSONAdapter.toObject(item.getData().toString(), JGroupTrekSet.class);
                    if (jGroupTrekSet1 != null) {
                        // User trek data replaces the base's treks and trek routes.
                        jGroupTrekSet.setTreks(jGroupTrekSet1.getTreks());
                        jGroupTrekSet.setTrekroutes(jGroupTrekSet1.getTrekroutes());
                    }
                    // Set whenever the user trek entry exists, even if it parsed to null, so that
                    // entry is removed after the save.
                    userTrekMoved = true;
                }

                item = DataStoreManager.getFromFile(dataKey, "ga_local_store_key_bountyhunterdata");
                if (item != null && item.getData() != null) {
                    JGroupTrekSet jGroupTrekSet1 = JSONAdapter.toObject(item.getData().toString(), JGroupTrekSet.class);
                    if (jGroupTrekSet1 != null)
                        jGroupTrekSet.setBhInfo(jGroupTrekSet1.getBhInfo());
                    // The bounty hunter entry is removed right after it is read, before the merged
                    // save, so it is gone even if the save step later throws.
                    DataStoreManager.removeFromFile(dataKey, "ga_local_store_key_bountyhunterdata");
                }

                // Writes the merged set back under the group trek key; the user trek entry is
                // removed only after this write.
                DataStoreManager.saveToFile(dataKey, "ga_local_store_key_grouptrekdata", JSONAdapter.toJSON(jGroupTrekSet));
                if (userTrekMoved)
                    DataStoreManager.removeFromFile(dataKey, "ga_local_store_key_usrtrekdata");
            } catch (DataAdapterException e) {
                e.printStackTrace();
            }
        }
    }
}
