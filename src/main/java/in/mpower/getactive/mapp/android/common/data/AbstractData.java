/*
 * Caches one value of type T in memory, keeps it as JSON under a per-subclass key in a local
 * store, and refreshes it through DataDownloadManager. initialize reads the stored copy and starts
 * a refresh only when nothing could be read. refresh builds a download request carrying cache
 * tags, and the download result is then either saved and merged or reported as a failure to each
 * queued Callback. In this class the refresh flag, the start time and the callback list change
 * only under _refreshLock, which refreshInternal and onDataDownloadResult share.
 */
package in.mpower.getactive.mapp.android.common.data;

import in.mpower.getactive.mapp.android.common.utils.Assert;
import in.mpower.getactive.mapp.android.common.utils.ElapsedTime;
import in.mpower.getactive.mapp.android.common.utils.GALogger;
import in.mpower.getactive.mapp.android.common.utils.json.DataAdapterException;
import in.mpower.getactive.mapp.android.common.utils.json.JSONAdapter;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * T is the stored JSON-mapped value and S is the type handed to callbacks. Callbacks receive this
 * object cast to S, so a subclass is expected to be an S.
 */
public abstract class AbstractData<T, S> implements Data<S> {

    private static final boolean LOCK_ENABLED = false;
    private final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();

    private static final String LOG_TAG   = "DataObject";

    protected static final String DEFAULT_LOCAL_STORE_NAME   = "ga_data_local_store_v2";

    /**
     * A wrapper whose get() returns null counts as cleared, and reloadDataFromLocal leaves one
     * when the store held nothing. In that state getDataFromReference rereads the store on every
     * call.
     */
    protected AbstractData<T,S>.MySoftReference<T> _data  = null;
    protected boolean                              _isReady = false;

    // last ref time - time at which this object was successfully refreshed.
    // If a refresh is in progress, then time at which it was refreshed last.
    protected long _lastRefreshed    = -1;

    private   DataTags     _dataTags = null;

    /**
     * Monitor for _refreshing, _refreshStart and _refreshCallbacks. _refreshStart is -1 unless a
     * request has been queued and no result has come back yet.
     */
    protected Object _refreshLock     = new Object();
    protected boolean _refreshing     = false;
    protected long    _refreshStart   = -1;
    /**
     * Each callback here hears the next download result once and is then dropped.
     */
    protected List<Callback<S>> _refreshCallbacks = new ArrayList<>();

    protected boolean _isDestroyed    = false;

    protected DataDownloadManager.Callback _dlmCallback = new DataDownloadManager.Callback() {
        @Override
        public void handleResult(DataDownloadManager.DownloadStatus downloadStatus) {
            onDataDownloadResult(downloadStatus);
        }
    };

    /**
     * Marks the object ready after the first refresh, whether it succeeded or failed. isReady
     * therefore means an initial attempt has finished, not that data exists.
     */
    protected Callback<S> _initialDataRefreshCallback = new Callback<S>() {
        @Override
        public void onData(S data, long reftime) {
            _isReady = true;
        }
        @Override
        public void onRefreshFail(int errorCode, S data, long refTime) {
            _isReady = true;
        }

        @Override
        public void onRefreshProgress(int progressPercent) {
            // Ignore this
        }
    };


    /**
     * _dirty is set by markDirty or by an unreadable stored copy, and is cleared by each
     * successful download. _doRefreshOnInit turns false once initialize has started a refresh.
     */
    protected boolean _dirty = false;
    protected boolean _doRefreshOnInit = true;

    // Properties of the derived classes
    protected abstract String     getLocalStoreKeyName();
    protected abstract Type       getDataType();
    protected abstract String[]   getCTagNames();
    protected abstract DataDownloadManager.DownloadRequest createDownloadRequest(Map<String, String> ctags);

    protected void lockRead() {
    }

    protected void unlockRead() {
    }

    protected void lockWrite() {
    }

    protected void unlockWrite() {
    }

