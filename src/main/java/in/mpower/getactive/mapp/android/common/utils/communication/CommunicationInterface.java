package in.mpower.getactive.mapp.android.common.utils.communication;

import android.content.Context;
import android.content.Intent;

import java.util.Map;

/**
 * The Interface CommunicationInterface.
 */
public interface CommunicationInterface {

    /**
     * Fetch data.
     *
     * @param dataKey the data key
     * @param params  the params
     * @return the object
     */
    public Object fetchData(String dataKey, Map<String, Object> params);

    /**
     * Fetch data.
     *
     * @param dataKey  the data key
     * @param params   the params
     * @param callback the callback
     */
    public Object fetchData(String dataKey, Map<String, Object> params, final CommunicationCallback callback);


    /**
     * Navigate.
     *
     * @param fromView the from view
     * @param key      the key
     * @param bundle   the bundle
     */
    public void navigate(Context fromView, String key, Intent bundle);

    /**
     * Perform action.
     *
     * @param actionId the action id
     * @return true, if successful
     */
    public boolean performAction(String actionId);

    /**
     * Clears all cached data related to a module
     *
     * @return true, if successful
     */
    public boolean clearData();

    /**
     * The default gives null. T is picked by the caller's assignment with no check, so a module
     * overriding this must return the type its callers expect.
     */
    default <T> T getInterface() {
        return null;
    }

}
