/*
 * Tracks a run from fused location fixes delivered on a background HandlerThread, turning each
 * accepted fix into a persisted GPSLocationInfo with cumulative distance, time, mode, speed and a
 * rejection reason or cheat flag. Each fix flows from the callback through time rejection, point
 * validation, segment-speed checks and 10, 100 and 200 metre window checks, then into UserState
 * and a RunManager notification. The last saved fix, the window checkpoints and the penalty
 * timestamp carry state from one fix to the next. Call start() once after construction and stop()
 * to end updates. When started more than 25 s after the run began and a fix is already stored, the
 * gap is skipped and Google Fit walking or running distance for it is added later.
 */
package in.mpower.getactive.mapp.android.events.runriot.marvel;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResponse;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;

import in.mpower.getactive.mapp.android.common.utils.GALogger;
import in.mpower.getactive.mapp.android.events.runriot.RunriotConstants;
import in.mpower.getactive.mapp.android.events.runriot.marvel.model.RunData;
import in.mpower.getactive.mapp.android.events.runriot.marvel.model.RunStatus;
import in.mpower.getactive.mapp.android.events.runriot.model.GPSLocationInfo;
import in.mpower.getactive.mapp.android.events.runriot.model.GroupRunEventDetails;
import in.mpower.getactive.mapp.android.events.runriot.model.Mode;
import in.mpower.getactive.mapp.android.events.runriot.model.RunEventPersistance;
import in.mpower.getactive.mapp.android.events.runriot.model.UserState;
import in.mpower.getactive.mapp.android.events.runriot.ui.ActivityRecognitionUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * This class is used for gps tracking, it creates an instance of the
 * FusedLocationProviderClient, which will be used to register location updates,
 * RunLocationCallBack extends the location call back to recieve location update
 * , the onLocationResult function is called when ever the location update
 * occurs
 * 
 */
public class GpsTracker implements RunProducer {

	/**
	 * Checkpoint distances for the 10, 100 and 200 metre windows; -1 means unset, and the next
	 * validated distance seeds the checkpoint.
	 */
	private double lastSavedDistCovered = -1;
	private double last100MtrDistCovered = -1;
	private double last200MtrDistCovered = -1;

	/**
	 * Total run time at each window's checkpoint, paired with the distances above and reset to -1
	 * together with them.
	 */
	private long lastSavedTotalTime = -1;
	private long last100MtrSavedTotalTime = -1;
	private long last200MtrSavedTotalTime = -1;

	/**
	 * Distance of the latest fix taken while activity recognition reported walking or running;
	 * returned as the total while a fix falls in the cheat penalty.
	 */
	private double lastKnownWalkingRunningDistance = 0.0;

	/**
	 * Latest saved fix, loaded from storage at construction so totals continue after a restart; it
	 * is the reference for time, distance, mode and the cheat flag.
	 */
	protected GPSLocationInfo lastLocationInfo;

	/**
	 * The fifth instant-speed skip marks a fix as cheat; skips are counted across the run and not
	 * reset by valid fixes.
	 */
	private static final int GPS_POINT_FLUCTUATION_THRESHOLD = 4;

	/**
	 * Fixes timestamped at or before this value are inside the cheat penalty window; -1 means no
	 * window.
	 */
	private long cheatTimeExtenedTimeStamp = -1;
	private static final String LOG_TAG = "RUNRIOT_GpsTracker";
	private final String eventId;
	private final String runId;
	private UserState userState;
	private int lastInstantDistanceSkipPoint = 0;

	protected final HandlerThread handlerThread;
	protected final Context context;
	private final FusedLocationProviderClient mFusedLocationClient;

	/**
	 * Counts 100 metre window violations; the third one marks the fix as cheat and resets the
	 * count.
	 */
	private int _100MtrSpeedViolation = 0;
	protected LocationCallback mLocationCallback;
	private GroupRunEventDetails runEventDetails;
	/**
	 * Holds the "timestamp" and "distance" of the last current-speed sample.
	 */
	private Map<String, Long> currSpeedParams;
	protected Looper gpslooper;
	private ActivityRecognitionClient mActivityRecognitionClient;
	/**
	 * Set true by the connection callback in the constructor.
	 */
	private boolean myboolean = false;


