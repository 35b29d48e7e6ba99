/*
 * Decides whether a scanned Bluetooth device belongs to one of a fixed collection of device types.
 * It asks each type in iteration order and wraps the first match in a BLEScanRecord. On API 21 and
 * above the constructor also builds, once, a ScanFilter for each type that offers a filterable
 * service UUID. On older versions the filter list is empty.
 */
package in.mpower.getactive.mapp.android.activity.device.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanFilter;
import android.os.Build;
import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/** Filter implementation to accept or reject a device
 *
 */
class DeviceTypeFilterImpl implements DeviceTypeFilter {
    /**
     * Held by reference, not copied; its iteration order sets which type wins when more than one
     * could claim a device.
     */
    private Collection<DeviceType> _deviceTypes;
    private List<ScanFilter> _scanFilters = null;

    DeviceTypeFilterImpl(Collection<DeviceType> deviceTypes){
        if(deviceTypes == null) throw new IllegalArgumentException("deviceTypes cannot be null");
        this._deviceTypes = deviceTypes;
        createScanFilter(deviceTypes);
    }


    /**
     * Types with a null UUID are skipped; for example, three types where one returns null give two
     * filters.
     */
    private void createScanFilter(Collection<DeviceType> deviceTypes) {
        if(Build.VERSION.SDK_INT >= 21){
            _scanFilters = new ArrayList<ScanFilter>();
            for(DeviceType dt : deviceTypes){
                UUID filterableUUID = dt.getFilterableServiceUUID();
                if(filterableUUID == null) continue;

                ParcelUuid pUUID = new ParcelUuid(filterableUUID);
                ScanFilter sf = new ScanFilter.Builder().setServiceUuid(pUUID).build();

                _scanFilters.add(sf);
            }
        } else {
            // Collections.emptyList is immutable, so callers must not add to the list on older
            // versions.
            _scanFilters = Collections.emptyList();
        }
    }

    @Override
    public boolean isValid(BluetoothDevice dev, List<ParcelUuid> serviceUUIDs) {
        BLEScanRecord scanRecord = getDeviceType(dev, serviceUUIDs);
        return (scanRecord != null);
    }

    @Override
    public BLEScanRecord getDeviceType(BluetoothDevice dev, List<ParcelUuid> serviceUUIDs) {

        // The first matching type wins; with no match the result is null, which isValid turns into
        // false.
        for(DeviceType deviceType : _deviceTypes){
            if(deviceType.isMyType(dev, serviceUUIDs)){
                return new BLEScanRecord(dev, deviceType, deviceType.getDisplayName(dev));
            }
        }

        return null;
    }

    @Override
    public List<ScanFilter> getScanFilter() {
        return _scanFilters;
    }
}
