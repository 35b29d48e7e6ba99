/*
 * Carries what a reschedule bottom sheet needs: slot data, an order id, the current date-time
 * string, the current collection type and a listener to call back. A caller starts from
 * getInstance() and chains the setters, then the sheet reads each value back through the getters
 * unchanged.
 */
package in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel;

import in.mpower.getactive.mapp.android.events.healthCheckUp.interfaces.RescheduleCheckupSuccessListener;

public class RescheduleBottomSheetDataModel {
    private SlotResponse slotResponse;
    private Long orderId;
    private String currentDateTme;
    private CollectionType currentCollectionType;
    private RescheduleCheckupSuccessListener rescheduleCheckupSuccessListener;

    public SlotResponse getSlotResponse() {
        return slotResponse;
    }

    public Long getOrderId() {
        return orderId;
    }

    public String getCurrentDateTme() {
        return currentDateTme;
    }

    public CollectionType getCurrentCollectionType() {
        return currentCollectionType;
    }

    public RescheduleCheckupSuccessListener getRescheduleCheckupSuccessListener() {
        return rescheduleCheckupSuccessListener;
    }

    /**
     * Each call builds a new object with every field null. Nothing is cached or shared between
     * callers.
     */
    public static RescheduleBottomSheetDataModel getInstance() {
        return new RescheduleBottomSheetDataModel();
    }

    /**
     * Each setter returns this so all fields can be set in one chained expression. Calling a
     * setter twice keeps only the last value.
     */
    public RescheduleBottomSheetDataModel setSlotResponse(SlotResponse slotResponse) {
        this.slotResponse = slotResponse;
        return this;
    }

    public RescheduleBottomSheetDataModel setOrderId(Long orderId) {
        this.orderId = orderId;
        return this;
    }

    public RescheduleBottomSheetDataModel setCurrentDateTme(String currentDateTme) {
        this.currentDateTme = currentDateTme;
        return this;
    }

    public RescheduleBottomSheetDataModel setCurrentCollectionType(CollectionType currentCollectionType) {
        this.currentCollectionType = currentCollectionType;
        return this;
    }

    public RescheduleBottomSheetDataModel setRescheduleCheckupSuccessListener(RescheduleCheckupSuccessListener rescheduleCheckupSuccessListener) {
        this.rescheduleCheckupSuccessListener = rescheduleCheckupSuccessListener;
        return this;
    }
}
