/*
 * Shows a walkathon screen with a dark-styled map and a card pager; detail fragments slide up over
 * the map. onCreate reads the intent extras, binds the views and forwards the lifecycle to the map
 * view. It then subscribes to the WalkathonDisplayViewModel LiveData before asking it to showData.
 * After that, the view model drives everything: dates, pager cards, fragment navigation, camera
 * framing, route polylines and medal markers each arrive through their own LiveData. Polylines and
 * markers put on the map are tracked in lists, so each redraw removes the previous set first.
 */
package in.mpower.getactive.mapp.android.events.walkathon;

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

import in.mpower.getactive.mapp.android.common.utils.AndroidUtils;
import in.mpower.getactive.mapp.android.events.R;
import in.mpower.getactive.mapp.android.events.TrekMenuData;
import in.mpower.getactive.mapp.android.events.TrekPath;
import in.mpower.getactive.mapp.android.events.groupathon.custom_view.RoundedMapView;
import in.mpower.getactive.mapp.android.events.walkathon.leaderboard.WalkathonLeaderBoardFragment;
import in.mpower.getactive.mapp.android.events.walkathon.model.WalkathonUserAPIResponse;
import in.mpower.getactive.mapp.android.events.walkathon.my_details.MyDetailsFragment;

import java.util.ArrayList;
import java.util.List;

public class WalkathonDisplayActivity extends AppCompatActivity implements OnMapReadyCallback {

    private TrekMenuData                        trekData;
    private RoundedMapView                      walkathonMapView;
    private WalkathonDisplayViewModel           walkathonDisplayViewModel;
    private TextView                            startDateValueTv;
    private TextView                            endDateTitleTv;
    private TextView                            endDateValueTv;
    private ViewPager                           walkathonCardVp;
    private WalkathonPagerAdapter walkathonPagerAdapter;
    private FrameLayout                         containerFrame;
    private ImageView                           walkathonImageIv;
    /**
     * This is null until onMapReady runs. The observers that draw the camera, polylines and
     * markers use it directly, so their LiveData must only emit after that point.
     */
    private GoogleMap                           googleMap;
    private boolean                             isScheduled;
    /**
     * These lists track everything currently drawn, so the next route or marker update can remove
     * it before drawing again.
     */
    private List<Polyline> mapPolyLines = new ArrayList<>();
    private List<Marker>   mapMarkers   = new ArrayList<>();

    /**
     * The call order matters here. handleIntent must set trekData before initializeViewModel
     * passes it to showData. initializeViews must bind walkathonMapView before its onCreate is
     * forwarded.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_groupathon);
        handleIntent();
        initializeViews();
        walkathonMapView.onCreate(savedInstanceState);
        initializeViewModel();
    }

    /**
     * This and the following lifecycle callbacks forward each activity state to the map view, so
     * the map follows the activity's lifecycle.
     */
    @Override
    protected void onStart() {
        super.onStart();
        walkathonMapView.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        walkathonMapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        walkathonMapView.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        walkathonMapView.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        walkathonMapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        walkathonMapView.onLowMemory();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        walkathonMapView.onSaveInstanceState(outState);
    }

