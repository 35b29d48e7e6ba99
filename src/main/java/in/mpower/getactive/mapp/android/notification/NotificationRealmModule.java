/*
 * Declares a library Realm module holding only Notification, plus one shared configuration for the
 * file notification.realm. Every notification read and write uses this configuration. A schema
 * mismatch deletes the file instead of migrating it. clearData wipes every object in one
 * transaction.
 */
package in.mpower.getactive.mapp.android.notification;

import in.mpower.getactive.mapp.android.notification.WithPagination.Notification;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.annotations.RealmModule;

@RealmModule(classes = {Notification.class}, library = true)
public class NotificationRealmModule {
    // Because of deleteRealmIfMigrationNeeded, raising this version discards stored notifications
    // rather than migrating them.
    public static final long SCHEMA_VERSION = 1;
    private static RealmConfiguration realmConfig = new RealmConfiguration.Builder()
            .name("notification.realm")
            .modules(new NotificationRealmModule())
            .schemaVersion(SCHEMA_VERSION)
            .deleteRealmIfMigrationNeeded()
            .build();


    public static RealmConfiguration getRealmConfig() {
        return realmConfig;
    }

    public static void clearData() {
        // Opens its own instance and closes it after the commit, so callers need no open Realm.
        Realm realm = Realm.getInstance(getRealmConfig());
        realm.beginTransaction();
        realm.deleteAll();
        realm.commitTransaction();
        realm.close();
    }
}
