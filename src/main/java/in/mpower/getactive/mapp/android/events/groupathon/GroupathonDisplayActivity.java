/*
 * Shows one groupathon on screen: a styled map with the trek route and medal markers, a swipeable
 * card pager, an overlay container for the team details and leaderboard fragments, and a chat
 * button with an unread badge. onCreate reads the intent extras, binds the views, forwards the
 * lifecycle to the map view, and then observes every LiveData of the view model before calling
 * showData. googleMap is assigned only in onMapReady, and the route, marker and camera observers
 * use it directly. Polylines and markers are kept in lists so that each redraw removes the
 * previous ones.
 */
package in.mpower.getactive.mapp.android.events.groupathon;

import android.annotation.SuppressLint;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.PolyUtil;
import com.google.maps.android.SphericalUtil;

import in.mpower.getactive.mapp.android.chat.newChat.ChatActivity;
import in.mpower.getactive.mapp.android.chat.newChat.models.ConversationMeta;
import in.mpower.getactive.mapp.android.common.utils.AndroidUtils;
import in.mpower.getactive.mapp.android.events.R;
import in.mpower.getactive.mapp.android.events.TrekMenuData;
import in.mpower.getactive.mapp.android.events.TrekPath;
import in.mpower.getactive.mapp.android.events.data.Groupathon;
import in.mpower.getactive.mapp.android.events.groupathon.custom_view.RoundedMapView;
import in.mpower.getactive.mapp.android.events.groupathon.leaderboard.GroupathonLeaderBoardFragment;
import in.mpower.getactive.mapp.android.events.groupathon.model.GroupathonUserAPIResponse;
import in.mpower.getactive.mapp.android.events.groupathon.my_team_details.MyTeamDetailsFragment;

import java.util.ArrayList;
import java.util.List;

