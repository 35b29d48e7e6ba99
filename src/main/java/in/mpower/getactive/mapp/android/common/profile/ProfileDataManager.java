/*
 * Singleton access to the user profile data: getInstance lazily creates and initializes one
 * UserProfileDataImpl, getData serves it through DataManager's refresh-policy handling, and
 * shutDown destroys it. Because getInstance re-runs init every time, a call after shutDown builds
 * a fresh implementation.
 */
package in.mpower.getactive.mapp.android.common.profile;

import in.mpower.getactive.mapp.android.common.data.DataManager;
import in.mpower.getactive.mapp.android.common.data.RefreshPolicy;

public class ProfileDataManager extends DataManager {
    private static UserProfile updImpl;

    private ProfileDataManager() {}

    private static synchronized void init() {

        if ( updImpl == null ) {
            // by default we create new user profile data implementation
            updImpl = new UserProfileDataImpl();

            // initialize default user data onetime load it into memory
            updImpl.initialize();
        }
    }

    public static ProfileDataManager getInstance() {
        init();
        return Loader.INSTANCE;
    }

    public boolean isReady() {
        return updImpl != null && updImpl.isReady();
    }

    public UserProfile getData(RefreshPolicy<UserProfile> op) {
        if ( op == null ) {
            op = new RefreshPolicy.Builder<UserProfile>()
                    .withRefreshIfOlderThan( 5 * 60 * 1000 ).build();
        }

        // A null policy becomes a five-minute refresh threshold with no callback.
        return getDataInternal( updImpl, op ).getAvailableData();
    }

    public static boolean shutDown() {
        if ( updImpl != null ) {
            updImpl.destroy();
            updImpl = null;
        }
        return true;
    }

    /**
     * Holder class: INSTANCE is created when Loader is first used, which JVM class initialization
     * makes thread-safe; shutDown never replaces it.
     */
    private static class Loader {
        static volatile ProfileDataManager INSTANCE = new ProfileDataManager();
    }
}
