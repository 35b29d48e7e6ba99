/*
 * Runs a background Android service that tracks one user's group run. It takes fused GPS fixes on
 * its own handler thread, screens each fix, adds up distance and elapsed time, and saves each
 * processed fix as a GPSLocationInfo row, including rejected fixes with their reason. Distance
 * grows only through speed checks on each fix and on 10 m and 100 m stretches, and through
 * activity-recognition cheat checks that can freeze distance during a penalty window. Each saved
 * fix updates the stored UserState and is announced by local broadcast, and unsent rows go to the
 * server in batches. onStartCommand must supply an eventId whose persisted server status holds a
 * runId; the shared shouldStop flag ends the service once the run is finished, timed out or
 * abandoned.
 */
package in.mpower.getactive.mapp.android.events.runriot.service;

import android.Manifest;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Process;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import in.mpower.getactive.mapp.android.common.utils.AndroidUtils;
import in.mpower.getactive.mapp.android.events.runriot.RunriotUtils;
import in.mpower.getactive.mapp.android.events.runriot.marvel.model.RunStatus;
import in.mpower.getactive.mapp.android.events.runriot.model.GPSLocationInfo;
import in.mpower.getactive.mapp.android.events.runriot.model.GroupRunEventDetails;
import in.mpower.getactive.mapp.android.events.runriot.model.Mode;
import in.mpower.getactive.mapp.android.events.runriot.model.RunEventPersistance;
import in.mpower.getactive.mapp.android.events.runriot.model.RunRequest;
import in.mpower.getactive.mapp.android.events.runriot.model.RunUserResponse;
import in.mpower.getactive.mapp.android.events.runriot.model.ServerCommunicationStatus;
import in.mpower.getactive.mapp.android.events.runriot.model.ServerUserRunStatus;
import in.mpower.getactive.mapp.android.events.runriot.model.ServerUserRunStatusMapper;
import in.mpower.getactive.mapp.android.events.runriot.model.UserRunDetails;
import in.mpower.getactive.mapp.android.events.runriot.model.UserState;
import in.mpower.getactive.mapp.android.events.runriot.ui.ActivityRecognitionUtil;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Location callbacks run on the private handler thread. Server responses and the abandon receiver
 * run on the main thread, so stop state crossing threads is kept in atomics.
 */
public class GPSTrackingService extends Service {
    public static final String RUNRIOT_TAG = "RUNRIOT";

    private GroupRunEventDetails runEventDetails;
    /**
     * Server status read at start. It supplies runId, event distance, start time and fallback
     * totals until the first local row exists.
     */
    private ServerUserRunStatus lastUserStatusOnServer;
    /**
     * Set to the first fix received and not changed again in this class.
     */
    private Location lastLocationBeforeStepsSyncInterval;

    private String runId;
    private String eventId;
    private RunriotAPIService runriotAPIService;

    /**
     * Last saved row, used as the base for the next fix's time, distance, speed and cheat history.
     * It is restored from the database on start, so a restarted service resumes from its saved
     * totals.
     */
    private GPSLocationInfo lastLocationInfo;
    /**
     * Previous fix used to measure distance. It advances only for accepted fixes or inside the
     * cheat penalty window, so a rejected jitter fix is later measured again from the last good
     * point.
     */
    private Location lastLocation;
    private Location currentLocation;
    /**
     * Stays null until the first cheat is detected. After that it is true when a cheat is seen and
     * is set back to false after each processed fix.
     */
    private Boolean isCheat = null;
    /**
     * Written from the location thread, the response callback and the abandon receiver. It is
     * checked before and after each fix.
     */
    private AtomicBoolean shouldStop = new AtomicBoolean(false);
    /**
     * Blocks a second start command from re-initialising a run that is already being tracked.
     */
    private AtomicBoolean startLocal = new AtomicBoolean(false);

    private UserState userState;
    /**
     * Anchor for the 10 m check: the total distance at the last accepted stretch longer than 10 m.
     * A value of -1 means not yet set.
     */
    private double lastSavedDistCovered = -1f;
    /**
     * Anchor for the 100 m check, kept the same way as the 10 m anchor.
     */
    private double last100MtrDistCovered = -1f;

