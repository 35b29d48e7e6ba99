/*
 * Receives a refresh's outcome: data with its time, a failure status, or progress.
 */
package in.mpower.getactive.mapp.android.common.data;

public interface Callback<T> {
    public void onData(T data, long refreshedAt);
    public void onRefreshFail(int status, T data, long refreshedAt);
    public void onRefreshProgress(int progressPercent);
}