public class GroupathonDisplayActivity extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * These lists track every overlay added to googleMap, so that removePolyLines and
     * removeMarkers can take them off before new data is drawn.
     */
    private List<Polyline> mapPolyLines = new ArrayList<>();
    private List<Marker> mapMarkers = new ArrayList<>();
    private GroupathonDisplayViewModel groupathonDisplayViewModel;
    private TrekMenuData trekData;
    private boolean isScheduled;
    private ViewPager groupathonCardVp;
    private GroupathonPagerAdapter groupathonPagerAdapter;
    private FrameLayout containerFrame;
    private TextView goupathonUnreadMessageCountTv;
    private GoogleMap googleMap;
    private RoundedMapView groupathonMapView;
    private ImageView groupathonImageIv;
    private TextView startDateValueTv;
    private TextView endDateTitleTv;
    private TextView endDateValueTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_groupathon);
        handleIntent();
        initializeViews();
        // MapView needs each host lifecycle callback forwarded to it. This one and the overrides
        // below do only that, after calling super.
        groupathonMapView.onCreate(savedInstanceState);
        // Called last because the observers write to views that initializeViews binds.
        initializeViewModel();
    }

    @Override
    protected void onStart() {
        super.onStart();
        groupathonMapView.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        groupathonMapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        groupathonMapView.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        groupathonMapView.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        groupathonMapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        groupathonMapView.onLowMemory();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        groupathonMapView.onSaveInstanceState(outState);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        setUpGoogleMap();

        // Tells the view model the map now exists. The route, marker and camera observers
        // dereference googleMap without checking it, so their data must not arrive before this
        // point.
        if (groupathonDisplayViewModel != null) {
            groupathonDisplayViewModel.onMapReady();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // super pops the top fragment. Once nothing is left on the back stack, the overlay
        // container stops being clickable, so touches reach the map and cards beneath it again.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            disableClickOnFrame();
        }
    }

    private void setUpGoogleMap() {
        googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R
                .raw.map_style_dark));

        UiSettings uiSettings = googleMap.getUiSettings();

        uiSettings.setCompassEnabled(false);
        // Rotation gestures are off, but prepareMap still rotates the camera from code.
        uiSettings.setRotateGesturesEnabled(false);
        uiSettings.setTiltGesturesEnabled(false);
        uiSettings.setZoomControlsEnabled(false);
    }

    private void initializeViews() {
        groupathonMapView = findViewById(R.id.groupathon_map);
        groupathonMapView.getMapAsync(this);
        ImageView backBtn = findViewById(R.id.back_iv);
        groupathonImageIv = findViewById(R.id.groupathon_image_iv);
        goupathonUnreadMessageCountTv = findViewById(R.id.groupathon_unread_message_count_tv);
        startDateValueTv = findViewById(R.id.start_date_value_tv);
        endDateTitleTv = findViewById(R.id.end_date_title_tv);
        endDateValueTv = findViewById(R.id.end_date_value_tv);
        groupathonCardVp = findViewById(R.id.groupathon_cards_vp);
        containerFrame = findViewById(R.id.container);
        // The chat image stays disabled until conversation metadata arrives and installs its click
        // listener.
        groupathonImageIv.setEnabled(false);

        backBtn.setOnClickListener(view -> onBackPressed());

        setPageMarginForCardPager();
    }

    @SuppressLint("SetTextI18n")
    private void initializeViewModel() {
        // The ViewModel is scoped to this activity. The same instance is passed to the pager
        // adapter and to the team-details fragment, so they share its state.
        groupathonDisplayViewModel = ViewModelProviders.of(this).get(GroupathonDisplayViewModel.class);

        groupathonDisplayViewModel.getNoGroupathonLiveData().observe(this, noGroupathon -> {
            // The Boolean may be null; the activity finishes only on an explicit true.
            if (noGroupathon != null && noGroupathon) {
                finish();
            }
        });

        groupathonDisplayViewModel.getStartDateLiveData().observe(this,  startDate -> {
            if (startDate != null) {
                startDateValueTv.setText(startDate);
            }
        });

        groupathonDisplayViewModel.getEndDateLiveData().observe(this, endDate -> {
            if (endDate != null) {
                endDateValueTv.setText(endDate);
            }
        });

        groupathonDisplayViewModel.getGroupathonLiveData().observe(this, groupathonData -> {

            if (groupathonData != null) {

                // The adapter is built only on the first non-null emission. Later emissions pass
                // only the first value to updateMyTeamData, so the distance and the second pair
                // value captured at creation stay fixed.
                if (groupathonPagerAdapter == null) {
                    groupathonPagerAdapter = new GroupathonPagerAdapter(getSupportFragmentManager(),
                            groupathonCardVp, groupathonData.first,
                            groupathonData.first.getGroupathonDistance(),
                            groupathonData.second,
                            groupathonDisplayViewModel);
                    groupathonCardVp.setAdapter(groupathonPagerAdapter);
                    groupathonPagerAdapter.notifyDataSetChanged();
                    // Starts in the middle of the pager; for example, a count of 5 opens page 2.
                    groupathonCardVp.setCurrentItem(groupathonPagerAdapter.getCount() / 2);
                    // Keeps three pages on each side of the current one alive, so nearby cards are
                    // not recreated while swiping.
                    groupathonCardVp.setOffscreenPageLimit(3);
                    groupathonCardVp.addOnPageChangeListener(groupathonPagerAdapter);
                } else {
                    groupathonPagerAdapter.updateMyTeamData(groupathonData.first);
                }
            }
        });

        groupathonDisplayViewModel.getMyTeamCardSelectedLiveData().observe(this, groupathon -> {
            if (groupathon != null) {
                showMyTeamDetailsFragment(groupathon);
                enableClickOnFrame();
            }
        });

        groupathonDisplayViewModel.getLeaderBoardSelectedLiveData().observe(this, groupathonData -> {
            if (groupathonData != null) {
                // intValue drops the fractional distance before it is widened back to a double, so
                // 42.7 reaches the fragment as 42.0.
                showGroupathonLeaderBoardFragment(groupathonData.first,
                        groupathonData.first.getGroupathonDistance().intValue(),
                        groupathonData.second);
                // The container becomes clickable while a fragment covers it, so taps do not fall
                // through to the views behind it.
                enableClickOnFrame();
            }
        });

        groupathonDisplayViewModel.getPrepareMapLiveData()
                .observe(this, trekDetails -> {
                    if (trekDetails != null) {
                        prepareMap(trekDetails);
                    }
                });

        groupathonDisplayViewModel.getDisplayTrekRouteLiveData().observe(this, polyOptions -> {
            if (polyOptions != null) {
                // Clears the earlier polylines first, so that repeated emissions redraw the route
                // instead of stacking copies on top of each other.
                removePolyLines();
                PolylineOptions pathRemaining = polyOptions.getFirst();
                PolylineOptions stealthMode = polyOptions.getSecond();
                PolylineOptions pathTravelled = polyOptions.getThird();

                // The remaining path is always drawn at width 20. The stealth and travelled parts
                // use widths 13 and 15 and are added only when they have points.
                pathRemaining.width(20)
                        .color(getResources().getColor(R.color.map_route_color))
                        .geodesic(true);

                mapPolyLines.add(googleMap.addPolyline(pathRemaining));

                // stealth mode
                List<LatLng> secondList = stealthMode.getPoints();

                if (secondList != null && !secondList.isEmpty()) {
                    stealthMode.width(13)
                            .color(getResources().getColor(R.color.stealth_mode_color))
                            .geodesic(true);

                    mapPolyLines.add(googleMap.addPolyline(stealthMode));
                }

                // covered distance

                List<LatLng> thirdList = pathTravelled.getPoints();

                if (thirdList != null && !thirdList.isEmpty()) {
                    pathTravelled.width(15)
                            .color(getResources().getColor(R.color.map_distance_covered_color))
                            .geodesic(true);

                    mapPolyLines.add(googleMap.addPolyline(pathTravelled));
                }
            }
        });

        groupathonDisplayViewModel.getPlaceMarkerLiveData().observe(this, trekPathListPair -> {
            if (trekPathListPair != null) {
                placeMarkers(trekPathListPair.first, trekPathListPair.second);
            }
        });

        groupathonDisplayViewModel.getGropathonConversationLiveData().observe(this, conversationMeta -> {
            if (conversationMeta != null) {
                // The badge is shown only for a count above zero. For zero, its visibility is left
                // as it was.
                if (conversationMeta.getNumOfUnreadMessage() > 0) {
                    goupathonUnreadMessageCountTv.setVisibility(View.VISIBLE);
                    goupathonUnreadMessageCountTv.setText(conversationMeta.getNumOfUnreadMessage()
                            .toString());
                }

                groupathonImageIv.setEnabled(true);
                // Opening the chat also hides the badge locally, before any later unread-count
                // update sets it again.
                groupathonImageIv.setOnClickListener(view -> {
                    showGroupChat(conversationMeta);
                    goupathonUnreadMessageCountTv.setVisibility(View.GONE);
                });
            }
        });

        groupathonDisplayViewModel.getUpdateUnreadMessageCountLiveData().observe(this,
                unreadMessageCount -> {
                    if (unreadMessageCount != null) {
                        goupathonUnreadMessageCountTv.setVisibility(View.VISIBLE);
                        goupathonUnreadMessageCountTv.setText(unreadMessageCount);
                    }
                });

        groupathonDisplayViewModel.getHideUnreadMessageCountLiveData().observe(this,
                hide -> {
                    // Any non-null value hides the badge; the value itself is ignored.
                    if (hide != null) {
                        goupathonUnreadMessageCountTv.setVisibility(View.GONE);
                    }
                });

        // Runs after every observer is registered, so each value the view model publishes has a
        // listener.
        groupathonDisplayViewModel.showData(trekData);
    }

    private void handleIntent() {
        Intent trekDataIntent = getIntent();
        // The intent must carry extras, or getExtras returns null and this line throws.
        // "trek_details" is cast directly to TrekMenuData, and getBoolean returns false when
        // "groupathon_status" is absent.
        trekData = (TrekMenuData) trekDataIntent.getExtras().get("trek_details");
        isScheduled = trekDataIntent.getExtras().getBoolean("groupathon_status");
    }

    private void setPageMarginForCardPager() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        // A negative margin makes neighbouring cards overlap the current one. On a screen 1080 px
        // wide, width / 4.5 is 240, so pages overlap by 240 px.
        int marginOffset = (int) (width / 4.5);
        groupathonCardVp.setPageMargin(-marginOffset);
    }

    private void showMyTeamDetailsFragment(@NonNull Groupathon groupathon) {
        Fragment myTeamDetailsFragment = MyTeamDetailsFragment
                .getInstance(groupathon, groupathonDisplayViewModel);

        showFragment(myTeamDetailsFragment);
    }

    private void showGroupathonLeaderBoardFragment(@NonNull Groupathon groupathon,
                                                   double groupathonDistance,
                                                   boolean dateScheduled) {
        Fragment leaderBoardFragment = GroupathonLeaderBoardFragment
                .getInstance(groupathon, groupathonDistance, dateScheduled);

        showFragment(leaderBoardFragment);
    }

    private void showFragment(@NonNull Fragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();

        if (fragmentManager != null && fragment != null) {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.slide_up, R.anim.slide_down, R
                    .anim.slide_up, R.anim.slide_down);
            // replace swaps any fragment already shown in the container. addToBackStack lets the
            // back button pop it, which is the point where onBackPressed checks the stack count.
            fragmentTransaction.replace(R.id.container, fragment);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        }
    }

    private void showGroupChat(@NonNull ConversationMeta conversationMeta) {
        Intent intent = new Intent(this, ChatActivity.class);
        intent.putExtra("extra_conversation", conversationMeta);
        startActivity(intent);
    }

    private void enableClickOnFrame() {
        containerFrame.setClickable(true);
    }

    private void disableClickOnFrame() {
        containerFrame.setClickable(false);
    }

    private void prepareMap(@NonNull TrekMenuData trekDetails) {
        final LatLng start = new LatLng(trekDetails.trekRoute.start.lat, trekDetails.trekRoute.start.lng);
        final LatLng end = new LatLng(trekDetails.trekRoute.end.lat, trekDetails.trekRoute.end.lng);
        Location startLocation = new Location("start");
        startLocation.setLatitude(start.latitude);
        startLocation.setLongitude(start.longitude);

        Location endLocation = new Location("end");
        endLocation.setLatitude(end.latitude);
        endLocation.setLongitude(end.longitude);
        // This is the bearing from the end point toward the start. If the start lies due north of
        // the end, it is 0, and the camera is later turned to 90.
        float bearing = endLocation.bearingTo(startLocation);

        LatLngBounds bounds = new LatLngBounds.Builder().include(start).include(end).build();
        int padding = AndroidUtils.dpToPx(80, this);
        // The camera moves are deferred until the map has loaded, so that the map view has its
        // measured width and height for newLatLngBounds. If dpToPx returns a negative value, a
        // padding of 100 is used instead.
        googleMap.setOnMapLoadedCallback(
                new GoogleMap.OnMapLoadedCallback() {
                    @Override
                    public void onMapLoaded() {
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds,
                                groupathonMapView.getWidth(), groupathonMapView.getHeight(), padding < 0 ? 100 : padding));
                        // The second move builds on the camera position that the bounds fit
                        // produced, so the target and zoom are kept and only the bearing changes.
                        CameraPosition cameraPosition = new CameraPosition.Builder(googleMap.getCameraPosition())
                                .bearing(bearing + 90)
                                .build();
                        googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                    }
                }
        );
    }

    /**
     * Places one medal marker per top-three group, at that group's covered distance along the
     * first leg of the first route. It walks each step's decoded polyline segment by segment and
     * adds up segment lengths in totalDistance. A group whose distance falls within the current
     * segment is offset from the segment start along its heading. Example: with segments of 100 m
     * and 150 m and a group that has covered 180 m, the first segment is skipped (180 > 100), and
     * the marker lands 80 m past the start of the second.
     */
    private void placeMarkers(@NonNull TrekPath trekPath,
                              @NonNull List<GroupathonUserAPIResponse.GroupInfo> groupInfoList) {
        List<TrekPath.Step> steps = trekPath.routes.get(0).legs.get(0).steps;
        int count = 0;
        double totalDistance = 0;

        removeMarkers();

        // The walk stops when the steps run out or every group has been handled. Groups whose
        // distance lies beyond the route end get no marker.
        for (int step = 0; step < steps.size() && count < groupInfoList.size(); step++) {
            List<LatLng> latLngList = PolyUtil.decode(steps.get(step).polyline.points);

            // the segment only advances once no further group lies on it
            for (int latlng = 0; latlng < latLngList.size() - 1 && count < groupInfoList.size(); ) {
                LatLng from = latLngList.get(latlng);
                LatLng to = latLngList.get(latlng + 1);

                double dist = SphericalUtil.computeDistanceBetween(from, to);
                GroupathonUserAPIResponse.GroupInfo info = groupInfoList.get(count);
                double distance = info.getSteps().getCovered().getDistance();
                // The walk never goes back, so groups are matched in list order. The segment index
                // does not advance after a placement, which lets the next group in the list be
                // tested against the same segment.
                if (distance <= totalDistance + dist) {
                    // add marker
                    distance -= totalDistance;
                    double bearing = SphericalUtil.computeHeading(from, to);
                    LatLng newLoc = SphericalUtil.computeOffset(from, distance, bearing);
                    int res;
                    if (info.getRank() == 1) {
                        res = R.drawable.ic_gold_medal;
                    } else if (info.getRank() == 2) {
                        res = R.drawable.ic_silver_medal;
                    } else if (info.getRank() == 3) {
                        res = R.drawable.ic_bronze_medal;
                    } else {
                        res = -1;
                    }
                    // Ranks other than 1, 2 or 3 get no marker, but they still use up their slot
                    // in the list so the walk moves on to the next group.
                    if (-1 == res) {
                        count += 1;
                        continue;
                    }
                    BitmapDescriptor bitmapDescriptor = res > 0 ? BitmapDescriptorFactory.fromResource(res)
                            : BitmapDescriptorFactory.defaultMarker(270);
                    MarkerOptions markerOptions = new MarkerOptions().position(newLoc)
                            .flat(false)
                            .icon(bitmapDescriptor);
                    mapMarkers.add(googleMap.addMarker(markerOptions));
                    count += 1;
                } else {
                    totalDistance += dist;
                    latlng++;
                }
            }
        }
    }

    /**
     * Removes every tracked polyline from the map and then empties the list, so the next draw
     * starts from an empty set.
     */
    private void removePolyLines() {
        if (!mapPolyLines.isEmpty()) {
            for (Polyline polyline : mapPolyLines) {
                polyline.remove();
            }
            mapPolyLines.clear();
        }
    }

    /**
     * Same as removePolyLines, but for markers; placeMarkers calls it before it adds any new ones.
     */
    private void removeMarkers() {
        if (!mapMarkers.isEmpty()) {
            for (Marker marker : mapMarkers) {
                marker.remove();
            }

            mapMarkers.clear();
        }
    }
}