    /**
     * Total time paired with the 10 m distance anchor; -1 means not yet set.
     */
    private long lastSavedTotalTime = -1L;
    private long last100MtrSavedTotalTime = -1L;
    /**
     * Distance at the last fix seen while activity recognition reported walking or running.
     * Distance falls back to this value while a cheat penalty applies.
     */
    private double lastKnownWalkingRunningDistance = 0;
    /**
     * Fixes with a time at or before this value fall in the cheat penalty window; -1 means no
     * window is set.
     */
    private long cheatTimeExtenedTimeStamp = -1;
    /**
     * Timestamp and distance of the last sample used for the current speed
     */
    private Map<String, Long> currSpeedParams;


    private FusedLocationProviderClient mFusedLocationClient;
    private ActivityRecognitionClient mActivityRecognitionClient;
    private LocationCallback mLocationCallback;
    private Handler mServiceHandler;

    private long STEPS_SYNC_TIME_INTERVAL = 30 * 1000;
    private double lastKnownWalkingRunningDistanceBeforeStepsSyncInterval = 0;

    /**
     * True from a successful start command until onDestroy. It is static so other code can read it
     * without binding.
     */
    public static AtomicBoolean isStartedStatic = new AtomicBoolean(false);

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only broadcasts carrying runAbandonFlag=true have any effect; others return at once.
            boolean isAbandonRun = intent.getBooleanExtra("runAbandonFlag", false);
            if (!isAbandonRun) {
                return;
            }
            shouldStop.set(true);
            // Local rows are deleted only if the persisted status already shows the run as
            // finished, timed out or abandoned.
            ServerUserRunStatus persistedRunStatus = ServerUserRunStatus.get(eventId);
            if (isRunDone(persistedRunStatus.getStatus()))
                GPSLocationInfo.deleteAll(runId);
            stopSelf();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        this.userState = new UserState();
        this.runriotAPIService = RunriotAPIService.getInstance();

        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        // Callback fired on the handler thread's looper, because startCapturingLocations passes
        // that looper.
        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                Location location = locationResult.getLastLocation();
                // Only the newest fix of a batch is processed; earlier fixes in the same result
                // are dropped.
                onNewLocation(locationResult.getLastLocation());
            }
        };

        // A dedicated thread keeps GPS processing, database writes and broadcasts off the main
        // thread. Its looper is quit in onDestroy.
        HandlerThread handlerThread = new HandlerThread("LOCATION_UPDATE_SERVICE",
                Process.THREAD_PRIORITY_DEFAULT);
        handlerThread.start();

        mServiceHandler = new Handler(handlerThread.getLooper());

        //Register service with the local receiver
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("gpsTrackingServiceIntent"));

    }

    /**
     * Checks the stop flag before any work, so no row is saved after a stop. It checks again
     * afterwards because processing can set the flag.
     */
    private void onNewLocation(Location latestLocation) {
        this.currentLocation = latestLocation;
        // Keeps the first fix received; later fixes do not replace it.
        if (this.lastLocationBeforeStepsSyncInterval == null)
            this.lastLocationBeforeStepsSyncInterval = currentLocation;

        if (ifCompleteThenStop()) {
            return;
        }
        processLocation();

        //check if run is complete or stopped
        if (ifCompleteThenStop()) {
            return;
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // After the first successful start, later start commands return at once and keep the
        // in-memory run state. START_REDELIVER_INTENT asks the system to restart the service with
        // the last intent if the process is killed.
        if (startLocal.get()) {
            return START_REDELIVER_INTENT;
        }

        //activity recognition
        mActivityRecognitionClient = ActivityRecognition.getClient(this);
        ActivityRecognitionUtil.requestUpdatesHandler(mActivityRecognitionClient, this);

        this.eventId = intent.getStringExtra("eventId");
        // A location passed by the caller seeds lastLocation, so the first fix is measured from
        // it.
        this.lastLocation = intent.getParcelableExtra("currentLocation");
        this.runEventDetails = RunEventPersistance.get(eventId);
        this.lastUserStatusOnServer = ServerUserRunStatus.get(eventId);

        //This can not be null in start service call
        if (lastUserStatusOnServer == null || lastUserStatusOnServer.getRunId() == null) {
            throw new IllegalStateException("lastUserStatusOnServer can not be null to start a service ");
        }
        // Every saved row and server request is keyed by this runId.
        this.runId = lastUserStatusOnServer.getRunId();

        // Null on a fresh run. In that case totals come from the server status instead.
        this.lastLocationInfo = GPSLocationInfo.getLatestGPSLocationInfo(this.runId);

        // Seeds the fallback distance so a cheat penalty before any walking or running fix freezes
        // at the resumed total.
        this.lastKnownWalkingRunningDistance = getDistanceTillNow();

        // Without fine-location permission this returns without requesting updates, yet the
        // service is still marked as started below.
        startCapturingLocations();
        isStartedStatic.set(true);
        startLocal.set(true);
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        // Stops updates and clears pending messages before quitting the looper, so no callback
        // runs on a dead thread.
        mFusedLocationClient.removeLocationUpdates(mLocationCallback);
        mServiceHandler.removeCallbacksAndMessages(null);
        mServiceHandler.getLooper().quit();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        // unregisterReceiver throws IllegalArgumentException for a receiver that was never
        // registered; that case is ignored.
        try {
            if (RunriotUtils.receiveRunriotUpdate != null) {
                unregisterReceiver(RunriotUtils.receiveRunriotUpdate);
            }
        } catch (IllegalArgumentException e) {
            // receiver not registered to update notification progress
        }
        stopForeground(true);
        isStartedStatic.set(false);
        ActivityRecognitionUtil.removeActivityListener(mActivityRecognitionClient);
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Returns false only when distance exceeds three times the event distance. For example, with a
     * 5000 m event, 15000 m gives true and 15001 m gives false. eventDistance must be non-null or
     * unboxing throws.
     */
    private boolean isRunningWalkingInStepsSyncInterval(double distanceCovered, Integer eventDistance) {

        if (distanceCovered > eventDistance * 3) {
            return false;
        }

        return true;
    }


    /**
     * start capturing GPS locations
     */
    private void startCapturingLocations() {
        LocationRequest locationRequest = new LocationRequest();
        // Asks for a fix about every 2 s but accepts one as often as every 1 s, at high accuracy.
        locationRequest.setInterval(2000);
        locationRequest.setFastestInterval(1000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        int permissionCheck = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // Callbacks are delivered on the service thread's looper, not the main thread.
        mFusedLocationClient.requestLocationUpdates(locationRequest,
                mLocationCallback, mServiceHandler.getLooper());
    }


    private void processLocation() {

        // Fixes before the event starts are neither saved nor counted.
        if (runEventDetails.getEventStatus(currentLocation.getTime()).equals(UserRunDetails.EventStatus.NOT_STARTED)) {
            return;
        }

        // A previous row already at FINISH or TIMED_OUT ends tracking. RunStatus.valueOf throws if
        // the stored string is not a constant name.
        if (lastLocationInfo != null && (RunStatus.valueOf(lastLocationInfo.getRunStatus()).equals(RunStatus.FINISH) || RunStatus.valueOf(lastLocationInfo.getRunStatus()).equals(RunStatus.TIMED_OUT))) {
            shouldStop.set(true);
            return;
        }
        /**
         * 1. Either run has not been started or player has completed run
         * 2. if current location and last location is not null
         * 3. if time is same, distance is zero
         * 4. for accuracy > 30m
         */

        lastLocationInfo = constructAndSaveGPSLocationInfo(isValidPoint());
        // Records the new total as the walking/running fallback distance, but only while the user
        // is recognised as moving on foot.
        if (ActivityRecognitionUtil.isRunningOrWalking(this)) {
            lastKnownWalkingRunningDistance = lastLocationInfo.getDistanceCovered();
        }


        // Advancing lastLocation during the penalty window means movement made during the penalty
        // is never added later.
        if (lastLocationInfo.getReason() == null || currentLocation.getTime() <= cheatTimeExtenedTimeStamp) {
            lastLocation = currentLocation;
        }

        //notify the run livedata
        notifyRunViewService(lastLocationInfo, lastUserStatusOnServer.getEventDistance());

        // Runs after the row is saved, so the current fix is part of any batch sent.
        sendPointsToServer();
        resetCheatToFalse();

        // The stop takes effect at the next check in onNewLocation.
        if (lastLocationInfo != null && lastLocationInfo.getStatus() != null && isRunDone(lastLocationInfo.getStatus()))
            shouldStop.set(true);

    }

    /**
     * Returns the first rejection reason found, or null for a usable fix. Checks run in this
     * order: event not started, run done, same timestamp, under 2 m, then accuracy worse than 30
     * m.
     */
    private String isValidPoint() {
        if (runEventDetails.getEventStatus(currentLocation.getTime()).equals(UserRunDetails.EventStatus.NOT_STARTED)) {
            return "NOT_STARTED";
        }

        if (lastLocationInfo != null && (RunStatus.valueOf(lastLocationInfo.getRunStatus()).equals(RunStatus.FINISH) || RunStatus.valueOf(lastLocationInfo.getRunStatus()).equals(RunStatus.TIMED_OUT))) {
            shouldStop.set(true);
            return "DONE";
        }


        // Repeat and small-move checks need a previous fix, so the first fix can fail only on
        // accuracy.
        if (lastLocation != null && currentLocation != null) {
            if (currentLocation.getTime() == lastLocation.getTime()) {
                return "TIME_SAME";
            }

            if (currentLocation.distanceTo(lastLocation) < 2) {
                return "LESS_THAN_MIN_DISTANCE";
            }
        }

        if (currentLocation.getAccuracy() > 30)
            return "ACCURACY_GREATER_THAN_30";

        return null;
    }


    private void resetCheatToFalse() {
        if (isCheat != null) {
            isCheat = false;
        }
    }

    /**
     * The order of steps matters. The reason is set first because getTotalDistanceCovered reads it
     * to skip adding distance. Distance is set before speed and run status because both read it.
     */
    private GPSLocationInfo constructAndSaveGPSLocationInfo(String invalidLocationReason) {
        GPSLocationInfo gpsLocationInfo = new GPSLocationInfo();
        gpsLocationInfo.setReason(invalidLocationReason);
        gpsLocationInfo.setTimestamp(validateAndGetTime());
        gpsLocationInfo.setLatitude(currentLocation.getLatitude());
        gpsLocationInfo.setLongitude(currentLocation.getLongitude());
        gpsLocationInfo.setBearing(currentLocation.getBearing());
        gpsLocationInfo.setProvider(currentLocation.getProvider());
        gpsLocationInfo.setAccuracy(currentLocation.getAccuracy());
        gpsLocationInfo.setRunId(runId);
        gpsLocationInfo.setMode(ActivityRecognitionUtil.getActivityMode(this));
        gpsLocationInfo.setModeConfidence(ActivityRecognitionUtil.getActivityModeConfidence(this));
        gpsLocationInfo.setModeTime(ActivityRecognitionUtil.getActivityModeTime(this));
        setTimeAndDistTillNow(gpsLocationInfo);
        setCurrentSpeed(gpsLocationInfo);

        // Status comes from the screened distance, so a rejected jump cannot finish the run.
        gpsLocationInfo.setRunStatus(getUserStatus(gpsLocationInfo.getDistanceCovered()).toString());
        gpsLocationInfo.save();
        // UserState mirrors the latest totals and status and is saved for each fix, alongside the
        // row.
        this.userState.setDistCovered(gpsLocationInfo.getDistanceCovered());
        this.userState.setDuration(gpsLocationInfo.getTotalTimeTaken());
        this.userState.setEventDistance(lastUserStatusOnServer.getEventDistance());
        this.userState.setEventId(lastUserStatusOnServer.getEventId());
        this.userState.setRunId(lastUserStatusOnServer.getRunId());
        this.userState.setStatus(gpsLocationInfo.getStatus());
        this.userState.save();
        return gpsLocationInfo;
    }

    /**
     * Raw total first, then the stretch speed checks. Time is never screened.
     */
    private void setTimeAndDistTillNow(GPSLocationInfo gpsLocationInfo) {
        double distance = getTotalDistanceCovered(gpsLocationInfo);
        long timeCovered = getTotalTimeTaken();

        gpsLocationInfo.setDistanceCovered(validateAndGetDistance(distance, timeCovered, gpsLocationInfo));
        gpsLocationInfo.setTotalTimeTaken(timeCovered);
    }

    /**
     * The 10 m check runs first and its result feeds the 100 m check. Either check can overwrite
     * the reason already set.
     */
    private double validateAndGetDistance(double distanceCovered, long totalTimeInMillies, GPSLocationInfo gpsLocationInfo) {
        double euclideanDistance = validateTenMtrDistance(distanceCovered, totalTimeInMillies, gpsLocationInfo);
        euclideanDistance = validateHundredMtrDistance(euclideanDistance, totalTimeInMillies, gpsLocationInfo);
        return euclideanDistance;
    }

    /**
     * For example, with an anchor of 100 m at 60000 ms, a total of 115 m at 61000 ms is 15 m in 1
     * s, or 54 km/h. That is over 36, so 100 is returned. The same 15 m at 63000 ms is 18 km/h, so
     * it is accepted and the anchor moves to 115 m at 63000 ms.
     */
    private double validateTenMtrDistance(double distanceCovered, long totalTimeInMillies, GPSLocationInfo gpsLocationInfo) {
        double lastSavedDistMultipleForTenMeter = lastSavedDistCovered;

        // initialize
        if (lastSavedDistCovered == -1f) {
            lastSavedDistCovered = distanceCovered;
        }
        if (lastSavedTotalTime == -1L) {
            lastSavedTotalTime = totalTimeInMillies;
        }

        double segmentDistance = distanceCovered - lastSavedDistCovered;
        long segmentTotalTimeInMillies = totalTimeInMillies - lastSavedTotalTime;
        // A stretch with zero elapsed time counts as too fast, which avoids a division by zero.
        if (segmentDistance > 10 && (segmentTotalTimeInMillies == 0 || getSpeedInKmPerHour(segmentDistance, segmentTotalTimeInMillies) > 36)) {
            gpsLocationInfo.setReason("SPEED_MORE_THAN_36km/h_FOR_10_Meter_SEG_DIST:" + segmentDistance + "_TIME:" + segmentTotalTimeInMillies / 1000);
            // Returns the anchor held before initialisation. On the first call that is -1, but
            // then the stretch is 0, so this branch cannot run.
            distanceCovered = lastSavedDistMultipleForTenMeter;
        } else {
            // The anchor moves only past 10 m, so short steps add up until they exceed 10 m and
            // are then judged together.
            if (segmentDistance > 10) {
                lastSavedDistCovered = distanceCovered;
                lastSavedTotalTime = totalTimeInMillies;
            }
        }
        return distanceCovered;
    }

    /**
     * Same scheme over 100 m stretches, with a 30 km/h limit. For example, 120 m in 10000 ms gives
     * 43.2 km/h, so the stretch is rejected and the distance goes back to the anchor.
     */
    private double validateHundredMtrDistance(double distanceCovered, long totalTimeInMillies, GPSLocationInfo gpsLocationInfo) {
        double last100MtrDistMultipliestoSend = last100MtrDistCovered;
        // initialize
        if (last100MtrDistCovered == -1f) {
            last100MtrDistCovered = distanceCovered;
        }
        if (last100MtrSavedTotalTime == -1L) {
            last100MtrSavedTotalTime = totalTimeInMillies;
        }

        double segmentDistance = distanceCovered - last100MtrDistCovered;
        long segmentTotalTimeInMillies = totalTimeInMillies - last100MtrSavedTotalTime;
        if (segmentDistance > 100 && (segmentTotalTimeInMillies == 0 || getSpeedInKmPerHour(segmentDistance, segmentTotalTimeInMillies) > 30)) {
            gpsLocationInfo.setReason("SPEED_MORE_THAN_36km/h_FOR_100_Meter_SEG_DIST:" + segmentDistance + "_TIME:" + segmentTotalTimeInMillies / 1000);
            distanceCovered = last100MtrDistMultipliestoSend;

        } else {
            if (segmentDistance > 100) {
                last100MtrDistCovered = distanceCovered;
                last100MtrSavedTotalTime = totalTimeInMillies;
            }
        }

        return distanceCovered;
    }


    private double getSpeedInKmPerHour(double dist_meter, long time_millis) {
        // Metres per millisecond times 3600 gives km/h. For example, 10 m in 1000 ms is 36 km/h.
        return (3600 * dist_meter) / time_millis; // in km/h
    }


    /**
     * Keeps timestamps from going backwards. The first fix is clamped up to the server time, and
     * later fixes are clamped to the previous row's timestamp.
     */
    private long validateAndGetTime() {
        //Time repetition check
        if (lastLocationInfo == null && currentLocation.getTime() < lastUserStatusOnServer.getServerTime()) {
            return lastUserStatusOnServer.getServerTime();

        }
        if (lastLocationInfo != null && lastLocationInfo.getTimestamp() >= currentLocation.getTime()) {
            return lastLocationInfo.getTimestamp();
        }

        return currentLocation.getTime();
    }


    private void setCurrentSpeed(GPSLocationInfo gpsLocationInfo) {
        // The first fix of the service's life reports speed 0 and only sets the baseline.
        if (currSpeedParams == null) {
            currSpeedParams = new HashMap<>();
            gpsLocationInfo.setCurrSpeed(0.0);
        } else {
            // The baseline is replaced on every call, so this branch runs only when consecutive
            // fixes are more than 5 s apart. Otherwise the previous speed is carried forward.
            if ((currentLocation.getTime() - currSpeedParams.get("timestamp")) > 5 * 1000) { // more than 5 sec

                double distInMeters = gpsLocationInfo.getDistanceCovered() - currSpeedParams.get("distance");
                double timeInMillies = currentLocation.getTime() - currSpeedParams.get("timestamp");
                // Gives metres per second. For example, 30 m over 6000 ms is 5 m/s, which becomes
                // 18 km/h.
                float speed = (float) ((distInMeters * 1000) / timeInMillies);
                gpsLocationInfo.setCurrSpeed(getSpeedInKmH(speed));

            } else if (lastLocationInfo == null) {
                gpsLocationInfo.setCurrSpeed(0.0);//speed in kilometer
            } else {
                gpsLocationInfo.setCurrSpeed(lastLocationInfo.getCurrSpeed());
            }
        }

        currSpeedParams.put("timestamp", currentLocation.getTime());
        // Stored as a long, so the fractional part of the distance is dropped from the baseline.
        currSpeedParams.put("distance", (long) gpsLocationInfo.getDistanceCovered());

        return;
    }

    /**
     * Starts from the previous total. Then it adds the straight-line step from the last accepted
     * fix, unless the step is rejected as too fast, a post-cheat move, or a short still period. A
     * cheat penalty then replaces the result.
     */
    private double getTotalDistanceCovered(GPSLocationInfo gpsLocationInfo) {
        double distanceCoveredTillNow = getDistanceTillNow();

        // Cheating
        setCheatTrueIfCheating(gpsLocationInfo);
        // A fix already rejected by isValidPoint adds nothing, though cheat flags are still set
        // first.
        if (gpsLocationInfo.getReason() != null) return distanceCoveredTillNow;


        float distanceInMeterFromLastPoint = 0;
        if (lastLocation != null && lastLocationInfo != null) {
            // Device time behind the last saved row adds nothing for this fix.
            if (currentLocation.getTime() < lastLocationInfo.getTimestamp()) {
                gpsLocationInfo.setReason("DEVICE_TIME_NOT_CORRECT");
            } else {
                distanceInMeterFromLastPoint = currentLocation.distanceTo(lastLocation);
                long totalTimeInMillies = currentLocation.getTime() - lastLocation.getTime();
                double speedInKmPerHour = getSpeedInKmPerHour(distanceInMeterFromLastPoint, totalTimeInMillies);
                // For example, 20 m in 2000 ms is exactly 36 km/h, so the step is dropped.
                if (distanceInMeterFromLastPoint >= 10 && speedInKmPerHour >= 36) {
                    gpsLocationInfo.setReason("SPEED_MORE_THAN_36km/h_FOR_10_Meter_SEG_DIST:" + distanceInMeterFromLastPoint + "_TIME:" + totalTimeInMillies / 1000);
                    distanceInMeterFromLastPoint = 0;
                }
                // After a cheat-flagged row, even a moderate speed above 21 km/h is treated as
                // cheating and adds no distance.
                if (lastLocationInfo.isCheat() && speedInKmPerHour > 21) {
                    gpsLocationInfo.setReason("SPEED_MORE_THAN_21km/h_AFTER_LAST_CHEAT_SEG_DIST:" + distanceInMeterFromLastPoint + "_TIME:" + totalTimeInMillies / 1000);
                    isCheat = true;
                    gpsLocationInfo.setCheat(true);
                    distanceInMeterFromLastPoint = 0;
                }

                // A gap of 4 s or less while the previous and current modes are both STILL is
                // treated as GPS drift.
                if (totalTimeInMillies <= 4 * 1000 && isStill(lastLocationInfo.getMode()) && isStill(ActivityRecognitionUtil.getActivityMode(this))) {
                    gpsLocationInfo.setReason("STILL_FOR_LESS_THAN_4_SECONDS_SEG_DIST::" + distanceInMeterFromLastPoint);
                    distanceInMeterFromLastPoint = 0;
                }
                distanceCoveredTillNow += distanceInMeterFromLastPoint;
            }
        }
        // This overrides all the above. Inside the penalty window, or on a cheat-flagged fix, the
        // total resets to the last walking/running distance.
        if (currentLocation.getTime() <= cheatTimeExtenedTimeStamp || gpsLocationInfo.isCheat()) {
            gpsLocationInfo.setReason("TIME_LESS_THAN_CHEAT_PENALTY_TIME");
            distanceCoveredTillNow = lastKnownWalkingRunningDistance;
        }
        return distanceCoveredTillNow;
    }

    private boolean isStill(Mode mode) {
        return Mode.STILL.equals(mode);
    }

    /**
     * Prefers the local row's total, then the server's total; with neither it returns 0.
     */
    private double getDistanceTillNow() {
        double distanceCoveredTillNow = 0;
        if (lastLocationInfo != null) {
            distanceCoveredTillNow = lastLocationInfo.getDistanceCovered();
        } else if (lastUserStatusOnServer.getDistanceCovered() != null) {
            // intValue truncates any fractional metres reported by the server.
            distanceCoveredTillNow = lastUserStatusOnServer.getDistanceCovered().intValue();
        }
        return distanceCoveredTillNow;
    }

    /**
     * A single cheat only flags this fix. A cheat right after a flagged row also opens the penalty
     * window.
     */
    private void setCheatTrueIfCheating(GPSLocationInfo gpsLocationInfo) {
        boolean isCheatingNow = ActivityRecognitionUtil.isCheating(this);
        if (isCheatingNow) {
            isCheat = true;
            if (lastLocationInfo != null && lastLocationInfo.isCheat()) {
                // repeated cheating extends the penalty window by 5 seconds
                cheatTimeExtenedTimeStamp = currentLocation.getTime() + 5 * 1000;

            }

            gpsLocationInfo.setCheat(true);
        }
    }

    /**
     * For example, a previous total of 120000 ms at timestamp 1000000 and a fix at 1002000 gives
     * 122000. A negative gap adds 0.
     */
    private long getTotalTimeTaken() {
        long totalTimeTaken = 0;

        if (lastLocationInfo != null) {
            totalTimeTaken = lastLocationInfo.getTotalTimeTaken();
            totalTimeTaken += Math.max(0, currentLocation.getTime() - lastLocationInfo.getTimestamp());
        } else if (lastUserStatusOnServer.getDuration() != null) {
            // This branch runs only when the server duration is non-null, yet time is counted from
            // the server start time, which must then be non-null.
            totalTimeTaken = Math.max(0, (currentLocation.getTime() - lastUserStatusOnServer.getStartTime().longValue()));
        }

        return totalTimeTaken;
    }

    /**
     * Timeout uses the device clock against the event end, not the fix time. A distance exactly
     * equal to the event distance gives FINISH.
     */
    private RunStatus getUserStatus(double runDistanceCovered) {
        RunStatus userStatus = RunStatus.START;

        if (System.currentTimeMillis() > runEventDetails.getEnd()) {
            userStatus = RunStatus.TIMED_OUT;
        } else if (runDistanceCovered < lastUserStatusOnServer.getEventDistance()) {
            userStatus = RunStatus.IN_PROGRESS;
        } else if (runDistanceCovered >= lastUserStatusOnServer.getEventDistance()) {
            userStatus = RunStatus.FINISH;
        }


        return userStatus;

    }

    private void sendPointsToServer() {

        //check for network. if no network we will only save it to local db
        if (!AndroidUtils.isOnline(this)) {
            // Offline fixes stay only in the local database until a later fix is processed online.
            return;
        }

        final GPSLocationInfo latestGPSLocationInfo = GPSLocationInfo.getLatestGPSLocationInfo(this.runId);
        if (latestGPSLocationInfo == null) return;
        final RunRequest runRequest = new RunRequest(this.runId, this.eventId, latestGPSLocationInfo);


        //Send not synced points if it has any points greater than equal to ten
        List<GPSLocationInfo> pointsCovered = GPSLocationInfo.getAllNotSent(this.runId);

        // For example, 9 unsent rows while IN_PROGRESS means nothing is sent. Once the latest row
        // is finished, timed out or abandoned, whatever rows exist are sent.
        if (!isRunDone(runRequest.getStatus()) && ((pointsCovered == null || pointsCovered.isEmpty()) || pointsCovered.size() < 10)) {
            return;
        }


        runRequest.setPointsCovered(pointsCovered);

        final GPSLocationInfo latestLocation = GPSLocationInfo.getLatestGPSLocationInfo(runId);

        // Total distance is rounded to whole metres for the request.
        runRequest.setTotalDistance((int) Math.round(latestLocation.getDistanceCovered()));
        runRequest.setTotalDuration(latestLocation.getTotalTimeTaken());
        // The request runs on the io scheduler and its callbacks on the main thread.
        this.runriotAPIService.updateRunriotEvent(runRequest)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<RunUserResponse>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(RunUserResponse runUserResponse) {
                        // An error response changes nothing locally.
                        if (runUserResponse.isError()) {
                            return;
                        }
                        // Stores the latest location's timestamp as the last communication time.
                        setServerCommunicationStatus(latestLocation.getTimestamp());
                        // updated successfully: update sent_to_server corresponding to this location
                        latestGPSLocationInfo.setSentToServer(true);
                        latestGPSLocationInfo.save();


                        if (!isRunDone(runRequest.getStatus())) {
                            // Trims rows older than the client location time the server reports it
                            // has received.
                            GPSLocationInfo.deleteOlderEntries(runId, runUserResponse.getClientSideLastLocationTime());
                        } else {
                            // On a finished run, the server's final result replaces the persisted
                            // status and all local rows for the run are deleted.
                            ServerUserRunStatus finalServerUserRunStatus = ServerUserRunStatusMapper.mapFromPostPlayResponse(eventId, runId, runUserResponse);
                            finalServerUserRunStatus.save();
                            GPSLocationInfo.deleteAll(runId);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {
                        //stop running service
                        if (isRunDone(runRequest.getStatus())) {
                            // The flag is read only on the next fix, so the service stops when
                            // another location arrives.
                            shouldStop.set(true);
                        }
                    }
                });
    }

    private void notifyRunViewService(GPSLocationInfo latestGPSInfo, Integer eventDistance) {

        Intent intent = new Intent("updateRunLocation");
        intent.putExtra("locationTime", latestGPSInfo.getTimestamp());
        intent.putExtra("runId", runId);
        intent.putExtra("eventId", eventId);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        // A stop can be requested here before sendPointsToServer runs for the same fix.
        stopRunningService(latestGPSInfo.getStatus());

    }

    /**
     * Stops only on FINISH or TIMED_OUT; unlike isRunDone, ABANDON is not included.
     */
    private void stopRunningService(RunStatus runStatus) {
        if (runStatus.equals(RunStatus.FINISH) ||
                runStatus.equals(RunStatus.TIMED_OUT)) {
            stopForeground(true);
            stopSelf();
        }
    }

    private boolean isRunDone(RunStatus runStatus) {
        // Throws NullPointerException if the status is null.
        return runStatus.equals(RunStatus.FINISH) ||
                runStatus.equals(RunStatus.TIMED_OUT) ||
                runStatus.equals(RunStatus.ABANDON);
    }

    /**
     * Public so other code can trigger the stop check; it returns true once the stop has been
     * requested.
     */
    public boolean ifCompleteThenStop() {
        if (shouldStop.get()) {
            stopSelf();
            return true;
        }
        return false;
    }

    private void setServerCommunicationStatus(long currentServerTime) {
        ServerCommunicationStatus serverCommunicationStatus = ServerCommunicationStatus.getServerPushInstance();
        // The stored time is a location timestamp, not a clock reading from the server.
        serverCommunicationStatus.setLastCommunicated(currentServerTime);
        serverCommunicationStatus.save();
    }

    private float getSpeedInKmH(float speed) {
        // Multiplying by 18/5 converts m/s to km/h; for example, 5 m/s gives 18 km/h.
        return speed * 18 / 5;
    }
}
