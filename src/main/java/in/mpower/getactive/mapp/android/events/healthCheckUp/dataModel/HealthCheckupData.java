/*
 * Describes one checkup event with its id, type, name, description and three long timestamps, plus
 * a nested card carrying the booking status and schedule text. Lombok's @Data supplies accessors,
 * equals, hashCode and toString for the outer class only.
 */
package in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel;

import lombok.Data;

@Data
public class HealthCheckupData {

    private String checkUpEventId;
    private TYPE type;
    private String name;
    private String description;
    private long bookingDate;
    private long startDate;
    private long endDate;

    private UserCardResponse data;

    /**
     * Inner non-static class, so each instance belongs to an enclosing HealthCheckupData; it
     * exposes getters only.
     */
    public class UserCardResponse {

        private BookingStatus currentStatus;

        private String scheduledAt;

        public BookingStatus getCurrentStatus() {
            return currentStatus;
        }

        public String getScheduledAt() {
            return scheduledAt;
        }
    }
}
