/*
 * Pairs a scanned BluetoothDevice with its latest signal strength, its fixed DeviceType and its
 * DeviceDetails. Instances are ordered by RSSI alone.
 */
package in.mpower.getactive.mapp.android.activity.device.ble;

import android.bluetooth.BluetoothDevice;

/** Wraps a discovered Bluetooth device with its signal strength,
 *  device type and details.
 */

public final class DeviceWrapper implements Comparable<DeviceWrapper>{

    /**
     * Fixed at construction, while the Bluetooth device and RSSI can be replaced later.
     */
    private final DeviceType deviceType;
    private DeviceDetails deviceDetails;
    private BluetoothDevice device;
    private int rssi;

    public BluetoothDevice getDevice() {
        return device;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int newRssi){
    	this.rssi = newRssi;
    }
    
    public DeviceWrapper(BluetoothDevice bluetoothDevice, int rssi, DeviceType deviceType, DeviceDetails deviceDetails) {
        this.device = bluetoothDevice;
        this.rssi = rssi;
        this.deviceType = deviceType;
        this.deviceDetails = deviceDetails;
    }

    @Override
    public int compareTo(DeviceWrapper another) {
        // Ascending by RSSI: -80 sorts before -50, so the strongest signal ends up last.
        // Integer.compare avoids the overflow a subtraction could cause.
        return Integer.compare(this.rssi, another.rssi);
    }

    public DeviceType getDeviceType(){
        return deviceType;
    }

    /**
     * Package-private, so only classes in this package can replace the underlying device.
     */
    void setBluetoothDevice(BluetoothDevice dev){
        this.device = dev;
    }
    
    public DeviceDetails getDeviceDetails(){
        return deviceDetails;
    }

    public boolean isBonded(){
        // Returns false when no BluetoothDevice is attached, rather than failing.
        return (device != null && device.getBondState() == BluetoothDevice.BOND_BONDED);
    }
}