    /**
     * Results that arrive after destroy are ignored. A success that carries no data is treated as
     * a failure with code 500, so callbacks get onRefreshFail(500, ...) instead of onData.
     */
    protected void onDataDownloadResult(DataDownloadManager.DownloadStatus result) {
        if (_isDestroyed) {
            return;
        }

        synchronized (_refreshLock) {
            if (result.isSuccess() && result.data != null) {
                onDataDownloadResultSuccess(result, (T) result.data);
            } else {
                int responseCode = result.responseCode;
                if (result.isSuccess()) {
                    // Something unexpected- data was not sent
                    responseCode = 500;
                }
                onDataDownloadResultFail(result, responseCode);
            }

            // This runs under the same lock as refreshInternal. A callback queued after this point
            // therefore waits for the next download instead of being cleared without hearing a
            // result.
            clearRefreshVars();
        }
    }

    /**
     * The value is saved before callbacks run, so they read the new value. _lastRefreshed is
     * stamped again after the callbacks, slightly later than the stamp saveData sets.
     */
    protected void onDataDownloadResultSuccess(DataDownloadManager.DownloadStatus downloadStatus, T data) {
        saveData(data);
        _dirty = false;

        for (Callback<S> cb : _refreshCallbacks) {
            cb.onData((S)this, System.currentTimeMillis());
        }
        _lastRefreshed = System.currentTimeMillis();
    }

    protected void onDataDownloadResultFail(DataDownloadManager.DownloadStatus downloadStatus, int status) {
        for (Callback<S> cb : _refreshCallbacks) {
            // Callbacks get the previous refresh time, which is -1 if the object has never
            // refreshed.
            cb.onRefreshFail(status, (S) this, lastRefreshed());
        }
    }

    @Override
    public void markDirty() {
        this._dirty = true;
    }

    @Override
    public boolean isMarkedDirty() {
        return this._dirty;
    }

    @Override
    public long lastRefreshed() {
        return this._lastRefreshed;
    }

    /**
     * Sets _isDestroyed so that later download results are ignored. It then deletes the stored
     * copy and drops the in-memory value.
     */
    @Override
    public void destroy() {
        lockWrite();
        GALogger.info(LOG_TAG, "destroying %s", getName());

        _isDestroyed = true;

        try {
            removeObjectFromLocal(getLocalStoreKeyName());
            this._data = null;
            this._isReady = false;
        } finally {
            unlockWrite();
        }
    }

    @Override
    public boolean initialize() {
        return initialize(true);
    }

    /**
     * With readFromCache true, the shared DataTags are fetched now so that refresh can send cache
     * tags. With false, _dataTags keeps its earlier value, which is null on a first call, so that
     * refresh sends no tags.
     */
    @Override
    public boolean initialize(boolean readFromCache) {

        if (readFromCache) {
            _dataTags = DataTagsManager.getInstance().getData(null);
        }

        // The store is read only while _doRefreshOnInit holds. After an initialize that started a
        // refresh, later calls skip the store and only mark the object ready.
        if (_doRefreshOnInit && !reloadDataFromLocal()) {
            refresh(_initialDataRefreshCallback);
            _doRefreshOnInit = false;
        } else {
            // No initial refresh needed; mark as ready right away
            _initialDataRefreshCallback.onData((S)this, _lastRefreshed);
        }

        return true;
    }

    /**
     * Returns true only when the store yields a value. On a parse failure it deletes the stored
     * entry through destroy, resets _isDestroyed so the object stays usable, and marks it dirty;
     * destroy also leaves _isReady false.
     */
    protected boolean reloadDataFromLocal() {
        T data = null;
        lockWrite();

        try {
            data = loadJSONFromLocal();
            this._data = new AbstractData<T,S>.MySoftReference<>(data);
        } catch (DataAdapterException e) {
            destroy();
            _isDestroyed = false;
            markDirty();  // Mark as being dirty, so that a refresh happens immediately
            return false;
        } finally {
            unlockWrite();
        }

        return data != null;
    }


    @Override
    public boolean isReady() {
        return this._isReady;
    }

    /**
     * When the wrapper holds null, the store is reread and _lastRefreshed is set to -1, so the
     * value reports as never refreshed. The read hook is released around the reload because
     * reloadDataFromLocal takes the write hook.
     */
    protected T getDataFromReference() {
        lockRead();
        try {
            if (isDataClearedFromReference()) {
                // The in-memory data was cleared. Reload data back from cache
                GALogger.info(LOG_TAG, "DataOject %s. Data seems to be cleared. Will refetch from cache", this.getName());
                unlockRead();
                reloadDataFromLocal();
                this._lastRefreshed = -1; // Needs a refresh immediately
                lockRead();
            }
            return this._data == null ? null : this._data.get();
        } finally {
            unlockRead();
        }
    }

