/*
 * Shows a trek route on a Google Map embedded in an activity's layout: start and end markers, the
 * route as a polyline, and participant markers placed by the distance each has covered. onCreate
 * starts loading the route path, adds a SupportMapFragment unless prePlaceMapFragment already
 * added one, can resize the container, and then posts three runnables on their own Handlers. Each
 * runnable looks the fragment up and reposts itself every 10 ms until the map, and for the path
 * and participants the loaded route, are ready. _trekPathData and _isDataFetched are the state
 * they share. setMarkers(list) must be called before onCreate, and onDestroy cancels any retries
 * still pending.
 */
package in.mpower.getactive.mapp.android.events;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.PolyUtil;
import com.google.maps.android.SphericalUtil;

import in.mpower.getactive.mapp.android.common.utils.AndroidUtils;
import in.mpower.getactive.mapp.android.events.groupathon.TrekDataLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class MapKeeper {
    Activity                    _act;
    protected FragmentManager   _fragmentManager = null;
    protected ScrollViewWithMap _scrollView = null;
    /**
     * Share of screen height the map gets when onCreate resizes it; on a 1920 px tall screen, 1920
     * * 38 / 100 = 729 px after integer division.
     */
    protected int               _mapSizePercentage = 38;
    protected GoogleMap         _map;
    protected View            _contentView;
    /**
     * Set from the loader callback and read by the runnables; it becomes true only once a
     * non-empty route has been stored.
     */
    protected AtomicBoolean     _isDataFetched = new AtomicBoolean(false);
    protected TrekPath _trekPathData = null;
    protected ArrayList<UserMarker> _userMarkers = new ArrayList<>();
    /**
     * Fallback padding used only when _padding is negative; the constructor sets a positive value,
     * so it applies only after setPaddingRequired receives a negative number.
     */
    protected final int MAP_PADDING = 100;
    /**
     * Pixels kept between the start/end bounds and the map edge when the camera is fitted.
     */
    protected int _padding = -1;
    /**
     * When true, onCreate reuses the fragment already added instead of adding a second one into
     * the same container.
     */
    protected boolean _isMapPrePlaced = false;
    /** Handlers whose pending callbacks onDestroy removes */
    private final ArrayList<Handler> _handlers = new ArrayList<>();

    public MapKeeper(Activity activity, FragmentManager f, View contentView){
        _act = activity;
        _fragmentManager = f;
        _contentView = contentView;
        _padding = AndroidUtils.dpToPx(50, _act);
    }

    public void setScrollView(ScrollViewWithMap scrollView){
        _scrollView = scrollView;
    }

    /**
     * Adds the map fragment ahead of onCreate with rotate gestures disabled, unlike the
     * rotate-enabled defaults in onCreate. commit() throws IllegalStateException if the activity
     * state has already been saved.
     */
    public void prePlaceMapFragment(int mapId){
        GoogleMapOptions options = new GoogleMapOptions();
        options.mapType(GoogleMap.MAP_TYPE_NORMAL)
                .compassEnabled(false)
                .rotateGesturesEnabled(false)
                .tiltGesturesEnabled(false)
                .zoomControlsEnabled(false);

        SupportMapFragment mapFragment = SupportMapFragment.newInstance(options);
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                // Hides the toolbar that opens the external maps app when a marker is tapped.
                googleMap.getUiSettings().setMapToolbarEnabled(false);
            }
        });
        FragmentTransaction transaction = _fragmentManager.beginTransaction();
        transaction.add(mapId, mapFragment);
        transaction.commit();

        _isMapPrePlaced = true;
    }

    /**
     * trekDetails must be non-null because its route id drives the loader. If the loaded data has
     * no routes, _isDataFetched stays false and the path and participant runnables keep retrying
     * until onDestroy.
     */
    public void onCreate(int mapId, final TrekMenuData trekDetails, GoogleMapOptions optionsIn, boolean willResize) {
        if(!isDataFetched()){
            final MapKeeper worker = this;
            TrekDataLoader.loadTrekPath(trekDetails.getTrekRouteId(), data -> {
                if(data.routes != null && !data.routes.isEmpty()){
                    worker._trekPathData = data;
                    worker._isDataFetched.set(true);
                }
            }, null);
        }

        final FrameLayout mapTarget    = (FrameLayout) _contentView.findViewById(mapId);
        final TextView tickerView = (TextView) _contentView.findViewById(R.id.trek_ticker);
        // These may still be 0 when layout has not run yet; the initializer then falls back to the
        // fragment view's measured size.
        int mapHeight = mapTarget.getHeight();
        int mapWidth  = mapTarget.getWidth();

        if(willResize){
            DisplayMetrics metrics = new DisplayMetrics();
            _act.getWindowManager().getDefaultDisplay().getMetrics(metrics);

            mapHeight = (metrics.heightPixels * _mapSizePercentage)/100;
            mapWidth = metrics.widthPixels;
            // The container gets a fixed height equal to the computed mapHeight and a width that
            // matches its parent.
            mapTarget.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mapHeight));
            mapTarget.requestLayout();
        }

        if(!_isMapPrePlaced){
            GoogleMapOptions options = optionsIn;
            // A null optionsIn selects defaults that allow rotate gestures but disable compass,
            // tilt and zoom controls.
            if (null == optionsIn) {
                options = new GoogleMapOptions();
                options.mapType(GoogleMap.MAP_TYPE_NORMAL)
                        .compassEnabled(false)
                        .rotateGesturesEnabled(true)
                        .tiltGesturesEnabled(false)
                        .zoomControlsEnabled(false);
            }
            SupportMapFragment mapFragment = SupportMapFragment.newInstance(options);
            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    googleMap.getUiSettings().setMapToolbarEnabled(false);
                }
            });
            FragmentTransaction transaction = _fragmentManager.beginTransaction();
            transaction.add(mapId, mapFragment);
            // commitAllowingStateLoss lets this call go through even after state is saved, whereas
            // prePlaceMapFragment uses a plain commit.
            transaction.commitAllowingStateLoss();
        }
        // the timer is required because sometimes mapview is not instantiated
        // and cannot be found without delay

        Handler handler = new Handler();
        _handlers.add(handler);
        // The initializer starts 100 ms later, while the path plotter and participant markers are
        // posted right away.
        handler.postDelayed(new MapInitializerHandlerImpl(trekDetails, handler, mapId, mapWidth, mapHeight), 100);

        Handler handler2 = new Handler();
        _handlers.add(handler2);
        handler2.post(new PathPlotterHandlerImpl(trekDetails, handler2, mapId));

        // Uses the marker list stored beforehand; markers supplied after this call are not drawn.
        setMarkers(mapId);
    }

    /** Call from the activity's onDestroy: the runnables keep re-posting while the path is missing. */
    public void onDestroy() {
        // removeCallbacksAndMessages(null) drops every pending runnable on each handler, which
        // ends the 10 ms retry loops.
        for (Handler h : _handlers) h.removeCallbacksAndMessages(null);
        _handlers.clear();
    }

    /**
     * Takes effect only if set before the initializer's camera fit runs.
     */
    public void setPaddingRequired(int paddingRequired) {
        _padding = paddingRequired;
    }

    public boolean isDataFetched() {
        return _isDataFetched.get();
    }

    public TrekPath getTrekPathData(){
        return _trekPathData;
    }

    public void setMarkers(ArrayList<UserMarker> markers){
        _userMarkers = markers;
    }

    private void setMarkers(int mapId){
        // With no participants, no marker runnable is posted at all.
        if(_userMarkers == null || _userMarkers.size() == 0)
            return;

        Handler handler = new Handler();
        _handlers.add(handler);
        handler.post(new ParticipantMarkerHandlerImpl(_userMarkers, handler, mapId));
    }

    /**
     * Participant to draw: distance covered in metres, an optional drawable id, and a display
     * name. _markerLocation is filled once the marker is placed, and a non-null _bitmapImage
     * overrides the drawable.
     */
    public static class UserMarker{
        String _userName;
        double _distInMetres;
        int _markerImageResId;
        LatLng _markerLocation;
        public Bitmap _bitmapImage;

        public UserMarker(double distMeters, int imageResId, String userName){
            _distInMetres = distMeters;
            _markerImageResId = imageResId;
            _userName = userName;
        }

        public Bitmap get_bitmapImage() {
            return _bitmapImage;
        }

        public void set_bitmapImage(Bitmap _bitmapImage) {
            this._bitmapImage = _bitmapImage;
        }
    }

    private class ParticipantMarkerHandlerImpl implements Runnable{
        ArrayList<UserMarker> _localMarkers;
        final Handler _handler;
        final int _mapResourceId;
        ParticipantMarkerHandlerImpl handlerImpl;

        public ParticipantMarkerHandlerImpl(ArrayList<UserMarker> usersStopInfo, Handler handler, int markerId){
            _localMarkers = usersStopInfo;
            _handler = handler;
            _mapResourceId = markerId;
            // Kept so the anonymous map callback can repost this runnable, since this inside the
            // callback refers to the callback itself.
            handlerImpl = this;
        }

        @Override
        public void run() {
            if(_localMarkers.size() <= 0)
                return;

            final SupportMapFragment mapFragment = (SupportMapFragment) _fragmentManager.findFragmentById(_mapResourceId);
            if (null == mapFragment) {
                return;
            }

            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    // Keeps reposting every 10 ms until the route path has been loaded.
                    if(googleMap == null || !_isDataFetched.get()){
                        _handler.postDelayed(handlerImpl, 10);
                        return;
                    }

                    Comparator<UserMarker> compareMarkerVals = new Comparator<UserMarker>() {
                        @Override
                        public int compare(UserMarker markerA, UserMarker markerB) {
                            // UserMarker does not override equals, so only the same instance
                            // compares as 0 here; other markers are ordered by distance.
                            if(markerA.equals(markerB))
                                return 0;

                            // smallest to biggest
                            return Double.compare(markerA._distInMetres, markerB._distInMetres);
                        }
                    };
                    // Sorting ascending lets one forward walk along the route place every marker.
                    // This sorts the caller's own list, because _localMarkers is the list given to
                    // setMarkers.
                    Collections.sort(_localMarkers, compareMarkerVals);

                    // walk the route segments and place each marker at its distance along the path
                    List<TrekPath.Step> steps = _trekPathData.routes.get(0).legs.get(0).steps;
                    double prevDistanceSum = 0.0d;
                    int markerRef = 0;
                    // The walk ends when every marker is placed or the steps run out; markers
                    // farther than the total path length are never drawn and keep a null
                    // _markerLocation.
                    for (int step = 0; step < steps.size() && markerRef < _localMarkers.size(); step++){
                        List<LatLng> coords = PolyUtil.decode(steps.get(step).polyline.points);
                        // poly advances only when the current marker lies beyond this segment.
                        // After a marker is placed, continue re-checks the same segment, so
                        // several markers can share it. Segments of 100 m and 50 m with markers at
                        // 30, 80 and 120 m place the first two 30 and 80 m along segment one, then
                        // the sum becomes 100 and the third lands 20 m along segment two.
                        for(int poly = 0; poly < (coords.size()-1) && markerRef < _localMarkers.size();){
                            LatLng startCoord = coords.get(poly);
                            LatLng endCoord   = coords.get(poly + 1);
                            double dist = SphericalUtil.computeDistanceBetween(startCoord, endCoord);
                            UserMarker marker = _localMarkers.get(markerRef);
                            // The comparison is strict, so a marker exactly at a segment's end is
                            // placed at the start of the next segment with remDistance 0.
                            if(marker._distInMetres < (dist + prevDistanceSum)){
                                double remDistance = _localMarkers.get(markerRef)._distInMetres-prevDistanceSum;
                                double heading = SphericalUtil.computeHeading(startCoord, endCoord);
                                // The offset follows the great-circle heading from the segment
                                // start for the remaining metres, landing between the segment's
                                // two points.
                                LatLng markerPos = SphericalUtil.computeOffset(startCoord, remDistance, heading);

                                // Icon order: the bitmap if set, otherwise the drawable when its
                                // id is positive, otherwise a violet default pin.
                                BitmapDescriptor bitmapDescriptor
                                        = marker._markerImageResId > 0? BitmapDescriptorFactory.fromResource(marker._markerImageResId):
                                        BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_VIOLET);
                                if(marker._bitmapImage != null)
                                    bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(marker._bitmapImage);

                                googleMap.addMarker(new MarkerOptions()
                                        .position(markerPos)
                                        .title(marker._userName)
                                        .flat(false)
                                        .icon(bitmapDescriptor));

                                marker._markerLocation = markerPos;
                                markerRef++;
                                continue;
                            }

                            prevDistanceSum += dist;
                            poly++;
                        }
                    }
                }
            });
        }
    }

    /**
     * Draws the whole route as one red polyline by joining the decoded points of every step in
     * order, once both the map and the path are available.
     */
    private class PathPlotterHandlerImpl implements Runnable {
        final TrekMenuData _trekDetails;
        final Handler _handler;
        final int _mapResourceId;
        PathPlotterHandlerImpl handlerImpl;

        public PathPlotterHandlerImpl(TrekMenuData trekDetails, Handler handler,
                                      int mapResId) {
            _trekDetails     = trekDetails;
            _handler       = handler;
            _mapResourceId = mapResId;
            handlerImpl = this;
        }

        @Override
        public void run() {
            final SupportMapFragment mapFragment = (SupportMapFragment) _fragmentManager.findFragmentById(_mapResourceId);
            // If the fragment is not attached when this runs, the runnable returns without
            // reposting.
            if (null == mapFragment) {
                return;
            }

            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    if(googleMap == null || !_isDataFetched.get()){
                        _handler.postDelayed(handlerImpl, 10);
                        return;
                    }

                    List<TrekPath.Step> steps = _trekPathData.routes.get(0).legs.get(0).steps;
                    PolylineOptions polyLineOptions = new PolylineOptions();
                    for (int step = 0; step < steps.size(); step++){
                        String encodedPoly = steps.get(step).polyline.points;
                        List<LatLng> coords = PolyUtil.decode(encodedPoly);
                        for(int poly = 0; poly < coords.size(); poly++){
                            LatLng coord = coords.get(poly);
                            polyLineOptions.add(coord);
                        }
                    }
                    // Width is in pixels; geodesic draws each piece as a great-circle curve.
                    polyLineOptions.width(7).color(Color.RED).geodesic(true);
                    googleMap.addPolyline(polyLineOptions);
                    // Each runnable has its own handler, so clearing it stops only this runnable's
                    // retries.
                    _handler.removeCallbacksAndMessages(null);
                }
            }); // ~ onMapReady
        }
    }

    /** Places the start and end markers and initializes the camera once the map is available
     */
    private class MapInitializerHandlerImpl implements Runnable
    {
        final TrekMenuData _trekDetails;
        final Handler _handler;
        final int _mapResourceId;
        final int _mapWidth;
        final int _mapHeight;
        MapInitializerHandlerImpl handlerImpl;

        public MapInitializerHandlerImpl(TrekMenuData trekDetails, Handler handler,
                                          int mapResId, int mapWidth, int mapHeight)
        {
            _trekDetails     = trekDetails;
            _handler       = handler;
            _mapResourceId = mapResId;
            _mapWidth = mapWidth;
            _mapHeight = mapHeight;
            handlerImpl = this;
        }

        @Override
        public void run() {
            final SupportMapFragment mapFragment = (SupportMapFragment) _fragmentManager.findFragmentById(_mapResourceId);
            if (null == mapFragment) {
                return;
            }

            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap)
                {
                    // A null map or an unmeasured map size causes a retry. This step does not wait
                    // for the route path.
                    if(googleMap != null) {
                        int mapWidth = _mapWidth;
                        int mapHeight = _mapHeight;
                        View mapView = mapFragment.getView();
                        // A size of 0 means the container was not resized and had not been
                        // measured in onCreate, so the fragment view's current size is used
                        // instead.
                        if((mapWidth <= 0 || mapHeight <= 0) && mapView != null) {
                            mapWidth = mapView.getWidth();
                            mapHeight = mapView.getHeight();
                        }
                        if(mapWidth <= 0 || mapHeight <= 0) {
                            // The map is still unmeasured; retry in 10 ms.
                            _handler.postDelayed(handlerImpl, 10);
                            return;
                        }
                        LatLng startLoc = new LatLng(_trekDetails.trekRoute.start.lat, _trekDetails.trekRoute.start.lng);
                        googleMap.addMarker(new MarkerOptions().position(startLoc).title(_trekDetails.trekRoute.start.name).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_trek_start)));
                        LatLng endLoc = new LatLng(_trekDetails.trekRoute.end.lat, _trekDetails.trekRoute.end.lng);
                        googleMap.addMarker(new MarkerOptions().position(endLoc).title(_trekDetails.trekRoute.end.name).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_trek_end)));

                        Location start = new Location("start");
                        start.setLatitude(startLoc.latitude);
                        start.setLongitude(startLoc.longitude);
                        Location end   = new Location("end");
                        end.setLatitude(endLoc.latitude);
                        end.setLongitude(endLoc.longitude);

                        // bearingTo gives degrees east of north from end to start. The camera
                        // bearing angle + 90 works out to the start-to-end bearing minus 90, which
                        // makes the route run left to right from start to end. With the end due
                        // north of the start, angle is 180, the camera bearing is 270, west is at
                        // the top and north is on the right.
                        float angle = end.bearingTo(start);

                        final LatLngBounds innerBounds = new LatLngBounds.Builder()
                                .include(startLoc).include(endLoc).build();
                        // Passing the width and height explicitly lets the bounds update work even
                        // before the map view has been laid out; the padding falls back to
                        // MAP_PADDING only when _padding is negative.
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(innerBounds, mapWidth, mapHeight,
                                _padding < 0? MAP_PADDING: _padding));

                        // update angle calculations
                        googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(
                                new CameraPosition.Builder(googleMap.getCameraPosition()).bearing(angle+90).build()));

                        if(_scrollView != null) {
                            // Set only if setScrollView was called before this callback ran.
                            _scrollView.mapView = mapFragment.getView();
                        }

                        // Clears any retry still queued on this runnable's own handler once the
                        // camera is set.
                        _handler.removeCallbacksAndMessages(null);

                    } else { // re-run - sometimes - views are not properly initialized
                        _handler.postDelayed(handlerImpl, 10);
                    }
                }
            }); // ~ onMapReady
        }
    }
}
