/*
 * Server response describing one user's run: run id and status, distance covered against the event
 * distance, rank, speeds, timing values and the top user. Every numeric field is boxed, so any
 * value the response lacks reads back as null, and callers must check for null before unboxing.
 */
package in.mpower.getactive.mapp.android.events.runriot.model;

import in.mpower.getactive.mapp.android.events.runriot.marvel.model.RunStatus;

public class RunUserResponse extends ServerApiResponse {

    /**
     * bestAvgSpeed and avgSpeed are separate values. Neither is computed here; both are set only
     * through their setters.
     */
    private Double      bestAvgSpeed, avgSpeed;
    private Integer     distanceCovered, eventDistance, rank;
    /**
     * serverTime, duration, startTime and clientSideLastLocationTime are plain Long values, and
     * this class does no unit conversion on them.
     */
    private Long        serverTime, duration, startTime, clientSideLastLocationTime;
    private RunStatus   status;
    /**
     * Uses the User type nested in UserGroupRunStatusResp rather than a type of its own.
     */
    private UserGroupRunStatusResp.User topper;
    private String      runId;

    public void setAvgSpeed(Double avgSpeed) {
        this.avgSpeed = avgSpeed;
    }

    public void setBestAvgSpeed(Double bestAvgSpeed) {
        this.bestAvgSpeed = bestAvgSpeed;
    }

    public void setClientSideLastLocationTime(Long clientSideLastLocationTime) {
        this.clientSideLastLocationTime = clientSideLastLocationTime;
    }

    public void setDistanceCovered(Integer distanceCovered) {
        this.distanceCovered = distanceCovered;
    }

    public void setDuration(Long duration) {
        this.duration = duration;
    }

    public void setEventDistance(Integer eventDistance) {
        this.eventDistance = eventDistance;
    }

    public void setRank(Integer rank) {
        this.rank = rank;
    }

    public void setRunId(String runId) {
        this.runId = runId;
    }

    public void setServerTime(Long serverTime) {
        this.serverTime = serverTime;
    }

    public void setStartTime(Long startTime) {
        this.startTime = startTime;
    }

    public void setStatus(RunStatus status) {
        this.status = status;
    }

    public void setTopper(UserGroupRunStatusResp.User topper) {
        this.topper = topper;
    }

    public RunStatus getStatus() {
        return status;
    }

    public UserGroupRunStatusResp.User getTopper() {
        return topper;
    }

    public Double getBestAvgSpeed() {
        return bestAvgSpeed;
    }

    public Double getAvgSpeed() {
        return avgSpeed;
    }

    public Integer getRank() {
        return rank;
    }

    public Long getServerTime() {
        return serverTime;
    }

    public Long getDuration() {
        return duration;
    }

    public Long getStartTime() {
        return startTime;
    }

    public Integer getDistanceCovered() {
        return distanceCovered;
    }

    public Integer getEventDistance() {
        return eventDistance;
    }

    public String getRunId() {
        return runId;
    }

    public Long getClientSideLastLocationTime() {
        return clientSideLastLocationTime;
    }
}
