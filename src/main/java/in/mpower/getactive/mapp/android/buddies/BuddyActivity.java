/*
 * Shows the user's buddy group. onCreate places an empty map fragment and starts a background task
 * that loads the buddy list from the data manager. When that task succeeds, onPostExecute finds
 * the current user's own trek. If the group is on a route, it draws the map with a marker for each
 * member who has trek data and fills in completion, covered and remaining distance. It then adds a
 * thumbnail row for each member other than the current user, and pressing back cancels a load that
 * is still running.
 */
package in.mpower.getactive.mapp.android.buddies;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import in.mpower.getactive.mapp.android.ActivityBase;
import in.mpower.getactive.mapp.android.R;
import in.mpower.getactive.mapp.android.backend.data.BuddyData;
import in.mpower.getactive.mapp.android.backend.data.Dashboard;
import in.mpower.getactive.mapp.android.backend.data.DataManagerFactory;
import in.mpower.getactive.mapp.android.backend.data.adapter.JBuddyList;
import in.mpower.getactive.mapp.android.backend.data.adapter.JTrekData;
import in.mpower.getactive.mapp.android.backend.data.adapter.JTrekRoute;
import in.mpower.getactive.mapp.android.treks.MapKeeper;
import in.mpower.getactive.mapp.android.treks.TreksActivity;
import in.mpower.getactive.mapp.android.utils.DownloadImageTask;
import in.mpower.getactive.mapp.android.utils.customui.ScrollViewWithMap;

import java.util.ArrayList;
import java.util.Iterator;

public class BuddyActivity extends ActivityBase {

	/**
	 * Written by doInBackground and read on the UI thread only after it returns; getUserTrek,
	 * getMarkerData and addThumbnail dereference it without a null check, so they may run only
	 * after a successful load.
	 */
	private JBuddyList mBuddyData = null;
	/**
	 * Set by getUserTrek; stays null when the current user is not among the members, which leaves
	 * the map without route details and the covered distance at 0.
	 */
	private JTrekData mUserPersonalTrek = null;
	Activity _act;
	MapKeeper _mapKeeper;
	
	/**
	 * Live load task, or null once it has finished or been cancelled, so onBackPressed only
	 * cancels a task that is still pending.
	 */
	GetBuddyDataAsyncTask _asyncTask = null;

