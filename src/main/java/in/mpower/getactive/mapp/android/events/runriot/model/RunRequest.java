/*
 * Request body describing the state of one run for an event: run and event ids, run status,
 * current point, optional covered points, totals and a cheat flag. Its constructors build it from
 * a single stored sample, from a user state plus samples, from a status alone, or from a raw
 * Android Location. RunRiotDataPoint converts either a GPSLocationInfo or a Location into point
 * form. The request's cheat flag becomes true when the current point or any covered point is
 * marked as cheat.
 */
package in.mpower.getactive.mapp.android.events.runriot.model;

import android.location.Location;

import in.mpower.getactive.mapp.android.events.runriot.marvel.model.RunStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RunRequest {

    private String runId;
    private String eventId;
    private RunStatus status;
    private List<RunRiotDataPoint> pointsCovered;
    private RunRiotDataPoint currentPoint;
    private Integer totalDistance;
    private Long totalDuration;
    private boolean cheat;

    public void setTotalDistance(Integer totalDistance) {
        this.totalDistance = totalDistance;
    }

    public Integer getTotalDistance() {
        return totalDistance;
    }

    public void setTotalDuration(Long totalDuration) {
        this.totalDuration = totalDuration;
    }

    public Long getTotalDuration() {
        return totalDuration;
    }

    public void setCheat(boolean cheat) {
        this.cheat = cheat;
    }

    public boolean isCheat() {
        return cheat;
    }

    public RunRequest(String runId, String eventId, GPSLocationInfo locationInfo) {
        this.runId = runId;
        this.eventId = eventId;
        // RunStatus.valueOf throws if the sample has no status or an unknown name, so the sample
        // must carry a valid run status.
        this.status = RunStatus.valueOf(locationInfo.getRunStatus());
        this.currentPoint = new RunRiotDataPoint(locationInfo);
        this.cheat = locationInfo.isCheat();
    }

    public RunRequest(UserState userState, GPSLocationInfo currentPoint, List<GPSLocationInfo> pointsCovered) {
        this.runId = userState.getRunId();
        this.eventId = userState.getEventId();
        this.status = userState.getStatus();
        // The int cast drops any fractional part of the distance.
        this.totalDistance = (int) userState.getDistCovered();
        this.totalDuration = userState.getDuration();
        // The current point is applied first, and setPointsCovered below can only raise cheat to
        // true. A cheat on the current point or on any covered point therefore marks the whole
        // request.
        if (currentPoint != null) {
            this.currentPoint = new RunRiotDataPoint(currentPoint);
            this.cheat = currentPoint.isCheat();
        }
        if (pointsCovered != null) {
            setPointsCovered(pointsCovered);
        }
    }

    /**
     * Leaves currentPoint, pointsCovered and the totals null, so the request carries only ids and
     * status.
     */
    public RunRequest(String runId, String eventId, RunStatus status) {
        this.runId = runId;
        this.eventId = eventId;
        this.status = status;
        this.cheat = false;
    }

    public RunRequest(String runId, String eventId, RunStatus status, Location location) {
        this.runId = runId;
        this.eventId = eventId;
        this.status = status;
        this.cheat = false;
        // A point built from a Location carries no distance, mode, speed or cheat data.
        setCurrentPoint(new RunRiotDataPoint(location));
    }

    public String getRunId() {
        return runId;
    }

    public String getEventId() {
        return eventId;
    }

    public void setStatus(RunStatus status) {
        this.status = status;
    }

    public RunStatus getStatus() {
        return status;
    }

    public void setCurrentPoint(RunRiotDataPoint currentPoint) {
        this.currentPoint = currentPoint;
    }

    public RunRiotDataPoint getCurrentPoint() {
        return currentPoint;
    }

    public List<RunRiotDataPoint> getPointsCovered() {
        return pointsCovered;
    }

    // Marks the whole request as cheat if any of the points is a cheat
    public void setPointsCovered(List<GPSLocationInfo> pointsCovered) {
        // Replaces any earlier list. Cheat is only ever set to true here and never cleared, so a
        // cheat flag set earlier survives a list that has no cheats.
        this.pointsCovered = new ArrayList<>();
        for (GPSLocationInfo locationInfo: pointsCovered) {
            this.pointsCovered.add(new RunRiotDataPoint(locationInfo));
            if (locationInfo.isCheat()) {
                this.cheat = true;
            }
        }
    }

    /**
     * One location point in the request. Its fields are boxed, so values the source does not
     * supply stay null.
     */
    public static class RunRiotDataPoint {
        private Double lat;
        private Double lng;
        private Double dir;
        private Long time;
        private Double accuracy;
        private String provider;
        private final String reason;
        private Integer dist;
        private boolean cheat;
        private Mode mode;
        private Double speed;
        private Map<String, Object> extras;
        public Long getTime() {
            return time;
        }

        public RunRiotDataPoint(Location location) {
            // For a Location source, extras stays empty and dist, mode and speed stay null.
            this.extras = new HashMap<>();
            this.lat = location.getLatitude();
            this.lng = location.getLongitude();
            this.dir = (double) location.getBearing();
            this.time = location.getTime();
            this.accuracy = (double) location.getAccuracy();
            this.provider = location.getProvider();
            this.reason = null;
        }

        public RunRiotDataPoint(GPSLocationInfo locationInfo) {
            this.extras = new HashMap<>();
            this.lat = locationInfo.getLatitude();
            this.lng = locationInfo.getLongitude();
            this.dir = (double) locationInfo.getBearing();
            this.time = locationInfo.getTimestamp();
            this.accuracy = (double) locationInfo.getAccuracy();
            this.provider = locationInfo.getProvider();
            // Distance is truncated to a whole number, e.g. 1500.7 becomes 1500.
            this.dist = (int) locationInfo.getDistanceCovered();
            this.cheat = locationInfo.isCheat();
            this.reason = locationInfo.getReason();
            this.mode = locationInfo.getMode();
            this.speed = locationInfo.getCurrSpeed();
            // extras carries the mode time and mode confidence under fixed keys. HashMap accepts
            // null values, so either entry may be null when the sample had none.
            extras.put("modeTime", locationInfo.getModeTime());
            extras.put("modeConfidence", locationInfo.getModeConfidence());
        }
    }
}
