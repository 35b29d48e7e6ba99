/*
 * Base for managers that hand out data objects and use a RefreshPolicy to decide whether to
 * refresh an object before returning it.
 */
package in.mpower.getactive.mapp.android.common.data;

public abstract class DataManager {

    private static final String LOG_TAG = "DataManager";

    /**
     * A synchronous refresh blocks on the SyncCallbackWrapper, returns the object it delivers when
     * that is not null, and carries the fetch response code. Otherwise an asynchronous refresh
     * starts with the policy's callback. A null object is never refreshed, but it still comes back
     * marked refreshed when the policy says so.
     */
    protected <T extends Data<T>> GetDataResult<T> getDataInternal(T existingObject, RefreshPolicy<T> policy) {
        boolean refreshed = false;
        T returnObject = existingObject;

        if (policy != null) {
            if (policy.shouldRefresh(returnObject)) {
                refreshed = true;

                if (policy.isRefreshSynchronously() && returnObject != null) {
                    SyncCallbackWrapper<T> callback = new SyncCallbackWrapper<>(policy);
                    returnObject.refresh(callback);

                    T syncObject = callback.get();
                    if (syncObject != null) {
                        returnObject = syncObject;
                    }

                    return new GetDataResult<T>(returnObject,
                            false,                  // We have no fall back
                            false,                  // We don't need any refresh- after all we were synchronously refreshed
                            callback.getFetchResponseCode());

                } else {
                    if (returnObject != null) {
                        returnObject.refresh(policy.getCallback());
                    }
                }
            }
        }

        return new GetDataResult<T>(returnObject, false, refreshed);
    }

}
