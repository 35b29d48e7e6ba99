/*
 * Turns an asynchronous refresh Callback into a blocking get. Each callback stores its result
 * under _lock and wakes waiters before forwarding to the policy's callback, if one is set. get
 * returns a stored result at once, or else waits up to the policy timeout.
 */
package in.mpower.getactive.mapp.android.common.data;

class SyncCallbackWrapper<T> implements Callback<T> {

    private Object _lock = new Object();
    private T _data = null;
    private boolean _dataReceived = false;
    private int _fetchResponseCode = -1;
    private RefreshPolicy<T> _policy;

    public SyncCallbackWrapper(RefreshPolicy<T> policy) {
        _policy = policy;
    }

    @Override
    public void onRefreshProgress(int progress) {
        //Do nothing
    }

    @Override
    public void onData(T data, long lastModified) {
        _fetchResponseCode = 200;
        onComplete(data);
        if (_policy.getCallback() != null) {
            _policy.getCallback().onData(data, lastModified); //Call the callback since not null
        }
    }

    @Override
    public void onRefreshFail(int errorStatus, T oldData, long lastModified) {
        _fetchResponseCode = errorStatus;
        // A failure stores null, so the caller of get can tell failure from timeout only through
        // getFetchResponseCode, which stays -1 until a callback arrives.
        onComplete(null);
        if (_policy.getCallback() != null) {
            _policy.getCallback().onRefreshFail(errorStatus, oldData, lastModified); //Call the callback since not null
        }
    }

    private void onComplete(T data) {
        synchronized (_lock) {
            _dataReceived = true;
            _data = data;
            _lock.notifyAll();
        }
    }

    public int getFetchResponseCode() {
        return _fetchResponseCode;
    }

    public T get() {
        synchronized (_lock) {
            if (_dataReceived) {
                return _data;
            }

            try {
                // Waits once, not in a loop: a timeout, interrupt or spurious wakeup returns _data
                // as it is, possibly null, and a timeout of 0 waits until notified.
                _lock.wait(_policy.getSynchronousRefreshTimeOutms());
            } catch (InterruptedException e) {
                //ignore
            }
            return _data;
        }
    }
}
