/*
 * Runs one GET off the UI thread and hands the resulting DownloadStatus back to the caller.
 * doInBackground adds the server-synced time to the endpoint as a ts query parameter and blocks on
 * DataDownloadManager until the download finishes. onPostExecute then passes the status to the
 * optional callback. Each instance runs once, as AsyncTask requires.
 */
package in.mpower.getactive.mapp.android.activity.device;

import android.content.Context;
import android.os.AsyncTask;

import in.mpower.getactive.mapp.android.activity.device.ble.ThirdPartyDeviceActivity;
import in.mpower.getactive.mapp.android.common.data.DataDownloadManager;
import in.mpower.getactive.mapp.android.common.data.HTTP_METHOD;
import in.mpower.getactive.mapp.android.common.utils.ServerEndPoints;
import in.mpower.getactive.mapp.android.common.utils.ServerTimeSynchronizer;

/**
 * Fetches the Garmin sign-in URL (the body, as bytes). The request carries the server-synced time;
 * the server answers 417 when it is off. The callback runs on the UI thread.
 */
public class FetchGarminURLAsyncTask extends AsyncTask<Void, Void, DataDownloadManager.DownloadStatus> {

    public interface Callback {
        void done(DataDownloadManager.DownloadStatus status);
    }

    private final Context _context;
    private final Callback _callback;

    public FetchGarminURLAsyncTask(ThirdPartyDeviceActivity activity, Callback callback) {
        // Only the application context is kept, so the task holds no reference to the activity
        // while the request runs; the callback may still hold one.
        _context = activity.getApplicationContext();
        _callback = callback;
    }

    @Override
    protected DataDownloadManager.DownloadStatus doInBackground(Void... params) {
        // The time is read on the background thread just before the request is built, so it
        // matches the moment the request is sent.
        long timestamp = ServerTimeSynchronizer.getServerTime(_context);
        return DataDownloadManager.getInstance().download(new DataDownloadManager.DownloadRequest.Builder(
                ServerEndPoints.URL_FETCH_GARMIN_AUTH_URL + "?ts=" + timestamp, null)
                .method(HTTP_METHOD.GET).build());
    }

    @Override
    protected void onPostExecute(DataDownloadManager.DownloadStatus status) {
        // The callback is optional; with none, the status is dropped and the fetch has no visible
        // effect.
        if (_callback != null)
            _callback.done(status);
    }
}