	/** Called when the activity is first created. */
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setTitle(R.string.title_activity_buddies);
		setContentView(R.layout.buddies);
		_act = this;
		_mapKeeper = new MapKeeper(_act);
		// The map fragment is placed before any data arrives; _mapKeeper.onCreate in onPostExecute
		// fills it later.
		_mapKeeper.prePlaceMapFragment(R.id.trek_mapContainer);
		_asyncTask = new GetBuddyDataAsyncTask();
		_asyncTask.execute();
	}

	/**
	 * Compares element 0 of each member's user list, ignoring case, with pUserId; the loop never
	 * breaks, so if several members match, the last one's trek wins.
	 */
	private void getUserTrek(String pUserId)
	{
		if (mBuddyData.getMembers() == null)
			return;
		Iterator<JBuddyList.MemberData> i = mBuddyData.getMembers().iterator();

		while(i.hasNext()) {

			JBuddyList.MemberData memberData = i.next();
			// Element 0 of the user list is the id matched against the dashboard user id; element
			// 1 is the display name and element 2, when present, an image path.
			String userName = memberData.getUser().get(0);

			if (userName != null && userName.equalsIgnoreCase(pUserId))
			{
				mUserPersonalTrek = memberData.getBuddytrek();
			}
		}
	}

	/**
	 * Builds one marker per member whose trek is non-null, including the current user, each placed
	 * by distance covered; returns an empty list when there are no members.
	 */
	private ArrayList<MapKeeper.UserMarker> getMarkerData()
	{
		ArrayList<MapKeeper.UserMarker> listOfMarkers = new ArrayList<MapKeeper.UserMarker>();
		if (mBuddyData.getMembers() == null)
			return listOfMarkers;

		Iterator<JBuddyList.MemberData> i = mBuddyData.getMembers().iterator();
		
		while(i.hasNext()) {
			JBuddyList.MemberData memberData = i.next();
			JTrekData buddyTrek = memberData.getBuddytrek();
			// The cast requires getUser to return an ArrayList; any other List implementation
			// throws ClassCastException here.
			ArrayList<String> user = (ArrayList<String>) memberData.getUser();
			if (buddyTrek != null) {
				int imageResID = R.drawable.icon_trek_user_small;
				String userName = user.get(1);
				// A null display name becomes an empty marker label.
				MapKeeper.UserMarker marker = new MapKeeper.UserMarker(buddyTrek.getDistanceCovered(), imageResID, userName != null?userName:"");
				listOfMarkers.add(marker);
			}
		}
		
		return listOfMarkers;
	}
		
	/**
	 * Inflates one list row, starts an asynchronous image download into it, sets the name and a
	 * steps caption, then appends it to container with a fixed height and top margin.
	 */
	private void addThumbnail(LinearLayout container, JBuddyList.MemberData pMemberData) {
		LinearLayout rootView = (LinearLayout)getLayoutInflater().inflate(R.layout.buddies_list, null);
		
		// Fallback relative image path, used when the user list has fewer than three elements or
		// the third is null; either path is appended to a fixed host.
		String uri = "images/buddies/user1.png";
		if (pMemberData.getUser().size() > 2 && pMemberData.getUser().get(2) != null)
			uri = pMemberData.getUser().get(2);
		
		ImageView image = (ImageView) rootView.findViewById(R.id.buddy_image);
		new DownloadImageTask(image).execute("http://www.fitapp.example/" + uri);

		TextView header = (TextView) rootView.findViewById(R.id.buddy_name);
		header.setText(pMemberData.getUser().get(1));
		
		long totalSteps = pMemberData.getSteps().getSteps().getTotal().getSteps();
		// Example: 1,230,000 steps gives 1.23, shown as "1.2 Million Steps"; 999,999 gives
		// 0.999999, below 1, so it is shown as "999999 Steps"; the grouping separator follows the
		// default locale.
		double millionSteps = totalSteps/1000000.0;
		String stepsText = "";
		if (millionSteps >= 1)
			stepsText = String.format("%1$,.1f", millionSteps) + " Million Steps";
		else
			stepsText = totalSteps + " Steps";
				
		TextView stepsView = (TextView) rootView.findViewById(R.id.buddy_steps);
		stepsView.setText(stepsText);

		JTrekRoute trekRoute = DataManagerFactory.getDataManager().getDashboardData().getTrekRoutes().getTrekRouteForId(mBuddyData.getTrekRouteID());

		LinearLayout.LayoutParams rootViewParams;
		rootViewParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				(int)getResources().getDimension(R.dimen.trek_menu_item_height));

		rootViewParams.setMargins(
				0,
				(int)getResources().getDimension(R.dimen.trek_menu_item_top_margin),
				0,
				0);

		container.addView(rootView, rootViewParams);

	}

	@Override
	public void onBackPressed()
	{
		// cancel(true) may interrupt doInBackground, and AsyncTask then calls onCancelled instead
		// of onPostExecute, so no views are touched after finish.
		if (_asyncTask != null) {
			_asyncTask.cancel(true);
			_asyncTask = null;
		}
		
		finish();
	}

	private class GetBuddyDataAsyncTask extends AsyncTask<Void, Void, Boolean>
	{
		/**
		 * Hides the map, member list and no-data text and shows the progress bar; each lookup is
		 * null-checked so a layout can omit any of these views.
		 */
		protected void onPreExecute()
		{
			View mapView = BuddyActivity.this.findViewById(R.id.common_display_id);
			if (mapView != null)
				mapView.setVisibility(View.GONE);

			LinearLayout participantTrekkersListContainerView = (LinearLayout) BuddyActivity.this.findViewById(R.id.buddies_list);
			if (participantTrekkersListContainerView != null)
				participantTrekkersListContainerView.setVisibility(View.GONE);

			TextView noDataView = (TextView) BuddyActivity.this.findViewById(R.id.buddy_no_data);
			if (noDataView != null)
				noDataView.setVisibility(View.GONE);
			
			
			View progressView = BuddyActivity.this.findViewById(R.id.buddies_progress_bar);
			if (progressView != null)
				progressView.setVisibility(View.VISIBLE);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			
			Boolean success = false;
			// Runs off the UI thread; a null result makes the task return false, which
			// onPostExecute shows as the error text.
			BuddyData data = DataManagerFactory.getDataManager().getBuddyData();
			if (data != null) {
				mBuddyData = data.getJBuddyList();
				success = true;
			}
			
			return success;
		}

		protected void onPostExecute(Boolean result)
		{
			// Cleared first so a later back press does not cancel a task that has already
			// finished.
			_asyncTask = null;

			View progressView = BuddyActivity.this.findViewById(R.id.buddies_progress_bar);
			if (progressView != null)
				progressView.setVisibility(View.GONE);

			if (!result) {
		        TextView noDataView = (TextView) BuddyActivity.this.findViewById(R.id.buddy_no_data);
				if (noDataView != null) {
					noDataView.setText("Oops!! Sorry, I am unable to fetch your buddy data as of now.");
					noDataView.setVisibility(View.VISIBLE);
				}
			}
			else {
				
				Dashboard dashboardData = DataManagerFactory.getDataManager().getDashboardData();
				// Must run before the route block, because mUserPersonalTrek decides both the map
				// label and the covered distance there.
				getUserTrek(dashboardData.getUserID());
				
				// A route id of 0 or less means the group has no trek route, so the map stays
				// hidden.
				if (mBuddyData.getTrekRouteID() > 0) {
					View mapView = BuddyActivity.this.findViewById(R.id.common_display_id);
					if (mapView != null)
						mapView.setVisibility(View.VISIBLE);
				
					JTrekRoute trekRouteForId = dashboardData.getTrekRoutes().getTrekRouteForId(mBuddyData.getTrekRouteID());

					TreksActivity.TrekMenuData.TrekRouteDetails trekDetailsForMap = null;
				
					String trekLabel = null;
					if (mUserPersonalTrek != null) {
						// Route details and label are only filled when the user has their own
						// trek; otherwise both stay null and the map header text is set to null.
						trekDetailsForMap = TreksActivity.TrekMenuData.TrekRouteDetails.getTrekRouteDetails(trekRouteForId);
						trekLabel = trekRouteForId.getName();
					}

					TreksActivity.TrekMenuData personalTrekMenuData = new TreksActivity.TrekMenuData(trekDetailsForMap, "PERSONAL", trekLabel);
					_mapKeeper.setMarkers(getMarkerData());
					_mapKeeper.onCreate(R.id.trek_mapContainer, personalTrekMenuData, 
										null/*Drawable img for start marker*/, 
										true /*zoomToFit*/);
					
			        TextView mapHeader = (TextView) BuddyActivity.this.findViewById(R.id.trek_mapHeading);
			        mapHeader.setText(trekLabel);
			        
			        //The scroll view containing other UI elements other than the map.
			        ScrollViewWithMap scrollView = (ScrollViewWithMap) BuddyActivity.this.findViewById(R.id.trek_scroll_view);
			        //Set the scroll view on the map keeper.
			        _mapKeeper.setScrollView(scrollView);

			        // Route distance is multiplied by 1000, i.e. read in km and used in metres.
			        // Example: a 120 km route with 45,500 m covered gives 37.9, shown as "37%
			        // Complete", "45 km covered" and "74 km remaining"; the int casts truncate, so
			        // the two km figures can sum to one less than the route length. A 0 km route
			        // yields NaN, which (int) turns into 0.
			        double trekDistanceInM = trekRouteForId.getDistance() * 1000;
			        double coveredDistanceInM = mUserPersonalTrek != null ? mUserPersonalTrek.getDistanceCovered() : 0;
			        // Clamping keeps the percentage at most 100 and the remaining distance
			        // non-negative once a user has gone past the route's end.
			        if (coveredDistanceInM > trekDistanceInM)
			        	coveredDistanceInM = trekDistanceInM;
			        
			        double percentComplete = coveredDistanceInM/trekDistanceInM * 100;
			        
			        TextView percentCompleteView = (TextView) BuddyActivity.this.findViewById(R.id.trek_completion_percent);
			        percentCompleteView.setText((int)percentComplete + "% Complete");

			        
			        TextView distanceCoveredView = (TextView) BuddyActivity.this.findViewById(R.id.trek_distance_covered);
			        distanceCoveredView.setText((int)(coveredDistanceInM/1000) + " km covered");

			        TextView distanceRemainingView = (TextView) BuddyActivity.this.findViewById(R.id.trek_distance_remaining);
			        distanceRemainingView.setText((int)((trekDistanceInM - coveredDistanceInM)/1000) + " km remaining");
			        
				}
				 
				// With no members, or only one member, the no-data view is shown with its layout
				// text, since setText is only called on the failure path.
				if (mBuddyData.getMembers() == null || mBuddyData.getMembers().size() == 1) {
					View noDataView = BuddyActivity.this.findViewById(R.id.buddy_no_data);
					if (noDataView != null)
						noDataView.setVisibility(View.VISIBLE);

				}
				
				LinearLayout participantTrekkersListContainerView = (LinearLayout) BuddyActivity.this.findViewById(R.id.buddies_list);
				// Adds a row for every member except the one whose element 0 matches the dashboard
				// user id, ignoring case.
				if (participantTrekkersListContainerView != null && mBuddyData.getMembers() != null) {
					participantTrekkersListContainerView.setVisibility(View.VISIBLE);
					Iterator<JBuddyList.MemberData> i = mBuddyData.getMembers().iterator();

					while(i.hasNext()) {
						JBuddyList.MemberData memberData = i.next();
						ArrayList<String> user = (ArrayList<String>) memberData.getUser();
						String userName = user.get(0);
						if (userName != null && userName.equalsIgnoreCase(dashboardData.getUserID()))
							continue;

						addThumbnail(participantTrekkersListContainerView, memberData);
					}
				}				
			}
		}
		
		@Override
		protected void onCancelled() {
		    super.onCancelled();
		    // Clears the reference so onBackPressed does not cancel a task that has already ended.
		    _asyncTask = null;
		}
	}
	
}
