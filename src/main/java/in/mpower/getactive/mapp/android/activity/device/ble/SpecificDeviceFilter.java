/*
 * Narrows BLE scanning to one known device, identified by its address. The address and device type
 * come from the given DeviceDetails. isValid accepts only a device whose address matches exactly.
 * getDeviceType builds a scan record only when the stored type recognises the device, and returns
 * null otherwise.
 */
package in.mpower.getactive.mapp.android.activity.device.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanFilter;
import android.os.Build;
import android.os.ParcelUuid;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SpecificDeviceFilter implements DeviceTypeFilter {

    private String _deviceAddress;
    private List<ScanFilter> _scanFilters = null;
    private DeviceType _deviceType = null;

    public SpecificDeviceFilter(DeviceDetails deviceDetails) {
        _deviceAddress = deviceDetails.getDeviceAddress();
        _deviceType = deviceDetails.getDeviceTypeObj();
        // ScanFilter exists only from API 21. Older versions get an empty list, so matching falls
        // to isValid alone.
        if (Build.VERSION.SDK_INT >= 21) {
            _scanFilters = Arrays.asList(new ScanFilter.Builder().setDeviceAddress(_deviceAddress).build());
        } else {
            _scanFilters = Collections.emptyList();
        }
    }

    @Override
    public boolean isValid(BluetoothDevice bleDevice, List<ParcelUuid> reportedServiceUUIDs) {
        // String.equals is case-sensitive, so both addresses must use the same letter case to
        // match.
        return (bleDevice.getAddress().equals(_deviceAddress));
    }


    @Override
    public BLEScanRecord getDeviceType(BluetoothDevice bleDevice, List<ParcelUuid> reportedServiceUUIDs) {
        if (_deviceType.isMyType(bleDevice, reportedServiceUUIDs)) {
            return new BLEScanRecord(bleDevice, _deviceType, _deviceType.getDisplayName(bleDevice));
        }
        return null;
    }

    @Override
    public List<ScanFilter> getScanFilter() {
        return _scanFilters;
    }
}
