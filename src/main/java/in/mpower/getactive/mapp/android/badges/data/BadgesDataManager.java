package in.mpower.getactive.mapp.android.badges.data;

import in.mpower.getactive.mapp.android.common.data.DataManager;
import in.mpower.getactive.mapp.android.common.data.RefreshPolicy;

/**
 * Singleton implementation to handle and coordinate the
 * retrieval and processing of the badge-data
 */
public class BadgesDataManager extends DataManager {

    private static BadgesData badgesDataImpl;

    // Making the constructor private ensures singleton behavior.
    private BadgesDataManager() {
    }
    /**
     * Class injected "lazily" when user invokes any function
     */
    private static class Loader {

        /**
         * The holder class is loaded on the first getInstance call, so the JVM creates INSTANCE
         * once, at that point.
         */
        static volatile BadgesDataManager INSTANCE = new BadgesDataManager();
    }

    /**
     * badgesDataImpl is static and separate from INSTANCE. After shutDown, the next getInstance
     * builds and initializes a fresh one.
     */
    private static synchronized void init() {
        if (badgesDataImpl == null) {
            // Using a simple lazy-init
            badgesDataImpl = new BadgesDataImpl();
            badgesDataImpl.initialize();
        }
    }

    public static BadgesDataManager getInstance() {
        init();
        return Loader.INSTANCE;
    }

    public boolean isReady() {
        return (badgesDataImpl != null && badgesDataImpl.isReady());
    }

    /**
     * badgesDataImpl is null before getInstance has run and after shutDown.
     */
    public BadgesData getData(RefreshPolicy<BadgesData> refreshPolicy) {
        return getDataInternal(
                badgesDataImpl, refreshPolicy).getAvailableData();
    }

    /**
     * Always returns true, whether or not there was anything to destroy.
     */
    public static boolean shutDown() {
        if (badgesDataImpl != null) {
            badgesDataImpl.destroy();
            badgesDataImpl = null;
        }
        return true;
    }
}
