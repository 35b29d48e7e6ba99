/*
 * Carries a slot list and the HealthCheckupTimeSelectInterface callback for a time-selection
 * bottom sheet. getInstance() returns a fresh object with both fields null. Each setter assigns
 * one field and returns the same object, so the two setters can be chained.
 */
package in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel;

import in.mpower.getactive.mapp.android.events.healthCheckUp.interfaces.HealthCheckupTimeSelectInterface;

import java.util.List;

public class TimeSelectionBottomSheetDataModel {
    private List<SlotObject> slotList;
    private HealthCheckupTimeSelectInterface anInterface;

    public List<SlotObject> getSlotList() {
        return slotList;
    }

    public HealthCheckupTimeSelectInterface getAnInterface() {
        return anInterface;
    }

    public static TimeSelectionBottomSheetDataModel getInstance() {
        return new TimeSelectionBottomSheetDataModel();
    }

    public TimeSelectionBottomSheetDataModel setSlotList(List<SlotObject> slotList) {
        this.slotList = slotList;
        return this;
    }

    public TimeSelectionBottomSheetDataModel setAnInterface(HealthCheckupTimeSelectInterface anInterface) {
        this.anInterface = anInterface;
        return this;
    }
}