    protected boolean isDataClearedFromReference() {
        lockRead();
        try {
            if (this._data != null && this._data.get() == null) {
                return true;
            } else {
                return false;
            }
        } finally {
            unlockRead();
        }
    }

    @Override
    public boolean hasData() {
        return getDataFromReference() != null;
    }

    /**
     * Holds the value in a plain field, so get() returns null only when it was built with null.
     * Its T is a separate type parameter from the outer T.
     */
    public class MySoftReference<T> {
        private T _ref;

        public MySoftReference(T data) {
            this._ref = data;
        }

        public T get() {
            return this._ref;
        }
    }

    /**
     * Null input is ignored. With no prior value, or a prior value that is not JAbstractData, the
     * new value replaces the old one; otherwise the new value is merged into the old object, which
     * is kept. For example, when merge returns false nothing is written to the store, but the
     * wrapper and _lastRefreshed are still renewed.
     */
    protected void saveData(T newData) {
        if (newData == null) {
            return;
        }

        T internalData = null;
        boolean restore_data_to_cache = true;

        lockWrite();

        try {

            // Cache tags are recorded before the merge, so they update even when the merged
            // content is unchanged.
            saveCTags(newData);

            if (this._data == null || this._data.get() == null) {
                // There was no prior data. Current memory object needs to be set, and stored in local
                internalData = newData;
            } else {
                T oldData = this._data.get();
                if ((oldData instanceof JAbstractData) == false) {
                    internalData = newData;
                } else {
                    JAbstractData oldJData = (JAbstractData) oldData;
                    // Merge the new data into the existing object
                    boolean isChanged = oldJData.merge(newData);
                    if (isChanged) {
                        internalData = (T) oldJData;
                    } else {
                        internalData = (T) oldJData;
                        restore_data_to_cache = false;
                    }
                }
            }

            if (restore_data_to_cache) {
                try {
                    saveObjectToLocal(getLocalStoreKeyName(), internalData);
                } catch (DataAdapterException e) {
                    GALogger.warning("DMG", "Failed to persist data object", e);
                }
            }

            if (internalData != null) {
                // We will update the memory object always, even if the local store has the same data as stored in local
                this._data = new AbstractData<T,S>.MySoftReference<T>(internalData);
            }

            _lastRefreshed = System.currentTimeMillis();
        } finally {
            unlockWrite();
        }
    }

    /**
     * Only JAbstractData with a non-empty ctags map updates tags. The shared DataTags is fetched
     * here if initialize did not load it.
     */
    protected void saveCTags(T newData) {
        if (!(newData instanceof JAbstractData)) {
            return;
        }

        JAbstractData jData = (JAbstractData)newData;
        Map ctagsMap = jData.getCtags();
        if (!Assert.isNonEmpty(ctagsMap))
            return;

        if (_dataTags == null) {
            _dataTags = DataTagsManager.getInstance().getData(null);
        }
        _dataTags.updateCTags(ctagsMap);
    }

    /**
     * The method's T is its own type parameter. A synchronous refresh blocks in callback.get()
     * until a result arrives and returns the fetch code, passing false where the asynchronous path
     * passes true. With no policy, or a policy that declines, the data is returned untouched.
     */
    private <T extends Data<T>> GetDataResult<T> getDataInternal(T data, RefreshPolicy<T> policy) {
        boolean refreshed = false;

        if (policy != null) {
            if (policy.shouldRefresh(data)) {
                GALogger.info("DataObject", "data object %s need to be refreshed.", (data == null ? "<UnInitialized>" : data.getName()));
                refreshed = true;

                if (policy.isRefreshSynchronously()) {
                    SyncCallbackWrapper<T> callback = new SyncCallbackWrapper<>(policy);
                    data.refresh(callback);
                    // Wait for the refresh to complete
                    callback.get();

                    return new GetDataResult<T>(data,
                            false, // We have no fall back
                            false, // We don't need any refresh- after all we were synchronously refreshed
                            callback.getFetchResponseCode()) ;
                } else {
                    data.refresh(policy.getCallback());
                }
            }
        }

        return new GetDataResult<T>(data, false, refreshed);
    }



    protected T loadJSONFromLocal(String key, Type collectionType) throws DataAdapterException {
        return loadJSONFromLocal(DEFAULT_LOCAL_STORE_NAME, key, collectionType);
    }

