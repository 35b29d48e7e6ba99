/*
 * Builds the treks screen: a vertical list with a personal trek entry, then an event trek and a
 * walkathon entry when the dashboard has them. onCreate first turns dashboard data into
 * serializable TrekMenuData records, one per trek kind, and then the display methods append
 * headers and items to the list container. Each clickable view carries its record as a tag; a
 * shared listener reads it, picks the screen for its trek type and passes the record on as an
 * intent extra.
 */
package in.mpower.getactive.mapp.android.treks;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMapOptions;

import in.mpower.getactive.mapp.android.ActivityBase;
import in.mpower.getactive.mapp.android.R;
import in.mpower.getactive.mapp.android.backend.data.CommunityTrek;
import in.mpower.getactive.mapp.android.backend.data.Dashboard;
import in.mpower.getactive.mapp.android.backend.data.DataManagerFactory;
import in.mpower.getactive.mapp.android.backend.data.PersonalTrek;
import in.mpower.getactive.mapp.android.backend.data.Walkathon;
import in.mpower.getactive.mapp.android.backend.data.adapter.JTrekRoute;
import in.mpower.getactive.mapp.android.utils.customui.ProgressMeterHorizontalView;

import java.io.Serializable;
import java.util.List;

public class TreksActivity extends ActivityBase
{

	public static final String INTENT_EXTRA_TREK_DETAILS = "trek_details";
	
	/**
	 * Serializable bundle of what a trek screen needs: the route markers, a type key that the
	 * click listener matches (PERSONAL, COMMUNITY, WALKATHON, GROUPATHON) and the label shown in
	 * the list.
	 */
	public static class TrekMenuData implements Serializable
	{
		private static final long serialVersionUID = -4033218252993703188L;
		TrekRouteDetails trekRoute;
		String trekType;
		String trekLabel;
		
		public TrekMenuData(TrekRouteDetails trekRoute, String trekType, String trekLabel)
		{
			this.trekRoute = trekRoute;
			this.trekType = trekType;
			this.trekLabel = trekLabel;
		}
		
		/**
		 * Route geometry reduced to named points (start, end and any waypoints) so it can travel
		 * inside an intent extra.
		 */
		public static class TrekRouteDetails implements Serializable
		{
			private static final long serialVersionUID = -1548845294925570391L;

			public static class Marker implements Serializable
			{
				private static final long serialVersionUID = 670909270613024210L;
				String name;
				double lat;
				double lng;
				
				public Marker(String name, double lat, double lng)
				{
					this.name = name;
					this.lat = lat;
					this.lng = lng;
				}
			}
			
			Marker start, end;
			Marker[] wayPoints;
			
			public TrekRouteDetails(Marker start, Marker end, Marker[] wayPoints)
			{
				this.start = start;
				this.end = end;
				// Waypoints are never null after construction: a missing list becomes an empty
				// array, so readers can loop over it without a null check.
				if(wayPoints == null)
				{
					this.wayPoints = new Marker[0];
				}
				else
				{
					this.wayPoints = wayPoints;
				}
			}
			

			/**
			 * Copies a JTrekRoute into markers by parsing each latitude and longitude string with
			 * Double.parseDouble. A non-numeric value throws NumberFormatException and a null one
			 * throws NullPointerException. Waypoint order is kept by index. A null waypoint list
			 * passes null to the constructor, which stores an empty array instead.
			 */
			public static TrekRouteDetails getTrekRouteDetails(JTrekRoute trekRoute)
			{
				Marker start = new Marker(trekRoute.getStart().getName(), Double.parseDouble(trekRoute.getStart().getLatitude()),
						Double.parseDouble(trekRoute.getStart().getLongitude()));
				Marker end = new Marker(trekRoute.getEnd().getName(), Double.parseDouble(trekRoute.getEnd().getLatitude()),
						Double.parseDouble(trekRoute.getEnd().getLongitude()));
				List<JTrekRoute.JTrekRoutePoint> waypoints = trekRoute.getWaypoints();
				Marker[] waypointsArr = null;

				if(waypoints != null)
				{
					waypointsArr = new Marker[waypoints.size()];

					for (int i = 0; i < waypoints.size(); i++)
					{
						JTrekRoute.JTrekRoutePoint trekRoutePoint = waypoints.get(i);
						waypointsArr[i] = new Marker(trekRoutePoint.getName(), Double.parseDouble(trekRoutePoint.getLatitude()),
								Double.parseDouble(trekRoutePoint.getLongitude()));
					}
				}
				TrekRouteDetails trekRouteDetails = new TrekRouteDetails(start, end, waypointsArr);
				return trekRouteDetails;
			}
			
		}
	}
	
