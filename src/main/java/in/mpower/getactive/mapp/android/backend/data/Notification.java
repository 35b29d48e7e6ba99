/*
 * Wraps a user's notifications, sorting them newest first and counting the unseen ones, those
 * whose seen flag is 0, together with their ids. clearSeen sets the count to zero at once and then
 * posts the collected ids to the server as seen on an AsyncTask. onPostExecute, which AsyncTask
 * runs on the UI thread, clears the ids on HTTP 200 and otherwise restores the old count. The
 * public counter and id list are the state shared between the object and its task.
 */
package in.mpower.getactive.mapp.android.backend.data;

import android.os.AsyncTask;

import in.mpower.getactive.mapp.android.backend.data.adapter.JSONAdapter;
import in.mpower.getactive.mapp.android.backend.data.adapter.JUserNotification;
import in.mpower.getactive.mapp.android.common.data.DataObject;
import in.mpower.getactive.mapp.android.common.utils.json.DataException;
import in.mpower.getactive.mapp.android.utils.inet.HTTPStatus;
import in.mpower.getactive.mapp.android.utils.inet.InetManager;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class Notification extends DataObject<List<JUserNotification>> {

	protected Notification(List<JUserNotification> data) {
		super(data);
		// process the notification
		processNotification();
	}

	private void processNotification() {
		if (_data != null) {
			// rhs is compared to lhs, so creation dates 5, 9, 7 end up in the order 9, 7, 5.
			Collections.sort(_data, new Comparator<JUserNotification>() {
				@Override
				public int compare(JUserNotification lhs, JUserNotification rhs) {
					return Long.compare(rhs.getCreationdate(), lhs.getCreationdate());
				}
			});

			// Now check for Unseen
			for (Iterator<JUserNotification> iterator = _data.iterator(); iterator.hasNext();) {
				JUserNotification curr = iterator.next();
				int flag = curr.getSeen();
				if (flag == 0) {
					_Unseen += 1;
					_UnseenIds.add(curr.getNotificationid());
				}
			}
		}
	}

	public int _Unseen = 0;
	public ArrayList<Long> _UnseenIds = new ArrayList<Long>();

	public ArrayList<JUserNotification> getNotifications() {
		return (ArrayList<JUserNotification>) _data;
	}

	/**
	 * Does nothing when the count is already 0; otherwise the old count is passed to the task so a
	 * failed post can restore it.
	 */
	public void clearSeen() {
		if (_Unseen > 0) {
			int oldUnseen = _Unseen;
			_Unseen = 0;
			new UpdateSeenAsync(oldUnseen).execute();
		}
	}

	private class UpdateSeenAsync extends AsyncTask<String, Void, HTTPStatus> {
		int oldUnseenCount = 0;

		public UpdateSeenAsync(int pUnseenCount) {
			this.oldUnseenCount = pUnseenCount;
		}

		@Override
		protected HTTPStatus doInBackground(String... urls) {
			HashMap<String, Object> urlDataMap = new HashMap<String, Object>();
			// The ids are kept until the server confirms the post, so a failed post leaves them
			// for the next try.
			urlDataMap.put("notificationids", _UnseenIds);
			urlDataMap.put("seen", new Integer(1));
			HTTPStatus retStatus = null;
			if (urlDataMap.size() == 0) {
				retStatus = new HTTPStatus(HttpURLConnection.HTTP_OK, null, -1, null, null);
			} else {
				try {
					// A DataException leaves retStatus null, which onPostExecute treats as a
					// failure.
					retStatus = InetManager.doPost("http://www.fitness-portal.example/api/0.1/user/data/notifications/markseen", "userdata=" + JSONAdapter.toJSON(urlDataMap));
				} catch (DataException dex) {
				}
			}
			return retStatus;
		}

		@Override
		protected void onPostExecute(HTTPStatus result) {
			if (result != null && result.responseCode == HttpURLConnection.HTTP_OK) {
				_Unseen = 0;
				_UnseenIds.clear();
			} else {
				_Unseen = oldUnseenCount;
			}
		}
	}

}
