/*
 * Declares a library Realm module limited to LeaderboardPersistence. Its configuration is built
 * once, when the class loads, and stores that class in the Realm file data.lb.realm.
 */
package in.mpower.getactive.mapp.android.leaderboard.newLB.di;

import in.mpower.getactive.mapp.android.leaderboard.newLB.model.LeaderboardPersistence;

import io.realm.RealmConfiguration;
import io.realm.annotations.RealmModule;

@RealmModule(library = true, classes = {LeaderboardPersistence.class})
public class LBRealmModule {

    private static RealmConfiguration realmConfig =
            new RealmConfiguration.Builder()
                    .name("data.lb.realm")
                    .modules(new LBRealmModule())
                    .build();

    public static RealmConfiguration getRealmConfig() {
        return realmConfig;
    }


}
