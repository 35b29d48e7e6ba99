/*
 * Read-only location reply pairing a numeric id and display name with an Address; all three fields
 * may be null when absent.
 */
package in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel;

public class LocationResponseObject {

    private Integer locationId;
    private String locationName;
    private Address address;

    public Integer getLocationId() {
        return locationId;
    }

    public String getLocationName() {
        return locationName;
    }

    public Address getAddress() {
        return address;
    }
}
