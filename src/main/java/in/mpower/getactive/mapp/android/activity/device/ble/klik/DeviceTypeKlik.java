/*
 * Describes the Klik device type: what it can do, how to recognise it in a Bluetooth scan, and
 * which task manager, connector and parser go with it. A device is recognised only when its
 * advertised services include one fixed service UUID. It also turns device addresses into a short
 * display name and rebuilds a colon-separated address from a 12-character ID.
 */
package in.mpower.getactive.mapp.android.activity.device.ble.klik;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.os.ParcelUuid;

import in.mpower.getactive.mapp.android.activity.device.ble.BLEDeviceManager;
import in.mpower.getactive.mapp.android.activity.device.ble.DeviceCapabilities;
import in.mpower.getactive.mapp.android.activity.device.ble.DeviceConnector;
import in.mpower.getactive.mapp.android.activity.device.ble.DeviceDataParser;
import in.mpower.getactive.mapp.android.activity.device.ble.DeviceType;
import in.mpower.getactive.mapp.android.activity.device.ble.DeviceWrapper;
import in.mpower.getactive.mapp.android.activity.device.ble.TaskManager;

import java.util.List;
import java.util.UUID;

public class DeviceTypeKlik extends DeviceType {

    private DeviceDataParser _parser = null;

    public DeviceTypeKlik() {
        // The eight positional flags are set here; the three fields below are then assigned
        // explicitly.
        _devCap = new DeviceCapabilities(true, false, true, false, false, true, true, true);
        _devCap.supportsAlarm = true;
        _devCap.supportsMsgNotif = false;
        _devCap.supportsCallNotif = true;
        _name = "klik";
        _displayName = "Klik";
        _providerName = "GetActive";
        _bondingRequired = false;
        // A single parser is created per type instance and handed out by every getDataParser()
        // call.
        _parser = new KlikDataParser();
    }

    @Override
    public boolean isMyType(BluetoothDevice device, List<ParcelUuid> advertisedUuids) {
        // The loop checks every advertised UUID without stopping early; any one match makes the
        // result true.
        boolean hasService = false;

        if(device == null) return false;

        // With no advertised service list the device cannot be matched, so it is rejected rather
        // than assumed.
        if(advertisedUuids == null) return false;

        UUID serviceUUID = getFilterableServiceUUID();
        for(ParcelUuid uuid : advertisedUuids) {
            if(serviceUUID.equals(uuid.getUuid())) hasService = true;
        }
        return hasService;
    }

    @Override
    public TaskManager createTaskManager(BLEDeviceManager btManager) {
        return new TaskManagerKlikImpl(btManager);
    }

    @Override
    public DeviceConnector createDeviceConnector(Activity activity, DeviceWrapper wrapper) {
        return new DeviceConnectorKlik(activity, wrapper);
    }

    @Override
    public String getDisplayName(BluetoothDevice device) {
        if(device == null)
            return "Unknown";
        // Takes the first five characters of the address, i.e. two hex pairs and a colon, then
        // drops the colon; for example "AB:CD:EF:12:34:56" gives "Klik-ABCD".
        return "Klik-" + device.getAddress().substring(0, 5).replace(":", "");
    }

    @Override
    public DeviceDataParser getDataParser() {
        return _parser;
    }

    @Override
    public String getAddressFromID(String id) {
        // Only a 12-character ID is accepted; anything else, null included, throws.
        if (id == null || id.length() != 12) {
            throw new UnsupportedOperationException();
        }

        StringBuilder sb = new StringBuilder();
        // Splits the ID into six two-character pairs joined by colons; for example "AABBCCDDEEFF"
        // becomes "AA:BB:CC:DD:EE:FF".
        for(int i = 0; i < 6; i++) {
            sb.append(id.substring(i*2, (i+1)*2));
            if(i < 5) {
                sb.append(":");
            }
        }
        return sb.toString();
    }

    @Override
    public UUID getFilterableServiceUUID() {
        // The same UUID is used by isMyType for scan filtering.
        return UUID.fromString("00000af0-0000-1000-8000-00805f9b34fb");
    }
}
