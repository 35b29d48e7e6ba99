/*
 * Holds one scan hit for the scanner's Callback. The device, its recognised type and its display
 * name are fixed at construction. The signal strength is mutable and set afterwards, as
 * BLEDeviceScanner does just before reporting.
 */
package in.mpower.getactive.mapp.android.activity.device.ble;

import android.bluetooth.BluetoothDevice;

public final class BLEScanRecord {
    private final BluetoothDevice _device;
    private final DeviceType _devicetype;
    private final String _displayName;
    /**
     * Zero until setRSSI is called.
     */
    private int _rssi;

    public BLEScanRecord(final BluetoothDevice bluetoothDevice, final DeviceType devicetype, String displayName) {
        _device = bluetoothDevice;
        _devicetype = devicetype;
        _displayName = displayName;
    }

    public BluetoothDevice getDevice() {
        return _device;
    }

    public DeviceType getDevicetype() {
        return _devicetype;
    }

    public String getDisplayName() {
        return _displayName;
    }

    public int getRSSI() {
        return _rssi;
    }

    public void setRSSI(int rssi) {
        _rssi = rssi;
    }
}
