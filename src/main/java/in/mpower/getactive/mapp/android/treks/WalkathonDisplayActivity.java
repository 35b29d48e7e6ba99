/*
 * Shows a walkathon's trek screen. onCreate reads the trek passed in the launching intent and
 * fills a MapKeeper map with one marker per participant, built by getMarkerData. It then writes
 * the user's completion percentage and the kilometres covered and remaining. When the walkathon
 * has participants, it hands a LeaderboardCreator this activity as the row provider, so
 * getLeaderboardListItem builds each participant row. Both the header figures and each row's
 * percentage take the route length in kilometres from the dashboard's trek routes and multiply it
 * by 1000 to compare it with distances in metres.
 */
package in.mpower.getactive.mapp.android.treks;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import in.mpower.getactive.mapp.android.ActivityBase;
import in.mpower.getactive.mapp.android.R;
import in.mpower.getactive.mapp.android.backend.data.Dashboard;
import in.mpower.getactive.mapp.android.backend.data.DataManagerFactory;
import in.mpower.getactive.mapp.android.backend.data.Walkathon;
import in.mpower.getactive.mapp.android.backend.data.adapter.JGroupTrekData;
import in.mpower.getactive.mapp.android.backend.leaderboard.JLeaderboardPage;
import in.mpower.getactive.mapp.android.leaderboard.LeaderboardCreator;
import in.mpower.getactive.mapp.android.utils.AndroidUtils;
import in.mpower.getactive.mapp.android.utils.DownloadImageTask;
import in.mpower.getactive.mapp.android.utils.customui.ScrollViewWithMap;

import java.util.ArrayList;
import java.util.Set;