    /**
     * This arrives asynchronously after getMapAsync. The null check covers a callback that comes
     * before initializeViewModel has created the view model.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        setUpGoogleMap();
        if (walkathonDisplayViewModel != null) {
            walkathonDisplayViewModel.onMapReady();
        }
    }

    /**
     * After the back stack pops, an empty stack means no detail fragment covers the container. The
     * frame then stops being clickable, so it no longer consumes clicks.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            disableClickOnFrame();
        }
    }

    /**
     * Turning off rotate gestures and the compass keeps the bearing that prepareMap sets. Tilt
     * gestures and zoom buttons are disabled as well.
     */
    private void setUpGoogleMap() {
        googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.map_style_dark));

        final UiSettings uiSettings = googleMap.getUiSettings();
        uiSettings.setCompassEnabled(false);
        uiSettings.setRotateGesturesEnabled(false);
        uiSettings.setTiltGesturesEnabled(false);
        uiSettings.setZoomControlsEnabled(false);
    }

    private void initializeViews() {
        walkathonMapView = findViewById(R.id.groupathon_map);
        // This starts the asynchronous map load, and onMapReady receives the GoogleMap later.
        walkathonMapView.getMapAsync(this);
        final ImageView backButton = findViewById(R.id.back_iv);
        startDateValueTv = findViewById(R.id.start_date_value_tv);
        endDateTitleTv = findViewById(R.id.end_date_title_tv);
        endDateValueTv = findViewById(R.id.end_date_value_tv);
        walkathonCardVp = findViewById(R.id.groupathon_cards_vp);
        containerFrame = findViewById(R.id.container);
        ((ImageView) findViewById(R.id.groupathon_image_iv)).setVisibility(View.INVISIBLE);

        // The back icon goes through onBackPressed, so it also gets the frame-click reset.
        backButton.setOnClickListener(clickedView -> this.onBackPressed());
        setPageMarginForCardPager();
    }

    /**
     * ViewModelProviders scopes the view model to this activity. It therefore survives
     * configuration changes, and each LiveData hands its latest value to these newly registered
     * observers.
     */
    @SuppressLint("SetTextI18n")
    private void initializeViewModel() {

        walkathonDisplayViewModel = ViewModelProviders.of(this).get(WalkathonDisplayViewModel.class);
        // A true value means there is no walkathon to show, so the screen closes.
        walkathonDisplayViewModel.getNoWalkathonLiveData().observe(this, noGroupView -> {
            if (noGroupView != null && noGroupView) {
                finish();
            }
        });
        walkathonDisplayViewModel.getStartDateLiveData().observe(this, startDate -> {
            if (startDate != null) {
                startDateValueTv.setText(startDate);
            }
        });
        walkathonDisplayViewModel.getEndDateLiveData().observe(this, endDate -> {
            if (endDate != null) {
                endDateValueTv.setText(endDate);
            }
        });

        // The first pair builds the adapter from the walkathon, its route distance and the pair's
        // second value. Later pairs only refresh the user's card through updateMyData, so the
        // pager, its position and its listener are not rebuilt.
        walkathonDisplayViewModel.getWalkathonLiveData().observe(this, walkathonPair -> {
            if (walkathonPair != null) {
                if (walkathonPagerAdapter == null) {
                    walkathonPagerAdapter = new WalkathonPagerAdapter(getSupportFragmentManager(), walkathonCardVp,
                            walkathonPair.first, walkathonPair.first.getTrekData().getTrekRoute().getDistance(), walkathonPair.second,
                            walkathonDisplayViewModel);
                    walkathonCardVp.setAdapter(walkathonPagerAdapter);
                    walkathonPagerAdapter.notifyDataSetChanged();
                    // Starting at the middle page leaves pages on both sides. With a count of 5,
                    // integer division selects page 2.
                    walkathonCardVp.setCurrentItem(walkathonPagerAdapter.getCount() / 2);
                    // Up to three pages on each side stay attached, so the cards pulled into view
                    // by the negative margin remain rendered.
                    walkathonCardVp.setOffscreenPageLimit(3);
                    walkathonCardVp.addOnPageChangeListener(walkathonPagerAdapter);
                } else {
                    walkathonPagerAdapter.updateMyData(walkathonPair.first);
                }
            }
        });

        // Opening a detail fragment makes the container clickable, so taps land on it instead of
        // the map and pager underneath.
        walkathonDisplayViewModel.getMyCardSelectedLiveData().observe(this, myDetails -> {
            if (myDetails != null) {
                showMyDetailsFragment(myDetails);
                enableClickOnFrame();
            }
        });

        // The leaderboard receives the walkathon, its route distance in the route's own unit, and
        // the pair's second value as its scheduled flag.
        walkathonDisplayViewModel.getLeaderBoardSelectedLiveData().observe(this, walkathonDetailsPair -> {
            if (walkathonDetailsPair != null) {
                showWalkathonLeaderBoardFragment(walkathonDetailsPair.first, walkathonDetailsPair.first.getTrekData().getTrekRoute().getDistance(), walkathonDetailsPair.second);
                enableClickOnFrame();
            }
        });

        walkathonDisplayViewModel.getPrepareMapLiveData().observe(this, groupathonData -> {
            if (groupathonData != null) {
                prepareMap(groupathonData);
            }
        });

        // Each emission first clears the previous lines. It then always draws the full route at
        // width 20. The stealth section at width 13 and the covered section at width 15 are drawn
        // only when they have points.
        walkathonDisplayViewModel.getDisplayTrekRouteLiveData().observe(this, polyLineTriplet -> {
            if (polyLineTriplet != null) {

                removePolyLines();

                final PolylineOptions totalRoutePolyLine = polyLineTriplet.getFirst();
                final PolylineOptions stealthModePolyLine = polyLineTriplet.getSecond();
                final PolylineOptions distanceCoveredPolyLine = polyLineTriplet.getThird();

                totalRoutePolyLine
                        .width(20)
                        .color(getResources().getColor(R.color.map_route_color))
                        .geodesic(true);
                mapPolyLines.add(googleMap.addPolyline(totalRoutePolyLine));

                final List<LatLng> stealthModePolylineLatLngs = stealthModePolyLine.getPoints();
                // Sections with no points are skipped, so no empty polyline is added or tracked.
                if (stealthModePolylineLatLngs != null && !stealthModePolylineLatLngs.isEmpty()) {
                    stealthModePolyLine
                            .width(13)
                            .color(getResources().getColor(R.color.stealth_mode_color))
                            .geodesic(true);
                    mapPolyLines.add(googleMap.addPolyline(stealthModePolyLine));
                }
                final List<LatLng> distanceCoveredPolyLineLatLngs = distanceCoveredPolyLine.getPoints();
                if (distanceCoveredPolyLineLatLngs != null && !distanceCoveredPolyLineLatLngs.isEmpty()) {
                    distanceCoveredPolyLine
                            .width(15)
                            .color(getResources().getColor(R.color.map_distance_covered_color))
                            .geodesic(true);
                    mapPolyLines.add(googleMap.addPolyline(distanceCoveredPolyLine));
                }
            }
        });

        walkathonDisplayViewModel.getPlaceMarkerLiveData().observe(this, walkersWithPath -> {
            if (walkersWithPath != null) {
                placeMarkers(walkersWithPath.first, walkersWithPath.second);
            }
        });

        // This call comes last so every observer is registered before the view model starts
        // emitting.
        walkathonDisplayViewModel.showData(trekData);
    }

    /**
     * getExtras is dereferenced directly, so the activity must be started with an extras bundle. A
     * missing "groupathon_status" reads as false, and a missing "trek_details" leaves trekData
     * null.
     */
    private void handleIntent() {
        final Intent intent = getIntent();
        trekData = (TrekMenuData) intent.getExtras().get("trek_details");
        isScheduled = intent.getExtras().getBoolean("groupathon_status");
    }

    /**
     * A negative margin pulls the neighbouring cards into view. On a screen 1080 pixels wide, 1080
     * / 4.5 = 240, giving a margin of -240 pixels.
     */
    private void setPageMarginForCardPager() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        walkathonCardVp.setPageMargin(-(int) (width / 4.5));
    }

    private void showMyDetailsFragment(@NonNull final Walkathon userTrek) {
        showFragment(MyDetailsFragment.getInstance(userTrek, walkathonDisplayViewModel));
    }

    private void showWalkathonLeaderBoardFragment(@NonNull final Walkathon userTrek, final double distance, boolean scheduled) {
        showFragment(WalkathonLeaderBoardFragment.getInstance(userTrek, distance, scheduled));
    }

    /**
     * This replaces whatever fragment is in the container, using slide animations for enter, exit,
     * pop-enter and pop-exit. The transaction goes on the back stack, so back removes the fragment
     * and onBackPressed can then reset the frame.
     */
    private void showFragment(@NonNull Fragment fragment) {

        final FragmentManager fm = getSupportFragmentManager();

        if (fm != null && fragment != null) {
            final FragmentTransaction fragmentTransaction = fm.beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.slide_up, R.anim.slide_down, R.anim.slide_up, R.anim.slide_down);
            fragmentTransaction.replace(R.id.container, fragment);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        }
    }

    private void enableClickOnFrame() {
        containerFrame.setClickable(true);
    }

    private void disableClickOnFrame() {
        containerFrame.setClickable(false);
    }

    /**
     * Frames the route's start and end points, then rotates the camera. bearingTo from the end
     * point to the start point gives a heading in degrees east of north, and adding 90 lays the
     * route roughly across the screen. For example, for a route running due north, end-to-start is
     * 180, so the camera bearing becomes 270.
     */
    private void prepareMap(@NonNull TrekMenuData trekMenuData) {

        final LatLng mapStartLocation = new LatLng(trekMenuData.trekRoute.start.lat, trekMenuData.trekRoute.start.lng);
        final LatLng mapEndLocation = new LatLng(trekMenuData.trekRoute.end.lat, trekMenuData.trekRoute.end.lng);

        final Location startLocation = new Location("start");
        startLocation.setLatitude(mapStartLocation.latitude);
        startLocation.setLongitude(mapStartLocation.longitude);
        final Location endLocation = new Location("end");
        endLocation.setLatitude(mapEndLocation.latitude);
        endLocation.setLongitude(mapEndLocation.longitude);

        final float bearing = endLocation.bearingTo(startLocation);

        final LatLngBounds bounds = new LatLngBounds.Builder()
                .include(mapStartLocation)
                .include(mapEndLocation)
                .build();

        // The padding is 80 dp converted to pixels. The 100 fallback applies only if the
        // conversion returns a negative number.
        int padding = AndroidUtils.dpToPx(80, this);

        // The camera moves only after the map has loaded, by which time walkathonMapView has been
        // laid out. Its width and height are then usable for newLatLngBounds.
        googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, walkathonMapView.getWidth(), walkathonMapView.getHeight(), padding < 0 ? 100 : padding));
                CameraPosition oldPos = googleMap.getCameraPosition();
                // This second move keeps the framed target and zoom from the first move and
                // changes only the bearing.
                CameraPosition pos = CameraPosition.builder(oldPos).bearing(bearing + 90).build();
                googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(pos));
            }
        });
    }

    /**
     * Walks the steps of the first route's first leg, decoding each step's polyline and adding up
     * metres between consecutive points. A marker is dropped at the spot where each walker's
     * covered distance falls. The walker index only moves forward along the path, so markers land
     * correctly only when walkers come in ascending order of covered distance. Walkers whose
     * distance runs past the end of the path get no marker.
     */
    private void placeMarkers(@NonNull final TrekPath directions, @NonNull final List<WalkathonUserAPIResponse.WalkInfo> walkers) {
        // get(0) fails if the routes or legs list is empty. Any later routes or legs are ignored.
        final List<TrekPath.Step> points = directions.routes.get(0).legs.get(0).steps;
        removeMarkers();

        double pathDistance = 0;
        int stepIndex;
        int walkerIndex;
        // The two indices advance separately. The outer loop moves through the steps while walkers
        // remain, and the inner loop moves through consecutive point pairs of each decoded step.
        for (stepIndex = 0, walkerIndex = 0; stepIndex < points.size() && walkerIndex < walkers.size(); stepIndex++) {
            List<LatLng> subPoints = PolyUtil.decode(points.get(stepIndex).polyline.points);
            int subIndex;
            // The segment only advances once no further walker falls on it
            for (subIndex = 0; subIndex < subPoints.size() - 1 && walkerIndex < walkers.size(); ) {
                LatLng latLng_1 = subPoints.get(subIndex);
                LatLng latLng_2 = subPoints.get(subIndex + 1);
                double distance = SphericalUtil.computeDistanceBetween(latLng_1, latLng_2);

                final WalkathonUserAPIResponse.WalkInfo walker = walkers.get(walkerIndex);
                final double totalDistanceCovered = walker.getSteps().getCovered().getDistance();
                // As a worked example, take pathDistance 300 and a 50 m segment. A walker at 320 m
                // is placed 20 m from latLng_1 along the segment's heading. A walker at 400 m
                // instead adds 50 to pathDistance and moves on to the next point pair.
                if (totalDistanceCovered <= (pathDistance + distance)) {
                    final double segmentDistanceToBePassed = totalDistanceCovered - pathDistance;
                    final double bearing = SphericalUtil.computeHeading(latLng_1, latLng_2);
                    final LatLng markerLatLng = SphericalUtil.computeOffset(latLng_1, segmentDistanceToBePassed, bearing);

                    final int medalDrawable;
                    // Only ranks 1 to 3 get a medal. Any other rank gets -1 and is drawn as
                    // nothing, but it still advances walkerIndex below.
                    if (walker.getRank().intValue() == 1) {
                        medalDrawable = R.drawable.ic_gold_medal;
                    } else if (walker.getRank().intValue() == 2) {
                        medalDrawable = R.drawable.ic_silver_medal;
                    } else if (walker.getRank().intValue() == 3) {
                        medalDrawable = R.drawable.ic_bronze_medal;
                    }else {
                        medalDrawable = -1;
                    }

                    if (-1 != medalDrawable) {
                        final BitmapDescriptor markerIcon = medalDrawable > 0
                                ? BitmapDescriptorFactory.fromResource(medalDrawable)
                                : BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_VIOLET);
                        final MarkerOptions markerOptions = new MarkerOptions()
                                .position(markerLatLng)
                                .flat(false)
                                .icon(markerIcon);
                        mapMarkers.add(googleMap.addMarker(markerOptions));
                    }
                    walkerIndex++;
                } else {
                    pathDistance += distance;
                    subIndex++;
                }
            }
        }
    }

    /**
     * Removing each Polyline takes it off the map, and clearing the list keeps the list in step
     * with what is drawn.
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
     * Takes every tracked marker off the map and empties the list, so the next placeMarkers call
     * starts from a bare route.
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
