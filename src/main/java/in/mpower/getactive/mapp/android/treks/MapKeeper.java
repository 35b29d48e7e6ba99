/*
 * Shows a trek route on a map embedded in a FragmentActivity. onCreate starts a DataFetcher thread
 * that downloads directions for the route, sizes the map container, adds a SupportMapFragment
 * unless prePlaceMapFragment already did, and posts three Runnables to UI-thread Handlers. The
 * first places start and end markers and frames the camera, the second draws the route line, and
 * the third places user markers at given distances along the route. Each Runnable reposts itself
 * every 10 ms until the fragment's map exists and, for the route line and user markers, until
 * _isDataFetched is true. The worker thread writes _trekPathData before it sets that
 * AtomicBoolean, so a UI reader that sees true also sees the data.
 */
package in.mpower.getactive.mapp.android.treks;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.PolyUtil;
import com.google.maps.android.SphericalUtil;

import in.mpower.getactive.mapp.android.R;
import in.mpower.getactive.mapp.android.backend.data.adapter.JSONAdapter;
import in.mpower.getactive.mapp.android.treks.TrekPath.Step;
import in.mpower.getactive.mapp.android.treks.TreksActivity.TrekMenuData;
import in.mpower.getactive.mapp.android.utils.DataException;
import in.mpower.getactive.mapp.android.utils.customui.ScrollViewWithMap;
import in.mpower.getactive.mapp.android.utils.inet.HTTPStatus;
import in.mpower.getactive.mapp.android.utils.inet.InetManager;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class MapKeeper {

	protected GoogleMap _map;

	protected Activity _act = null;
	protected ScrollViewWithMap _scrollView = null;
	/**
	 * Share of screen height given to the map when onCreate is asked to calculate it; a
	 * 1920-pixel-tall screen gives 1920 * 38 / 100 = 729 pixels after integer division.
	 */
	protected int _mapSizePercentage = 38;
	protected AtomicBoolean _isDataFetched = new AtomicBoolean(false);
	protected TrekPath _trekPathData = null;
	protected ArrayList<UserMarker> _userMarkers = new ArrayList<UserMarker>();

	/**
	 * Camera padding used when _padding is negative.
	 */
	protected final int MAP_PADDING = 100;
	/**
	 * Read from R.dimen.map_padding in the constructor and replaceable through setPaddingRequired;
	 * a negative value selects MAP_PADDING.
	 */
	protected int _padding = -1;
	/**
	 * Set by prePlaceMapFragment so that onCreate does not add a second fragment to the same
	 * container.
	 */
	protected boolean _isMapPrePlaced=false;

	public MapKeeper(Activity p_enclosingActivity) {
		this._act = p_enclosingActivity;
		_padding = this._act.getResources().getDimensionPixelOffset(
				R.dimen.map_padding);
	}

	public void setScrollView(ScrollViewWithMap p_view) {
		this._scrollView = p_view;
	}

	/**
	 * Adds the map fragment ahead of onCreate with fixed options. The container id must match the
	 * one later passed to onCreate, because every handler finds the fragment by that id. The
	 * commit is not executed at once, which is one reason the handlers poll.
	 */
	public void prePlaceMapFragment(int p_mapContainerResourceId){
		GoogleMapOptions mapOptions = new GoogleMapOptions();
		mapOptions.mapType(GoogleMap.MAP_TYPE_NORMAL)
				.compassEnabled(false).rotateGesturesEnabled(false)
				.tiltGesturesEnabled(false).zoomControlsEnabled(false);
		SupportMapFragment mapFragment = SupportMapFragment
				.newInstance(mapOptions);
		FragmentTransaction fragmentTransaction = ((FragmentActivity) this._act)
				.getSupportFragmentManager().beginTransaction();
		fragmentTransaction.add(p_mapContainerResourceId, mapFragment);
		fragmentTransaction.commit();
		_isMapPrePlaced = true;
	}
	/**
	 * The mapOptions argument is used only when no fragment was pre-placed; null gives the same
	 * defaults as prePlaceMapFragment. User markers must already be set, because setMarkers(int)
	 * reads the list at the end of this call.
	 */
	public void onCreate(int p_mapContainerResourceId,
			TrekMenuData trekDetails, GoogleMapOptions mapOptions,
			boolean calculateHeight) {

		// fetch the path data
		if (!this._isDataFetched.get()) {
			new Thread(new DataFetcher(trekDetails)).start();
		}

		FrameLayout container = (FrameLayout) this._act
				.findViewById(p_mapContainerResourceId);

		// When calculateHeight is false, these are the container's current dimensions, which are
		// zero before it has been laid out.
		int mapWidth = container.getWidth();
		int mapHeight = container.getHeight();

		if(calculateHeight){
			// calculate required width and height
			DisplayMetrics display = new DisplayMetrics();
			this._act.getWindowManager().getDefaultDisplay()
				.getMetrics(display);

			mapHeight = (display.heightPixels * _mapSizePercentage) / 100;
			mapWidth = display.widthPixels;
			
			// The height is set explicitly while the width fills the parent; the same numbers are
			// passed on for camera framing.
			container.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, mapHeight));
	
			container.requestLayout();
		}
		if (!this._isMapPrePlaced) {
			if (mapOptions == null) {
				mapOptions = new GoogleMapOptions();
				mapOptions.mapType(GoogleMap.MAP_TYPE_NORMAL)
						.compassEnabled(false).rotateGesturesEnabled(false)
						.tiltGesturesEnabled(false).zoomControlsEnabled(false);
			}

			SupportMapFragment mapFragment = SupportMapFragment
					.newInstance(mapOptions);

			FragmentTransaction fragmentTransaction = ((FragmentActivity) this._act)
					.getSupportFragmentManager().beginTransaction();
			fragmentTransaction.add(p_mapContainerResourceId, mapFragment);
			fragmentTransaction.commit();
		}
		{// set up the path
			// The first attempt runs after 100 ms; MapInitializerHandlerImpl then retries every 10
			// ms on its own.
			Handler handlerMapInit = new Handler();
			handlerMapInit.postDelayed(new MapInitializerHandlerImpl(
					trekDetails, handlerMapInit, p_mapContainerResourceId,
					mapWidth, mapHeight), 100);
		}
		{// plot the path
			Handler handlerPathPlotter = new Handler();
			// Each Runnable gets its own Handler, so clearing one Handler's queue does not cancel
			// the others.
			handlerPathPlotter.post(new PathPlotterHandlerImpl(trekDetails,
					handlerPathPlotter, p_mapContainerResourceId));
		}
		// Nothing is posted when the marker list is null or empty.
		setMarkers(p_mapContainerResourceId);
	}

	public void setPaddingRequired(int padding) {
		_padding = padding;
	}

	public boolean isDataFetched() {
		return _isDataFetched.get();
	}

	public TrekPath getTrekPathData() {
		return _trekPathData;
	}

	/**
	 * Replaces the list used by the next onCreate. The list is sorted in place when the markers
	 * are placed, so the caller's ordering changes.
	 */
	public void setMarkers(ArrayList<UserMarker> p_markers) {
		this._userMarkers = p_markers;
	}

	private void setMarkers(int p_mapResourceId) {
		if (_userMarkers == null)
			return;
		if (_userMarkers.size() == 0)
			return;
		Handler handler = new Handler();
		handler.post(new ParticipantMarkerHandlerImpl(_userMarkers, handler,
				p_mapResourceId));
	}

	/**
	 * Distance is measured in metres along the route from its start. _markerLocation is filled in
	 * once the marker has been placed, and a non-null _bitmapImage overrides the resource icon.
	 */
	public static class UserMarker {
		public UserMarker(double p_distInMetres, int p_markerImageResid,
				String p_name) {
			this._distInMetres = p_distInMetres;
			this._markerImageResId = p_markerImageResid;
			this._userName = p_name;
		}

		double _distInMetres = 0.0;
		int _markerImageResId = 0;
		String _userName = null;
		LatLng _markerLocation = null;
		Bitmap _bitmapImage= null;

		public Bitmap get_bitmapImage() {
			return _bitmapImage;
		}

		public void set_bitmapImage(Bitmap _bitmapImage) {
			this._bitmapImage = _bitmapImage;
		}
	}

	/**
	 * Sorts markers by distance and walks the decoded segments of every step in the first leg of
	 * the first route, keeping the running length. Each marker goes on the segment where its
	 * distance falls, offset from the segment's start along its heading. For example, with
	 * segments of 100 m and 50 m, a marker at 120 m skips the first (0 + 100 is not over 120) and
	 * lands 20 m into the second. Markers beyond the total length are not placed.
	 */
	private class ParticipantMarkerHandlerImpl implements Runnable {
		ArrayList<UserMarker> _localMarkers = null;
		final Handler _handler;
		final int _mapResourceId;

		public ParticipantMarkerHandlerImpl(ArrayList<UserMarker> p_markers,
				Handler p_handler, int p_mapResourceId) {
			this._localMarkers = p_markers;
			this._handler = p_handler;
			this._mapResourceId = p_mapResourceId;
		}

		@Override
		public void run() {
			if (this._localMarkers.size() > 0) {
				SupportMapFragment mapFragment = (SupportMapFragment) ((FragmentActivity) MapKeeper.this._act)
						.getSupportFragmentManager().findFragmentById(
								_mapResourceId);
				if (mapFragment != null) {
					GoogleMap _localMap = mapFragment.getMap();
					if (_localMap != null && _isDataFetched.get()) {
						// retrieve the step points for drawing
						// sort the users in increasing order of distance
						Collections.sort(this._localMarkers,
								new Comparator<UserMarker>() {
									@Override
									public int compare(UserMarker lhs,
											UserMarker rhs) {
										// Ordering is by _distInMetres alone, so the placement
										// walk can meet the markers in increasing distance with
										// one forward pass.
										return lhs.equals(rhs) ? 0 : Double.compare(lhs._distInMetres, rhs._distInMetres);
									}
								});

						double distance = 0.0;
						int i = 0;
						List<Step> steps = _trekPathData.routes.get(0).legs
								.get(0).steps;
						for (int j = 0; j < steps.size()
								&& i < this._localMarkers.size(); j++) {
							List<LatLng> decodePoly = PolyUtil
									.decode(steps.get(j).polyline.points);
							{ // several markers may fall on the same segment,
								// so k only advances once no marker is placed
								int k = 0;
								// The int cast keeps size() - 1 at -1 for an empty list, so steps
								// with fewer than two points are skipped.
								while (k < ((int)decodePoly.size()) - 1
										&& i < this._localMarkers.size()) {
									LatLng first = decodePoly.get(k);
									LatLng second = decodePoly.get(k + 1);
									final double tempDistance = (double) SphericalUtil
											.computeDistanceBetween(first,
													second);
									UserMarker curUser = this._localMarkers
											.get(i);
									// The comparison is strict, so a marker exactly at a segment's
									// end is placed at the start of the next segment.
									if (curUser._distInMetres < (distance + tempDistance)) {
										LatLng allocationLatLng = SphericalUtil
												.computeOffset(
														first,
														this._localMarkers
																.get(i)._distInMetres
																- distance,
														SphericalUtil
																.computeHeading(
																		first,
																		second));
										BitmapDescriptor bD = null;
										// A positive resource id picks that drawable and anything
										// else the default marker; a bitmap, when present,
										// replaces either choice.
										if(curUser._markerImageResId>0){
											bD = BitmapDescriptorFactory.fromResource(curUser._markerImageResId);
										}else{
											//default marker with violet tint.
											bD = BitmapDescriptorFactory.defaultMarker(270);
										}
										if(curUser._bitmapImage!=null){
											bD = BitmapDescriptorFactory.fromBitmap(curUser._bitmapImage);
										}
										
										final MarkerOptions marker = new MarkerOptions()
												.position(allocationLatLng)
												.title(curUser._userName)
												.flat(true)
												.icon(bD);
										_localMap.addMarker(marker);
										curUser._markerLocation = allocationLatLng;
										i++;// done with position allocation
										// k is not advanced, so the next marker is tested against
										// the same segment before the walk moves on.
										continue;
									}
									distance += tempDistance;
									k++;
								}
							}
						}
						
					} else {
						// Retries in 10 ms while the map is unavailable or the directions data has
						// not arrived.
						this._handler.postDelayed(this, 10);
					}
				}
			}
		}
	}

	/**
	 * Fetches the map from the fragment, adds start and end markers with drawables looked up by
	 * name, and moves the camera to fit both points. It also hands the fragment's view to the
	 * scroll view when one is set, and repeats every 10 ms while the map is not yet available.
	 */
	private class MapInitializerHandlerImpl implements Runnable {
		final TrekMenuData _trekDetails;
		final Handler _handler;
		final int _mapResourceId;
		final int _mapWidth;
		final int _mapHeight;

		public MapInitializerHandlerImpl(TrekMenuData p_trekDetails,
				Handler p_handler, int p_mapResourceId, int p_mapWidth,
				int p_mapHeight) {
			this._trekDetails = p_trekDetails;
			this._handler = p_handler;
			this._mapResourceId = p_mapResourceId;
			this._mapWidth = p_mapWidth;
			this._mapHeight = p_mapHeight;
		}

		@Override
		public void run() {
			SupportMapFragment mapFragment = (SupportMapFragment) ((FragmentActivity) MapKeeper.this._act)
					.getSupportFragmentManager()
					.findFragmentById(this._mapResourceId);
			if (mapFragment != null) {
				// Get a handle to the map
				MapKeeper.this._map = mapFragment
						.getMap();
				if (MapKeeper.this._map != null) {
					LatLng sydney = new LatLng(
							_trekDetails.trekRoute.start.lat,
							_trekDetails.trekRoute.start.lng);
					MapKeeper.this._map
							.addMarker(new MarkerOptions()
									.position(sydney)
									.title(_trekDetails.trekRoute.start.name)
									.icon(BitmapDescriptorFactory
											.fromResource(MapKeeper.this._act
													.getResources()
													.getIdentifier(
															"icon_trek_start",
															"drawable",
															MapKeeper.this._act
																	.getPackageName()))));

					LatLng sydney_end = new LatLng(
							_trekDetails.trekRoute.end.lat,
							_trekDetails.trekRoute.end.lng);
					MapKeeper.this._map
							.addMarker(new MarkerOptions()
									.position(sydney_end)
									.title(_trekDetails.trekRoute.end.name)
									.icon(BitmapDescriptorFactory
											.fromResource(MapKeeper.this._act
													.getResources()
													.getIdentifier(
															"icon_trek_end",
															"drawable",
															MapKeeper.this._act
																	.getPackageName()))));

					// The bounds cover only the start and end points, not the waypoints or the
					// drawn route.
					LatLngBounds bounds = new LatLngBounds.Builder()
							.include(sydney).include(sydney_end).build();

					// Passing explicit width and height lets newLatLngBounds work before the map
					// view has been laid out.
					MapKeeper.this._map.moveCamera(CameraUpdateFactory
							.newLatLngBounds(bounds, this._mapWidth,
									this._mapHeight,
									_padding < 0 ? MAP_PADDING : _padding));

					if (MapKeeper.this._scrollView != null) {
						MapKeeper.this._scrollView.mapView = mapFragment
								.getView();
					}
					// remove this event and wait for new one
					this._handler.removeCallbacksAndMessages(null); // delayed
				} else {
					this._handler.postDelayed(this, 10);
				}
			}
		}
	};

	/**
	 * Runs off the UI thread. A parse failure or any other exception shows a toast. A non-200
	 * response, a non-"OK" status or any exception leaves the flag false, so the handlers keep polling.
	 */
	private class DataFetcher implements Runnable {
		final TrekMenuData _trekDetails;

		public DataFetcher(TrekMenuData p_trekDetails) {
			this._trekDetails = p_trekDetails;
		}

		@Override
		public void run() {
			// Builds the same directions query as GetStaticMapTask, but the whole response is kept
			// because the step-level polylines are needed for drawing and marker placement.
			StringBuilder sb = new StringBuilder(
					"https://maps.googleapis.com/maps/api/directions/json?");
			sb.append("origin=").append(this._trekDetails.trekRoute.start.lat).append(",")
					.append(this._trekDetails.trekRoute.start.lng);
			sb.append("&destination=").append(this._trekDetails.trekRoute.end.lat)
					.append(",").append(this._trekDetails.trekRoute.end.lng);
			sb.append("&sensor=false");
			if (this._trekDetails.trekRoute.wayPoints.length > 0) {
				sb.append("&waypoints=");
				for (int i = 0; i < this._trekDetails.trekRoute.wayPoints.length; i++) {
					sb.append("via:")
							.append(this._trekDetails.trekRoute.wayPoints[i].lat)
							.append(",")
							.append(this._trekDetails.trekRoute.wayPoints[i].lng)
							.append("|");
				}
			}
			try {
				String urlString = sb.toString();
				HTTPStatus result = InetManager.doGet(urlString);
				if (result.responseCode == HttpURLConnection.HTTP_OK) {
					String json = null;
					json = new String(result.dataAsBytes);
					TrekPath trekPath = null;
					try {
						trekPath = (TrekPath) JSONAdapter.instance(json,
								TrekPath.class);
					} catch (DataException e) {
						showNetworkError();
						return;
					}
					if (trekPath.status.equals("OK")) {
						// The data is stored before the flag is set, so handlers that see the flag
						// as true find _trekPathData non-null.
						MapKeeper.this._trekPathData = trekPath;
						MapKeeper.this._isDataFetched.set(true);
					}
				}
			} catch (Throwable e) {
				showNetworkError();
			}
		}

		private void showNetworkError() {
			// toasts must be shown from the UI thread
			MapKeeper.this._act.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(MapKeeper.this._act,
							"Network Error",
							Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	private class PathPlotterHandlerImpl implements Runnable {
		final TrekMenuData _trekDetails;
		final Handler _handler;
		final int _mapResourceId;

		public PathPlotterHandlerImpl(TrekMenuData p_trekDetails,
				Handler p_handler, int p_mapResourceId) {
			this._trekDetails = p_trekDetails;
			this._handler = p_handler;
			this._mapResourceId = p_mapResourceId;
		}

		@Override
		public void run() {
			SupportMapFragment mapFragment = (SupportMapFragment) ((FragmentActivity) MapKeeper.this._act)
					.getSupportFragmentManager().findFragmentById(
							this._mapResourceId);
			if (mapFragment != null) {
				GoogleMap _localMap = mapFragment.getMap();
				if (_localMap != null && MapKeeper.this._isDataFetched.get()) {
					// retrieve the step points for drawing
					List<Step> steps = MapKeeper.this._trekPathData.routes.get(0).legs
							.get(0).steps;
					PolylineOptions rectOptions = new PolylineOptions();
					for (int i = 0; i < steps.size(); i++) {
						String encodePoly = steps.get(i).polyline.points;
						List<LatLng> decodePoly = PolyUtil.decode(encodePoly);
						for (int j = 0; j < decodePoly.size(); j++) {
							LatLng next = decodePoly.get(j);
							rectOptions.add(next);
						}
					}
					rectOptions.width(7).color(Color.RED).geodesic(true);
					_localMap.addPolyline(rectOptions);
					// remove this event and wait for new one
					this._handler.removeCallbacksAndMessages(null); // delayed
				} else {
					this._handler.postDelayed(this, 10);
				}
			}
		}
	}
}
