/*
 * Builds a request that names a check-up event id and a slot action.
 */
package in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel;

/**
 * Model class for booking and blocking the slot
 */
public class SlotBlockRequest {

    private String checkUpEventId;
    private SlotActionRequest actionType;

    public SlotBlockRequest(String checkUpEventId, SlotActionRequest actionType) {
        this.checkUpEventId = checkUpEventId;
        this.actionType = actionType;
    }

    /**
     * This constructor defaults the action to BLOCK. Booking or unblocking needs the two-argument
     * form.
     */
    public SlotBlockRequest(String checkUpEventId) {
        this.actionType = SlotActionRequest.BLOCK;
        this.checkUpEventId = checkUpEventId;
    }
}
