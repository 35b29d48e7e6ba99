/*
 * Turns the two server reply shapes for a run, the group status reply and the play reply, into a
 * new ServerUserRunStatus by copying fields one by one. Nothing is saved here; the returned object
 * is not yet in Realm. Both paths fill the same fields and differ only in where eventId and runId
 * come from.
 */
package in.mpower.getactive.mapp.android.events.runriot.model;

public class ServerUserRunStatusMapper {

    /**
     * The event id is read from the nested eventDetails, so a reply with null eventDetails throws
     * NullPointerException; a null status also throws, inside setStatus.
     */
    public static ServerUserRunStatus mapFromGetStatusResponse(UserGroupRunStatusResp getRunStatusResponse) {
        ServerUserRunStatus userRunStatus = new ServerUserRunStatus();
        userRunStatus.setEventId(getRunStatusResponse.getEventDetails().getId());
        userRunStatus.setRunId(getRunStatusResponse.getRunId());
        userRunStatus.setStatus(getRunStatusResponse.getStatus());
        userRunStatus.setTopper(getRunStatusResponse.getTopper());
        userRunStatus.setBestAvgSpeed(getRunStatusResponse.getBestAvgSpeed());
        userRunStatus.setRank(getRunStatusResponse.getRank());
        userRunStatus.setDistanceCovered(getRunStatusResponse.getDistanceCovered());
        userRunStatus.setDuration(getRunStatusResponse.getDuration());
        userRunStatus.setStartTime(getRunStatusResponse.getStartTime());
        userRunStatus.setServerTime(getRunStatusResponse.getServerTime());
        userRunStatus.setEventDistance(getRunStatusResponse.getEventDistance());
        return userRunStatus;
    }

    /**
     * eventId always comes from the caller and is never read from the reply; the reply's status
     * must be non-null for setStatus, and a null topper leaves the topper fields null because
     * setTopper ignores it.
     */
    public static ServerUserRunStatus mapFromPostPlayResponse(String eventId, String runId, RunUserResponse runUserResponse) {
        ServerUserRunStatus userRunStatus = new ServerUserRunStatus();
        userRunStatus.setEventId(eventId);
        // The response run id is used only when runId is null; otherwise the given runId is kept on this
        // object.
        if (runId == null) { //first time when user plays
            userRunStatus.setRunId(runUserResponse.getRunId());
        } else {
            userRunStatus.setRunId(runId);
        }
        userRunStatus.setStatus(runUserResponse.getStatus());
        userRunStatus.setTopper(runUserResponse.getTopper());
        userRunStatus.setBestAvgSpeed(runUserResponse.getBestAvgSpeed());
        userRunStatus.setRank(runUserResponse.getRank());
        userRunStatus.setDistanceCovered(runUserResponse.getDistanceCovered());
        userRunStatus.setDuration(runUserResponse.getDuration());
        userRunStatus.setStartTime(runUserResponse.getStartTime());
        userRunStatus.setServerTime(runUserResponse.getServerTime());
        userRunStatus.setEventDistance(runUserResponse.getEventDistance());
        return userRunStatus;
    }
}
