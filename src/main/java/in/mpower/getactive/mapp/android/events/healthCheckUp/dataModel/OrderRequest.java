/*
 * Collects a checkup booking (patient, address, event, slot, tests, collection type and
 * transaction id) as it is filled in, then checks it before submission. validate runs the patient
 * checks first, then the slot, then the address only for home collection, and returns the first
 * failure found. resetAddress and resetSlot clear those choices without rebuilding the whole
 * request.
 */
package in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel;

import com.google.gson.annotations.Expose;

import in.mpower.getactive.mapp.android.common.utils.Assert;

import java.util.List;

public class OrderRequest {

    /**
     * Starts non-null so validate can call patientRequest.validate directly; passing null to
     * setPatientRequest removes that guarantee.
     */
    @Expose
    private PatientRequest patientRequest = new PatientRequest();
    @Expose
    private Address address = new Address();
    @Expose
    private String checkUpEventId;
    @Expose
    private Integer slotId;
    @Expose
    private List<String> testCodes;
    @Expose
    private CollectionType collectionType;
    @Expose
    private String transactionId;
    @Expose
    private String slotTime;
    private List<Integer> testProfileIds;

    public void setAddress(Address address) {
        this.address = address;
    }

    public void setCheckUpEventId(String checkUpEventId) {
        this.checkUpEventId = checkUpEventId;
    }

    public void setCollectionType(CollectionType collectionType) {
        this.collectionType = collectionType;
    }

    public void setPatientRequest(PatientRequest patientRequest) {
        this.patientRequest = patientRequest;
    }

    public void setSlotId(Integer slotId) {
        this.slotId = slotId;
    }

    public void setSlotTime(String slotTime) {
        this.slotTime = slotTime;
    }

    public void setTestCodes(List<String> testCodes) {
        this.testCodes = testCodes;
    }

    public void setTestProfileIds(List<Integer> testProfileIds) {
        this.testProfileIds = testProfileIds;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public PatientRequest getPatientRequest() {
        return patientRequest;
    }

    public Address getAddress() {
        return address;
    }

    public String getSlotTime() {
        return slotTime;
    }

    public String getCheckUpEventId() {
        return checkUpEventId;
    }

    public Integer getSlotId() {
        return slotId;
    }

    public List<String> getTestCodes() {
        return testCodes;
    }

    public CollectionType getCollectionType() {
        return collectionType;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public List<Integer> getTestProfileIds() {
        return testProfileIds;
    }

    /**
     * The collectionType argument, not the field, decides whether the address is checked. It must
     * be non-null, because switching on a null enum throws NullPointerException.
     */
    public OrderRequestValidation validate(CollectionType collectionType) {
        OrderRequestValidation patientRequestValidation = patientRequest.validate();
        if (!patientRequestValidation.isValid()) {
            return patientRequestValidation;
        }

        // Slot time, not slotId, is what must be set; a request with a slotId but no slotTime
        // fails here.
        if (!Assert.isValid(slotTime)) {
            return new OrderRequestValidation("Please select the time slot");
        }

        // Only home collection needs an address; any other type goes straight to success.
        switch (collectionType) {
            case home:
                OrderRequestValidation addressValidation = address.validate();
                if (!addressValidation.isValid()) {
                    return addressValidation;
                }
                break;
            default:
                break;
        }

        // Reached only when every earlier check passed; the no-argument result marks success.
        return new OrderRequestValidation();
    }

    /**
     * Replaces the address with an empty Address rather than null, so address.validate stays
     * callable.
     */
    public void resetAddress() {
        this.address = new Address();
    }

    /**
     * Clears both slot fields together, so neither is left describing the old slot.
     */
    public void resetSlot() {
        this.slotId = null;
        this.slotTime = null;
    }
}