public class WalkathonDisplayActivity extends ActivityBase implements
		LeaderboardCreator.ILeaderboardListItemLayout {
	/**
	 * Trek passed in by the launching activity under the trek_details extra; it supplies the map
	 * heading and is handed to the MapKeeper.
	 */
	TreksActivity.TrekMenuData _trekData;
	/**
	 * Taken from the dashboard in onCreate and read afterwards by getMarkerData and
	 * getLeaderboardListItem, so it must be set before either of them is used.
	 */
	Walkathon _walkathon;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setTitle(R.string.title_activity_walkathon_display);
		setContentView(R.layout.trek_walkathon_display_main);

		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();

		// A missing extras bundle or a missing trek_details entry fails here or at the heading
		// below; the activity has no fallback.
		_trekData = (TreksActivity.TrekMenuData) bundle.get("trek_details");

		TextView mapHeader = (TextView) findViewById(R.id.trek_mapHeading);
		mapHeader.setText(_trekData.trekLabel);

		Dashboard dashboard = DataManagerFactory.getDataManager()
				.getDashboardData();
		// Must be assigned before getMarkerData is called a few lines below, since that method
		// reads _walkathon.
		_walkathon = dashboard.getWalkathon();

		MapKeeper mapKeeper = new MapKeeper(this);
		mapKeeper.setMarkers(getMarkerData());
		mapKeeper.onCreate(R.id.trek_mapContainer, _trekData,
				null, true);
		ScrollViewWithMap scrollView = (ScrollViewWithMap) findViewById(R.id.trek_scroll_view);
		mapKeeper.setScrollView(scrollView);

		double trekDistance = dashboard.getTrekRoutes()
				.getTrekRouteForId(_walkathon.getTrekRouteId()).getDistance();
		trekDistance = trekDistance * 1000; // convert to meters
		double distanceCovered = _walkathon.getUserTrek().getDistanceCovered();

		// Clamps to the route length so the header never shows more than 100% or a negative
		// remaining distance; for example, 12,500 m covered on a 10 km route shows 100% Complete,
		// 10 km covered and 0 km remaining.
		if (distanceCovered > trekDistance) {
			distanceCovered = trekDistance;
		}

		double percentCompleted = (distanceCovered / trekDistance) * 100;

		TextView percentView = (TextView) findViewById(R.id.trek_completion_percent);
		// The casts truncate rather than round: 3,750 m of 10,000 m gives 37% Complete, 3 km
		// covered and 6 km remaining, so the two km figures need not add up to the route length.
		percentView.setText(((int) percentCompleted) + "% Complete");

		TextView distanceView = (TextView) findViewById(R.id.trek_distance_covered);
		distanceView.setText(((int) (distanceCovered / 1000)) + " km covered");

		distanceView = (TextView) findViewById(R.id.trek_distance_remaining);
		distanceView
				.setText(((int) ((trekDistance - distanceCovered) / 1000)) + " km remaining");

		Set<JGroupTrekData.JGroupTrekker> treks = _walkathon.getAllTreksSortedByRank();
		// With no participants the header keeps its layout visibility and no leaderboard is built.
		if (treks != null && treks.size() != 0) {
			TextView partHeader = (TextView) findViewById(R.id.trek_walkathon_participants_header);
			partHeader.setVisibility(View.VISIBLE);
			String uid = DataManagerFactory.getDataManager()
					.getDashboardData().getUnderlyingJSONAdapterObject()
					.getUserid();
			ViewGroup listViewParent = (ViewGroup) findViewById(R.id.trek_walkathon_participants_list);
			// Passing this as the last argument makes getLeaderboardListItem the layout source for
			// each leaderboard row; uid lets rows mark the current user.
			LeaderboardCreator creator = new LeaderboardCreator(this,
					listViewParent, uid, "walkathon", _walkathon.getLeaderboardID(),
					this);
			creator.create();

		}

	}

	/**
	 * Builds one marker per participant, in the iteration order of the rank-sorted set, and
	 * returns an empty list when the walkathon has no set. Ranks 1, 2 and 3 get the gold, silver
	 * and orange images. A participant in the first three positions whose rank is none of those
	 * gets the icon_trek_user2 image. These medal cases get a bitmap with the rank drawn onto the
	 * image and an empty text label; everyone else gets the small user icon labelled with the rank
	 * number.
	 */
	private ArrayList<MapKeeper.UserMarker> getMarkerData() {
		Set<JGroupTrekData.JGroupTrekker> treks = _walkathon.getAllTreksSortedByRank();
		if (treks == null) {
			return new ArrayList<MapKeeper.UserMarker>();
		}
		ArrayList<MapKeeper.UserMarker> markers = new ArrayList<MapKeeper.UserMarker>(treks.size());

		// Position in the iteration, counted from 1 and separate from the participant's own rank;
		// it differs from getRank whenever ranks are tied or skipped.
		int rank = 1;
		for (JGroupTrekData.JGroupTrekker trek : treks) {

			boolean medalMarker = false;
			int image = R.drawable.icon_trek_user_small;
			String rankStr = String.valueOf(trek.getRank());
			boolean useRank = true;
			if (trek.getRank() == 1) {
				image = R.drawable.image_trek_gold;
				medalMarker = true;
				useRank = false;
			} else if (trek.getRank() == 2) {
				image = R.drawable.image_trek_silver;
				medalMarker = true;
				useRank = false;
			} else if (trek.getRank() == 3) {
				image = R.drawable.image_trek_orange;
				medalMarker = true;
				useRank = false;
			} else if (rank <= 3) {
				image = R.drawable.icon_trek_user2;
				medalMarker = true;
				useRank = false;
			}

			Bitmap markerBitmap = null;
			if (medalMarker) {
				markerBitmap = AndroidUtils.drawTextToBitmap(this, image, rankStr);
			}

			MapKeeper.UserMarker markerData = new MapKeeper.UserMarker(trek.getDistanceCovered(),
					image, (useRank == false) ? "" : new StringBuilder(
							String.valueOf(trek.getRank())).toString());

			// Only medal markers carry a drawn bitmap; for the rest, _bitmapImage stays as the
			// UserMarker constructor left it.
			if (markerBitmap != null) {
				markerData._bitmapImage = markerBitmap;
			}
			markers.add(markerData);
			rank++;
		}

		return markers;
	}

	@Override
	public View getLeaderboardListItem(JLeaderboardPage.Entry data) {
		LayoutInflater inflater = this.getLayoutInflater();
		FrameLayout frameLayout = (FrameLayout) inflater.inflate(
				R.layout.trek_walkathon_participant_listitem, null);

		// Default avatar path, used when the entry has no image; either path is appended to the
		// server base address.
		String uri = "images/buddies/user1.png";

		if (data.getImage() != null) {
			uri = data.getImage();
		}

		// The download runs on a background thread and fills the image view later, so the row is
		// returned before its picture appears.
		new DownloadImageTask((ImageView) frameLayout
				.findViewById(R.id.trek_walkathon_participant_image))
				.execute("http://www.fitness-app.example/" + uri);

		TextView tv = (TextView) frameLayout
				.findViewById(R.id.trek_walkathon_participant_name);

		String uid = DataManagerFactory.getDataManager()
				.getDashboardData().getUnderlyingJSONAdapterObject()
				.getUserid();
		// data.getId() must not be null here, since equals is called on it.
		if(data.getId().equals(uid)){
			tv.setText("Me");
			tv.setTextColor(getResources().getColor(R.color.appNewTintColor));
		}else{
			tv.setText(data.getName());	
		}
		
        TextView distanceCoveredTV=(TextView)frameLayout.findViewById(R.id.trek_walkathon_participant_distance_covered);
        double trekDistance = DataManagerFactory.getDataManager().getDashboardData().getTrekRoutes().getTrekRouteForId(_walkathon.getTrekRouteId()).getDistance();
        trekDistance = trekDistance * 1000;  // converted to meters
        double userDistance = data.getDistance();
        // Unlike the header, this percentage is not clamped: 12,500 m on a 10 km route shows 125 %
        // completed.
        double pctComplete = (userDistance / trekDistance) * 100;
        distanceCoveredTV.setText(((int) pctComplete + " % completed"));
        
        TextView rankView=(TextView)frameLayout.findViewById(R.id.trek_walkathon_participant_rank);
        rankView.setText((new StringBuilder().append(data.getRank())).toString());
		
		return frameLayout;
	}

}
