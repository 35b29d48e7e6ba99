package in.mpower.getactive.mapp.android.common.utils.communication;

import android.content.Context;
import android.content.Intent;

import in.mpower.getactive.mapp.android.common.utils.Assert;
import in.mpower.getactive.mapp.android.common.utils.GALogger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Class CommunicationHandler.
 */
public class CommunicationHandler {

    private final String LOG_TAG = CommunicationHandler.class.getName();

    /**
     * Module name to its interface. Registering the same name again replaces the earlier
     * interface.
     */
    private Map<String, CommunicationInterface> interfacesMap = new HashMap<String, CommunicationInterface>();

    /**
     * Data or action key to the name of the module that exposes it. If a second module registers
     * the same key, the key moves to that module.
     */
    private Map<String, String> dataKeysMap = new HashMap<String, String>();

    private Context context;


    /**
     * Gets the communication interface.
     *
     * @param moduleName the module name
     * @return the communication interface
     */
    public CommunicationInterface getCommunicationInterface(String moduleName) {
        return interfacesMap.get(moduleName);
    }


    /**
     * Instantiates a new communication handler.
     */

    private CommunicationHandler() {
        super();
    }

    /**
     * Gets the single instance of CommunicationHandler.
     *
     * @return single instance of CommunicationHandler
     */
    public static CommunicationHandler getInstance() {
        // Holder idiom: the instance is built when Loader is first initialised, which happens on
        // the first call here, and the JVM runs that initialisation once.
        return Loader.INSTANCE;
    }

    public void setContext(Context c) {
        this.context = c;
    }

    /**
     * Unregister communication interface.
     *
     * @param moduleName the module name
     * @param dataKeys   the data keys
     * @return true, if successful
     */
    public boolean unRegisterCommunicationInterface(String moduleName, List<String> dataKeys) {
        // Only the listed keys are removed. Keys the module registered but does not list here keep
        // pointing at its name.
        interfacesMap.remove(moduleName);
        for (String key : dataKeys) {
            dataKeysMap.remove(key);
        }
        return true;
    }

    /**
     * Registers the interface of a module and the data keys it exposes.
     *
     * @param i          the interface to register
     * @param moduleName the module name
     * @param dataKeys   the data keys
     * @return true, if successful
     */
    public boolean registerCommunicationInterface(CommunicationInterface i, String moduleName, List<String> dataKeys) {
        // A rejected registration leaves both maps unchanged.
        if (i == null) {
            GALogger.i(LOG_TAG, "No interface passed to register, skipping registration of interface");
            return false;
        }

        if (!Assert.isValid(moduleName)) {
            GALogger.i(LOG_TAG, "No module name given, skipping registration of interface");
            return false;
        }
        interfacesMap.put(moduleName, i);

        for (String key : dataKeys) {
            dataKeysMap.put(key, moduleName);
        }
        return true;
    }

    public boolean hasInterface(String alogId) {
        // False when nothing is registered or the name is absent.
        return Assert.isNonEmpty(interfacesMap) && interfacesMap.containsKey(alogId);
    }

    /**
     * Fetch data.
     *
     * @param dataKey the data key
     * @return the object
     */
    public Object fetchData(String dataKey) {
        return fetchData(dataKey, null);
    }


    /**
     * Fetch data.
     *
     * @param dataKey the data key
     * @param params  the params
     * @return the object
     */
    public Object fetchData(String dataKey, Map<String, Object> params) {

        if (!Assert.isValid(dataKey)) {
            GALogger.i(LOG_TAG, "Empty data key, returning null");
            return null;
        }

        // A key with no owning module gives null, the same as an empty key, so the return value
        // alone does not tell the two cases apart.
        if (!dataKeysMap.containsKey(dataKey)) {
            GALogger.i(LOG_TAG, "Data key not exposed, returning null");
            return null;
        }

        String moduleName = dataKeysMap.get(dataKey);
        return interfacesMap.get(moduleName).fetchData(dataKey, params);
    }


    /**
     * Fetch data async.
     *
     * @param dataKey  the data key
     * @param params   the params
     * @param callback the callback
     */
    public void fetchDataAsync(String dataKey, Map<String, Object> params, CommunicationCallback callback) {
        // Both rejections report -1 with null data to the callback. The callback may be null.
        if (!Assert.isValid(dataKey)) {
            GALogger.i(LOG_TAG, "Empty data key, returning null");
            if (callback != null)
                callback.done(-1, null);
            return;
        }

        if (!dataKeysMap.containsKey(dataKey)) {
            GALogger.i(LOG_TAG, "Data key not exposed, returning null");
            if (callback != null)
                callback.done(-1, null);
            return;
        }
        String moduleName = dataKeysMap.get(dataKey);
        // Here the callback goes to the module, which decides when done is called. The module's
        // return value is dropped.
        interfacesMap.get(moduleName).fetchData(dataKey, params, callback);
    }


    /**
     * Invokes navigation in the given module.
     *
     * @param dataKey  the data key
     * @param bundle   the bundle
     * @param fromView the from view
     */
    public void navigate(String dataKey, Intent bundle, Context fromView) {
        // Unknown keys are ignored without logging.
        if (dataKeysMap.containsKey(dataKey)) {
            String moduleName = dataKeysMap.get(dataKey);
            interfacesMap.get(moduleName).navigate(fromView, dataKey, bundle);
        }
    }

    /**
     * Performs an action in the module.
     *
     * @param actionKey the data key
     * @return true, if successful
     */
    public boolean performAction(String actionKey) {
        if (dataKeysMap.containsKey(actionKey)) {
            String moduleName = dataKeysMap.get(actionKey);
            return interfacesMap.get(moduleName).performAction(actionKey);
        }

        // Action keys share the data key table, so any key a module registered can be passed here.
        GALogger.warning(LOG_TAG, "No action named %s exists", actionKey);
        return false;
    }


    /**
     * Clears the data of all registered modules when a user logs out.
     *
     * @param whoLoggedIn the user who logged out
     * @return true
     */
    public boolean onUserLogout(String whoLoggedIn) {
        // Every registered module clears its data. Their clearData results are ignored and this
        // always returns true.
        for (String key : interfacesMap.keySet()) {
            interfacesMap.get(key).clearData();
        }
        GALogger.i("CommunicationHandler", "on user logout cleared data");
        return true;
    }

    /**
     * The Class Loader.
     */
    private static class Loader {

        /**
         * The Constant INSTANCE.
         */
        static volatile CommunicationHandler INSTANCE = new CommunicationHandler();
    }
}
