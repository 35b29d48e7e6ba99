/*
 * Singleton giving access to one shared NotificationDataImpl. Every getInstance call runs the
 * synchronized init, which creates and initializes the implementation only while none exists. The
 * holder class Loader creates the manager instance lazily. shutDown destroys the implementation
 * and clears it, so the next getInstance builds a fresh one. getData hands the shared
 * implementation to DataManager.getDataInternal with the caller's refresh policy.
 */
package in.mpower.getactive.mapp.android.notification.data;

import in.mpower.getactive.mapp.android.common.data.DataManager;
import in.mpower.getactive.mapp.android.common.data.RefreshPolicy;

public class NotificationDataManager extends DataManager
{
    private static NotificationData notifDataImpl;

    private NotificationDataManager(){}

    private static class Loader
    {
        static volatile NotificationDataManager INSTANCE = new NotificationDataManager();
    }

    public static NotificationDataManager getInstance()
    {
        init();
        return Loader.INSTANCE;
    }


    private static synchronized void init()
    {
        if(notifDataImpl == null)
        {
            notifDataImpl = new NotificationDataImpl();
            notifDataImpl.initialize();
        }
    }

    public boolean isReady()
    {
        return notifDataImpl != null && notifDataImpl.isReady();
    }

    public NotificationData getData(RefreshPolicy<NotificationData> rp)
    {
        return getDataInternal(notifDataImpl, rp).getAvailableData();
    }

    /**
     * Always returns true, including when nothing was initialized.
     */
    public static boolean shutDown()
    {
        if(notifDataImpl != null){
            notifDataImpl.destroy();
            notifDataImpl = null;
        }
        return true;
    }
}
