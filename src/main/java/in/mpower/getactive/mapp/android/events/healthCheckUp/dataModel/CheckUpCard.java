/*
 * Holds one checkup card's name, event id, booking status, start and end.
 */
package in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel;

public class CheckUpCard {

    private String name;
    private Integer checkUpEventId;
    private BookingStatus status;
    private String start;
    private String end;

}
