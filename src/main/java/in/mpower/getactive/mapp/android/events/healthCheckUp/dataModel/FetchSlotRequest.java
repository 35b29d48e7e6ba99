/*
 * Holds slot-query fields: event id, date, collection type, city, pincode and location id.
 */
package in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel;

public class FetchSlotRequest {

    private Integer checkUpEventId;
    private String date;
    private CollectionType collectionType;
    private String city;
    private Integer pincode;
    private Integer locationId;

    public FetchSlotRequest() { }

}
