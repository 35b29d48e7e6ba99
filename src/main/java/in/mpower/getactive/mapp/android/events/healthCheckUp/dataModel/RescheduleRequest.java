/*
 * Pairs a slot time with a slot id for a reschedule request. With no setters, both stay as the
 * constructor set them.
 */
package in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel;

import org.jetbrains.annotations.NotNull;

public class RescheduleRequest {

    @NotNull
    private String slotTime;

    private Integer slotId;

    public RescheduleRequest(@NotNull String slotTime, Integer slotId) {
        this.slotTime = slotTime;
        this.slotId = slotId;
    }
}
