/*
 * Declares the Realm schema for the feed's three persisted classes and one shared configuration
 * for a Realm file named data.feed, which FeedListPersistence passes to its reads and writes.
 */
package in.mpower.getactive.mapp.android.feed.ui.model;

import io.realm.RealmConfiguration;
import io.realm.annotations.RealmModule;

@RealmModule(classes={FeedListPersistence.class, TribePersistence.class, UserPersistance.class }, library = true)
public class FeedRealmModule {

    public static final long SCHEMA_VERSION = 1;
    // A schema change needs SCHEMA_VERSION raised; when a migration is needed the stored file is
    // deleted instead of migrated, so the cached feed data is lost.
    private static RealmConfiguration realmConfig = new RealmConfiguration.Builder()
            .name("data.feed")
            .modules(new FeedRealmModule())
            .schemaVersion(SCHEMA_VERSION)
            .deleteRealmIfMigrationNeeded()
            .build();

    public static RealmConfiguration getRealmConfig() {
        return realmConfig;
    }
}
