/*
 * Holds one process-wide EventsDataImpl behind a lazily created singleton manager. getInstance
 * creates and initializes the data object on first use, or again after shutDown cleared it.
 * getData hands it to the inherited getDataInternal with the caller's refresh policy.
 */
package in.mpower.getactive.mapp.android.events.data;

import in.mpower.getactive.mapp.android.common.data.DataManager;
import in.mpower.getactive.mapp.android.common.data.DataStoreManager;
import in.mpower.getactive.mapp.android.common.data.RefreshPolicy;

public class EventsDataManager extends DataManager {
    private static EventsData eventsDataImpl;
    
    private static class Loader {
        static volatile EventsDataManager INSTANCE = new EventsDataManager();
    }

    private EventsDataManager() {
        
    }

    public static EventsDataManager getInstance() {
        init();
        return Loader.INSTANCE;
    }

    /**
     * Synchronized so concurrent first calls create and initialize only one EventsDataImpl.
     */
    private static synchronized void init() {
        if (eventsDataImpl == null) {
            eventsDataImpl = new EventsDataImpl();
            eventsDataImpl.initialize();
        }
    }

    public boolean isReady() {
        return eventsDataImpl != null && eventsDataImpl.isReady();
    }

    public EventsData getData(RefreshPolicy<EventsData> policy) {
        return getDataInternal(eventsDataImpl, policy).getAvailableData();
    }

    /**
     * Destroys and drops the data object, so isReady reports false until the next getInstance
     * recreates it; the result is true in every case.
     */
    public static boolean shutDown() {
        if (eventsDataImpl != null) {
            eventsDataImpl.destroy();
            eventsDataImpl = null;

            DataStoreManager.clearFileData("SURVEY_PREF");
        }
        return true;
    }
}
