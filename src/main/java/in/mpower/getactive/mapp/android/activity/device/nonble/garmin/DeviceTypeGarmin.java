/*
 * Describes Garmin as a device type for the shared device framework, with internal name "garmin"
 * and display name "Garmin". Each other override returns null or false. The type therefore offers
 * no data parser, connector, task manager, address lookup or filter service UUID, and is never
 * matched to a Bluetooth device.
 */
package in.mpower.getactive.mapp.android.activity.device.nonble.garmin;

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

public class DeviceTypeGarmin extends DeviceType {

    public DeviceTypeGarmin() {
        _displayName = "Garmin";
        _name = "garmin";
    }

    @Override
    public String getAddressFromID(String id) {
        return null;
    }

    @Override
    public DeviceDataParser getDataParser() {
        return null;
    }

    @Override
    public String getDisplayName(BluetoothDevice btState) {
        return _displayName;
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
