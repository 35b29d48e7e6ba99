/*
 * Holds slot search inputs: event id, city, pincode, collection type and location id. They are
 * filled either through the full constructor or through the no-argument constructor plus setters.
 * Event id and pincode are Strings here, while FetchSlotRequest holds them as Integer.
 */
package in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel;

public class FetchSlotsDetail {
    /**
     * The constructor and setter assign this field without "this." because the parameter
     * checkUpeventid differs from it only in case. Renaming either to match the other would turn
     * the assignment into a self-assignment.
     */
    String CheckUpeventid;
    String city;
    String pincode;
     CollectionType collectionType;
    Integer locationId;

    public FetchSlotsDetail(String checkUpeventid, String city, String pincode, CollectionType collectionType, Integer locationId) {
        CheckUpeventid = checkUpeventid;
        this.city = city;
        this.pincode = pincode;
        this.collectionType = collectionType;
        this.locationId = locationId;
    }
    /**
     * Leaves every field null until the setters are called.
     */
    public FetchSlotsDetail(){

    }

    public void setCheckUpeventid(String checkUpeventid) {
        CheckUpeventid = checkUpeventid;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setCollectionType(CollectionType collectionType) {
        this.collectionType = collectionType;
    }

    public void setLocationId(Integer locationId) {
        this.locationId = locationId;
    }

    public void setPincode(String pincode) {
        this.pincode = pincode;
    }

    public String getCheckUpeventid() {
        return CheckUpeventid;
    }

    public String getCity() {
        return city;
    }

    public String getPincode() {
        return pincode;
    }

    public CollectionType getCollectionType() {
        return collectionType;
    }

    public Integer getLocationId() {
        return locationId;
    }
}
