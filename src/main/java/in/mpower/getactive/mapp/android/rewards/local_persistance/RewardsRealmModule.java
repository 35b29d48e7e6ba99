/*
 * Declares a library Realm module covering four rewards model classes, a single shared
 * configuration for the realm file "data.rewards", and a method that removes all stored rewards
 * data.
 */
package in.mpower.getactive.mapp.android.rewards.local_persistance;

import in.mpower.getactive.mapp.android.rewards.model.ChallengeExpiredTasksDialogDisplayStatus;
import in.mpower.getactive.mapp.android.rewards.model.ExpiredTaskDialogDisplayStatus;
import in.mpower.getactive.mapp.android.rewards.model.StampInfo;
import in.mpower.getactive.mapp.android.rewards.model.event.UserEventResponse;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.annotations.RealmModule;

@RealmModule(
        library = true,
        classes = {StampInfo.class, UserEventResponse.class, ChallengeExpiredTasksDialogDisplayStatus.class, ExpiredTaskDialogDisplayStatus.class})
public class RewardsRealmModule {

    // When the stored schema does not match these classes, deleteRealmIfMigrationNeeded makes
    // Realm delete the file and its data rather than migrate it.
    public static final long SCHEMA_VERSION = 2;

    // Built once when the class is loaded and shared by every caller of getRealmConfig.
    private static RealmConfiguration realmConfig =
            new RealmConfiguration.Builder()
                    .name("data.rewards")
                    .modules(new RewardsRealmModule())
                    .schemaVersion(SCHEMA_VERSION)
                    .deleteRealmIfMigrationNeeded()
                    .build();

    public static RealmConfiguration getRealmConfig() {
        return realmConfig;
    }

    // Deletes every object of this module's classes in one transaction on the calling thread, then
    // closes the instance it opened.
    public static void clearData() {
        final Realm realmInstance = Realm.getInstance(getRealmConfig());
        realmInstance.beginTransaction();
        realmInstance.deleteAll();
        realmInstance.commitTransaction();
        realmInstance.close();
    }
}
