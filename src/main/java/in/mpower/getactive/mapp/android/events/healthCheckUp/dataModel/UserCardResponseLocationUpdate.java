/*
 * Read-only holder for a booking's current status, event id, and start and end strings, with
 * getters only.
 */
package in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel;

public class UserCardResponseLocationUpdate {
    private BookingStatus currentStatus;
    private Integer eventId;
    private String start;
    private String end;

    public BookingStatus getCurrentStatus() {
        return currentStatus;
    }

    public Integer getEventId() {
        return eventId;
    }

    public String getStart() {
        return start;
    }

    public String getEnd() {
        return end;
    }
}
