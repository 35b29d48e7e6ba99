/*
 * Records which features a device supports: BLE, BLE bonding, current-day, extended, sleep and
 * running data. Every flag starts false. It is Serializable as well as a JSONAdapter, so it can
 * travel through both paths. The two BLE flags have getters only in this class.
 */
package in.mpower.getactive.mapp.android.common.profile;

import in.mpower.getactive.mapp.android.common.utils.json.JSONAdapter;

import java.io.Serializable;

public class JDeviceCapabilities extends JSONAdapter implements Serializable {
    /* device type => devcap */
    public boolean isBLE = false;
    public boolean BLEBondingRequired = false;
    public boolean currentDayData = false;
    public boolean extendedData = false;
    public boolean sleepData = false;
    public boolean runningData = false;

    public boolean isCurrentDayData() {
        return currentDayData;
    }

    public void setCurrentDayData(boolean currentDayData) {
        this.currentDayData = currentDayData;
    }

    public boolean isExtendedData() {
        return extendedData;
    }

    public void setExtendedData(boolean extendedData) {
        this.extendedData = extendedData;
    }

    public boolean isSleepData() {
        return sleepData;
    }

    public void setSleepData(boolean sleepData) {
        this.sleepData = sleepData;
    }

    public boolean isRunningData() {
        return runningData;
    }

    public void setRunningData(boolean runningData) {
        this.runningData = runningData;
    }

    public boolean isBLE() {
        return isBLE;
    }

    public boolean isBLEBondingRequired() {
        return BLEBondingRequired;
    }

    @Override
    public boolean isValid() {
        return true;
    }
}
