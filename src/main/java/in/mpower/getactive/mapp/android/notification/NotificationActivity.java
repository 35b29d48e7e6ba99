/*
 * Builds a vertical list of the user's notifications, newest first, from the dashboard data the
 * data manager holds. Each notification becomes one row: the generic row layout, or for an
 * invitation still in the "created" state a layout with accept and reject buttons. Reward and
 * invitation rows then get their own message and image from their handler methods. Accept or
 * reject sets the notification's status and posts it on a background task. On a 200 response the
 * activity restarts itself with its own intent so the list is rebuilt; otherwise a toast is shown.
 */
package in.mpower.getactive.mapp.android.notification;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import in.mpower.getactive.mapp.android.ActivityBase;
import in.mpower.getactive.mapp.android.R;
import in.mpower.getactive.mapp.android.backend.data.Dashboard;
import in.mpower.getactive.mapp.android.backend.data.DataManagerFactory;
import in.mpower.getactive.mapp.android.backend.data.Notification;
import in.mpower.getactive.mapp.android.backend.data.adapter.DataAdapterException;
import in.mpower.getactive.mapp.android.backend.data.adapter.JSONAdapter;
import in.mpower.getactive.mapp.android.backend.data.adapter.JUserBadge;
import in.mpower.getactive.mapp.android.backend.data.adapter.JUserNotification;
import in.mpower.getactive.mapp.android.utils.AndroidUtils;
import in.mpower.getactive.mapp.android.utils.DataException;
import in.mpower.getactive.mapp.android.utils.DownloadImageTask;
import in.mpower.getactive.mapp.android.utils.inet.HTTPStatus;
import in.mpower.getactive.mapp.android.utils.inet.InetManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class NotificationActivity extends ActivityBase {

	LinearLayout _NotificationContainer;

	/**
	 * Day, short month, year, then a 12-hour clock with an AM/PM marker, used for each row's
	 * creation time.
	 */
	SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd MMM, yyyy hh:mm a");

	/**
	 * Kept as a field because handleReward looks up badges through it after onCreate.
	 */
	Dashboard _Dashboard;

	Notification _Notification;

	/**
	 * Overwritten by each invitation row built in the "created" state, so it holds the last such
	 * row added.
	 */
	JUserNotification _InvitationNotification;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		getSupportActionBar().setTitle(R.string.title_activity_notification);

		setContentView(R.layout.activity_notification);

		_NotificationContainer = (LinearLayout) findViewById(R
				.id.notification_container);

		_Dashboard = DataManagerFactory.getDataManager().getDashboardData();

		_Notification = _Dashboard.getNotifications();
		
		ArrayList<JUserNotification> notificationList = _Notification.getNotifications();

		// Sort The Notification List, newest first

		if (notificationList != null)
		 Collections.sort(notificationList, new Comparator<JUserNotification>() {

			@Override
			public int compare(JUserNotification lhs, JUserNotification rhs) {

				// Descending order: a larger creation date returns -1 and sorts first. Equal dates
				// return 0, and Collections.sort is stable, so ties keep their incoming order.
				if (lhs.getCreationdate() > rhs.getCreationdate()) {

					return -1;

				} else if (lhs.getCreationdate() < rhs.getCreationdate()) {

					return 1;
				}

				return 0;
			}
		});

		// A null list adds no rows and leaves the container empty.
		if (notificationList != null) {

			Iterator<JUserNotification> i = notificationList.iterator();

			while (i.hasNext()) {

				addNotificationItem(i.next());
			}
		}
	}
	
	/**
	 * Inflates one row, fills its image, message and time, and appends it to the container. An
	 * invitation whose handler returns null is skipped and never added.
	 */
	private void addNotificationItem(JUserNotification notificationItem) {

		LayoutInflater inflater = getLayoutInflater();

		LinearLayout rootView = (LinearLayout) inflater.inflate(
				R.layout.notification_item, null);

		//Default
		
		if (notificationItem.getType().equalsIgnoreCase("invitation")) {

			final ArrayList<String> from = (ArrayList<String>) notificationItem.getFrom();

			String status = notificationItem.getStatus();
			 
			// Only a pending ("created") invitation gets the layout with accept and reject
			// buttons; other invitations keep the default row.
			if (status != null && status.equalsIgnoreCase("created")) {

				rootView = (LinearLayout) inflater.inflate(
						R.layout.notification_buddy_request, null);

			}
		}
		
		final ImageView imageView = (ImageView) rootView
				.findViewById(R.id.notification_list_image);

		// Generic icon; handleReward or handleInvitation may replace it with a badge or sender
		// image.
		imageView.setImageResource(R.drawable.info);

		String message = notificationItem.getMessage();

		if (message == null) {

			message = "";
		}

		TextView messageText = (TextView) rootView
				.findViewById(R.id.notification_message);

		NotificationViewData notificationViewData = new NotificationViewData();
		
		notificationViewData.imageView = imageView;
		
		notificationViewData.message = message;
		
		notificationViewData.notificationItem = notificationItem;

		//Specific
		
		if (notificationItem.getType().equalsIgnoreCase("reward")) {

			notificationViewData = handleReward(notificationViewData);

			message = notificationViewData.message;

		} else if (notificationItem.getType().equalsIgnoreCase("invitation")) {

			notificationViewData = handleInvitation(notificationViewData,rootView);

			// Null means the invitation had a sender list but a status other than accepted or
			// created, so no row is shown for it.
			if (notificationViewData == null) {

				return;
			}

			message = notificationViewData.message;
		}
		
		messageText.setText(message);
		
		// Height is the line count times the line height, e.g. 3 lines at 40 px gives 120 px. If
		// the view reports zero lines, the height set by the layout is left as is.
		int height_in_pixels = (int) (messageText.getLineCount() * messageText
				.getLineHeight());

		if (height_in_pixels > 0)
			messageText.setHeight(height_in_pixels);

		// The creation date is read as milliseconds since the epoch, as the Date constructor
		// expects.
		Date date = new Date(notificationItem.getCreationdate());

		TextView creationTime = (TextView) rootView
				.findViewById(R.id.notification_creation_time);

		creationTime.setText(DATE_FORMAT.format(date));

		// Every row is full width with a fixed height and top margin taken from dimension
		// resources.
		LinearLayout.LayoutParams rootViewParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, (int) getResources()
						.getDimension(R.dimen.trek_menu_item_height));

		rootViewParams.setMargins(0, (int) getResources().getDimension(
				R.dimen.trek_menu_item_top_margin), 0, 0);

		_NotificationContainer.addView(rootView, rootViewParams);

	}

	/**
	 * Parses the notification's purpose JSON. For subtype "badge" it finds the user's badge by id,
	 * swaps in a congratulation message and loads the badge image. JSON numbers arrive as Double,
	 * so an id of 42.0 becomes badge id 42. A parse error is printed and leaves the message and
	 * icon unchanged.
	 */
	private NotificationViewData handleReward(
			NotificationViewData notificationViewData) {

		JUserNotification notificationItem = notificationViewData.notificationItem;

		String purposeString = notificationItem.getPurpose();
		
		if (purposeString != null) {

			try {
				Map<String, Object> purpose = JSONAdapter.toMap(notificationItem.getPurpose());

				if (purpose != null) {

					String subtype = (String) purpose.get("subtype");
					
					if (subtype != null && subtype.equalsIgnoreCase("badge")) {

						Double badgeID = (Double) purpose.get("id");
						
						JUserBadge badge = _Dashboard.getBadgeForUserBadgeID(badgeID.longValue());

						if (badge != null) {
							
							notificationViewData.message = "Congratulations! You Have Won The "+badge.getDescr_short()+" Badge!";

							final String imageURI = AndroidUtils.encodeUri(badge.getImage_hr());

							// The encoded image path is appended to the portal base address and
							// fetched asynchronously into this row's image view.
							new DownloadImageTask(notificationViewData.imageView)
									.execute("http://www.fitness-portal.example/" + imageURI);
						}
					}
				}

			} catch (DataAdapterException e) {

				e.printStackTrace();
			}

		}

		return notificationViewData;
	}

	/**
	 * Reads the sender list: element 1 is the name shown and element 2 an image path. For example,
	 * a list of size 2 gives the name with the default user image. A null list returns the data
	 * unchanged. Any status other than accepted or created returns null.
	 */
	private NotificationViewData handleInvitation(
			NotificationViewData notificationViewData,
			LinearLayout rootView) {

		JUserNotification notificationItem = notificationViewData.notificationItem;

		final ArrayList<String> from = (ArrayList<String>) notificationItem.getFrom();

		String status = notificationItem.getStatus();

		if (from != null) {
			
			if (from.size() > 1) {

				notificationViewData.message = from.get(1);

			} else {
				

				notificationViewData.message = "";
			}

			if (from.size() > 2) {

				final String imageURI = AndroidUtils.encodeUri(from.get(2));

				new DownloadImageTask(notificationViewData.imageView).execute("http://www.fitness-portal.example/"
								+ imageURI);
			} else {
				
				notificationViewData.imageView.setImageResource(R.drawable.default_user_image);
				
			}
			
			if (status != null && status.equalsIgnoreCase("accepted")) {
				
				notificationViewData.message = "You Accepted The Buddy Request From " + notificationViewData.message;

			} else if (status != null && status.equalsIgnoreCase("created")) {
				
				_InvitationNotification = notificationViewData.notificationItem;
				
				// The message now reads as the sender name followed by the request text.
				notificationViewData.message += " Has Sent You A Buddy Request";

				Button accept = (Button) rootView
						.findViewById(R.id.accept);

				// Final copy so the anonymous click listeners below can capture it.
				final NotificationViewData data = notificationViewData;
				
				accept.setOnClickListener(new View.OnClickListener(){
				 
					 @Override
					public void onClick(View v) 
					 {
						 accept(data.notificationItem);
					 }

				 });
				

				Button reject = (Button) rootView
						.findViewById(R.id.reject);

				reject.setOnClickListener(new View.OnClickListener(){
					 
					 @Override
					public void onClick(View v)
					 {
						
						 reject(data.notificationItem);
					 }

				 });

			} else {

				notificationViewData = null;

			}
		}

		return notificationViewData;
	}

	/**
	 * The status is changed on the notification object itself before the task reads it, so the
	 * value sent is "accepted".
	 */
	private void accept(JUserNotification notificationItem){

		notificationItem.setStatus("accepted");

		new UpdateBuddyRequest(this,notificationItem).execute();
	}

	private void reject(JUserNotification notificationItem){

		notificationItem.setStatus("rejected");

		new UpdateBuddyRequest(this,notificationItem).execute();
	}

	/**
	 * Posts the notification id, buddy list id and new status as a JSON "userdata" form field,
	 * then reloads or reports failure on the UI thread.
	 */
	private class UpdateBuddyRequest extends AsyncTask<Void, Void, HTTPStatus> {


		private JUserNotification notificationItem;
		private Activity _act = null;


		public UpdateBuddyRequest(Activity act,JUserNotification notificationItem) {

			this.notificationItem = notificationItem;
			_act = act;
		}

		@Override
		protected HTTPStatus doInBackground(Void... params) {


			String purpose = notificationItem.getPurpose();

			// Zero is the default when the purpose is null or fails to parse, so longValue below
			// still has a value.
			Double buddyListId = new Double(0);

			if (purpose != null) {

				try {
					HashMap<String,Object> map = (HashMap<String,Object>)JSONAdapter.toMap(purpose);

					// The JSON number comes back as a Double and is sent as a long.
					buddyListId = (Double)map.get("buddylistid");

				} catch (DataAdapterException e) {
					
					e.printStackTrace();
				}
			}

			HashMap<String, Object> urlDataMap = new HashMap<String, Object>();

			urlDataMap.put("notificationid", notificationItem.getNotificationid());

			urlDataMap.put("buddylistid", buddyListId.longValue());

			urlDataMap.put("status", notificationItem.getStatus());


			HTTPStatus httpStatus;

			if (urlDataMap.size() == 0) {

				httpStatus = new HTTPStatus(200, null, -1, null, null);

			} else {

				httpStatus = null;

				// A DataException leaves httpStatus null, which onPostExecute treats as a failure.
				try {

					httpStatus = InetManager.doPost("https://www.fitness-portal.example/api/0.1/user/data/buddy/respondtoinvite", "userdata="+ JSONAdapter.toJSON(urlDataMap));

				} catch (DataException e) {
					
				}

			}

			return httpStatus;
		}


		
		//Call Back 
		
		
		@Override
		protected void onPostExecute(HTTPStatus result) {

			// Finishing and restarting with the same intent reruns onCreate, rebuilding every row
			// from the dashboard data.
			if (result != null && result.responseCode == 200) {

				Intent intent = getIntent();
				finish();
				startActivity(intent);

			} else {

				Toast.makeText(_act,"Buddy Request Update Failed.Try again later", Toast.LENGTH_SHORT).show();
			}

		}

		


	}

	/**
	 * Carries a row's image view, message text and source notification between addNotificationItem
	 * and the type handlers, which may change the message and image.
	 */
	private class NotificationViewData {
		
		public ImageView imageView;

		public String message;

		public JUserNotification notificationItem;
	}

}