	private long startTime;
	private long killTime;
	/**
	 * Accumulates Google Fit distance values read for the restart gap; written from the Fit
	 * success callback and read on the GPS thread, so both sides lock on this tracker.
	 */
	public Float steps = new Float(0);
	/**
	 * Set on restart: run the Fit query once after 50 s, skip the first segment, and give the
	 * first fix an EMPTY mode.
	 */
	private boolean toUpdate = false;
	private boolean toSkip = false;
	private boolean modeUpdate = false;
	private boolean distUpMode = false;
	/**
	 * Set when Fit distance has arrived and must be added on the next fix.
	 */
	private boolean distUpdate = false;


	/**
	 * To create gpstracker instance
	 * 
	 * @param context
	 * @param eventId
	 * @param runId
	 */
	public GpsTracker(Context context, String eventId, String runId) {
		this.context = context;
		this.mFusedLocationClient = LocationServices
				.getFusedLocationProviderClient(context);
		this.eventId = eventId;
		this.runId = runId;
		// UserState gives the run start time and duration used for time checks and totals.
		this.userState = UserState.getUserState(runId);
		// Created here but started only in start(), so no looper exists before then.
		handlerThread = new HandlerThread("GpsTracker",
				Process.THREAD_PRIORITY_BACKGROUND);

		this.mLocationCallback = new RunLocationCallBack();
		this.runEventDetails = RunEventPersistance.get(eventId);

		this.lastLocationInfo = GPSLocationInfo
				.getLatestGPSLocationInfo(this.runId);

		// Seeds the fallback distance from persisted progress.
		lastKnownWalkingRunningDistance = this.userState.getDistCovered();
		//Creating a GoogleApiClient builder with connection callbacks for google fit services
		new GoogleApiClient.Builder(context)
				.addConnectionCallbacks(
						new GoogleApiClient.ConnectionCallbacks() {
							@Override
							public void onConnected(@Nullable Bundle bundle) {
								GALogger.error("GoogleApiClient", "Successfully Connected");
								myboolean = true;
							}

							@Override
							public void onConnectionSuspended(int i) {
								GALogger.error("GoogleApiClient","Successfully Suspended");
							}
						});
	}

	/**
	 * This function is used to start the gps tracker
	 * 
	 * @return the result of start location update
	 */
	@Override
	public boolean start() {
		// The thread must run before getLooper, which waits until the looper is ready.
		handlerThread.start();
		gpslooper = handlerThread.getLooper();
		mActivityRecognitionClient = ActivityRecognition.getClient(context);
		ActivityRecognitionUtil
				.requestUpdatesHandler(mActivityRecognitionClient, context);
		GALogger.info("GA_RUN", "Gps tracker started ");

		return startLocationUpdate();

	}