    protected T loadJSONFromLocal() throws DataAdapterException {
        return loadJSONFromLocal(DEFAULT_LOCAL_STORE_NAME, getLocalStoreKeyName(), getDataType());
    }

    /**
     * Returns null when the stored string fails Assert.isValid, so a missing entry reads as no
     * data. A DataAdapterException from JSONAdapter is passed on to the caller.
     */
    protected T loadJSONFromLocal(String storeName, String key, Type collectionType) throws DataAdapterException {
        String serialized_data = (String) DataStoreManager.getFromFile(storeName, key).getData();
        if (!Assert.isValid(serialized_data)) {
            return null;
        }

        new ElapsedTime();
        return JSONAdapter.toObject(serialized_data, collectionType);
    }

    protected void saveObjectToLocal(String key, T data) throws DataAdapterException {
        saveObjectToLocal(DEFAULT_LOCAL_STORE_NAME, key, data);
    }

    /**
     * A null value deletes the key instead of writing JSON, and removeObjectFromLocal depends on
     * this.
     */
    protected void saveObjectToLocal(String localStoreName, String key, T data) throws DataAdapterException{
        if (data == null) {
            DataStoreManager.removeFromFile(localStoreName, key);
        } else {
            DataStoreManager.saveToFile(localStoreName, key, JSONAdapter.toJSON(data));
        }
    }

    protected void removeObjectFromLocal(String key) {
        removeObjectFromLocal(DEFAULT_LOCAL_STORE_NAME, key);
    }

    /**
     * Deletes the key by saving null. Any DataAdapterException from that save is swallowed.
     */
    protected void removeObjectFromLocal(String localStoreName, String key) {
        try {
            saveObjectToLocal(localStoreName, key, null);
        } catch (DataAdapterException e) {
            // We will ignore this. instead of throwing an exception, let's keep everything lenient, for now.
        }
    }

    /**
     * The caller must hold _refreshLock.
     */
    protected void clearRefreshVars() {
        _refreshCallbacks.clear();
        _refreshing = false;
        _refreshStart = -1;
    }

    @Override
    public void refresh(Callback<S> callback) {
        refreshInternal(_dataTags, callback);
    }

    protected void refreshInternal(DataTags tags, Callback<S> callback) {
        synchronized (_refreshLock) {
            String[] cTagNames = getCTagNames();

            // If we are refreshing for more than 1.5 minute, restart.
            if (_refreshing) {
                // A refresh younger than 90 s is joined: the callback is queued and no second
                // download starts. For example, a request at start + 60 s joins, and one at start
                // + 91 s restarts. On restart, callbacks queued for the old refresh are kept
                // and hear the next result.
                if (_refreshStart != -1 && _refreshStart + 90 * 1000 >= System.currentTimeMillis()) {
                    if (callback != null) {
                        _refreshCallbacks.add(callback);
                    }
                    return;
                }

                _refreshing = false;
                _refreshStart = -1;
            }

            Map<String, String> cTagsMap = null;
            // Cache tags are built only when both tags and tag names exist, and names with no
            // stored tag value are left out. For example, names a and b with only a tagged give a
            // map holding a alone; with null tags the map stays null.
            if (tags != null && cTagNames != null && cTagNames.length > 0) {
                cTagsMap = new HashMap<>();
                for(int i = 0; i<cTagNames.length; i++) {

                    String ctagKey = cTagNames[i];
                    DataTags.DataTag dataTag = tags.get(ctagKey);
                    String ctagValue = dataTag != null ? dataTag.getCacheTag() : null;
                    if (ctagValue != null) {
                        cTagsMap.put(ctagKey, ctagValue);
                    }
                }

                GALogger.t("DataOject %s. Refreshing with ctags %s", getName(), cTagsMap.toString());
            }

            // The callback is queued even if no request is created below. It then waits for some
            // later download result.
            if (callback != null) {
                _refreshCallbacks.add(callback);
            }

            DataDownloadManager.DownloadRequest downloadRequest = createDownloadRequest(cTagsMap);
            // A null request starts nothing and leaves _refreshing false, so the next refresh call
            // starts anew instead of joining.
            if (downloadRequest != null) {
                DataDownloadManager.getInstance().addTask(downloadRequest);
                _refreshing = true;
                _refreshStart = System.currentTimeMillis();
            }
        }
    }
}
