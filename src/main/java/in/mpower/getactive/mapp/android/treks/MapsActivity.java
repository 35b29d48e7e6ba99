package in.mpower.getactive.mapp.android.treks;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.PolyUtil;
import com.google.maps.android.SphericalUtil;

import in.mpower.getactive.mapp.android.ActivityBase;
import in.mpower.getactive.mapp.android.R;
import in.mpower.getactive.mapp.android.backend.data.adapter.JSONAdapter;
import in.mpower.getactive.mapp.android.treks.TreksActivity.TrekMenuData;
import in.mpower.getactive.mapp.android.utils.DataException;
import in.mpower.getactive.mapp.android.utils.inet.HTTPStatus;
import in.mpower.getactive.mapp.android.utils.inet.InetManager;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 Abstract Base Class for all activities which control data and display of maps
 with related info. Inheriting classes should implement a UI by overriding their
 {@code onCreate} method and use the following methods to control map data.
 <p>
 <ul>
 <li>setData: Should be called once the TrekPath data is available.
 <li>setMarkers: Markers which are to be shown on the map.
 </ul>
 <p>During initialization, this class fetches the {@code TrekPath} data from the Google Directions service.
 The data can then be obtained from the class's public interface.
 <p>By default 40% of the screen is the map widget.
 You can adjust this by changing {@code _mapSizePercentage}.
 */
public abstract class MapsActivity extends ActivityBase {

  // Members
  protected GoogleMap       _map;
  // Info on the map
  /** Percentage of Screen used by our Map widget */
  protected int             _mapSizePercentage    = 40;
  /** Boolean signal whether fetching data is complete */
  protected AtomicBoolean   _isDataFetched        = new AtomicBoolean(false);
  /**
   * Read this only after _isDataFetched is true. Writers store it before setting the flag, so a
   * reader that sees true also sees the data.
   */
  protected TrekPath        _trekPathData         = null;              // Access this only after data has been fetched

  /** Array for Markers along the trek route at various waypoints */
  protected ArrayList<UserMarker>  _userMarkers = new ArrayList<UserMarker>();

  /** Handlers whose pending callbacks are removed when the activity is destroyed */
  private final ArrayList<Handler> _handlers = new ArrayList<Handler>();

// -------------------- Public Interface to Class ------------------- //

  /** After receiving data in {@code TrekPath}, ask class to store it */
  public void setData(TrekPath p_data) {
    // Store the data before setting the flag: the polling runnables read _trekPathData as soon as
    // they see the flag true.
    _trekPathData = p_data;
    _isDataFetched.set(true);
  }

  /** Check whether data fetch is complete */
  public boolean isDataFetched() {
    return _isDataFetched.get();
  }

  /** Get the trek data object */
  public TrekPath getTrekPathData() {
    return _trekPathData;
  }

