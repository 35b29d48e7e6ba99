/*
 * Declares a Realm library module holding only SurveyPersistence, one shared configuration for the
 * survey.realm file, and a helper that empties that file.
 */
package in.mpower.getactive.mapp.android.survey.ui;

import in.mpower.getactive.mapp.android.survey.ui.model.SurveyPersistence;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.annotations.RealmModule;

@RealmModule(classes = {SurveyPersistence.class}, library = true)
public class SurveyRealmModule {
    public static final long SCHEMA_VERSION = 1L;

    // Built once when the class loads. With deleteRealmIfMigrationNeeded and no migration given,
    // raising SCHEMA_VERSION after a schema change deletes the file and its stored surveys.
    private static RealmConfiguration realmConfig = new RealmConfiguration.Builder()
            .name("survey.realm")
            .modules(new SurveyRealmModule())
            .schemaVersion(SCHEMA_VERSION)
            .deleteRealmIfMigrationNeeded()
            .build();

    public static RealmConfiguration getRealmConfig() {
        return realmConfig;
    }

    public static void clearData() {
        // Opens an instance on the calling thread, deletes every object in one transaction, then
        // closes the instance.
        Realm realm = Realm.getInstance(SurveyRealmModule.getRealmConfig());
        realm.beginTransaction();
        realm.deleteAll();
        realm.commitTransaction();
        realm.close();
    }
}
