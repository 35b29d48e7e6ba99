package in.mpower.getactive.mapp.android.activity.device.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanFilter;
import android.os.ParcelUuid;

import java.util.List;

/** Interface specifying the capabilities of a device type filter
 *
 */
public interface DeviceTypeFilter {

    /**
     * Filter valid device types. The filter rules are
     * it returns success if we can determine the device type to be
     * one of the configured device types.
     *
     * @param dev - Bluetooth Device obtained from scanning
     * @param serviceUUIDs - Service UUIDs obtained from scanning
     * @return BLEScanRecord instance corresponding to the device type
     */
    BLEScanRecord getDeviceType(BluetoothDevice dev, List<ParcelUuid> serviceUUIDs);

    /**
     * Are the bluetooth device details accepted by the filter
     *
     * @param dev - Bluetooth Device obtained from scanning
     * @param serviceUUIDs - Service UUIDs obtained from scanning
     * @return true if the device is accepted/supported by the filter
     */
    boolean isValid(BluetoothDevice dev, List<ParcelUuid> serviceUUIDs);

    /**
     * Can be used to obtain a list of {@link ScanFilter} appropriate for the device type filter
     * This is useful when scanning for devices on Android.
     *
     */
    List<ScanFilter> getScanFilter();
}
