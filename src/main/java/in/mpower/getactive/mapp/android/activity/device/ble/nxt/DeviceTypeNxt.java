/*
 * Describes the NXT band to the BLE layer: what it can do, how to recognise it in a scan, and
 * which task manager, connector and parser to create for it. A scan result is claimed when its
 * advertised service UUIDs include the fixed ff20 service. The type also derives a display suffix
 * from the Bluetooth name and a colon-separated address from a 12-character device ID.
 */
package in.mpower.getactive.mapp.android.activity.device.ble.nxt;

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

public class DeviceTypeNxt extends DeviceType {
    private DeviceDataParser _parser = null;

    public DeviceTypeNxt() {
        // Base capability flags; alarms and message and call notifications are then switched on
        // one by one.
        _devCap = new DeviceCapabilities(true, false, true, false, false, true, true);
        _devCap.supportsAlarm = true;
        _devCap.supportsMsgNotif = true;
        _devCap.supportsCallNotif = true;
        _name = "next";
        _displayName = "";
        _providerName = "GetActive";
        // The band is used without Bluetooth bonding.
        _bondingRequired = false;
        // One parser per type instance, and getDataParser returns this same instance each time.
        _parser = new NxtDataParser();
    }

    @Override
    public boolean isMyType(BluetoothDevice device, List<ParcelUuid> serviceUUIDs) {
        if (device == null) {
            return false;
        }

        if (serviceUUIDs == null) {
            return false;
        }

        // The loop has no break, so the whole list is scanned; the result is true if any entry
        // matches.
        boolean retVal = false;

        for (ParcelUuid uuid : serviceUUIDs) {

            if (getFilterableServiceUUID().equals(uuid.getUuid())) {
                retVal = true;
            }
        }
        return retVal;
    }

    @Override
    public TaskManager createTaskManager(BLEDeviceManager devMgr) {
        return new TaskManagerNxtImpl(devMgr);
    }

    @Override
    public DeviceConnector createDeviceConnector(Activity act, DeviceWrapper devWrapper) {
        return new DeviceConnectorNxt(act, devWrapper);
    }

    @Override
    public String getDisplayName(BluetoothDevice device) {
        if (device == null) {
            return "Unknown";
        }
        // getName can return null when the device has no cached name.
        String name = device.getName();
        if (name == null) {
            return "";
        }

        int ix = name.indexOf("-");
        // No hyphen, or a hyphen as the last character, leaves no suffix to show.
        if (ix < 0 || ix == name.length() - 1) {
            return "";
        } else {
            // The tail runs from the first hyphen on, hyphen included: "Band-7F" gives ix 4 and
            // tail "-7F".
            return "" + name.substring(ix);
        }
    }

    @Override
    public DeviceDataParser getDataParser() {
        return _parser;
    }

    @Override
    public String getAddressFromID(String deviceID) {

        // Only a 12-character ID, six two-character pairs, is accepted; any other length or null
        // throws.
        if ((deviceID == null) || (deviceID.length() != 12)) {
            throw new UnsupportedOperationException();
        }

        StringBuilder stringBuilder = new StringBuilder();
        // Splits the ID into pairs joined by colons: "AABBCCDDEEFF" becomes "AA:BB:CC:DD:EE:FF".
        for (int i = 0; i < 6; i++) {
            stringBuilder.append(deviceID.substring(2 * i, 2 * (i + 1)));
            // The colon goes only between pairs, so none trails after the sixth.
            if (i < 5) {
                stringBuilder.append(":");
            }
        }
        return stringBuilder.toString();
    }

    @Override
    public UUID getFilterableServiceUUID() {
        // The service holding the band's write (ff21) and notify (ff22) characteristics.
        return UUID.fromString("0000ff20-0000-1000-8000-00805f9b34fb");
    }
}
