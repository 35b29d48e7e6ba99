/*
 * Replaces real GPS input with points replayed by SimulatedLocationManager while keeping the
 * tracking logic of GpsTracker. Starting updates builds a fresh manager on the tracker's handler
 * thread and hands it the inherited location callback and the last recorded point, then starts
 * download and playback. Stopping only detaches the callback. Point validation is the parent's,
 * with one time-based rejection accepted.
 */
package in.mpower.getactive.mapp.android.events.runriot.marvel.sim;

import android.content.Context;
import android.location.Location;

import in.mpower.getactive.mapp.android.events.runriot.marvel.GpsTracker;
import in.mpower.getactive.mapp.android.events.runriot.marvel.RunProgressEvent;
import in.mpower.getactive.mapp.android.events.runriot.model.GPSLocationInfo;

public class GPSSimulator extends GpsTracker{

    /**
     * Scales the gap between recorded timestamps: at 0.05, two points recorded 20 seconds apart
     * are replayed 1 second apart.
     */
    protected float timeCrunchFactor = 0.05f; //1=>real time, 0.1=>time crunch 10th time

    private RunProgressEvent event;

    public GPSSimulator(Context context,  RunProgressEvent event) {
        super(context, event.getEventId(), event.getRunId());
        this.event = event;
    }

    @Override
    protected boolean startLocationUpdate() {
        SimulatedLocationManager manager = SimulatedLocationManager.newInstace(context, event
                , timeCrunchFactor, handlerThread.getLooper());

        manager.setLocationCallback(mLocationCallback);
        // Passing the last recorded point lets the manager resume from the matching timestamp
        // instead of from the first point; it is null when nothing was recorded yet.
        manager.setLastRecordedLocation(toLocation(lastLocationInfo));
        manager.start();
        return true;
    }

    private Location toLocation(GPSLocationInfo gpsLocationInfo) {
        if (gpsLocationInfo == null) return null;

        Location location = new Location(gpsLocationInfo.getProvider());
        location.setTime(gpsLocationInfo.getTimestamp());
        location.setLongitude(gpsLocationInfo.getLongitude());
        location.setLatitude(gpsLocationInfo.getLatitude());
        location.setBearing(gpsLocationInfo.getBearing());
        location.setAccuracy(gpsLocationInfo.getAccuracy());

        return location;
    }

    @Override
    protected void stopLocationUpdate() {
        // The manager's handler keeps scheduling points, but produce skips delivery while the
        // callback is null.
        SimulatedLocationManager.instance().setLocationCallback(null);
    }

    @Override
    protected String isValidPoint(Location currentLoc, Location lastLoc) {
        String invalidReason = super.isValidPoint(currentLoc, lastLoc);

        /*tune down the time based validation for simulator*/
        if("TIME_INCORRECT_LESS_THAN_START_AND_DURATION".equals(invalidReason)) {
            invalidReason = null;// mark valid
        }

        return invalidReason;
    }
}