	LinearLayout _listContainer;
	private TrekMenuData _communityTrekMenuData, _personalTrekMenuData, _walkathonTrekMenuData;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getSupportActionBar().setTitle(R.string.title_activity_treks);
		setContentView(R.layout.trek_active_list_main);
		// Must run before the display calls, because they read the menu data fields; the container
		// lookup must also come first, since every display method appends to it.
		setTrekMenuData();
		_listContainer = (LinearLayout)findViewById(R.id.treks_container);
		displayPersonalTrek();
		displayCommunityTrek();
		displayWalkathon();
	}

	/**
	 * Fills the three menu data fields from the current dashboard. The personal record is always
	 * created, with a null route and label when no personal trek is active, because the Start New
	 * Trek view uses it as its tag. The community and walkathon records stay null when the
	 * dashboard has none, and that is how the display methods decide to skip them.
	 */
	private void setTrekMenuData()
	{
		Dashboard data = DataManagerFactory.getDataManager().getDashboardData();
		
		PersonalTrek personalTrek = data.getPersonalTrek();
		
		TrekMenuData.TrekRouteDetails trekRouteDetails = null;
		
		String trekLabel = null;
		
		// getPersonalTrek must be non-null here and getTrekRouteForId must find the route;
		// otherwise a NullPointerException follows. Only the active trek itself is tested for
		// null.
		if(personalTrek.getActivePersonalTrek() != null)
		{
			long trekRouteId = personalTrek.getActivePersonalTrek().getTrekRouteID();
			JTrekRoute trekRoute = data.getTrekRoutes().getTrekRouteForId(trekRouteId);
			trekRouteDetails = TrekMenuData.TrekRouteDetails.getTrekRouteDetails(trekRoute);
			trekLabel = trekRoute.getName();
		}
		
		
		_personalTrekMenuData = new TrekMenuData(trekRouteDetails, "PERSONAL", trekLabel);
		
		
		CommunityTrek communityTrek = data.getCommunityTrek();
		
		// trekRouteDetails and trekLabel are reused; each branch overwrites both before building
		// its record, so no personal trek value carries over.
		if(communityTrek != null)
		{
			long trekRouteId = communityTrek.getTrekRouteId();
			JTrekRoute trekRoute = data.getTrekRoutes().getTrekRouteForId(trekRouteId);
			trekRouteDetails = TrekMenuData.TrekRouteDetails.getTrekRouteDetails(trekRoute);
			trekLabel = trekRoute.getName();
			
			_communityTrekMenuData = new TrekMenuData(trekRouteDetails, "COMMUNITY", trekLabel);
		}

		
		Walkathon walkathon = data.getWalkathon();
		
		if(walkathon != null)
		{
			long trekRouteId = walkathon.getTrekRouteId();
			JTrekRoute trekRoute = data.getTrekRoutes().getTrekRouteForId(trekRouteId);
			trekRouteDetails = TrekMenuData.TrekRouteDetails.getTrekRouteDetails(trekRoute);
			trekLabel = trekRoute.getName();
			
			_walkathonTrekMenuData = new TrekMenuData(trekRouteDetails, "WALKATHON", trekLabel);
		}
		
	}
	
	/**
	 * Always adds the Personal Trek header first, then either a Start New Trek view or the active
	 * trek's thumbnail with its progress.
	 */
	private void displayPersonalTrek()
	{
		addHeader(true, "Personal Trek");
		Dashboard data = DataManagerFactory.getDataManager().getDashboardData();
		PersonalTrek personalTrek = data.getPersonalTrek();
		
		if(personalTrek.getActivePersonalTrek() == null)
		{
			TextView createTrekView = new TextView(this);
			createTrekView.setText("Start New Trek");
			// The tag carries the PERSONAL record, so a click goes through the listener to the
			// create-trek screen.
			createTrekView.setTag(_personalTrekMenuData);
			createTrekView.setGravity(Gravity.CENTER);
			createTrekView.setBackgroundColor(getResources().getColor(R.color.appNewTintColor));
			createTrekView.setOnClickListener(new TrekOnClickListener(this));
			
			LinearLayout.LayoutParams topViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 
					(int)getResources().getDimension(R.dimen.trek_menu_item_height));
			topViewParams.setMargins(0, (int)getResources().getDimension(R.dimen.trek_menu_item_top_margin), 0, 0);
			_listContainer.addView(createTrekView, topViewParams);
		}
		else
		{
			// Route distance is multiplied by 1000 to match the covered distance, which
			// addMapThumbnail divides by 1000 to print km; a route of 12.5 becomes 12500.
			double trekDistance = data.getTrekRoutes().getTrekRouteForId(personalTrek.getActivePersonalTrek().getTrekRouteID())
					.getDistance() * 1000;
			double distanceCovered = personalTrek.getActivePersonalTrek().getDistanceCovered();

			addMapThumbnail(100, _personalTrekMenuData, trekDistance, distanceCovered);
		}
	}

	private void displayCommunityTrek()
	{
		// Runs only when setTrekMenuData found a community trek; the route lookup and
		// getUserTrekDetails must then also return non-null.
		if(_communityTrekMenuData != null)
		{
			addHeader(false, "Event Treks");
			
			Dashboard data = DataManagerFactory.getDataManager().getDashboardData();
			double trekDistance = data.getTrekRoutes().getTrekRouteForId(data.getCommunityTrek().getTrekRouteId()).getDistance() * 1000;
			double distanceCovered = data.getCommunityTrek().getUserTrekDetails().getDistanceCovered();

			addMapThumbnail(200, _communityTrekMenuData, trekDistance, distanceCovered);
		}
	}
	
	private void displayWalkathon()
	{
		if(_walkathonTrekMenuData != null)
		{
			addHeader(false, "Walkathon");
			Dashboard data = DataManagerFactory.getDataManager().getDashboardData();
			double trekDistance = data.getTrekRoutes().getTrekRouteForId(data.getWalkathon().getTrekRouteId()).getDistance() * 1000;
			double distanceCovered = data.getWalkathon().getUserTrek().getDistanceCovered();
			
			addMapThumbnail(300, _walkathonTrekMenuData, trekDistance, distanceCovered);
		}
	}

	/**
	 * Inflates a header without a parent and appends it; only the first header gets the top margin
	 * from trek_menu_header_top_margin_first.
	 */
	private void addHeader(boolean p_firstHeader, String p_headerText)
	{
		View headerView = getLayoutInflater().inflate(R.layout.trek_active_list_header, null);
		
		TextView headerTextView = (TextView)headerView.findViewById(R.id.trek_list_header);
		headerTextView.setText(p_headerText);
		
		//Margin for Header
		if(p_firstHeader)
		{
			// The cast needs the text view's layout params to be FrameLayout ones; requestLayout
			// makes the changed margin take effect.
			FrameLayout.LayoutParams params = (android.widget.FrameLayout.LayoutParams) headerTextView.getLayoutParams();
			params.setMargins(0, (int)getResources().getDimension(R.dimen.trek_menu_header_top_margin_first), 0, 0);
			headerTextView.requestLayout();
		}
		
		_listContainer.addView(headerView);
		
	}

	/**
	 * Shared by the Start New Trek view and every trek label; it reads the TrekMenuData from the
	 * clicked view's tag.
	 */
	private class TrekOnClickListener implements View.OnClickListener
	{

		Activity _act = null;
		
		public TrekOnClickListener(Activity p_act)
		{
			_act = p_act;
		}
		
		@Override
		public void onClick(View v)
		{
			TrekMenuData trekMenuItem = (TrekMenuData) v.getTag();

			Class<?> trekData = null;
			
			// The type match is case-insensitive, and the record's type, not the view, decides the
			// target screen.
			if(trekMenuItem.trekType.equalsIgnoreCase("PERSONAL"))
			{
				
				Dashboard data = DataManagerFactory.getDataManager().getDashboardData();
				PersonalTrek personalTrek = data.getPersonalTrek();
				
				// Rechecked at click time from fresh dashboard data; with no active trek it opens
				// the create screen and finishes this list instead of passing the record on.
				if(personalTrek.getActivePersonalTrek() == null)
				{
					Intent intent = new Intent(_act, CreateNewTrekActivity.class);

					startActivity(intent);
					
					finish();
					return;
					
				}
				else
				{
					trekData = PersonalTrekActivity.class; 
				}
				
			}
			else if(trekMenuItem.trekType.equalsIgnoreCase("WALKATHON"))
			{
				trekData = WalkathonDisplayActivity.class;
			}
			else if(trekMenuItem.trekType.equalsIgnoreCase("COMMUNITY"))
			{
				trekData = CommunityTrekDisplayActivity.class; 
			}
			else if(trekMenuItem.trekType.equalsIgnoreCase("GROUPATHON"))
			{
				Toast.makeText(_act, trekMenuItem.trekLabel, Toast.LENGTH_SHORT).show();
				return;
			}
			else
			{
				Toast.makeText(_act, trekMenuItem.trekLabel, Toast.LENGTH_SHORT).show();
				return;
			}
			
			// Reached only for PERSONAL with an active trek, WALKATHON or COMMUNITY; the whole
			// record is sent under INTENT_EXTRA_TREK_DETAILS, which is why TrekMenuData and its
			// nested types are Serializable.
			Intent intent = new Intent();
			intent.setClass(_act, trekData);
			intent.putExtra(INTENT_EXTRA_TREK_DETAILS, trekMenuItem);
			startActivity(intent);
		}

	}
	
	/**
	 * Inflates one list item and makes only its label clickable. It fills the progress meter with
	 * total and covered metres, sets the distance texts and appends the item below a top margin.
	 * It then starts GetStaticMapTask with the item's image view and record.
	 */
	private void addMapThumbnail(int p_mapContainerId, TrekMenuData trekData, double trekDistance, double distanceCovered)
	{
		
		LinearLayout mapContainer = (LinearLayout) getLayoutInflater().inflate(R.layout.trek_active_list_item, null);
		
		ImageView mapImage = (ImageView)mapContainer.findViewById(R.id.map_image);
		
		TextView trekLabelView = (TextView)mapContainer.findViewById(R.id.trek_label);
		trekLabelView.setText(trekData.trekLabel);
		trekLabelView.setTag(trekData);
		trekLabelView.setOnClickListener(new TrekOnClickListener(this));

		ProgressMeterHorizontalView progressMeterView = (ProgressMeterHorizontalView)mapContainer.findViewById(R.id.trek_active_list_progress);
		progressMeterView.setParameters(trekDistance, distanceCovered);
		
		TextView trekCoveredLabel = (TextView) mapContainer.findViewById(R.id.trek_active_list_distance_covered);

		// The int cast truncates: 4300 metres covered prints Covered 4 km.
		trekCoveredLabel.setText("Covered " + (int)(distanceCovered / 1000.0) + " km");
		
		TextView trekRemainingLabel = (TextView) mapContainer.findViewById(R.id.trek_active_list_distance_remaining);
		
		// Also truncated: with 12500 total and 4300 covered, 8.2 becomes 8 km remaining.
		trekRemainingLabel.setText((int)((trekDistance - distanceCovered) / 1000.0) + " km remaining");

		LinearLayout.LayoutParams topViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT);
		
		topViewParams.setMargins(0, (int)getResources().getDimension(R.dimen.trek_menu_item_top_margin), 0, 0);
		_listContainer.addView(mapContainer, topViewParams);

		new GetStaticMapTask(mapImage, trekData).execute();
		
	}

	
	/**
	 * Layout callback for a map container's view tree observer. On its first global layout it
	 * unregisters itself, then builds a MapKeeper with thumbnail padding and calls onCreate with
	 * the stored container id, record and map options.
	 */
	@SuppressLint("NewApi")
	public static class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
	{

		private final Activity _act;
		private final int _mapContainerId;
		private final TrekMenuData _trekMenuData;
		private final GoogleMapOptions _options;
		private View _mapContainer;
		
		public GlobalLayoutListener(Activity p_act, int p_mapContainerId, TrekMenuData p_trekData, GoogleMapOptions p_options, View p_mapContainer) 
		{
			_act = p_act;
			_mapContainerId = p_mapContainerId;
			_trekMenuData = p_trekData;
			_options = p_options;
			_mapContainer = p_mapContainer;
			
		}

		@Override
		public void onGlobalLayout()
		{
			// removeOnGlobalLayoutListener exists from API 16, so older devices use
			// removeGlobalOnLayoutListener, and the NewApi suppression covers the guarded call.
			// Removing the listener first keeps later layout passes from creating the map again.
			if(Build.VERSION.SDK_INT >= 16)
			{
				_mapContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
			else
			{
				_mapContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}

			MapKeeper mapKeeper = new MapKeeper(_act);
			mapKeeper.setPaddingRequired(_act.getResources().getDimensionPixelOffset(R.dimen.thumbnail_map_padding));
			mapKeeper.onCreate(_mapContainerId, _trekMenuData, _options, false);
			
		}
		
	}
	
}
