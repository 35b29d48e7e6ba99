/*
 * Read-only report header with user, event and order ids, a Long time and a booking date string.
 * ver starts at 1 and, with no setter, changes only if something writes the field directly.
 */
package in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel;

public class ReportHeader {

    private String userId;
    private String eventId;
    private Long orderId;
    private Long time;
    private String bookingDate;
    private Integer ver = 1;

    public Integer getVer() {
        return ver;
    }

    public String getUserId() {
        return userId;
    }

    public String getEventId() {
        return eventId;
    }

    public Long getOrderId() {
        return orderId;
    }

    public Long getTime() {
        return time;
    }

    public String getBookingDate() {
        return bookingDate;
    }
}
