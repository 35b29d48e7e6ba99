/*
 * Holds a checkup notification's event id, order id, booking status and scheduled-at string,
 * exposed through getters only.
 */
package in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel;

public class CheckupNotificationData {

    /**
     * Primitive int, so it reads 0 when unset, while the boxed orderId reads null.
     */
    private int checkUpEventId;
    private Long orderId;
    private BookingStatus status;
    private String scheduledAt;

    public int getCheckUpEventId() {
        return checkUpEventId;
    }

    public Long getOrderId() {
        return orderId;
    }

    public BookingStatus getStatus() {
        return status;
    }

    public String getScheduledAt() {
        return scheduledAt;
    }

}