  /**
   * A null or empty list is ignored and leaves the previous markers in place. Otherwise the list
   * is kept and a runnable is posted that retries every 10 ms until both the map and the route
   * data exist.
   */
  protected void setMarkers(ArrayList<UserMarker> p_markers) {
    if(p_markers == null || p_markers.size() == 0) return;
    _userMarkers = p_markers;
    // The Handler is bound to the calling thread's looper. From onCreate that is the main thread,
    // so the runnable may touch the map.
    Handler handler = new Handler();
    _handlers.add(handler);
    ParticipantMarkerHandlerImpl r = new ParticipantMarkerHandlerImpl(_userMarkers, handler, this,
        R.id.trek_mapContainer);
    handler.post(r);
  }

// ---------------- Activity Events ---------------- //

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_map_base);

    // Get data passed to activity via Intent
    Intent intent = getIntent();
    TrekMenuData trekDetails = (TrekMenuData) intent.getSerializableExtra("trek_details");

    // Fetch trek data from server in thread
    if(!_isDataFetched.get()) {
      // A fetch starts only if setData has not already marked the data present. The network call
      // runs off the main thread, and its result reaches the UI only through _trekPathData and the
      // flag.
      new Thread(new DataFetcher(trekDetails, this)).start();
    }

    // Calculate height of the divContainer & set it
    FrameLayout container = (FrameLayout) findViewById(R.id.trek_mapContainer);
    DisplayMetrics display = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(display); // for width of screen in pixels
    int mapWidth = display.widthPixels;
    // Multiplying before dividing keeps integer precision, e.g. 1920 px * 40 / 100 = 768 px; 40 /
    // 100 first would give 0.
    int mapHeight = (display.heightPixels * _mapSizePercentage) / 100;

    // Scale height of the container
    LinearLayout.LayoutParams frameParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, mapHeight);
    container.setLayoutParams(frameParams);

    // Create map frag and add them into container
    GoogleMapOptions options = new GoogleMapOptions();
    options.mapType(GoogleMap.MAP_TYPE_NORMAL).compassEnabled(false).rotateGesturesEnabled(false)
        .tiltGesturesEnabled(false).zoomControlsEnabled(false);
    SupportMapFragment mapFragment = SupportMapFragment.newInstance(options);
    android.support.v4.app.FragmentManager fm = getSupportFragmentManager();
    FragmentTransaction fragmentTransaction = fm.beginTransaction();
    fragmentTransaction.add(R.id.trek_mapContainer, mapFragment);
    // commit() is applied asynchronously, so the fragment cannot yet be found by id when this
    // returns.
    fragmentTransaction.commit();
    // Init map with appropriate zoom levels
    Handler handlerMapInit = new Handler();
    _handlers.add(handlerMapInit);
    MapInitializerHandlerImpl r = new MapInitializerHandlerImpl(trekDetails, handlerMapInit, this,
        R.id.trek_mapContainer, mapWidth, mapHeight);
    // The 100 ms delay gives the transaction time to run before the fragment is looked up.
    handlerMapInit.postDelayed(r, 100);
    // Create polyline and show on map
    Handler handlerPathPlotter = new Handler();
    _handlers.add(handlerPathPlotter);
    PathPlotterHandlerImpl handlerPathNIcon = new PathPlotterHandlerImpl(trekDetails,
        handlerPathPlotter,
        this, R.id.trek_mapContainer);
    // Posted at once; it keeps reposting itself until both the map and the fetched route exist.
    handlerPathPlotter.post(handlerPathNIcon);

    // Create markers for locations
    ArrayList<UserMarker> markerList = new ArrayList<UserMarker>();
    // Distances are in km and not in order (100.5 comes after 200). The marker runnable sorts them
    // before placing.
    UserMarker aMarker = new UserMarker(1, -1, "A");
    markerList.add(aMarker);
    aMarker = new UserMarker(5, -1, "B");
    markerList.add(aMarker);
    aMarker = new UserMarker(50, -1, "C");
    markerList.add(aMarker);
    aMarker = new UserMarker(100, -1, "D");
    markerList.add(aMarker);
    aMarker = new UserMarker(200, -1, "E");
    markerList.add(aMarker);
    aMarker = new UserMarker(100.5, -1, "F");
    markerList.add(aMarker);
    // add users' markers to the map
    setMarkers(markerList);
  }

  @Override public void onDestroy() {
    for(Handler h : _handlers) h.removeCallbacksAndMessages(null);
    _handlers.clear();
    super.onDestroy();
  }

