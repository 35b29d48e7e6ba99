/*
 * Shows the community trek: its map, the user's progress along it, the trek badge image and the
 * trivia text. The trek label and route details arrive in the starting intent as a TrekMenuData
 * under the key "trek_details". Progress, the route distance, the badge and the trivia come from
 * the dashboard held by the data manager. A MapKeeper draws the route into the map container,
 * shows a single "Me" marker when the user has trek details, and is given the page's scroll view.
 */
package in.mpower.getactive.mapp.android.treks;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import in.mpower.getactive.mapp.android.ActivityBase;
import in.mpower.getactive.mapp.android.R;
import in.mpower.getactive.mapp.android.backend.data.CommunityTrek;
import in.mpower.getactive.mapp.android.backend.data.Dashboard;
import in.mpower.getactive.mapp.android.backend.data.DataManagerFactory;
import in.mpower.getactive.mapp.android.backend.data.adapter.JTrekData;
import in.mpower.getactive.mapp.android.backend.data.adapter.JTrekRoute;
import in.mpower.getactive.mapp.android.treks.TreksActivity.TrekMenuData;
import in.mpower.getactive.mapp.android.utils.DownloadImageTask;
import in.mpower.getactive.mapp.android.utils.customui.ScrollViewWithMap;

import java.util.ArrayList;

public class CommunityTrekDisplayActivity extends ActivityBase {

    CommunityTrek _communityTrek;
    TrekMenuData _trekData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setTitle(R.string.title_activity_community_trek_display);
        setContentView(R.layout.trek_community_display_main);

        Intent intent = getIntent();
        _trekData = (TrekMenuData) intent.getExtras().get("trek_details");

        // set the title
        TextView mapHeader = (TextView) findViewById(R.id.trek_mapHeading);
        mapHeader.setText(_trekData.trekLabel);

        //get data
        Dashboard dashboardData = DataManagerFactory.getDataManager().getDashboardData();
        _communityTrek = dashboardData.getCommunityTrek();

        // Markers are set before onCreate builds the map in the given container for this trek.
        MapKeeper mapKeeper = new MapKeeper(this);
        mapKeeper.setMarkers(getMarkerData());
        mapKeeper.onCreate(R.id.trek_mapContainer, _trekData, null, true);

        // condition if map is being dragged
        ScrollViewWithMap scrollView = (ScrollViewWithMap) findViewById(R.id.trek_scroll_view);
        mapKeeper.setScrollView(scrollView);

        //populate other data
        JTrekRoute trekRouteForId = dashboardData.getTrekRoutes().getTrekRouteForId(_communityTrek.getTrekRouteId());
        // Route distance is stored in kilometres and converted to metres; covered distance is
        // treated as metres and is 0 when the user has no trek details.
        long trekDistanceInM = trekRouteForId.getDistance() * 1000;
        JTrekData userTrek = _communityTrek.getUserTrekDetails();
        long coveredDistanceInM = userTrek == null ? 0 : userTrek.getDistanceCovered();
        // Integer percentage, truncated: a 12 km route is 12000 m, and 4500 m covered gives 450000
        // / 12000 = 37%.
        int percentComplete = (int)((coveredDistanceInM*100)/trekDistanceInM);
        TextView percentCompleteView = (TextView) findViewById(R.id.trek_completion_percent);
        percentCompleteView.setText(String.valueOf(percentComplete) + "% Complete");

        TextView distanceCoveredView = (TextView) findViewById(R.id.trek_distance_covered);
        // The kilometre figures use integer division, so 4500 m shows as 4 km covered and (12000 -
        // 4500) / 1000 shows as 7 km remaining.
        distanceCoveredView.setText(String.valueOf(coveredDistanceInM/1000) + " km covered");

        TextView distanceRemainingView = (TextView) findViewById(R.id.trek_distance_remaining);
        distanceRemainingView.setText(String.valueOf((trekDistanceInM - coveredDistanceInM)/1000) + " km remaining");

        ImageView badgeImage = (ImageView) findViewById(R.id.trek_community_badge_image);
        // The badge's high-resolution image is loaded asynchronously by the shared download task
        // into the badge view.
        new DownloadImageTask(badgeImage).execute(_communityTrek.getTrekBadge().getImage_hr());

        TextView trivia = (TextView) findViewById(R.id.trek_community_trivia);
        trivia.setText(_communityTrek.getTrekTrivia());
    }

    /**
     * Returns null when the user has no trek details; otherwise returns a one-element list with a
     * "Me" marker at the covered distance.
     */
    private ArrayList<MapKeeper.UserMarker> getMarkerData() {
        JTrekData activeTrek = _communityTrek.getUserTrekDetails();
        if(activeTrek == null) {
            return null;
        }
        MapKeeper.UserMarker marker =
                new MapKeeper.UserMarker(activeTrek.getDistanceCovered(), -1, "Me");
        ArrayList<MapKeeper.UserMarker> list = new ArrayList<MapKeeper.UserMarker>(1);
        list.add(marker);
        return list;
    }
}
