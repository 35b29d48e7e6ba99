/*
 * Declares the Realm module for the shared task, file-upload and date-time classes, and one
 * configuration for the data.common database. The configuration deletes the database whenever a
 * migration is needed. Raising SCHEMA_VERSION or changing those classes therefore wipes the stored
 * data instead of migrating it.
 */
package in.mpower.getactive.mapp.android.common.data;

import in.mpower.getactive.mapp.android.common.data.fileupload.FileUploadPersistence;
import in.mpower.getactive.mapp.android.common.data.task.TaskPersistence;
import in.mpower.getactive.mapp.android.common.date.DateTimeInfo;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.annotations.RealmModule;

@RealmModule(classes = {
        TaskPersistence.class,
        FileUploadPersistence.class,
        DateTimeInfo.class
}, library = true)
public class CommonRealmModule {

    public static final long SCHEMA_VERSION = 1;
    private static RealmConfiguration realmConfig = new RealmConfiguration.Builder()
            .name("data.common")
            .modules(new CommonRealmModule())
            .schemaVersion(SCHEMA_VERSION)
            .deleteRealmIfMigrationNeeded()
            .build();

    public static RealmConfiguration getRealmConfig() {
        return realmConfig;
    }

    // Deletes every object in that database in one transaction, then closes the instance.
    public static void clearData() {
        Realm realm = Realm.getInstance(getRealmConfig());
        realm.beginTransaction();
        realm.deleteAll();
        realm.commitTransaction();
        realm.close();
    }

}
