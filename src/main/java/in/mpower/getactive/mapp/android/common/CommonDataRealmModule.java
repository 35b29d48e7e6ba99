/*
 * Declares a Realm library module holding FollowUpEventDetails, along with one shared
 * configuration for the file datacommon.common. clearData empties that file.
 */
package in.mpower.getactive.mapp.android.common;

import in.mpower.getactive.mapp.android.common.followUpEvent.FollowUpEventDetails;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.annotations.RealmModule;

@RealmModule(library = true, classes = {FollowUpEventDetails.class})
public class CommonDataRealmModule {

    public static final long SCHEMA_VERSION = 1L;
    // Built once when the class loads; after a schema change with a higher version,
    // deleteRealmIfMigrationNeeded deletes the stored data rather than migrating it.
    private static RealmConfiguration  realmConfig =
            new RealmConfiguration.Builder()
                    .name("datacommon.common")
                    .modules(new CommonDataRealmModule())
                    .schemaVersion(SCHEMA_VERSION)
                    .deleteRealmIfMigrationNeeded()
                    .build();

    public static RealmConfiguration getRealmConfig(){
        return realmConfig;
    }
    public static void clearData(){
        // deleteAll runs inside a write transaction and removes every object in this Realm; close
        // then releases the instance opened here.
        Realm dataRealm = Realm.getInstance(CommonDataRealmModule.getRealmConfig());
        dataRealm.beginTransaction();
        dataRealm.deleteAll();
        dataRealm.commitTransaction();
        dataRealm.close();
    }
}
