/*
 * Realm schema migration: when the stored database is older than version 3, it looks up the
 * FeedFile class in the schema.
 */
package in.mpower.getactive.mapp.android.feed.ui.attachment;

import io.realm.DynamicRealm;
import io.realm.RealmMigration;
import io.realm.RealmSchema;

public class NewRealmMigration implements RealmMigration {
    @Override
    public void migrate(DynamicRealm dynamicRealm, long oldVersion, long newVersion) {
        final RealmSchema schema = dynamicRealm.getSchema();

        if(oldVersion<3){
            schema.get("FeedFile");
        }
    }
}
