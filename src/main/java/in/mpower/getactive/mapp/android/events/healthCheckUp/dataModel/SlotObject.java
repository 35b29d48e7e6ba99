package in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel;

import lombok.Getter;

/**
 * One time slot of a day; start is "yyyy-MM-dd'T'HH:mm:ss".
 */
@Getter
public class SlotObject {

    private Integer slotId;
    private String start;
    private boolean available;

}
