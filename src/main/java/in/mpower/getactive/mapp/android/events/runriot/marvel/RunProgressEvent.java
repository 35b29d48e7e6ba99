/*
 * Snapshot of one run's progress with no setters. RunManager builds it from a UserState, and
 * RunInProgressEventManager uses its status to start tracking and hands it to each consumer.
 */
package in.mpower.getactive.mapp.android.events.runriot.marvel;

import in.mpower.getactive.mapp.android.events.runriot.marvel.model.RunStatus;

public class RunProgressEvent {

    private RunStatus runStatus;
    private double distance;
    /**
     * Filled from UserState.getDuration by RunManager.
     */
    private long timeElapsed;
    private int eventDistance;
    private String eventId;
    private String runId;

    /**
     * The two String ids are adjacent parameters, eventId then runId, so swapping them compiles
     * without error.
     */
    public RunProgressEvent(RunStatus status, double distance, long timeElapsed, int eventDistance, String eventId, String runId) {
        this.runStatus = status;
        this.distance = distance;
        this.timeElapsed = timeElapsed;
        this.eventDistance = eventDistance;
        this.eventId = eventId;
        this.runId = runId;
    }

    public RunStatus getRunStatus() {
        return runStatus;
    }

    public double getDistance() {
        return distance;
    }

    public long getTimeElapsed() {
        return timeElapsed;
    }

    public int getEventDistance() {
        return eventDistance;
    }

    public String getEventId() {
        return eventId;
    }

    public String getRunId() {
        return runId;
    }
}