// ---------------- Implement Runnables for Activity Init ---------------- //

  /** Data Fetch Implementation */
  private class DataFetcher implements Runnable {
    final TrekMenuData _trekDetails;
    final Activity     _act;

    public DataFetcher(TrekMenuData p_trekDetails, Activity act) {
      _trekDetails = p_trekDetails;
      _act = act;
    }

    /** Show a short toast on the UI thread */
    private void showToast(final String p_message) {
      _act.runOnUiThread(new Runnable() {
        @Override public void run() {
          Toast.makeText(_act, p_message, Toast.LENGTH_SHORT).show();
        }
      });
    }

    /**
     * Runs on a worker thread; only the toast is pushed to the UI thread. On any failure or
     * non-200 response the flag stays false, and the polling runnables keep reposting every 10 ms.
     */
    @Override public void run() {
      // Prepare buffer for URL
      final String GOOGLE_DIRECTIONS_URL = "https://maps.googleapis.com/maps/api/directions/json?";
      StringBuilder url = new StringBuilder(GOOGLE_DIRECTIONS_URL);

      // Append Start/End locations with sensor off.
      url.append("origin=").append(_trekDetails.trekRoute.start.lat).append(",")
          .append(_trekDetails.trekRoute.start.lng);
      url.append("&destination=").append(_trekDetails.trekRoute.end.lat).append(",")
          .append(_trekDetails.trekRoute.end.lng);
      url.append("&sensor=false");

      // Also append via waypoints only if needed
      if(_trekDetails.trekRoute.wayPoints.length > 0) {
        // The "via:" prefix makes the route pass through each point without splitting it into
        // separate legs. The plotting code reads only legs.get(0).
        url.append("&waypoints=");
        for(int i = 0; i < _trekDetails.trekRoute.wayPoints.length; ++i) {
          url.append("via:")
              .append(_trekDetails.trekRoute.wayPoints[i].lat)
              .append(",")
              .append(_trekDetails.trekRoute.wayPoints[i].lng)
              .append("|");
        }
      }

      // Parse Google Maps data into TrekPath Object
      try {
        String urlString = url.toString();
        HTTPStatus result = InetManager.doGet(urlString);
        // Any other status code is dropped without a message.
        if(result.responseCode == HttpURLConnection.HTTP_OK) {
          // get JSON data and parse
          String json = new String(result.dataAsBytes);
          TrekPath trekPath;
          try {
            trekPath = JSONAdapter.instance(json, TrekPath.class);
          }
          catch(DataException e) {
            showToast("Network Error");
            return;
          }

          // check status and signal success
          if(!trekPath.status.equals("OK"))
            showToast(trekPath.status + ":" + trekPath.error_message);
          else {
            // Only an "OK" status publishes the path. The path is written before the flag, so
            // readers that see true find it set.
            _trekPathData = trekPath;
            _isDataFetched.set(true);
          }
        }
      }
      catch(Throwable e) {
        // tell the user about the error briefly
        showToast("Error fetching trek details.");
      }
    }
  }

  /** Map Init Implementation */
  private class MapInitializerHandlerImpl implements Runnable {
    final TrekMenuData _trekDetails;
    final Handler      _handler;
    final Activity     _act;
    final int          _mapResourceId;
    final int          _mapWidth, _mapHeight;

    public MapInitializerHandlerImpl(TrekMenuData p_trekDetails, Handler p_handler, Activity p_act,
        int p_mapResourceId, int p_mapWidth, int p_mapHeight) {
      _trekDetails = p_trekDetails;
      _handler = p_handler;
      _act = p_act;
      _mapResourceId = p_mapResourceId;
      _mapWidth = p_mapWidth;
      _mapHeight = p_mapHeight;
    }
    @Override public void run() {
      SupportMapFragment mapFragment =
          (SupportMapFragment) getSupportFragmentManager().findFragmentById(_mapResourceId);
      // If the fragment is not found, this runnable ends without reposting, so no start/end
      // markers or camera move happen.
      if(mapFragment != null) {
        // getMap() returns null until the map is ready; the else branch retries every 10 ms.
        _map = mapFragment.getMap();
        if(_map != null) {
          LatLng latLngStart = new LatLng(_trekDetails.trekRoute.start.lat,
              _trekDetails.trekRoute.start.lng);
          _map.addMarker(new MarkerOptions()
              .position(latLngStart)
              .title(_trekDetails.trekRoute.start.name)
              .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN)));
          LatLng latLngEnd = new LatLng(_trekDetails.trekRoute.end.lat,
              _trekDetails.trekRoute.end.lng);
          _map.addMarker(new MarkerOptions()
              .position(latLngEnd)
              .title(_trekDetails.trekRoute.end.name)
              .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)));
          // set the camera so it shows the start & end locations
          LatLngBounds bounds = new LatLngBounds.Builder().include(latLngStart).include(latLngEnd)
              .build();
          // Passing an explicit width and height lets the bounds update work before the map view
          // is laid out. The 100 is padding in pixels around the two markers.
          _map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, _mapWidth, _mapHeight, 100));
          // Map initialized, stop handler calls
          _handler.removeCallbacksAndMessages(null);
        }
        else {
          // The map is not initialized. Ask handler to recall this method
          _handler.postDelayed(this, 10);
        }
      }
    }
  }

  /** Plot Path Implementation */
  private class PathPlotterHandlerImpl implements Runnable {
    final TrekMenuData _trekDetails;
    final Handler      _handler;
    final Activity     _act;
    final int          _mapResourceId;

    public PathPlotterHandlerImpl(TrekMenuData p_trekDetails, Handler p_handler, Activity p_act,
        int p_mapResourceId) {
      _trekDetails = p_trekDetails;
      _handler = p_handler;
      _act = p_act;
      _mapResourceId = p_mapResourceId;
    }
    @Override public void run() {
      // Fetch Map obj
      SupportMapFragment mapFragment =
          (SupportMapFragment) getSupportFragmentManager().findFragmentById(_mapResourceId);
      if(mapFragment != null) {
        GoogleMap map = mapFragment.getMap();
        // Both the map and the fetched data are required; until then this runnable reposts itself
        // every 10 ms.
        if(map != null && _isDataFetched.get()) // Process data if available
        {
          // code to draw and display our trek itinerary on the Map
          List<TrekPath.Step> steps = _trekPathData.routes.get(0).legs.get(0).steps;
          // Only the first route and its first leg are drawn. The decoded points of every step are
          // appended in order into one polyline.
          PolylineOptions rectOptions = new PolylineOptions();
          for(int i = 0; i < steps.size(); i++) {
            // add waypoint to polyline data for each waypoint
            String encodedPoly = steps.get(i).polyline.points;
            List<LatLng> list = PolyUtil.decode(encodedPoly);
            for(int j = 0; j < list.size(); j++) {
              LatLng waypoint = list.get(j);
              rectOptions.add(waypoint);
            }
          }
          rectOptions.width(7).color(Color.BLUE).geodesic(true);
          map.addPolyline(rectOptions);
          // Each runnable owns its own Handler, so this clears only this runnable's pending
          // reposts.
          _handler.removeCallbacksAndMessages(null);
        }
        else {
          // if data is not available, re-run this event
          _handler.postDelayed(this, 10);
        }
      }
    }
  }

  /** Marker Show Implementation */
  private class ParticipantMarkerHandlerImpl implements Runnable {
    final Handler _handler;
    final Activity _act;
    final int _mapResourceId;
    ArrayList<UserMarker> _localMarkers;

    public ParticipantMarkerHandlerImpl(ArrayList<UserMarker> p_markers, Handler _handler,
                                        Activity _act, int _mapResourceId) {
      _localMarkers = p_markers;
      this._handler = _handler;
      this._act = _act;
      this._mapResourceId = _mapResourceId;
    }

    @Override
    public void run() {
      // see if we even have any markers
      if(_localMarkers.size() <= 0) {
        return; // no point continuing, we don't have anything to plot
      }

      // Fetch Map obj
      SupportMapFragment mapFragment =
              (SupportMapFragment) getSupportFragmentManager().findFragmentById(_mapResourceId);
      if(mapFragment != null) {
        GoogleMap map = mapFragment.getMap();
        if(map != null && _isDataFetched.get()) {
          // okay, we have both the Map and data. Sort users by distance along the route
          Collections.sort(_localMarkers, new Comparator<UserMarker>() {
            // Orders markers by ascending distance. The segment walk below depends on this, since
            // it never goes back to an earlier segment.
            @Override public int compare(UserMarker lhs, UserMarker rhs) {
              return lhs.equals(rhs) ? 0 : Double.compare(lhs._distInMetres, rhs._distInMetres);
            }
          });

          // add markers according to distance along the polyline
          double distance = 0;
          // distance is the route length up to curPt, summed across all steps. Example: with
          // segments of 300 m and 400 m and a marker at 500 m, 500 < 300 fails and distance
          // becomes 300. Then 500 < 700 holds, and the marker is placed 200 m along the second
          // segment.
          int user = 0; // index of user of interest
          List<TrekPath.Step> steps = _trekPathData.routes.get(0).legs.get(0).steps;
          // Markers farther than the total route length are never placed; the loop ends when the
          // segments run out.
          for(int i = 0; i < steps.size() && user < _localMarkers.size(); ++i) {
            // add waypoint to polyline data for each waypoint
            String encodedPoly = steps.get(i).polyline.points; // line segment
            List<LatLng> list = PolyUtil.decode(encodedPoly); // get list of waypoints in segment
            // this algo should work just fine since the google trek *is* a
            // linear series of line segments
            for(int j = 0; j < list.size() - 1 && user < _localMarkers.size(); ) {
              // j advances only in the else branch, so several markers can fall on one segment. A
              // step that decodes to a single point has no segments and adds no distance.
              final LatLng curPt = list.get(j);
              final LatLng nextPt = list.get(j + 1);
              // get length of current segment
              final double tempDistance = SphericalUtil.computeDistanceBetween(curPt, nextPt);
              // Check to see if we've found the segment which contains user's location
              UserMarker curUser = _localMarkers.get(user);
              // if user is before the cur location, place the marker and inc cur user
              if(curUser._distInMetres < (distance + tempDistance)) {
                // The user lies on this segment: find the direction of the
                // segment and, based on already accumulated distance, place user on it
                double bearing = SphericalUtil.computeHeading(curPt, nextPt);

                // calculate the location based on the bearing and distance.
                // The distance to step along the segment is the user's distance
                // minus the distance accumulated up to the start of the segment
                LatLng nextUserLocation = SphericalUtil.computeOffset(curPt, _localMarkers.get(user)._distInMetres - distance, bearing);

                // display the current user
                MarkerOptions markerOptions = new MarkerOptions()
                        .position(nextUserLocation)
                        .title(curUser._userName)
                        .flat(true)
                        .icon(curUser._markerImageResId > 0
                                ? BitmapDescriptorFactory.fromResource(curUser._markerImageResId)
                                : BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory
                                .HUE_VIOLET));
                // A positive resource id uses that drawable; zero or a negative id gets the
                // default violet pin.
                map.addMarker(markerOptions);
                // store the location for later use
                curUser._markerLocation = nextUserLocation;
                ++user; // stay on the same segment, the next user may also lie on it
              } else {
                distance += tempDistance;
                ++j;
              }
            }
          }
        }
        else {
          // if data is not available, re-run this event
          _handler.postDelayed(this, 10);
        }
      }
    }
  }

// ---------------- Class for user markers along route ---------------- //
  /**
   Struct for maintaining markers for users along the way.
   */
  protected class UserMarker {
    /** Distance from start of trek in meters */
    double _distInMetres;
    /** Marker Resource ID */
    int    _markerImageResId;
    /** LatLng of Marker */
    LatLng _markerLocation;
    /** user's name */
    String _userName;

    /**
     Construct a marker for user with optional picture
     @param  p_distInKm  Dist along path in Km from start of trek when position of marker is to be evaluated
     @param  p_markerImageResId draw-able resource id for an icon.
                                If no such id exists pass a negative number
     @param  p_name    {@code String} denoting name of user. Used as the title of the marker
     */
    public UserMarker(double p_distInKm, int p_markerImageResId, String p_name) {
      // Negative distances become 0; otherwise km become metres, e.g. 1.5 km -> 1500.0 m.
      _distInMetres = p_distInKm < 0 ? 0 : 1000.0 * p_distInKm; // discard incorrect data
      _markerImageResId = p_markerImageResId;
      _userName = p_name;
    }
  }
}
