/*
 * Holds a battery percentage, charging status and critical level, each -1 until set through the
 * constructor or setters, and derives the charging and critical checks from the constants.
 */
package in.mpower.getactive.mapp.android.activity.device.ble;

public final class DeviceBatteryStatus {

    public static final int CHARGING_STATUS_BAD = 0;
    public static final int CHARGING_STATUS_CHARGING = 1;
    public static final int CHARGING_STATUS_COMPLETED = 2;
    public static final int CHARGING_STATUS_SUSPENDED = 3;

    public static final int CRITICAL_LEVEL_NONE = 0;
    /**
     * CRITICAL_LEVEL_ONE is 2 and CRITICAL_LEVEL_TWO is 1, so compare against the constants and
     * not against the numbers their names suggest.
     */
    public static final int CRITICAL_LEVEL_ONE = 2;
    public static final int CRITICAL_LEVEL_TWO = 1;

    public static final int BATTERY_LEVEL_UNKNOWN = -1;

    /**
     * -1 matches BATTERY_LEVEL_UNKNOWN.
     */
    private int _batteryPercentage = -1;
    private int _chargingStatus = -1;
    private int _batteryCriticalLevel = -1;

    public DeviceBatteryStatus() {

    }

    public DeviceBatteryStatus(int percentage, int chargingStatus, int criticalLevel) {
        this._batteryPercentage = percentage;
        this._chargingStatus = chargingStatus;
        this._batteryCriticalLevel = criticalLevel;
    }

    public int getBatteryPercentage() {
        return this._batteryPercentage;
    }

    public void setBatteryPercentage(int percentage) {
        this._batteryPercentage = percentage;
    }

    public int getChargingStatus() {
        return this._chargingStatus;
    }

    public void setChargingStatus(int chargingStatus) {
        this._chargingStatus = chargingStatus;
    }

    public int getBatteryCriticalLevel() {
        return this._batteryCriticalLevel;
    }

    public void setBatteryCriticalLevel(int criticalLevel) {
        this._batteryCriticalLevel = criticalLevel;
    }

    /**
     * True only for status 1; a completed charge (2) reads as not charging.
     */
    public boolean isCharging() {
        return this._chargingStatus == CHARGING_STATUS_CHARGING;
    }

    /**
     * True for a raw level of 1 or 2; 0 and the unset -1 give false.
     */
    public boolean isCritical() {
        return (this._batteryCriticalLevel == CRITICAL_LEVEL_ONE || this._batteryCriticalLevel == CRITICAL_LEVEL_TWO);
    }
}
