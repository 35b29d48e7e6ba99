/*
 * Runs one screen of a location-based bounty game: a map with the player's marker and a
 * destination marker, a countdown to the game's end, a bounty score that drops every second, and a
 * slide-in leaderboard. Server replies arrive in actionResponse, which this class reads but never
 * assigns. processActionResponse turns each recognised status into one of three paths: hand a
 * completed or ended game to BountyHunterGameHandler, show a challenge with location updates
 * stopped, or place a destination and start location updates. The fused location client is built
 * lazily on the first startLocationUpdates call, and updates then start from onConnected after a
 * settings check. Each fix moves the player marker, refits the camera every few fixes, and reports
 * arrival to the handler once the haversine distance is inside the destination tolerance.
 * currentBounty is shared by a background Timer thread and the UI thread, and every write to it is
 * synchronized on the activity.
 */
package in.mpower.getactive.mapp.android.events.bountyhunter;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import in.mpower.getactive.mapp.android.common.ActivityBase;
import in.mpower.getactive.mapp.android.common.auth.AuthManager;
import in.mpower.getactive.mapp.android.common.utils.AndroidUtils;
import in.mpower.getactive.mapp.android.common.utils.Assert;
import in.mpower.getactive.mapp.android.common.utils.CommonUtil;
import in.mpower.getactive.mapp.android.common.utils.ServerTimeSynchronizer;
import in.mpower.getactive.mapp.android.common.views.ImageViewRounded;
import in.mpower.getactive.mapp.android.events.R;
import in.mpower.getactive.mapp.android.leaderboard.data.JLeaderboardPage;
import in.mpower.getactive.mapp.android.leaderboard.data.LEADERBOARD_TYPE;
import in.mpower.getactive.mapp.android.leaderboard.data.NewLeaderboardTracker;
import in.mpower.getactive.mapp.android.leaderboard.data.PinnedListViewAdapter;
import in.mpower.getactive.mapp.android.leaderboard.data.PinnedListViewItem;

import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as its own map-ready callback, Google API client connection listener, fused location
 * listener and leaderboard row binder, so all of these callbacks land on this one instance and
 * share its fields.
 */
