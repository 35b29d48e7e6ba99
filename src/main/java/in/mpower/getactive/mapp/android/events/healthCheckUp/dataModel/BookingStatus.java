/*
 * Lists the states a checkup booking can be in.
 */
package in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel;

public enum BookingStatus {
    NOT_BOOKED, BOOKED, CANCELED, RESCHEDULED, ASSIGNED, SAMPLE_COLLECTED, REPORT_RECEIVED , BOOKING_IN_PROGRESS

}
