/*
 * Fetches the logged-in user's feed list off the main thread and collects its entries as strings.
 * doInBackground sends a GET in user mode and hands the raw DownloadStatus to onPostExecute. That
 * method runs on the main thread, parses the body as a JSON array and appends each element to the
 * public feedList.
 */
package in.mpower.getactive.mapp.android.feed.ui.async;

import android.os.AsyncTask;

import in.mpower.getactive.mapp.android.common.auth.AuthManager;
import in.mpower.getactive.mapp.android.common.data.DataDownloadManager;
import in.mpower.getactive.mapp.android.common.data.DataDownloadManager.DownloadRequest;
import in.mpower.getactive.mapp.android.common.data.DataDownloadManager.DownloadStatus;
import in.mpower.getactive.mapp.android.common.data.HTTP_METHOD;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class FeedListAsync extends AsyncTask<Object, Object, DownloadStatus> {
    /**
     * Filled only in onPostExecute; it stays empty when the status is null or not successful.
     */
    public List<String> feedList = new ArrayList<>();

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected DownloadStatus doInBackground(Object[] objects) {
        String url = "https://www.fitapp.example/api//feed/feed_list/" + AuthManager.getInstance().getCurrentLoggedInUser();
        DownloadRequest downloadRequest = new DownloadRequest.Builder(url, null).asUserMode()
                .method(HTTP_METHOD.GET)
                .outputDataType(String.class).build();

        return DataDownloadManager.getInstance().download(downloadRequest);
    }

    @Override
    protected void onPostExecute(DownloadStatus downloadStatus) {
        super.onPostExecute(downloadStatus);
        if (downloadStatus == null) {
            return;
        }

        if (!downloadStatus.isSuccess()) {
            return;
        }
        JSONArray jsonArray = null;
        try {
            jsonArray = new JSONArray(String.valueOf(downloadStatus.data));
            for (int i = 0; i < jsonArray.length(); i++) {
                feedList.add(jsonArray.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
