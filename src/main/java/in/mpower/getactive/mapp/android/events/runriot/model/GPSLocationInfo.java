/*
 * Realm-stored record of one location sample taken during a run. It holds position, speed,
 * distance, steps, activity mode, and flags for cheating and upload state. Instances are filled
 * through setters and persisted with save; the static helpers then query or delete one run's
 * samples by filtering on runId. getAllNotSent returns a run's pending samples oldest first,
 * getLatestGPSLocationInfo finds the newest one, and the two delete methods remove a run's samples
 * either below a cutoff time or all at once. Mode and run status are kept as enum name strings and
 * converted back on read.
 */
package in.mpower.getactive.mapp.android.events.runriot.model;

import in.mpower.getactive.mapp.android.common.data.RealmObjectBase;
import in.mpower.getactive.mapp.android.events.EventsRealmModule;
import in.mpower.getactive.mapp.android.events.runriot.marvel.model.RunStatus;

import io.realm.RealmModel;
import io.realm.Sort;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;

import java.util.List;

@RealmClass
public class GPSLocationInfo implements RealmModel {

    /**
     * The timestamp is the primary key across all runs, so two samples with the same timestamp
     * cannot exist as separate rows, even when their runId differs.
     */
    @PrimaryKey
    private long        timestamp;
    private double      latitude, longitude, distanceCovered, currSpeed;
    /**
     * Boxed so a sample with no mode reading can hold null; modeTime is boxed for the same reason.
     */
    private Integer     modeConfidence;
    /**
     * runStatus and mode hold enum constant names, which getStatus and getMode read back.
     */
    private String      runStatus, provider, reason, mode;
    private float       bearing, accuracy;
    private Long        modeTime;
    /**
     * Indexed because every static query and delete below filters on runId.
     */
    @Index
    private String      runId;
    private long        steps, totalTimeTaken;
    private boolean     isCheat, sentToServer;

    public void setAccuracy(float accuracy) {
        this.accuracy = accuracy;
    }

    public void setBearing(float bearing) {
        this.bearing = bearing;
    }

    public void setCheat(boolean cheat) {
        isCheat = cheat;
    }

    public void setCurrSpeed(double currSpeed) {
        this.currSpeed = currSpeed;
    }

