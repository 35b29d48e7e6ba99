/*
 * Describes Google Fit as a device type whose only working piece is its data parser. Its internal
 * name is "gfit", but the display name it returns is always "Phone". The other overrides return
 * null or false, so it has no connector, task manager, address mapping or filter UUID, and no
 * Bluetooth device matches it.
 */
package in.mpower.getactive.mapp.android.activity.device.nonble.googlefit;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.os.ParcelUuid;

import in.mpower.getactive.mapp.android.activity.device.ble.BLEDeviceManager;
import in.mpower.getactive.mapp.android.activity.device.ble.DeviceConnector;
import in.mpower.getactive.mapp.android.activity.device.ble.DeviceDataParser;
import in.mpower.getactive.mapp.android.activity.device.ble.DeviceType;
import in.mpower.getactive.mapp.android.activity.device.ble.DeviceWrapper;
import in.mpower.getactive.mapp.android.activity.device.ble.TaskManager;

import java.util.List;
import java.util.UUID;

public class DeviceTypeGFit extends DeviceType {
    public DeviceTypeGFit() {
        _displayName = "Gfit";
        _name = "gfit";
    }

    @Override
    public DeviceDataParser getDataParser() {
        return new GFitDataParser();
    }

    @Override
    public String getAddressFromID(String id) {
        return null;
    }

    @Override
    public String getDisplayName(BluetoothDevice btState) {
        return "Phone";
    }

    @Override
    public DeviceConnector createDeviceConnector(Activity activity, DeviceWrapper deviceWrapper) {
        return null;
    }

    @Override
    public TaskManager createTaskManager(BLEDeviceManager bleDeviceManager) {
        return null;
    }

    @Override
    public UUID getFilterableServiceUUID() {
        return null;
    }

    @Override
    public boolean isMyType(BluetoothDevice btState, List<ParcelUuid> serviceUUIDs) {
        return false;
    }
}
