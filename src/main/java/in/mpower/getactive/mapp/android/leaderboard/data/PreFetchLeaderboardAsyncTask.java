/*
 * Downloads two leaderboard responses in the background and caches each as raw JSON in the default
 * data store under the public keys. onPreExecute and load share a static isLoading flag. A task
 * started while another is in flight cancels itself, and load clears the flag before it returns.
 */
package in.mpower.getactive.mapp.android.leaderboard.data;

import android.app.Activity;
import android.os.AsyncTask;

import in.mpower.getactive.mapp.android.common.auth.AuthManager;
import in.mpower.getactive.mapp.android.common.data.DataDownloadManager;
import in.mpower.getactive.mapp.android.common.data.DataStoreManager;
import in.mpower.getactive.mapp.android.common.data.HTTP_METHOD;
import in.mpower.getactive.mapp.android.common.utils.AndroidUtils;
import in.mpower.getactive.mapp.android.common.utils.Assert;
import in.mpower.getactive.mapp.android.common.utils.GALogger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class PreFetchLeaderboardAsyncTask extends AsyncTask {

	public static final String DS_KEY_LB_W_G = "datastore.lb.weekly.general";
	public static final String DS_KEY_LB_M_G = "datastore.lb.monthly.general";
	public static final String DS_KEY_LB_W_B = "datastore.lb.weekly.buddy";
	public static final String DS_KEY_LB_M_B = "datastore.lb.monthly.buddy";
	private static boolean isLoading = false;
	private Activity activity;
	DataDownloadManager.DownloadRequest request;
	private String url;
	private String requestString;

	public PreFetchLeaderboardAsyncTask(Activity activity) {
		this.activity = activity;
		this.url = "https://api.leaderboard.example/lb/stream/response";
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// The flag is static, so it is shared by every instance of this task in the process.
		if (isLoading) {
			cancel(true);
			return;
		}
		isLoading = true;
	}

	@Override
	protected Object doInBackground(Object[] objects) {
		return load();
	}

	private Object load() {

		// When offline nothing is requested, and the flag is reset so a later task can run.
		if (!AndroidUtils.isOnline(activity)) {
			isLoading = false;
			return null;
		}
		try {
			// The body is a JSON string with the logged-in user spliced into userId, URL-encoded
			// as UTF-8 before posting. This first request sets when to m, and its response goes to
			// DS_KEY_LB_M_G.
			requestString = "{\"firstX\":10,\"isHome\":true,\"lastX\":0,\"left\":20,\"orgId\":0,\"rank\":0,\"right\":20,\"type\":\"ACTIVITY\",\"userId\":\"" + AuthManager.getInstance().getCurrentLoggedInUser() + "\",\"when\":\"m\"}";
			request = new DataDownloadManager.DownloadRequest.Builder(url, null)
					.method(HTTP_METHOD.POST)
					.postUserDataParameter(URLEncoder.encode(requestString, "UTF-8"))
					.asUserMode()
					.outputDataType(String.class)
					.build();

			DataDownloadManager.DownloadStatus status = DataDownloadManager.getInstance().download(request);
			// Only a successful download whose data passes Assert.isValid is cached; otherwise the
			// store is not written.
			if (status.isSuccess()) {
				String jsonData = (String) status.data;
				if (Assert.isValid(jsonData)) {
					DataStoreManager.saveToDefault(DS_KEY_LB_M_G, jsonData);
				}
			}

			// The body is the same except that when is w, and the response is stored under
			// DS_KEY_LB_W_G. This request is sent even if the first one failed.
			requestString = "{\"firstX\":10,\"isHome\":true,\"lastX\":0,\"left\":20,\"orgId\":0,\"rank\":0,\"right\":20,\"type\":\"ACTIVITY\",\"userId\":\"" + AuthManager.getInstance().getCurrentLoggedInUser() + "\",\"when\":\"w\"}";
			request = new DataDownloadManager.DownloadRequest.Builder(url, null)
					.method(HTTP_METHOD.POST)
					.postUserDataParameter(URLEncoder.encode(requestString, "UTF-8"))
					.asUserMode()
					.outputDataType(String.class)
					.build();

			status = DataDownloadManager.getInstance().download(request);
			if (status.isSuccess()) {
				String jsonData = (String) status.data;
				GALogger.i("PFLBAT", jsonData);
				if (Assert.isValid(jsonData)) {
					DataStoreManager.saveToDefault(DS_KEY_LB_W_G, jsonData);
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// Reached after both downloads or after the encoding error, releasing the flag for the
		// next task.
		isLoading = false;
		return null;
	}
}
