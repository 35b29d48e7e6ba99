/*
 * Server response describing one group run event: its id, description, start and end times, server
 * time, and a map of run levels by string key. getEventStatus places a given time against the
 * start and end window.
 */
package in.mpower.getactive.mapp.android.events.runriot.model;

import in.mpower.getactive.mapp.android.events.data.RunRiotData;

import java.io.Serializable;
import java.util.Map;

public class GroupRunEventDetails extends ServerApiResponse implements Serializable {

    private String      id, desc;
    /**
     * These are boxed longs, and getEventStatus unboxes start and end, so both must be set before
     * it is called.
     */
    private Long        start, end, serverTime;
    private Map<String, RunRiotData.RunLevel>    runLevelMap;

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setEnd(Long end) {
        this.end = end;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setRunLevelMap(Map<String, RunRiotData.RunLevel> runLevelMap) {
        this.runLevelMap = runLevelMap;
    }

    public void setServerTime(Long serverTime) {
        this.serverTime = serverTime;
    }

    public void setStart(Long start) {
        this.start = start;
    }

    public String getId() {
        return id;
    }

    public Long getStart() {
        return start;
    }

    public Long getEnd() {
        return end;
    }

    public Map<String, RunRiotData.RunLevel> getRunLevelMap() {
        return runLevelMap;
    }

    public String getDesc() {
        return desc;
    }

    public Long getServerTime() {
        return serverTime;
    }

    /**
     * Returns the current EventStatus for the run-event based on the provided timestamp
     * @param currTimeMillis the timestamp based on which the event status is to be calculated
     * @return EventStatus{STARTED/ ENDED/ NOT_STARTED}
     */
    public UserRunDetails.EventStatus getEventStatus(long currTimeMillis) {

        // Both bounds are inclusive. With start 100 and end 200, times 100 and 200 give STARTED,
        // 99 gives NOT_STARTED and 201 gives ENDED.
        if (currTimeMillis < start) {
            return UserRunDetails.EventStatus.NOT_STARTED;
        } else if (currTimeMillis > end) {
            return UserRunDetails.EventStatus.ENDED;
        } else {
            return UserRunDetails.EventStatus.STARTED;
        }
    }
}
