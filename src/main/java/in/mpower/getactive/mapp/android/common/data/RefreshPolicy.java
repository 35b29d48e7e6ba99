/*
 * Decides whether cached Data should be refreshed and carries the settings for how: always, when
 * older than a given age, synchronously with a timeout, and an optional callback. Policies are
 * built with Builder; the three constants cover no forced refresh, always refresh, and always
 * refresh synchronously.
 */
package in.mpower.getactive.mapp.android.common.data;

public class RefreshPolicy<T> {

    /**
     * Maximum age in milliseconds before a refresh; zero or less turns the age check off.
     */
    private long _refreshIfOlderThan  = -1;
    private boolean _refreshAlways = false;
    private boolean _refreshSynchronously = false;
    private Callback<T> _callback = null;
    private long _synchronousRefreshTimeOutms = 10000;


    public static final RefreshPolicy NO_RFRESFH = new RefreshPolicy();

    public static final RefreshPolicy TRIGGER_REFRESH = (new Builder()).withRefreshAlways(true).build();

    public static final RefreshPolicy REFRESH_SYNCHRONOUSLY = (new Builder()).withRefreshAlways(true)
            .withRefreshSynchronously(true).build();

    private RefreshPolicy() {}

    public long getRefreshIfOlderThan() {
        return _refreshIfOlderThan;
    }

    public boolean isRefreshAlways() {
        return _refreshAlways;
    }

    public boolean isRefreshSynchronously() {
        return _refreshSynchronously;
    }

    public Callback<T> getCallback() {
        return _callback;
    }

    public static <T> Builder<T> builder(Class<T> clazz) {
        return new Builder<T>();
    }

    /**
     * True when refresh is always wanted, data is null or marked dirty, its refresh time lies more
     * than one second in the future, or it is older than the age limit. Example: with a limit of
     * 60000, data last refreshed 90000 ms ago gives true; 30000 ms ago gives false unless another
     * case holds.
     */
    public boolean shouldRefresh(Data<T> data) {
        return isRefreshAlways() || data == null || data.isMarkedDirty() ||
                data.lastRefreshed() > System.currentTimeMillis() + 1000 ||
                (_refreshIfOlderThan > 0 && (data.lastRefreshed() + _refreshIfOlderThan) < System.currentTimeMillis());
    }

    public long getSynchronousRefreshTimeOutms() {
        return _synchronousRefreshTimeOutms;
    }


    /**
     * Setters change one shared policy object and build returns it directly, so calls after build
     * alter the policy already handed out.
     */
    public static class Builder<T> {
        private RefreshPolicy<T> _refreshPolicy = new RefreshPolicy<T>();

        public Builder<T> withRefreshIfOlderThan(long refreshIfOlderThan) {
            _refreshPolicy._refreshIfOlderThan = refreshIfOlderThan;
            return this;
        }

        public Builder<T> withRefreshAlways(boolean refreshAlways) {
            _refreshPolicy._refreshAlways = refreshAlways;
            return this;
        }

        public Builder<T> withRefreshSynchronously(boolean refreshSynchronously) {
            _refreshPolicy._refreshSynchronously = refreshSynchronously;
            return this;
        }

        public Builder<T> withSynchronousRefreshTimeOut(long timeOutMs) {
            _refreshPolicy._synchronousRefreshTimeOutms = timeOutMs;
            return this;
        }

        public Builder<T> withCallback(Callback<T> cb) {
            _refreshPolicy._callback = cb;
            return this;
        }

        public RefreshPolicy<T> build() {
            return _refreshPolicy;
        }

    }

}
