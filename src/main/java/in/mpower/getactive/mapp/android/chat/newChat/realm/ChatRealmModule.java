/*
 * Builds the single Realm configuration shared by the two chat persistence classes, stored in a
 * file named chat.realm.
 */
package in.mpower.getactive.mapp.android.chat.newChat.realm;

import io.realm.RealmConfiguration;
import io.realm.annotations.RealmModule;

@RealmModule(classes = {ChatFilePersistence.class, ChatExpertPersistence.class}, library = true)
public class ChatRealmModule {

    // If the stored schema no longer matches these classes, the file is deleted rather than
    // migrated, and all saved file and expert records are lost.
    private static RealmConfiguration realmConfig = new RealmConfiguration.Builder()
            .name("chat.realm")
            .modules(new ChatRealmModule())
            .schemaVersion(4)
            .deleteRealmIfMigrationNeeded()
            .build();

    public static RealmConfiguration getRealmConfig() {
        return realmConfig;
    }
}
