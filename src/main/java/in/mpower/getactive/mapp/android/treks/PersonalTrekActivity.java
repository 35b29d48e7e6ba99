package in.mpower.getactive.mapp.android.treks;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import in.mpower.getactive.mapp.android.ActivityBase;
import in.mpower.getactive.mapp.android.R;
import in.mpower.getactive.mapp.android.backend.data.Dashboard;
import in.mpower.getactive.mapp.android.backend.data.DataManagerFactory;
import in.mpower.getactive.mapp.android.backend.data.PersonalTrek;
import in.mpower.getactive.mapp.android.backend.data.adapter.JTrekData;
import in.mpower.getactive.mapp.android.backend.data.adapter.JTrekRoute;
import in.mpower.getactive.mapp.android.treks.MapKeeper.UserMarker;
import in.mpower.getactive.mapp.android.treks.TreksActivity.TrekMenuData;
import in.mpower.getactive.mapp.android.treks.TreksActivity.TrekMenuData.TrekRouteDetails;
import in.mpower.getactive.mapp.android.utils.DateUtils;
import in.mpower.getactive.mapp.android.utils.customui.ScrollViewWithMap;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PersonalTrekActivity extends ActivityBase {

  TrekMenuData _trekData;

// -------------------------------- UI Creation -------------------------------- //

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getSupportActionBar().setTitle(R.string.title_activity_personal_trek);
    setContentView(R.layout.trek_personal_display_main);

    // Get data passed to activity via Intent
    Intent intent = getIntent();
    _trekData = (TrekMenuData) intent.getExtras().get("trek_details");

    // set header for map
    TextView mapHeader = (TextView) findViewById(R.id.trek_mapHeading);
    mapHeader.setText(_trekData.trekLabel);

    // Create a Map widget and show on screen
    MapKeeper mapKeeper = new MapKeeper(this);
    // Markers are handed over before the keeper's onCreate. The list is null when there is no
    // active trek.
    mapKeeper.setMarkers(getMarkerData());
    mapKeeper.onCreate(R.id.trek_mapContainer, _trekData, null, true);

    // let the map do scrolling on itself!
    ScrollViewWithMap scrollView = (ScrollViewWithMap) findViewById(R.id.trek_scroll_view);
    mapKeeper.setScrollView(scrollView);

    // Show the user's progress on the active personal trek
    Dashboard db = DataManagerFactory.getDataManager().getDashboardData();
    PersonalTrek pt = db.getPersonalTrek();
    if(pt.getActivePersonalTrek() != null) {
    // first get the length of the current trek route (in m)
    double trekLengthInM = 1000 * db.
        getTrekRoutes().getTrekRouteForId(pt.getActivePersonalTrek().getTrekRouteID()).
        getDistance();

    // now get the distance covered, capped at the length of the trek
    double walkedDistance = pt.getActivePersonalTrek().getDistanceCovered();
    // getDistance() is in km and was scaled to metres, e.g. 12.5 km -> 12500 m. Capping keeps the
    // percent at or below 100 and the remaining distance at or above 0. With a zero-length route
    // the capped distance is 0 too, so 0/0 gives NaN and the int cast shows 0%.
    if(walkedDistance > trekLengthInM) walkedDistance = trekLengthInM;
    // get percentage of trek complete
    double percent = (walkedDistance / trekLengthInM) * 100.0;

    TextView percentComplete = (TextView) findViewById(R.id.trek_completion_percent);
    percentComplete.setText(new StringBuilder().append((int) percent).append("% Complete")
        .toString());

    TextView distanceCovered = (TextView) findViewById(R.id.trek_distance_covered);
    // The cast binds before the division, so whole metres are divided as integers and rounded
    // down, e.g. 12345.6 m -> 12345 / 1000 = 12 km.
    distanceCovered.setText(new StringBuilder().append((int) walkedDistance / 1000)
        .append(" km covered").toString());

    TextView distanceRemaining = (TextView) findViewById(R.id.trek_distance_remaining);
    // The same integer division applies to the remaining metres, e.g. 2500.0 m -> 2 km.
    distanceRemaining.setText(new StringBuilder().append((int) (trekLengthInM - walkedDistance)
        / 1000)
        .append(" km remaining").toString());
    }

    // Create Thumbnails for each of the Completed Treks
    List<JTrekData> completedTreks = pt.getCompletedPersonalTreks();
    if(completedTreks != null && completedTreks.size() != 0) {
      // create a heading for completed treks view
      TextView completedHeading = (TextView) findViewById(R.id.trek_personaltrek_completedtreks_heading);
      completedHeading.setVisibility(View.VISIBLE);
      // for every completed trek, add their info
      LinearLayout completedTreksList = (LinearLayout) findViewById(R.id.trek_peronaltrek_completedtreks_list);
      // addMapThumbnail always returns 100, so id is 101 after every pass; the id it receives is
      // not used.
      int id = 100;
      for(JTrekData td : completedTreks) {
        TrekMenuData tmd = getTrekMenuData(td);
        id = addMapThumbnail(id, tmd, completedTreksList, td) + 1;
      }
    }
  }

  /** Get MenuData for the trek data provided */
  private TrekMenuData getTrekMenuData(JTrekData jTrekData) {
    // Get trek route for the trekData
    long trekRouteID = jTrekData.getTrekRouteID();
    Dashboard db = DataManagerFactory.getDataManager().getDashboardData();
    JTrekRoute trekRoute = db.getTrekRoutes().getTrekRouteForId(trekRouteID);
    // Get label
    TrekRouteDetails routeDetails = TrekRouteDetails.getTrekRouteDetails(trekRoute);
    // create menu data obj
    TrekMenuData tmd = new TrekMenuData(routeDetails, null, trekRoute.getName());
    return tmd;
  }

  /**
   Add a thumbnail of the completed trek to the specified container
   @return Always 100.
   */
  private int addMapThumbnail(/* don't care passed in id */int p_mapContainerId, TrekMenuData p_trekData,
      LinearLayout p_container, JTrekData trekData) {
    final int FAIL_ID = 100;

    // Load the xml layout
    LayoutInflater inflater = getLayoutInflater();
    ViewGroup template_container = null;
    // Inflating with a null root drops the layout root's own params. addView below supplies the
    // width, height and top margin instead.
    LinearLayout rootView = (LinearLayout) inflater.inflate(
        R.layout.trek_personal_completed_listitem,
        template_container);

    // create a map and find container
    ImageView mapImage = (ImageView) rootView.findViewById(R.id.map_image);
    new GetStaticMapTask(mapImage, p_trekData).execute(null);

    // describe the thumbnail.
    TextView trekLabel = (TextView) rootView.findViewById(R.id.trek_label);
    trekLabel.setText(p_trekData.trekLabel);

    // add date when the trek was started
    JTrekData trekObject = trekData;
    // Date(long) takes epoch milliseconds, so getStartDate is read as such. The formatted text
    // follows the device's default locale.
    Date dateStarted = new Date(trekObject.getStartDate());
    // convert date to human readable format and set text view data
    String readableDate = SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM)
        .format(dateStarted);
    TextView startInfo = (TextView) rootView.findViewById(R.id.trek_start_info);
    startInfo.setText(new StringBuilder("Started on ").append(readableDate).toString());

    // add summary for the trek
    int offset = DateUtils.getDaysOffset(trekObject.getStartDate(), trekObject.getEndDate(), "IST");
    TextView summaryInfo = (TextView) rootView.findViewById(R.id.trek_summary);

    // get distance across the trek
    Dashboard db = DataManagerFactory.getDataManager().getDashboardData();
    long trekRouteID = trekObject.getTrekRouteID();
    JTrekRoute trekRoute = db.getTrekRoutes().getTrekRouteForId(trekRouteID);

    summaryInfo.setText(new StringBuilder("You covered ").append(trekRoute.getDistance())
        .append(" km in ").
        append(offset).append(" days taking ").append(trekObject.getStepsTaken()).
        append(" steps.").toString());

    // Add widget to container
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        (int) getResources().getDimension(R.dimen.trek_menu_item_height));

    // getDimension returns pixels as a float; the casts drop the fraction.
    params.setMargins(0, (int) getResources().getDimension(R.dimen.trek_menu_item_top_margin), 0,
        0);
    p_container.addView(rootView, params);

    return FAIL_ID;
  }

  // -------------------------------- Get marker related info -------------------------------- //

  /** return list of markers to display for the active trek */
  private ArrayList<UserMarker> getMarkerData() {
    Dashboard db = DataManagerFactory.getDataManager().getDashboardData();
    PersonalTrek pt = db.getPersonalTrek();
    // now we need to show the progress for the active trek.
    JTrekData td = pt.getActivePersonalTrek();
    ArrayList<UserMarker> userMarkers;
    if(td == null) userMarkers = null; // no active trek, nothing to mark
    else {
      UserMarker aMarker = new UserMarker(td.getDistanceCovered(), R.drawable.icon_trek_user, "");
      userMarkers = new ArrayList<UserMarker>(1);
      userMarkers.add(aMarker);
    }
    return userMarkers;
  }
}