    public void setDistanceCovered(double distanceCovered) {
        this.distanceCovered = distanceCovered;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setModeConfidence(Integer modeConfidence) {
        this.modeConfidence = modeConfidence;
    }

    public void setModeTime(Long modeTime) {
        this.modeTime = modeTime;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public void setRunId(String runId) {
        this.runId = runId;
    }

    public void setRunStatus(String runStatus) {
        this.runStatus = runStatus;
    }

    public void setSentToServer(boolean sentToServer) {
        this.sentToServer = sentToServer;
    }

    public void setSteps(long steps) {
        this.steps = steps;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setTotalTimeTaken(long totalTimeTaken) {
        this.totalTimeTaken = totalTimeTaken;
    }

    /**
     * A new sample starts as not cheating with no reason. sentToServer defaults to false, so a
     * saved sample is returned by getAllNotSent until it is marked sent.
     */
    public GPSLocationInfo() {
        this.isCheat = false;
        this.reason = null;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getDistanceCovered() {
        return distanceCovered;
    }

    public long getTotalTimeTaken() {
        return totalTimeTaken;
    }

    public double getCurrSpeed() {
        return currSpeed;
    }

    public float getBearing() {
        return bearing;
    }

    public long getSteps() { return steps; }

    public String getRunStatus() {
        return runStatus;
    }

    public String getProvider() {
        return provider;
    }

    public float getAccuracy() {
        return accuracy;
    }

    public boolean isCheat() {
        return isCheat;
    }

    public String getReason() {
        return reason;
    }

    public boolean isSentToServer() {
        return sentToServer;
    }

    public String getRunId() {
        return runId;
    }

    public Integer getModeConfidence() {
        return modeConfidence;
    }

    public Long getModeTime() {
        return modeTime;
    }

    /**
     * Stores the constant's name, e.g. Mode.RUNNING becomes "RUNNING". A null argument is ignored,
     * so this never clears an earlier mode.
     */
    public void setMode(Mode mode) {
        if (null != mode)
            this.mode = mode.name();
    }

    /**
     * Mode.valueOf throws IllegalArgumentException if the stored string is not the name of a Mode
     * constant.
     */
    public Mode getMode() {
        return mode==null ? null : Mode.valueOf(mode);
    }

    /**
     * Saves this object to the Realm
     */
    public void save() {
        RealmObjectBase.save(this, EventsRealmModule.getRealmConfig());
    }

    /**
     * Converts the stored name back with RunStatus.valueOf, and returns null when no status was
     * set.
     */
    public RunStatus getStatus() {
        if (runStatus==null) return null;
        return RunStatus.valueOf(runStatus);
    }

    /**
     * Returns all unsent LocationInfos for a particular run
     * @param runId the runId for which to fetch the entries
     * @return all unsent LocationInfos for that run
     */
    public static List<GPSLocationInfo> getAllNotSent(final String runId) {
        // The group ANDs both conditions, and the ascending sort returns the oldest unsent sample
        // first. Results pass through RealmObjectBase.copyList with the open realm before they are
        // returned.
        return RealmObjectBase.executeStatement(realm ->
                RealmObjectBase.copyList(realm.where(GPSLocationInfo.class)
                    .beginGroup()
                        .equalTo("runId", runId)
                        .equalTo("sentToServer", false)
                    .endGroup()
                    .sort("timestamp", Sort.ASCENDING)
                    .findAll(), realm), EventsRealmModule.getRealmConfig());

    }

    /**
     * Returns the latest LocationInfo for a particular run
     * @param runId the runId for which the LocationInfo is required
     * @return the latest LocationInfo for that run
     */
    public static GPSLocationInfo getLatestGPSLocationInfo(final String runId) {
        return RealmObjectBase.executeStatement(realm -> {
            // First finds the largest timestamp for the run. max returns null when the run has no
            // samples, and the method then returns null.
            Number number =realm.where(GPSLocationInfo.class)
                    .equalTo("runId", runId)
                    .max("timestamp");
            if (number==null) return null;
            // Then fetches the row with that timestamp; because timestamp is the primary key, at
            // most one row matches.
            return RealmObjectBase.copyFromRealm(realm, realm.where(GPSLocationInfo.class)
                    .equalTo("runId", runId)
                    .equalTo("timestamp", number.longValue())
                    .findFirst());
        },EventsRealmModule.getRealmConfig());
    }

    /**
     * Deletes all older LocationInfos for that runId than the provided timestamp
     * @param runId the runId for which the LocationInfos are to be deleted
     * @param timestamp the timestamp lesser than which all LocationInfos are deleted
     */
    public static void deleteOlderEntries(final String runId,final long timestamp) {
        RealmObjectBase.executeTxn(realm -> {
            // lessThan is strict, so with timestamp 1000 a sample at 999 is deleted and a sample
            // at 1000 is kept.
            realm.where(GPSLocationInfo.class)
                    .beginGroup()
                        .lessThan("timestamp", timestamp)
                        .equalTo("runId", runId)
                    .endGroup()
                    .findAll()
                    .deleteAllFromRealm();
            // executeTxn takes a value-returning callback, so the lambda returns null.
            return null;
        }, EventsRealmModule.getRealmConfig());
    }

    /**
     * Deletes all the LocationInfos for that runId
     * @param runId the runId for which the LocationInfos are to be deleted
     */
    public static void deleteAll(final String runId) {
        RealmObjectBase.executeTxn(realm -> {
            // Removes every sample of the run, whatever its sentToServer state.
            realm.where(GPSLocationInfo.class)
                        .equalTo("runId", runId)
                        .findAll()
                        .deleteAllFromRealm();
            return null;
        }, EventsRealmModule.getRealmConfig());
    }
}