public class BountyHunterActivity extends ActivityBase implements OnMapReadyCallback,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener,
        PinnedListViewAdapter.PinnedListViewAdapterBindViewListener<PinnedListViewItem<JLeaderboardPage.Entry>> {

    /**
     * Earth radius in metres, used by haversine so that distances come out in the same metres that
     * onLocationChanged compares against the destination tolerance.
     */
    private static final double RADIUS = 6378137.0;
    /**
     * True between a successful requestLocationUpdates and removeLocationUpdates.
     * updateCurrentMarker ignores fixes while it is false, and onPause removes updates only when
     * it is set.
     */
    private boolean mRequestingLocationUpdates = false;
    /**
     * Set once any leaderboard row with a real entry has been bound. openLeaderboard then restarts
     * the existing tracker instead of building a new one.
     */
    private boolean _isLeaderboardLoaded = false;
    /**
     * Request codes used to match the permission result and the location-settings resolution
     * result to their handlers.
     */
    private static final int PERMISSION_LOCATION_REQUEST_ID = 1;
    private static final int REQUEST_CHECK_SETTINGS = 2;
    /**
     * onPause cancels and clears the start and destination-reached tasks so that their results do
     * not arrive while the screen is paused.
     */
    BountyHunterGameHandler.StartBountyHunterAsyncTask startBountyHunterAsynTask;
    BountyHunterGameHandler.DestinationReachedAsyncTask destinationReachedAsyncTask;
    BountyHunterGameHandler.SubmitAnswerAsyncTask submitAnswerAsyncTask;

    private RelativeLayout topbarLayout;
    private TextView tvLeaderBoard;

    private NewLeaderboardTracker leaderboard;
    /**
     * True only after setBountyLocation has received a non-null destination. The settings
     * callbacks start location updates only when it is set, so no updates are started while a
     * challenge is on screen.
     */
    private boolean isBountyLocationSet = false;

    private GoogleMap mMap;
    private Marker mCurrentLocationMarker;
    private Marker bountyLocationMarker;
    private LatLng bountyLocationLatLng;
    /**
     * Target point for onLocationChanged's distance check. It is rebuilt from each new
     * destination, and updates only start after it exists.
     */
    private Location bountyLocation;
    /**
     * Last fix drawn on the map; stopLocationUpdates clears it. Its null state decides whether
     * UpdateBountyPoints paints points on the map marker or passes them to gameHandler, and
     * whether defaultToCurrentLocation recentres the map or replays the last response.
     */
    private Location mLastLocation;
    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    /**
     * Guards rotateMarker so that a new rotation request is dropped while an earlier 200 ms
     * rotation is still animating.
     */
    private boolean isMarkerRotating;
    private BountyHunterGameHandler gameHandler;
    BHInfoJSON bhInfo;
    /**
     * Latest server reply. processActionResponse, setBountyLocation, presentChallenge,
     * onLocationChanged and the first-marker setup all dereference it, so it must be set before
     * any of them runs.
     */
    ActionResponse actionResponse;
    /**
     * Passed to gameHandler.startGame on every resume that holds the location permission.
     */
    boolean continuePlay = false;
    private ProgressDialog progressDialog;
    private BountyTimer bountyTimer;
    private TextView bountyTimerHours;
    private TextView bountyTimerMinutes;
    private TextView bountyTimerSeconds;

    private SensorManager mSensorManager;
    private Compass compass;
    private float currentAzimuth;
    private ImageButton defaultToCurrentLocationBtn;
    private ImageButton leaderBoardButton;
    /**
     * Forces a camera fit on the first fix after a new destination; setBountyLocation resets it to
     * true.
     */
    private boolean isFirst = true;
    /**
     * Background Timer that runs UpdateBountyPoints once a second. A cancelled Timer cannot
     * schedule again, so each restart cancels the old one and creates a new instance.
     */
    private Timer updatePointsTimer;
    /**
     * Points left for the current leg. The Timer thread decrements it and processActionResponse
     * overwrites it on the UI thread, so both writes lock the activity.
     */
    private int currentBounty;
    /**
     * Fixes since the last camera fit. Trace: a fit resets it to 0 and the increment makes it 1;
     * the next two fixes raise it to 2 and then 3; the fix after that sees 3 > 2 and fits again,
     * so the camera refits on every third fix.
     */
    private int updateCount = 0;
    private DisplayImageOptions options;

    /**
     * TimerTask run on the Timer's own thread. Each run subtracts the penalty once, repaints on
     * the UI thread, and ends the timer when the penalty is zero or the points run out. Example:
     * 100 points with a penalty of 2 show 98, 96 and 94 after three runs.
     */
    public class UpdateBountyPoints extends TimerTask {
        private int timePenaltyPerSec = 0;

        public UpdateBountyPoints(int timePenaltyPerSec) {
            this.timePenaltyPerSec = timePenaltyPerSec;
        }

        /**
         * With a scheduling delay of 0, the first run fires immediately, so one penalty is already
         * taken at the moment a timer is started.
         */
        public void run() {
            //subtract time penalty from bounty points
            synchronized (BountyHunterActivity.this) {
                currentBounty = currentBounty - timePenaltyPerSec;
            }

            // Map markers and handler views must be touched on the main thread. When mLastLocation
            // is set, updateCurrentMarker has already created bountyLocationMarker, so the points
            // can be drawn into its icon; otherwise they go to the handler's view.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mLastLocation != null) {
                        bountyLocationMarker.setIcon(BitmapDescriptorFactory.fromBitmap(writeTextOnDrawable(R.drawable.bounty_dest_icon, currentBounty + "")));
                    } else {
                        gameHandler.updateBountyPoints(currentBounty);
                    }
                }
            });

            // A zero penalty never changes the value, so after one repaint the timer is stopped.
            if (timePenaltyPerSec == 0) {
                cancelBountyPointsUpdater();
            }

            // At zero or below, the game is stopped on the UI thread with the last fix, which may
            // be null. The timer is cancelled so that later ticks do not call stopGame again.
            if (currentBounty <= 0) {
                if(currentBounty <= 0) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            gameHandler.stopGame(mLastLocation);
                        }
                    });
                }
                cancelBountyPointsUpdater();
            }

        }

    }

    /**
     * Order matters here: the layout must be set before any view lookup, initializeView must
     * create the compass and the sensor manager before the sensor check, and initImageLoader must
     * produce options before initializeGameHandler passes them on. The compass listener is
     * attached only when both the magnetic-field and the accelerometer sensors exist; otherwise
     * updateCurrentMarker points the marker at the bounty instead.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bounty_hunter);
        setUpTopHeader(R.layout.bounty_top_header_view);
        initializeView();
        // The chat icon area from the shared header is hidden on this screen.
        FrameLayout v = (FrameLayout) findViewById(R.id.chatIconArea);
        v.setVisibility(View.GONE);


        AndroidUtils.changeFontsWithTags(this, (ViewGroup) findViewById(android.R.id.content), AndroidUtils.Font.MONT_B);

        options = AndroidUtils.initImageLoader(this);

        setViewsAndFonts();
        initializeGameHandler();
        if (this.mSensorManager != null) {

            Sensor gsensor = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            Sensor msensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (gsensor != null && msensor != null) {
                setupCompass();
            }
        }

    }

    /**
     * Rotates the player marker to each new azimuth. Readings are ignored until the first fix
     * creates the marker. The compass itself is started and stopped by the lifecycle methods.
     */
    private void setupCompass() {

        Compass.CompassListener cl = new Compass.CompassListener() {
            @Override
            public void onNewAzimuth(float azimuth) {
                if (mCurrentLocationMarker != null) {
                    mCurrentLocationMarker.setRotation(azimuth);
                }

            }
        };

        compass.setListener(cl);
    }

    private void initializeView() {
        compass = new Compass(this);
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        topbarLayout = (RelativeLayout) findViewById(R.id.topbarLayout);
        tvLeaderBoard = (TextView) findViewById(R.id.tvLeaderBoard);
    }

    /**
     * Only fine location is checked, because the high-accuracy location request depends on it.
     */
    private boolean isPermissionsGranted() {
        return (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED);
    }

    private void requestForPermissions() {

        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                PERMISSION_LOCATION_REQUEST_ID);
    }

    /**
     * Anything other than the single requested permission coming back granted counts as a denial
     * and closes the screen. That includes an empty result from a cancelled request, since its
     * length is 0. A grant needs no action here, because the game is started in onResume.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_LOCATION_REQUEST_ID) {
            boolean permissionGranted = false;
            if (permissions.length == 1 &&
                    Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[0]) &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                permissionGranted = true;
            }
            if (!permissionGranted) {
                permissionsDeniedHandler();
            }
        }
    }

    /**
     * The digital font from assets is applied to the three countdown fields. BountyTimer.onTick
     * skips drawing if any of these fields is still null.
     */
    private void setViewsAndFonts() {

        Typeface digitalFont = Typeface.createFromAsset(getAssets(), "fonts/digital_regular.ttf");

        bountyTimerSeconds = (TextView) findViewById(R.id.bountyTimerSeconds);
        bountyTimerSeconds.setTypeface(digitalFont);
        bountyTimerMinutes = (TextView) findViewById(R.id.bountyTimerMinutes);
        bountyTimerMinutes.setTypeface(digitalFont);
        bountyTimerHours = (TextView) findViewById(R.id.bountyTimerHours);
        bountyTimerHours.setTypeface(digitalFont);

        defaultToCurrentLocationBtn = (ImageButton) findViewById(R.id.defaultToCurrentLocationBtn);
        leaderBoardButton = (ImageButton) findViewById(R.id.leaderBoardButton);
    }

    private void initializeGameHandler() {
        gameHandler = new BountyHunterGameHandler(this);
        gameHandler.init(options);
    }

    /**
     * Reconnects only a client that was built earlier; the first build happens lazily through
     * startLocationUpdates and setupAndStartMaps.
     */
    @Override
    protected void onStart() {
        super.onStart();
        compass.start();
        if (mGoogleApiClient != null) {
            mGoogleApiClient.connect();
        }
    }

    /**
     * With permission, defaultToCurrentLocation(null) only swaps the leaderboard back to the map
     * and returns before recentring, and then the game is started. Without permission, the game is
     * started only on a later resume where permission is already held. onResumeImpl restarts the
     * countdown, which does nothing while bhInfo is still null.
     */
    @Override
    protected void onResume() {
        super.onResume();
        compass.start();
        if (!isPermissionsGranted()) {
            requestForPermissions();
        } else {
            defaultToCurrentLocation(null);
            gameHandler.startGame(continuePlay);
        }
        onResumeImpl();

        analyticsScreenOpened("Bounty Hunter Game");
    }

    void onResumeImpl() {
        startBountyTimer();
    }

    /**
     * Stops everything that runs on its own while the screen is away: compass, countdown, location
     * updates, the two async tasks, the handler and the points timer. Location updates are removed
     * only if the client is connected and updates were requested.
     */
    @Override
    protected void onPause() {
        super.onPause();
        compass.stop();
        closeBountyTimer();
        if (mGoogleApiClient != null) {
            if (mGoogleApiClient.isConnected() && mRequestingLocationUpdates) {
                stopLocationUpdates();
            }
        }

        if (destinationReachedAsyncTask != null) {
            destinationReachedAsyncTask.cancel(true);
            destinationReachedAsyncTask = null;
        }
        if (startBountyHunterAsynTask != null) {
            startBountyHunterAsynTask.cancel(true);
            startBountyHunterAsynTask = null;
        }

        if (gameHandler != null) {
            gameHandler.onPause();
        }
        cancelBountyPointsUpdater();
    }

    private void closeBountyTimer() {
        if (null != bountyTimer) {
            bountyTimer.cancel();
            bountyTimer = null;
        }
    }

    /**
     * Disconnects the client. On the next onStart it reconnects, and onConnected then checks the
     * settings again and restarts updates if a destination is set.
     */
    @Override
    protected void onStop() {
        super.onStop();
        compass.stop();
        if (mGoogleApiClient != null) {
            if (mGoogleApiClient.isConnected()) {
                mGoogleApiClient.disconnect();
            }
        }
    }

    /**
     * Used by the recentre button and by the back key. If the leaderboard is showing, the map
     * slides in from the left: it is shifted one width to the left and animated back by the same
     * width to 0. A null btn stops after this swap. Otherwise the map is recentred on the last fix
     * with a forced camera fit, or, with no fix (as during a challenge), the last response is
     * processed again.
     */
    public void defaultToCurrentLocation(View btn) {
        ViewGroup leaderboardView = (ViewGroup) findViewById(R.id.leaderboardView);
        if(leaderboardView.getVisibility() == View.VISIBLE) {
            leaderboardView.setVisibility(View.GONE);
            ViewGroup mapView = (ViewGroup) findViewById(R.id.mapView);
            mapView.setVisibility(View.VISIBLE);
            mapView.setTranslationX(-mapView.getWidth());
            mapView.animate()
                    .translationXBy(mapView.getWidth());
            defaultToCurrentLocationBtn.setVisibility(View.VISIBLE);
            leaderBoardButton.setVisibility(View.VISIBLE);
            topbarLayout.setVisibility(View.VISIBLE);
            tvLeaderBoard.setVisibility(View.GONE);

        }
        if (btn == null) {
            return;
        }
        if (mLastLocation != null) {
            updateCurrentMarker(mLastLocation, true);
        } else {
            processActionResponse();
        }
    }

    /**
     * Slides the leaderboard in from the right using the same translation trick mirrored. A
     * tracker that has already bound rows is restarted, unless the game has ended, in which case
     * only the post-game analytics event is sent. Otherwise a new tracker is created for this
     * game's id. bhInfo must be set before this runs.
     */
    public void openLeaderboard(View btn) {
        topbarLayout.setVisibility(View.GONE);
        tvLeaderBoard.setVisibility(View.VISIBLE);
        ViewGroup container = (ViewGroup) findViewById(R.id.mapView);
        if(container.getVisibility() == View.VISIBLE) {
            container.setVisibility(View.GONE);
            container = (ViewGroup) findViewById(R.id.leaderboardView);
            container.setVisibility(View.VISIBLE);
            container.setTranslationX(container.getWidth());
            container.animate()
                    .translationXBy(-container.getWidth());
            defaultToCurrentLocationBtn.setVisibility(View.GONE);
            leaderBoardButton.setVisibility(View.GONE);
        }

        if(_isLeaderboardLoaded && null != leaderboard) {
            if(!bhInfo.getStatus().equals(BHInfoJSON.STATUS.ENDED)) {
                analyticsEventTriggered("BH_LEADERBOARD", "OPEN", "IN_GAME");
                leaderboard.start();
            } else {
                analyticsEventTriggered("BH_LEADERBOARD", "OPEN", "POST_GAME");
            }
            return;
        }

        String loggedInUser = AuthManager.getInstance().getCurrentLoggedInUser();

        leaderboard = new NewLeaderboardTracker(this, loggedInUser, container, R.layout.bh_participant_listitem, LEADERBOARD_TYPE.BOUNTYHUNTER, null, bhInfo.getId() + "", this);
        leaderboard.start();
        analyticsEventTriggered("BH_LEADERBOARD", "OPEN", "IN_GAME");
    }

    /**
     * Central dispatcher for a server reply. It clears the destination flag, takes the game info,
     * restarts the countdown, shows the total, and sets the current points. Each recognised status
     * then leads to completion, game over, a challenge, or a destination. Any other status stops
     * after these shared steps.
     */
    public void processActionResponse() {
        isBountyLocationSet = false;
        bhInfo = actionResponse.getBhInfo();
        startBountyTimer();
        if(actionResponse.getUserBounty() != null) {
            ((TextView)findViewById(R.id.bountyScored)).setText(actionResponse.getUserBounty().getTotal() + "");
            long currentTime = ServerTimeSynchronizer.getServerTime(this);
            if (currentTime > 0) {
                // Whole seconds between the server's 'now' in the reply and the synchronized
                // server time, truncated by the int cast. Example: 10,999 ms elapsed gives 10, so
                // 500 points with a penalty of 2 become 500 - 20 = 480. A server time of 0 or less
                // means it is unknown, and the raw value is used instead.
                int delta = (int) ((currentTime - actionResponse.getBhInfo().getNow()) / 1000);
                synchronized (this) {
                    currentBounty = actionResponse.getUserBounty().getCurrent() - (delta * actionResponse.getUserBounty().getTimePenaltyPerSec());
                }
            } else {
                synchronized (this) {
                    currentBounty = actionResponse.getUserBounty().getCurrent();
                }
            }
        }
        // Statuses are compared by enum name string. The finished states come from
        // BHInfoJSON.STATUS and the rest from ActionResponse.STATUS.
        if (actionResponse.getStatus().equals(BHInfoJSON.STATUS.COMPLETED.name())) {
            cancelBountyPointsUpdater();
            gameHandler.gameCompleted();
        } else if (actionResponse.getStatus().equals(BHInfoJSON.STATUS.ENDED.name())) {
            cancelBountyPointsUpdater();
            gameHandler.gameOver();
        } else if (actionResponse.getStatus().equals(ActionResponse.STATUS.DEST_CONTINUE.name()) ||
                actionResponse.getStatus().equals(ActionResponse.STATUS.CHALLENGE_FAILED_RETRY.name())) {
            stopLocationUpdates();
            presentChallenge();
        } else if (actionResponse.getStatus().equals(ActionResponse.STATUS.CONTINUE.name()) ||
                actionResponse.getStatus().equals(ActionResponse.STATUS.IN_PROGRESS.name()) ||
                actionResponse.getStatus().equals(ActionResponse.STATUS.CHALLENGE_FAILED_CONTINUE.name()) ||
                actionResponse.getStatus().equals(ActionResponse.STATUS.DEST_NOT_REACHED.name()) ||
                actionResponse.getStatus().equals(ActionResponse.STATUS.INVALID_DEST.name())) {
            setBountyLocation();
        }
    }

    /**
     * A reply without a destination falls back to the challenge path. Otherwise the destination
     * becomes both a LatLng for the map and a Location for distance checks, with the destination
     * name as the provider. If the marker already exists, it is moved and the points timer is
     * restarted here; otherwise the first fix in updateCurrentMarker creates both.
     * startLocationUpdates may only build the map and the client on its first call.
     */
    private void setBountyLocation() {
        Destination dest = actionResponse.getDestination();
        if (null == dest) {
            stopLocationUpdates();
            presentChallenge();
            isBountyLocationSet = false;
            return;
        }
        isFirst = true;
        isBountyLocationSet = true;
        bountyLocationLatLng = new LatLng(dest.getLat(), dest.getLng());
        bountyLocation = new Location(dest.getName());
        bountyLocation.setLatitude(bountyLocationLatLng.latitude);
        bountyLocation.setLongitude(bountyLocationLatLng.longitude);
        if (bountyLocationMarker != null) {
            bountyLocationMarker.setPosition(bountyLocationLatLng);
            cancelBountyPointsUpdater(); //in case is already running
            updatePointsTimer = new Timer("BountyPointsTimer", true);
            updatePointsTimer.scheduleAtFixedRate(new UpdateBountyPoints(actionResponse.getUserBounty().getTimePenaltyPerSec()), 0, 1000);
        }

        startLocationUpdates();
    }

    /**
     * Does nothing if the reply carries no challenge. The caller has already stopped updates,
     * which cleared mLastLocation, so the restarted timer sends each tick to
     * gameHandler.updateBountyPoints instead of the map marker.
     */
    private void presentChallenge() {
        BHChallenge challenge = actionResponse.getChallenge();
        if (challenge == null) {
            return;
        }
        gameHandler.presentChallenge(challenge);
        cancelBountyPointsUpdater();
        updatePointsTimer = new Timer("BountyPointsTimer", true);
        updatePointsTimer.scheduleAtFixedRate(new UpdateBountyPoints(actionResponse.getUserBounty().getTimePenaltyPerSec()), 0, 1000);
    }

    /**
     * Closes the screen if no game info was received. Otherwise it requests the map asynchronously
     * and connects the location client; updates then begin in onConnected.
     */
    private void setupAndStartMaps() {
        if (bhInfo == null) {
            Toast.makeText(this, "Game does not exist anymore", Toast.LENGTH_SHORT).show();
            finish();
        } else {
            createSMFAndGetMap();
            createAndConnectGoogleApiClient();
        }
    }

    private void permissionsDeniedHandler() {
        Toast.makeText(this, "Need locations permission to play.", Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * Expects the map fragment in the layout; onMapReady stores the resulting map in mMap.
     */
    private void createSMFAndGetMap() {
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
    }

    /**
     * The client is built once and reused, but connect is called on every call.
     */
    private void createAndConnectGoogleApiClient() {
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }
        mGoogleApiClient.connect();
    }

    /**
     * mLocationRequest is created here on every connection, before startLocationUpdates can use
     * it. On SUCCESS, updates start if a destination is set; this completes the first start that
     * setupAndStartMaps deferred. RESOLUTION_REQUIRED opens the system dialog, whose answer
     * arrives in onActivityResult. SETTINGS_CHANGE_UNAVAILABLE closes the screen.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        mLocationRequest = createLocationRequest();
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(mLocationRequest);

        PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult locationSettingsResult) {

                final Status status = locationSettingsResult.getStatus();
                final LocationSettingsStates locationSettingsStates = locationSettingsResult.getLocationSettingsStates();
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        if (isBountyLocationSet) {
                            startLocationUpdates();
                        }
                        break;
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        try {
                            status.startResolutionForResult(BountyHunterActivity.this, REQUEST_CHECK_SETTINGS);
                        } catch (IntentSender.SendIntentException e) {
                        }
                        break;
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        Toast.makeText(BountyHunterActivity.this, "Locations need to be enabled to play the game.", Toast.LENGTH_SHORT).show();
                        finish();
                        break;
                }
            }
        });
    }

    /**
     * Handles the answer to the location-settings dialog. Accepting starts updates when a
     * destination is set, and declining closes the screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CHECK_SETTINGS) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    // All required changes were successfully made
                    if (isBountyLocationSet) {
                        startLocationUpdates();
                    }
                    break;
                case Activity.RESULT_CANCELED:
                    // The user was asked to change settings, but chose not to
                    Toast.makeText(BountyHunterActivity.this, "Locations need to be enabled to play the game.", Toast.LENGTH_SHORT).show();
                    finish();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * A suspended connection and a failed connection share the same toast handler.
     */
    @Override
    public void onConnectionSuspended(int i) {
        clientConnectionLostHandler();
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        clientConnectionLostHandler();
    }

    private void clientConnectionLostHandler() {
        Toast.makeText(this, "Connection lost", Toast.LENGTH_SHORT).show();
    }

    /**
     * Asks for a high-accuracy fix every 5 seconds and no faster, so with updateCount the camera
     * refits about every 15 seconds.
     */
    private LocationRequest createLocationRequest() {
        LocationRequest mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(5000);
        mLocationRequest.setFastestInterval(5000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        return mLocationRequest;
    }

    /**
     * Stores the map for the marker and camera code and turns off rotate gestures and the map
     * toolbar.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        mMap.getUiSettings().setRotateGesturesEnabled(false);
        mMap.getUiSettings().setMapToolbarEnabled(false);
    }

    /**
     * Without a client, it sets up the map and the client and returns; updates then start from
     * onConnected. While the client is not yet connected it also returns, and onConnected retries.
     * A SecurityException means the permission is no longer held, so it is requested again.
     */
    private void startLocationUpdates() {
        if (null == mGoogleApiClient) {
            setupAndStartMaps();
            return;
        } else if (!mGoogleApiClient.isConnected()) {
            return;
        }

        try {
            defaultToCurrentLocationBtn.setVisibility(View.VISIBLE);
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
            mRequestingLocationUpdates = true;
        } catch (SecurityException se) {
            se.printStackTrace();
            if (!isPermissionsGranted()) {
                requestForPermissions();
            }
        }
    }

    /**
     * Besides removing updates, it hides the recentre button and clears mLastLocation. The next
     * fix therefore has no previous point to slide from, and point ticks go to the handler.
     * Nothing happens unless the client is connected.
     */
    public void stopLocationUpdates() {
        if (mGoogleApiClient != null) {
            if (mGoogleApiClient.isConnected()) {
                defaultToCurrentLocationBtn.setVisibility(View.GONE);
                LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
                mRequestingLocationUpdates = false;
                mLastLocation = null;
            }
        }
    }

    /**
     * The distance is truncated to whole metres and compared with tolerance - 1. Example: with a
     * tolerance of 20, 19.9 m becomes 19 and counts as arrival, while 20.0 m becomes 20 and does
     * not. reachedDestination is called on every fix inside that range while updates keep running.
     */
    @Override
    public void onLocationChanged(Location location) {
        int distance = (int) haversine(location.getLatitude(), location.getLongitude(), bountyLocation.getLatitude(), bountyLocation.getLongitude());
        updateCurrentMarker(location, isFirst);
        if (null != actionResponse.getDestination()) {
            if (distance <= (actionResponse.getDestination().getTolerance() - 1)) {
                gameHandler.reachedDestination(location);
            }
        }
    }

    private double totalDistance = 0;

    private Location moveInTheBountyDirection(Location currentLocation) {
        if (null == mLastLocation) {
            return currentLocation;
        }
        Location fakeLocation = new Location("CurrentLocation");
        double bearing = mLastLocation.bearingTo(bountyLocation);
        if (bearing < 0) {
            bearing += 360;
        }
        double brng = Math.toRadians(bearing);
        double angularDistance = totalDistance / 3.1890685E7;
        double lat1 = Math.toRadians(mLastLocation.getLatitude());
        double lon1 = Math.toRadians(mLastLocation.getLongitude());

        double lat2 = java.lang.Math.asin(java.lang.Math.sin(lat1) * java.lang.Math.cos(angularDistance) + java.lang.Math.cos(lat1) * java.lang.Math.sin(angularDistance) * java.lang.Math.cos(brng));
        double lon2 = lon1 + java.lang.Math.atan2(java.lang.Math.sin(brng) * java.lang.Math.sin(angularDistance) * java.lang.Math.cos(lat1), java.lang.Math.cos(angularDistance) - java.lang.Math.sin(lat1) * java.lang.Math.sin(lat2));
        lon2 = (lon2 + 3 * java.lang.Math.PI) % (2 * java.lang.Math.PI) - java.lang.Math.PI;

        fakeLocation.setLatitude(Math.toDegrees(lat2));
        fakeLocation.setLongitude(Math.toDegrees(lon2));
        return fakeLocation;
    }

    /**
     * Great-circle distance in metres by the haversine formula. Example: two points 0.001 degrees
     * of latitude apart on one meridian give dLat ≈ 1.745e-5 rad, so c ≈ 1.745e-5 and the distance
     * is about 111.3 m.
     */
    public static double haversine(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lng2 - lng1);
        double sindLat = Math.sin(dLat / 2);
        double sindLng = Math.sin(dLon / 2);
        double a = Math.pow(sindLat, 2) + Math.pow(sindLng, 2)
                * Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2));
        double c = 2 * Math.asin(Math.sqrt(a));
        double dist = RADIUS * c; // Multiply by Earth's radius to get
        // meters
        return dist;
    }

    /**
     * Initial compass bearing from the first point to the second, normalised to 0 up to but not
     * including 360 degrees. Example: moving due east along the equator gives y = sin(dLon) and x
     * = 0, so atan2 gives 90.
     */
    private double bearingBetweenLocations(LatLng latLng1, LatLng latLng2) {

        double PI = 3.14159;
        double lat1 = latLng1.latitude * PI / 180;
        double long1 = latLng1.longitude * PI / 180;
        double lat2 = latLng2.latitude * PI / 180;
        double long2 = latLng2.longitude * PI / 180;

        double dLon = (long2 - long1);

        double y = Math.sin(dLon) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1)
                * Math.cos(lat2) * Math.cos(dLon);

        double brng = Math.atan2(y, x);

        brng = Math.toDegrees(brng);
        brng = (brng + 360) % 360;

        return brng;
    }

    /**
     * Animates the marker's rotation over 200 ms on the calling thread's looper, re-posting itself
     * every 16 ms until t reaches 1. A call made while another rotation is running is dropped, not
     * queued.
     */
    private void rotateMarker(final Marker marker, final float toRotation) {
        if (!isMarkerRotating) {
            final Handler handler = new Handler();
            final long start = SystemClock.uptimeMillis();
            final float startRotation = marker.getRotation();
            final long duration = 200;

            final android.view.animation.Interpolator interpolator = new LinearInterpolator();

            handler.post(new Runnable() {
                @Override
                public void run() {
                    isMarkerRotating = true;

                    long elapsed = SystemClock.uptimeMillis() - start;
                    float t = interpolator.getInterpolation((float) elapsed / duration);

                    float rot = t * toRotation + (1 - t) * startRotation;

                    float actualRotation = -rot > 180 ? rot / 2 : rot;

                    marker.setRotation(actualRotation);
                    if (t < 1.0) {
                        // Post again 16ms later.
                        handler.postDelayed(this, 16);
                    } else {
                        isMarkerRotating = false;
                    }
                }
            });
        }

    }

    /**
     * Drops fixes unless updates are active, and requires mMap and the bounty LatLng to be set.
     * The first call creates both markers and starts the points timer. Later calls place the
     * marker at the new spot and then slide it there from the previous fix, which is why
     * mLastLocation is replaced only after that step. The flat marker is turned toward the bounty
     * only when a compass is unavailable.
     */
    private void updateCurrentMarker(Location location, boolean forceCamera) {
        if (!mRequestingLocationUpdates) {
            return;
        }

        LatLng mLastLocationLatLng = new LatLng(location.getLatitude(), location.getLongitude());

        if (mCurrentLocationMarker == null) {
            mCurrentLocationMarker = mMap.addMarker(new MarkerOptions().position(mLastLocationLatLng));
            mCurrentLocationMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.bounty_new_hunter_icon));
            bountyLocationMarker = mMap.addMarker(new MarkerOptions().position(bountyLocationLatLng));
            cancelBountyPointsUpdater(); //in case already running
            updatePointsTimer = new Timer("BountyPointsTimer", true);
            updatePointsTimer.scheduleAtFixedRate(new UpdateBountyPoints(actionResponse.getUserBounty().getTimePenaltyPerSec()), 0, 1000);
        } else {
            mCurrentLocationMarker.setPosition(mLastLocationLatLng);
            mCurrentLocationMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.bounty_new_hunter_icon));
            if (null != mLastLocation) {
                animateMarker(new LatLng(mLastLocation.getLatitude(), mLastLocation.getLongitude()), mLastLocationLatLng, false, mCurrentLocationMarker);
            }
        }

        mCurrentLocationMarker.setFlat(true);

        if (mSensorManager != null) {
            Sensor gsensor = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            Sensor msensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            // Without a compass, point the marker towards the bounty
            if (gsensor == null || msensor == null) {
                double bearing = bearingBetweenLocations(mLastLocationLatLng, bountyLocationLatLng);
                rotateMarker(mCurrentLocationMarker, (float) bearing);
            }
        }


        mLastLocation = location;

        // The camera fits both markers, with a 135 dp top padding to keep them clear of the
        // header. The padding is reset when the animation finishes or is cancelled, so later
        // camera moves are not offset.
        if (forceCamera || isFirst || updateCount > 2) {
            isFirst = false;
            updateCount = 0;
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            builder.include(mLastLocationLatLng);
            builder.include(bountyLocationLatLng);
            LatLngBounds bounds = builder.build();
            mMap.setPadding(AndroidUtils.dpToPx(50, this), AndroidUtils.dpToPx(135, this), AndroidUtils.dpToPx(50, this), AndroidUtils.dpToPx(50, this));
            CameraUpdate update = CameraUpdateFactory.newLatLngBounds(bounds, 0);
            mMap.animateCamera(update, new GoogleMap.CancelableCallback() {
                @Override
                public void onFinish() {
                    mMap.setPadding(0, 0, 0, 0);
                }

                @Override
                public void onCancel() {
                    mMap.setPadding(0, 0, 0, 0);
                }
            });
        }
        updateCount++;
    }

    /**
     * Slides the marker from start to end over 500 ms with an accelerating curve, interpolating
     * latitude and longitude linearly on each 16 ms frame. At the end it leaves the marker hidden
     * or visible according to hideMarker.
     */
    public void animateMarker(final LatLng startPosition, final LatLng toPosition, final boolean hideMarker, final Marker marker) {

        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();

        final android.view.animation.Interpolator interpolator = new AccelerateInterpolator();
        final float durationInMs = 500;
        final boolean hideMarkers = hideMarker;

        handler.post(new Runnable() {
            long elapsed;
            float t;

            @Override
            public void run() {
                elapsed = SystemClock.uptimeMillis() - start;

                // Calculate t based on elapsed time
                t = interpolator.getInterpolation((float) elapsed / durationInMs);

                // Move the marker between the two positions
                marker.setPosition(new LatLng(
                        toPosition.latitude * t + startPosition.latitude * (1 - t),
                        toPosition.longitude * t + startPosition.longitude * (1 - t)));

                if (t < 1.0) {
                    // Post again 16ms later.
                    handler.postDelayed(this, 16);
                } else {
                    if (hideMarkers) {
                        marker.setVisible(false);
                    } else {
                        marker.setVisible(true);
                    }
                }
            }
        });
    }

    /**
     * A mutable ARGB copy of the decoded resource is needed because a Canvas can only draw into a
     * mutable bitmap. A fresh copy is made on every call, which means once per points tick. The
     * text is centred horizontally with its baseline 25 px below two-thirds of the height. It
     * drops from 14 dp to 12 dp when its width reaches the canvas width minus 50 dp.
     */
    private Bitmap writeTextOnDrawable(int drawableId, String text) {

        Bitmap bm = BitmapFactory.decodeResource(getResources(), drawableId).copy(Bitmap.Config.ARGB_8888, true);

        Typeface tf = AndroidUtils.getTypeFace(this, AndroidUtils.Font.MONT_B);

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        paint.setTypeface(tf);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(AndroidUtils.dpToPx(14, this));

        Rect textRect = new Rect();
        paint.getTextBounds(text, 0, text.length(), textRect);

        Canvas canvas = new Canvas(bm);

        Paint pain1 = new Paint();
        pain1.setColor(ContextCompat.getColor(this, R.color.transparent));
        pain1.setStyle(Paint.Style.FILL_AND_STROKE);

        //If the text is bigger than canvas , reduce the font size
        if (textRect.width() >= (canvas.getWidth() - AndroidUtils.dpToPx(50, this)))
            paint.setTextSize(AndroidUtils.dpToPx(12, this));

        //Calculate the positions
        int xPos = (canvas.getWidth() / 2);
        int yPos = ((canvas.getHeight() * 2) / 3);
        int cornerRad = AndroidUtils.dpToPx(10, this);
        int offset = cornerRad / 2;

        // Rounded box behind the text, inset by the corner radius on each side and extended by
        // half that radius above and below. It is filled with the transparent colour resource.
        RectF rect = new RectF(cornerRad, yPos - textRect.height() - offset, canvas.getWidth() - cornerRad, yPos + offset);
        canvas.drawRoundRect(rect, offset, offset, pain1);

        canvas.drawText(text, xPos, yPos + 25, paint);

        return bm;
    }

    /**
     * Binds one leaderboard row, and rows may be recycled, so every branch resets what another
     * branch may have set. A null entry shows a placeholder with rank index + 1 and a pulsing fade
     * from 1.0 to 0.3 alpha every second, repeated forever. A real entry clears that animation.
     * The image falls back to the default picture with its tag cleared, so a recycled row does not
     * keep an old image. The logged-in user's own row reads "You" in white.
     */
    @Override
    public void setViewItem(View view, PinnedListViewItem<JLeaderboardPage.Entry> item) {

        if (item.getEntry() == null) {
            view.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
            view.findViewById(R.id.listItemLayout).setVisibility(View.GONE);
            view.findViewById(R.id.dummyListItem).setVisibility(View.VISIBLE);
            TextView rankTxtView = (TextView) view.findViewById(R.id.dummyListItem).findViewById(R.id.dummyRank);
            rankTxtView.setText(String.valueOf(item.getIndex() + 1));
            Animation anim = new AlphaAnimation(1.0f, 0.3f);
            anim.setDuration(1000);
            anim.setRepeatMode(Animation.REVERSE);
            anim.setRepeatCount(Animation.INFINITE);
            view.findViewById(R.id.dummyListItem).startAnimation(anim);
            return;
        } else {
            view.findViewById(R.id.dummyListItem).clearAnimation();
            view.findViewById(R.id.dummyListItem).setVisibility(View.GONE);
            view.findViewById(R.id.listItemLayout).setVisibility(View.VISIBLE);
        }
        if (item.isPinnedView()) {
            view.setBackgroundColor(ContextCompat.getColor(this, R.color.common_blue));
        } else {
            view.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
        }

        JLeaderboardPage.Entry jo = item.getEntry();

        String url = "";

        // An absolute http image URL is used first; otherwise an image key is turned into a URL
        // through CommonUtil. If neither is valid, the default picture stays.
        if (Assert.isValid(jo.getImageURL()) && jo.getImageURL().startsWith("http")) {
            url = jo.getImageURL();
        } else if (Assert.isValid(jo.getImage())) {
            url = CommonUtil.getImageUrl(jo.getImage());
        }

        ImageViewRounded imageView = (ImageViewRounded) view.findViewById(R.id.bh_participant_image);
        imageView.setImageBitmap(AndroidUtils.getDefaultUserImage(this));
        imageView.setTag(null);

        TextView rankView = (TextView) view.findViewById(R.id.bh_participant_rank);
        rankView.setText(jo.getRank() + "");

        TextView nameView = (TextView) view.findViewById(R.id.bh_participant_name);
        String id = AuthManager.getInstance().getCurrentLoggedInUser();

        if (jo.getId().equals(id)) {
            nameView.setText("You");
            nameView.setTextColor(ContextCompat.getColor(this, R.color.white));
            rankView.setTextColor(ContextCompat.getColor(this, R.color.white));
            TextView bountyPointsView = (TextView) view.findViewById(R.id.bh_participant_bounty);
            bountyPointsView.setTextColor(ContextCompat.getColor(this, R.color.white));
        } else {
            nameView.setText(jo.getName());
            nameView.setTextColor(ContextCompat.getColor(this, R.color.g2_list_black));
            rankView.setTextColor(ContextCompat.getColor(this, R.color.g2_login_blue));
            TextView bountyPointsView = (TextView) view.findViewById(R.id.bh_participant_bounty);
            bountyPointsView.setTextColor(ContextCompat.getColor(this, R.color.g2_green));
        }

        if (Assert.isValid(url)) {
            imageView.setTag(url);
            ImageLoader.getInstance().displayImage(url, imageView, options);
        }

        TextView bountyPointsView = (TextView) view.findViewById(R.id.bh_participant_bounty);

        bountyPointsView.setText(jo.getSteps() + "");

        // Marks the leaderboard as loaded for openLeaderboard; placeholder rows return earlier and
        // do not set it.
        _isLeaderboardLoaded = true;
    }

    /**
     * Starts a new countdown only when game info exists, the server time is known and the end date
     * is still ahead. Any running countdown is cancelled first, so only one timer ever updates the
     * digits.
     */
    private void startBountyTimer() {
        long currTime = ServerTimeSynchronizer.getServerTime(this);
        if (null != bhInfo && currTime > 0 && (bhInfo.getEndDate() - currTime) > 0) {
            if (null != bountyTimer) {
                bountyTimer.cancel();
            }
            bountyTimer = new BountyTimer(bhInfo.getEndDate() - currTime, 1000);
            bountyTimer.start();
        }
    }


    /**
     * CountDownTimer that ticks once a second. When the end date passes, onFinish shows zeros and
     * stops the game with the last fix.
     */
    public class BountyTimer extends CountDownTimer {

        private DecimalFormat df = new DecimalFormat("00");

        BountyTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            setBountyTimer(0);
            gameHandler.stopGame(mLastLocation);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            if (null == bountyTimerSeconds || null == bountyTimerMinutes || null == bountyTimerHours) {
                return;
            }
            setBountyTimer(millisUntilFinished);
        }

        /**
         * Example: 3,725,000 ms gives 3725 seconds, so 5 s, 62 minutes wrapping to 2, and 1 h,
         * shown as 01:02:05. Hours do not wrap, so 25 hours show as 25. The "00" pattern pads to
         * at least two digits.
         */
        private void setBountyTimer(long millisUntilFinished) {
            long totalSeconds = millisUntilFinished / 1000;
            long sec = totalSeconds % 60;
            long totalMin = totalSeconds / 60;
            long min = totalMin % 60;
            long hr = totalSeconds / 3600;
            setTimeTextForView(bountyTimerHours, hr);
            setTimeTextForView(bountyTimerMinutes, min);
            setTimeTextForView(bountyTimerSeconds, sec);
        }

        /**
         * A negative part is shown as "00" instead of a signed number.
         */
        private void setTimeTextForView(TextView textView, long value) {
            if (value >= 0) {
                textView.setText(df.format(value));
            } else {
                textView.setText("00");
            }
        }
    }

    /**
     * Back first closes the leaderboard. The leaderboard view is passed as a non-null btn, so the
     * map is also recentred or the last reply replayed; only a second back leaves the screen.
     */
    @Override
    public void onBackPressed() {
        ViewGroup leaderboardView = (ViewGroup) findViewById(R.id.leaderboardView);
        if(leaderboardView.getVisibility() == View.VISIBLE) {
            defaultToCurrentLocation(leaderboardView);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The progress dialog is dismissed before the activity goes away, so that its window is not
     * left attached to a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        dismissProgressDialog();
        super.onDestroy();
    }

    /**
     * Cancels without clearing the reference. Calling it again is harmless because Timer.cancel
     * may be repeated, and every restart creates a new Timer.
     */
    private void cancelBountyPointsUpdater() {
        if (null != updatePointsTimer) {
            updatePointsTimer.cancel();
        }
    }

    @Override
    protected String getMenuKey() {
        return "NAV_EVENTS";
    }

    @Override
    protected void handleDataRefresh() {

    }

    /**
     * One dialog is created and then reused. It ignores outside touches, but releasing the back
     * key dismisses it and closes the screen. An invalid message falls back to the default server
     * text.
     */
    public void showProgressDialog(String message) {

        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);

            progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface arg0, int keyCode,
                                     KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK
                            && event.getAction() == KeyEvent.ACTION_UP
                            && !event.isCanceled()) {
                        arg0.dismiss();
                        finish();
                        return true;
                    }
                    return false;
                }
            });
        }

        if (Assert.isValid(message)) {
            progressDialog.setMessage(message);
        } else {
            progressDialog.setMessage("Contacting the server...");
        }

        progressDialog.show();
    }

    /**
     * Dismisses only a dialog that exists and is showing, so it can be called at any time,
     * including from onDestroy.
     */
    public void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Single-button alert. When closeGame is true, pressing OK dismisses it and then closes the
     * screen.
     */
    public void showAlertMessage(String message, final boolean closeGame) {
        AlertDialog alert = new AlertDialog.Builder(this).setNeutralButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Dismiss the Dialog
                dialog.dismiss();
                if (closeGame) {
                    closeGame();
                }
            }
        }).create();

        alert.setMessage(message);
        alert.show();
    }

    private void closeGame() {
        finish();
    }

}
