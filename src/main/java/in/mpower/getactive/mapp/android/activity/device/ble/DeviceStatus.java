/*
 * Holds one device's changing status: a connection flag set by handleConnect and cleared by
 * handleDisconnect, a battery status object made with the instance, the last sync time and a
 * running count.
 */
package in.mpower.getactive.mapp.android.activity.device.ble;

public final class DeviceStatus {

    private boolean _isConnected = false;
    private DeviceBatteryStatus _batteryStatus = new DeviceBatteryStatus();
    /**
     * -1 means no sync has been recorded yet; the setter takes UTC seconds.
     */
    private long _lastSyncTime = -1;
    private long _currentCount = 0;

    public boolean isConnected() {
        return _isConnected;
    }

    public DeviceBatteryStatus getBatteryStatus() {
        return _batteryStatus;
    }

    public long getLastSyncTime() {
        return _lastSyncTime;
    }

    public void setLastSyncTime(long tsInUtcSecs) {
        _lastSyncTime = tsInUtcSecs;
    }

    public long getCurrentCount() {
        return _currentCount;
    }

    public void setCurrentCount(long count) {
        _currentCount = count;
    }

    public void handleDisconnect() {
        _isConnected = false;
    }

    public void handleConnect() {
        _isConnected = true;
    }
}
