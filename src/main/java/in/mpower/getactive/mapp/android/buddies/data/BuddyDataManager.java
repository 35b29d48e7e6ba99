/*
 * Keeps one process-wide BuddyDataImpl behind a lazily created singleton manager. Each getInstance
 * call runs init, which creates and initializes the data object only while none exists and then
 * starts a background thread that runs BuddyUtils.saveBuddyRejections and saveBuddyInvites.
 * shutDown destroys and clears that object, so the next getInstance builds a fresh one and repeats
 * the saves.
 */
package in.mpower.getactive.mapp.android.buddies.data;

import in.mpower.getactive.mapp.android.buddies.BuddyUtils;
import in.mpower.getactive.mapp.android.common.data.DataManager;
import in.mpower.getactive.mapp.android.common.data.RefreshPolicy;

public class BuddyDataManager extends DataManager {

    private static BuddyData buddyDataImpl;

    private BuddyDataManager() {
    }

    private static class Loader {
        /**
         * Created when Loader is first touched, on the first getInstance call; the manager itself
         * outlives shutDown.
         */
        static volatile BuddyDataManager INSTANCE = new BuddyDataManager();
    }

    public static BuddyDataManager getInstance() {
        init();
        return Loader.INSTANCE;
    }

    private static synchronized void init() {
        if (buddyDataImpl == null) {
            buddyDataImpl = new BuddyDataImpl();
            buddyDataImpl.initialize();

            new Thread(new Runnable() {

                @Override
                public void run() {
                    BuddyUtils.saveBuddyRejections();
                    BuddyUtils.saveBuddyInvites();
                }
            }).start();
        }
    }

    public boolean isReady() {
        return buddyDataImpl != null && buddyDataImpl.isReady();
    }

    public BuddyData getData(RefreshPolicy<BuddyData> policy) {
        return getDataInternal(buddyDataImpl, policy).getAvailableData();
    }

    public static boolean shutDown() {

        if (buddyDataImpl != null) {
            buddyDataImpl.destroy();
            buddyDataImpl = null;

        }
        return true;
    }


}