	/**
	 * This function is used to start location update
	 * 
	 * @return the result of if location update or not
	 */
	protected boolean startLocationUpdate() {
		LocationRequest locationRequest = new LocationRequest();
		// Fixes are requested every 2 s, accepted as often as every 1 s, at high accuracy.
		locationRequest.setInterval(2000L);
		locationRequest.setFastestInterval(1000L);
		locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		// Check gps permission
		if (ActivityCompat.checkSelfPermission(context,
				Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			GALogger.error(LOG_TAG,
					"Gps Error not granted not starting service ");
			// Without fine location permission the thread is quit and no updates are requested.
			handlerThread.quit();
			return false;
		}

		startTime = System.currentTimeMillis();
		// Restart detection: for example, a run started 60 s ago gives 60000 > 25000, so with a
		// stored fix its time becomes killTime, the start of the Fit query window.
		if (startTime - userState.getRunStartTime() > 25000L
				&& lastLocationInfo != null) {
			killTime = lastLocationInfo.getTimestamp();
			toUpdate = true;
			toSkip = true;
			modeUpdate = true;
			GALogger.error("killtime & start time are resp",
					killTime + " " + startTime);
		}
		// Callbacks run on the tracker's own looper, so fixes are processed one at a time on that
		// thread.
		mFusedLocationClient.requestLocationUpdates(locationRequest,
				mLocationCallback, handlerThread.getLooper());
		return true;
	}

	@Override
	public boolean stop() {
		ActivityRecognitionUtil
				.removeActivityListener(mActivityRecognitionClient);
		stopLocationUpdate();
		return true;
	}

	protected void stopLocationUpdate() {
		mFusedLocationClient.removeLocationUpdates(mLocationCallback);
		handlerThread.quit();
	}

	/**
	 * Keeps the previous anchor fix so each segment distance is measured from it.
	 */
	private class RunLocationCallBack extends LocationCallback {

		private Location curr;
		private Location prev;

		/**
		 * This function is used to recieve location update
		 * 
		 * @param locationResult
		 */
		@Override
		public void onLocationResult(LocationResult locationResult) {
			super.onLocationResult(locationResult);
			// Only the newest location of a batch is used.
			curr = locationResult.getLastLocation();
			if (shouldRejectLocation(curr)) {
				return;
			}
			processLocation(curr, prev);
			// The anchor moves only when the new fix is valid, lies inside the penalty window or
			// is cheat; an invalid fix such as one 1 m away keeps the old anchor, so short moves
			// add up into a measurable segment.
			if (shouldUpdatePrevLocation()) {
				prev = curr;
			}
		}

		private boolean shouldUpdatePrevLocation() {
			if (lastLocationInfo.getReason() == null
					|| curr.getTime() <= cheatTimeExtenedTimeStamp
					|| lastLocationInfo.isCheat()) {
				return true;
			}
			return false;
		}
	}

	/**
	 * Fixes stamped before run start plus spent duration are dropped without saving, e.g. start
	 * 1000 and duration 5000 rejects a fix at 5999; simulated runs accept every fix.
	 */
	private boolean shouldRejectLocation(Location newLocation) {
		if (RunriotConstants.isSimulated(context)) {
			return false;
		}

		if (userState != null && userState.getRunStartTime() != null) {
			if (newLocation.getTime() < (userState.getRunStartTime() + userState
					.getDuration())) {
				GALogger.e(LOG_TAG,
						"current time can not be less than spent time ");
				return true;
			}
		}
		return false;
	}

	/**
	 * The fix is saved first because updateUserState reads its distance and duration from
	 * lastLocationInfo.
	 */
	private void processLocation(Location curr, Location prev) {
		lastLocationInfo = constructAndSaveGPSLocationInfo(curr, prev,
				isValidPoint(curr, prev));
		updateUserState();
		if (ActivityRecognitionUtil.isRunningOrWalking(context)) {
			lastKnownWalkingRunningDistance = lastLocationInfo
					.getDistanceCovered();
		}
	}

	private void updateUserState() {
		// UserState is fetched again by runId before each update.
		this.userState = UserState.getUserState(runId);
		if (lastLocationInfo != null) {
			if (userState != null) {
				// Reaching the event distance, compared against its integer part, marks both state
				// and fix as FINISH.
				if (lastLocationInfo.getDistanceCovered() >= this.userState
						.getEventDistance().intValue()) {
					userState.setStatus(RunStatus.FINISH);
					lastLocationInfo.setRunStatus(RunStatus.FINISH.name());
					lastLocationInfo.save();
				}
				userState.setDistCovered(lastLocationInfo.getDistanceCovered());
				userState.setDuration(lastLocationInfo.getTotalTimeTaken());
				userState.save();
				// Progress is pushed to RunManager after every processed fix.
				RunManager.getRunManager(context, eventId)
						.notifyInProgressRaceStatus(
								new RunData(userState, runEventDetails, false));
			}
		}
	}

	/***
	 * This function construct the gpslocation object and save it
	 * 
	 * @param currLocation
	 * @param prev
	 * @param reason
	 *            , a valid location can not have reason
	 */
	private GPSLocationInfo constructAndSaveGPSLocationInfo(
			Location currLocation, Location prev, String reason) {
		// The validation reason is stored first; later steps may replace it with a more specific
		// one.
		GPSLocationInfo gpsLocationInfo = new GPSLocationInfo();
		gpsLocationInfo.setReason(reason);
		gpsLocationInfo.setTimestamp(validateAndGetTime(currLocation));
		gpsLocationInfo.setLatitude(currLocation.getLatitude());
		gpsLocationInfo.setLongitude(currLocation.getLongitude());
		gpsLocationInfo.setBearing(currLocation.getBearing());
		gpsLocationInfo.setProvider(currLocation.getProvider());
		gpsLocationInfo.setAccuracy(currLocation.getAccuracy());
		gpsLocationInfo.setRunId(this.runId);
		// Mode is set before the distance step, which may overwrite it with EMPTY when Fit
		// distance is applied.
		gpsLocationInfo.setMode(updateState(currLocation));
		setTimeAndDistTillNow(gpsLocationInfo, currLocation, prev);
		// Speed is computed after distance because it uses the distance just stored.
		setCurrentSpeed(gpsLocationInfo, currLocation);
		gpsLocationInfo.setRunStatus(RunStatus.IN_PROGRESS.name());
		gpsLocationInfo.save();
		return gpsLocationInfo;
	}

	private Mode updateState(Location currLocation) {
		// The first fix after a restart gets EMPTY once, so the gap is not attributed to the
		// current activity.
		if (modeUpdate) {
			GALogger.error("RESTART CORRECTION IN PROGRESS", "FOR MODE");
			modeUpdate = false;
			return Mode.EMPTY;
		} else {
			return ActivityRecognitionUtil.getActivityMode(context);
		}
	}

	/***
	 * This function determine whether a location is good or not
	 * 
	 * @param currentLocation
	 * @param prev
	 * @return the reason the location is not valid, or null if it is valid
	 */
	protected String isValidPoint(Location currentLocation, Location prev) {
		// Checks run in order and the first failing one names the reason; with no previous fix
		// only the time and accuracy checks apply.
		if (currentLocation.getTime() < (userState.getRunStartTime() + userState
				.getDuration())) {
			// means current location can't be captured in past of last known
			// location
			return "TIME_INCORRECT_LESS_THAN_START_AND_DURATION";
		}
		if (prev != null) {
			if (currentLocation.getTime() == prev.getTime()) {
				return "TIME_SAME";
			}
			float distTillNow = currentLocation.distanceTo(prev);
			// Moves under 2 m are treated as GPS jitter.
			if (distTillNow < 2f) {
				return "LESS_THAN_MIN_DISTANCE";
			}
			if (currentLocation.getTime() < prev.getTime()) {
				return "TIME_LESS_THAN_NEW_LOCATION";
			}
		}
		// Accuracy above 30 m is rejected.
		if (currentLocation.getAccuracy() > 30f) {
			return "ACCURACY_GREATER_THAN_30";
		}

		return null;
	}

	/***
	 * Returns the time to be stored for the location, which is never earlier
	 * than the last recorded location time
	 * 
	 * @param currLocation
	 * @return
	 */
	private long validateAndGetTime(Location currLocation) {
		// Simulated runs keep the raw location time.
		if (RunriotConstants.isSimulated(context)) {
			return currLocation.getTime();
		}
		/*
		 * In case the device time is behind the last recorded location time,
		 * we use the last recorded location time, else the location time itself
		 */
		if (lastLocationInfo != null
				&& currLocation.getTime() < lastLocationInfo.getTimestamp()) {
			return lastLocationInfo.getTimestamp();
		} else {
			return currLocation.getTime();
		}

	}

	/**
	 * This function sets the total distance and total time of the run cover
	 * 
	 * @param gpslocationinfo
	 * @param currentLocation
	 * @param prev
	 */
	private void setTimeAndDistTillNow(GPSLocationInfo gpslocationinfo,
			Location currentLocation, Location prev) {
		// set total distance, we only accept the location if is valid our is
		// marked cheat, which basically indicates that although location is not
		// valid but we still use that for calculating distance, in cases where
		// speed is extrodinarily high
		double distance = -1;
		// Distance comes first, then time, then the window checks, which need both.
		distance = getTotalDistanceCovered(gpslocationinfo, currentLocation,
				prev);

		long totalTimeTillNow = getTotalTimeTaken(currentLocation);

		distance = validateAndGetDistance(distance, totalTimeTillNow,
				gpslocationinfo);
		gpslocationinfo.setDistanceCovered(distance);
		// set total time
		gpslocationinfo.setTotalTimeTaken(totalTimeTillNow);

	}

	private double getTotalDistanceCovered(GPSLocationInfo gpslocationInfo,
			Location currentLocation, Location prev) {
		// Starts from the last saved total; the steps below add at most one segment to it.
		double runningDistanceTillNow = getDistanceTillNow();
		setCheatTimePenaltyIfCheatingByMode(gpslocationInfo, currentLocation);
		// First fix after a restart adds no segment, so the distance between kill and restart is
		// not counted from GPS.
		if (toSkip) {
			GALogger.error("RESTART CORRECTION IN PROGRESS",
					"dist covered bw kill and start no added");
			toSkip = false;
			return runningDistanceTillNow;
		}
		if (gpslocationInfo.getReason() != null) {
			// not a valid location, so its distance is not added
			return runningDistanceTillNow;
		}
		// without previous info no segment distance is added
		if (prev != null && lastLocationInfo != null) {
			// A fix older than the last saved one gets a reason and adds no segment, but still
			// reaches the checks at the end.
			if (currentLocation.getTime() < lastLocationInfo.getTimestamp()) {
				gpslocationInfo.setReason("DEVICE_TIME_NOT_CORRECT");
			} else {
				long timeDiff = currentLocation.getTime() - prev.getTime();
				float segmentDistance = currentLocation.distanceTo(prev);
				// Example: 25 m in 2000 ms is 3600*25/2000 = 45 km/h, which the 20 m rule below
				// zeroes.
				double currSpeedInKmHr = getSpeedInKmPerHour(segmentDistance, timeDiff);
				if (segmentDistance >= 10 && segmentDistance < 20
						&& currSpeedInKmHr >= 36) {
					lastInstantDistanceSkipPoint++;
					gpslocationInfo
							.setReason("SPEED_MORE_THAN_36km/h_FOR_10_Meter_SEG_DIST:"
									+ segmentDistance + "_TIME:" + timeDiff / 1000);

					segmentDistance = 0;
				}
				if (segmentDistance >= 20 && currSpeedInKmHr >= 30) {
					lastInstantDistanceSkipPoint++;
					gpslocationInfo
							.setReason("SPEED_MORE_THAN_30km/h_FOR_20_Meter_SEG_DIST:"
									+ segmentDistance + "_TIME:" + timeDiff / 1000);
					segmentDistance = 0;
				}
				if (lastInstantDistanceSkipPoint > GPS_POINT_FLUCTUATION_THRESHOLD) {
					gpslocationInfo.setCheat(true);
					lastInstantDistanceSkipPoint = 0;
				}
				// After a cheat fix, any speed above 21 km/h marks this fix cheat as well.
				if (lastLocationInfo.isCheat() && currSpeedInKmHr > 21) {
					// Doubt to say that user is for sure cheat but still its suspicous
					gpslocationInfo
							.setReason("SPEED_MORE_THAN_21km/h_AFTER_LAST_CHEAT_SEG_DIST:"
									+ segmentDistance + "_TIME:" + timeDiff / 1000);
					gpslocationInfo.setCheat(true);
					segmentDistance = 0;
				}
				// When both the last fix and the current activity are STILL and the fixes are at
				// most 4 s apart, the segment is treated as drift.
				if (timeDiff <= 4000
						&& isStill(lastLocationInfo.getMode())
						&& isStill(ActivityRecognitionUtil.getActivityMode(context))) {
					gpslocationInfo
							.setReason("STILL_FOR_LESS_THAN_4_SECONDS_SEG_DIST::"
									+ segmentDistance);
					segmentDistance = 0;
				}
				runningDistanceTillNow = runningDistanceTillNow + segmentDistance;
			}
		}
		// Cheat fixes with a reason keep the computed total, whose suspect segment was already
		// zeroed.
		if (gpslocationInfo.isCheat() && gpslocationInfo.getReason() != null) {
			return runningDistanceTillNow;
		}

		// Non-cheat fixes after the penalty window keep the computed total; cheat fixes without a
		// reason and fixes inside the window fall back to the last walking or running distance.
		if (currentLocation.getTime() > cheatTimeExtenedTimeStamp
				&& !gpslocationInfo.isCheat()) {
			return runningDistanceTillNow;
		}
		gpslocationInfo.setReason("TIME_LESS_THAN_CHEAT_PENALTY_TIME");

		// if above condition not satisfied this means we wont add the distance
		// from previous assign distance which we will use to display in screen
		return lastKnownWalkingRunningDistance;
	}

	/**
	 * Falls back to persisted UserState distance when no fix has been saved.
	 */
	private double getDistanceTillNow() {
		if (lastLocationInfo != null) {
			return lastLocationInfo.getDistanceCovered();
		} else {
			return userState.getDistCovered();
		}
	}

	private void setCheatTimePenaltyIfCheatingByMode(
			GPSLocationInfo gpslocationInfo, Location currentLocation) {
		// A cheating activity marks the fix cheat; a second in a row pushes the penalty window to
		// 5 s after this fix.
		if (ActivityRecognitionUtil.isCheating(context)) {
			if (lastLocationInfo != null && lastLocationInfo.isCheat()) {
				// extend the penalty window by 5 seconds
				this.cheatTimeExtenedTimeStamp = currentLocation.getTime()
						+ 5000;
			}
			gpslocationInfo.setCheat(true);
		}
	}

	/**
	 * Meters and milliseconds give km/h directly: 20 m in 2000 ms is 36 km/h.
	 */
	private double getSpeedInKmPerHour(double segmentDistance, long timeDiff) {
		return 3600 * segmentDistance / timeDiff;
	}

	private boolean isStill(Mode oldMode) {
		if (Mode.STILL.equals(oldMode)) {
			return true;
		}
		return false;
	}

	/**
	 * Adds the non-negative gap since the last fix to its total, e.g. total 60000 with stamps
	 * 1000000 and 1002500 gives 62500; a clock going back adds nothing.
	 */
	private long getTotalTimeTaken(Location currentLocation) {
		long numOfMillisTillNow = userState.getDuration();
		if (lastLocationInfo != null) {
			// add the time elapsed since the last location
			numOfMillisTillNow = lastLocationInfo.getTotalTimeTaken()
					+ Math.max(0, currentLocation.getTime()
							- lastLocationInfo.getTimestamp());
		}

		return numOfMillisTillNow;

	}

	private double validateAndGetDistance(double dist, long timeMills,
			GPSLocationInfo info) {
		// Each window check gets the previous one's output, so a rejection in a shorter window
		// feeds the longer ones.
		dist = validateHundredMtrDistance(
				validateTenMtrDistance(dist, timeMills, info), timeMills,
				info);
		dist = validateTwoHundredMtrDistance(dist, timeMills, info);

		// The Fit query runs once, 50 s after start, so Fit has had time to record the gap.
		if (System.currentTimeMillis() - startTime > 50000L && toUpdate) {
			updateDitance();
			toUpdate = false;
		}
		// Fit distance arrives asynchronously and is applied on a later fix under the same lock
		// the callback uses.
		synchronized (this) {
		if (distUpdate) {
			GALogger.error("RESTART CORRECTION IN PROGRESS",
					"updating gfit dist and setting mode empty");
			double fitDistance = (double) steps.floatValue();
			dist += fitDistance;
			steps = new Float(0);
			distUpdate = false;
			// Checkpoints are reset so the added Fit distance is re-seeded rather than read as a
			// high-speed jump.
			lastSavedDistCovered = -1;
			lastSavedTotalTime = -1;
			last100MtrDistCovered = -1;
			last100MtrSavedTotalTime = -1;
			last200MtrDistCovered = -1;
			last200MtrSavedTotalTime = -1;
			info.setMode(Mode.EMPTY);
		}
		}
		return dist;
	}

	/**
	 * This function is used to fetch distance data from google fit for time
	 * between kill time and startime
	 * 
	 */
	private void updateDitance() {
		// Create the read request
		DataReadRequest readRequest = new DataReadRequest.Builder()
				.setTimeRange(killTime, startTime, TimeUnit.MILLISECONDS)
				.bucketByActivityType(5, TimeUnit.SECONDS)
				.aggregate(DataType.TYPE_DISTANCE_DELTA,
						DataType.AGGREGATE_DISTANCE_DELTA)
				.build();

		Context context = this.context;
		// Invoke the History API to fetch the data with the query
		Fitness.getHistoryClient(context,GoogleSignIn.getLastSignedInAccount(context)).readData(readRequest).addOnSuccessListener(new OnSuccessListener<DataReadResponse>() {
			@Override
			public void onSuccess(DataReadResponse response) {

				synchronized (GpsTracker.this) {
				for (Bucket bucket : response.getBuckets()) {
					GALogger.error("ActiviytType",
							(bucket.getActivity()));
					// Only walking and running buckets count toward the restored distance.
					if (!("walking".equals(bucket.getActivity()) || "running"
							.equals(bucket.getActivity()))) {
						continue;
					}
					for (DataSet dataSet : bucket.getDataSets()) {
						for (DataPoint dp : dataSet.getDataPoints()) {
							steps = steps
									+ dp.getValue(Field.FIELD_DISTANCE).asFloat();
							distUpdate = true;
						}
					}
				}
				GALogger.error("runrioteventinprogress", steps.toString());
				}
			}
		});


	}


	/**
	 * Example: checkpoint 100 m at 60000 ms and 115 m at 62000 ms is 27 km/h, so it is accepted
	 * and the checkpoint moves; at 61000 ms it is 54 km/h and 100 is returned.
	 */
	private double validateTenMtrDistance(double validDist, long timeMills,
			GPSLocationInfo info) {
		if (lastSavedDistCovered == -1) {
			lastSavedDistCovered = validDist;
		}

		if (lastSavedTotalTime == -1) {
			lastSavedTotalTime = timeMills;
		}
		double segmentDist = validDist - lastSavedDistCovered;
		long timeDiff = timeMills - lastSavedTotalTime;

		// Gains of 10 m or less pass through without moving the checkpoint, so small gains build
		// up until the window fills.
		if (!(segmentDist > 10)) {
			return validDist;
		}
		double currSegmentSpeed = getSpeedInKmPerHour(segmentDist, timeDiff);

		if (segmentDist > 10 && (timeDiff == 0 || currSegmentSpeed > 36)) {
			info.setReason("SPEED_MORE_THAN_36km/h_FOR_10_Meter_SEG_DIST:"
					+ segmentDist + "_TIME:" + timeDiff / 1000);
			// A rejected gain returns the checkpoint distance and leaves the checkpoint in place.
			return lastSavedDistCovered;
		}
		lastSavedDistCovered = validDist;
		lastSavedTotalTime = timeMills;
		return validDist;
	}

	private double validateHundredMtrDistance(double validDist, long timeMills,
			GPSLocationInfo info) {
		if (last100MtrDistCovered == -1) {
			last100MtrDistCovered = validDist;
		}

		if (last100MtrSavedTotalTime == -1) {
			last100MtrSavedTotalTime = timeMills;
		}
		double segmentDist = validDist - last100MtrDistCovered;
		long timeDiff = timeMills - last100MtrSavedTotalTime;
		if (!(segmentDist > 100)) {
			return validDist;
		}
		double currSegmentSpeed = getSpeedInKmPerHour(segmentDist, timeDiff);
		// Example: 120 m in 12000 ms is 36 km/h, above 30, so the fix falls back to the checkpoint
		// distance.
		if (segmentDist > 100 && (timeDiff == 0 || currSegmentSpeed > 30)) {
			_100MtrSpeedViolation++;
			info.setReason("SPEED_MORE_THAN_30km/h_FOR_100_Meter_SEG_DIST:"
					+ segmentDist + "_TIME:" + timeDiff / 1000);
			if (_100MtrSpeedViolation > 2) {
				info.setCheat(true);
				_100MtrSpeedViolation = 0;
			}
			return last100MtrDistCovered;
		} else {
			last100MtrDistCovered = validDist;
			last100MtrSavedTotalTime = timeMills;
			return validDist;
		}

	}

	private double validateTwoHundredMtrDistance(double validDist,
			long timeMills, GPSLocationInfo info) {
		if (last200MtrDistCovered == -1) {
			last200MtrDistCovered = validDist;
		}

		if (last200MtrSavedTotalTime == -1) {
			last200MtrSavedTotalTime = timeMills;
		}
		double segmentDist = validDist - last200MtrDistCovered;
		long timeDiff = timeMills - last200MtrSavedTotalTime;

		if (!(segmentDist > 200)) {
			return validDist;
		}
		double currSegmentSpeed = getSpeedInKmPerHour(segmentDist, timeDiff);
		// Example: 210 m in 28000 ms is 27 km/h, at least 25, so the fix is rejected, marked cheat
		// and its time stored as the penalty timestamp.
		if (segmentDist > 200 && (timeDiff == 0 || currSegmentSpeed >= 25)) {
			info.setReason("SPEED_MORE_THAN_25km/h_FOR_200_Meter_SEG_DIST:"
					+ segmentDist + "_TIME:" + timeDiff / 1000);
			info.setCheat(true);
			cheatTimeExtenedTimeStamp = info.getTimestamp();
			return last200MtrDistCovered;
		} else {
			last200MtrDistCovered = validDist;
			last200MtrSavedTotalTime = timeMills;
			return validDist;
		}

	}

	private float getSpeedInKmH(float currSpeed) {
		// Converts m/s to km/h by multiplying by 3.6, so 5 m/s gives 18.
		return (currSpeed * 18) / 5;
	}

	private void setCurrentSpeed(GPSLocationInfo gpslocationInfo,
			Location currLocation) {
		// The first call stores speed 0 and seeds the sample with the system clock and the
		// distance truncated to whole meters.
		if (currSpeedParams == null) {
			currSpeedParams = new HashMap<String, Long>();
			gpslocationInfo.setCurrSpeed(0);
			currSpeedParams.put("timestamp", System.currentTimeMillis());
			currSpeedParams.put("distance",
					(long) gpslocationInfo.getDistanceCovered());
		} else {
			long gap = currLocation.getTime()
					- currSpeedParams.get("timestamp");
			// Only after more than 5 s is speed recomputed: 15 m over 6000 ms is 2.5 m/s, or 9
			// km/h, and the sample moves to this fix.
			if (gap > 5 * 1000) {
				gpslocationInfo.setCurrSpeed(getSpeedInKmH((float) ((gpslocationInfo
						.getDistanceCovered() - (double) currSpeedParams
						.get("distance"))
						* 1000.0
						/ (double) (currLocation.getTime() - currSpeedParams
								.get("timestamp")))));
				currSpeedParams.put("timestamp", currLocation.getTime());
				currSpeedParams.put("distance",
						(long) gpslocationInfo.getDistanceCovered());
			} else {
				// Within 5 s the previous fix's speed is repeated, or 0 if none exists.
				if (lastLocationInfo == null) {
					gpslocationInfo.setCurrSpeed(0);
				} else
					gpslocationInfo.setCurrSpeed(lastLocationInfo
							.getCurrSpeed());
			}
		}

	}
}
