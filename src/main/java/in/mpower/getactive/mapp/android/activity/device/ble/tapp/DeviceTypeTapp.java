/*
 * Describes the Tapp device type: its capability flags, names, bonding requirement and data
 * parser. It recognises a Tapp from advertised service UUIDs and builds its Tapp-specific task
 * manager and connector. It also derives display names and turns a 16-character id into a
 * colon-separated address.
 */
package in.mpower.getactive.mapp.android.activity.device.ble.tapp;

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

/**
 * <code>DeviceTypeTapp</code> provides Tapp specific definitions and object factory.
 */
public class DeviceTypeTapp extends DeviceType {

  private DeviceDataParser _parser = null;

  public DeviceTypeTapp() {
    _devCap = new DeviceCapabilities(false, true, true, true, false, false, false);
    _name = "tapp";
    _displayName = "Tapp";
    _providerName = "GetActive";
    _bondingRequired = true;
    _parser = new TappDataParser();
  }

  /**
   * Matches when any advertised UUID equals the filterable service UUID. A null device or list
   * never matches.
   */
  @Override
  public boolean isMyType(BluetoothDevice device, List<ParcelUuid> serviceUuids) {
    if (device == null)
      return false;
    if (serviceUuids == null)
      return false;
    boolean found = false;
    for (ParcelUuid parcelUUID : serviceUuids) {
      if (getFilterableServiceUUID().equals(parcelUUID.getUuid())) {
        found = true;
      }
    }
    return found;
  }

  @Override
  public TaskManager createTaskManager(BLEDeviceManager deviceMgr) {
    return new TaskManagerTappImpl(deviceMgr);
  }

  @Override
  public DeviceConnector createDeviceConnector(Activity ownerContext, DeviceWrapper deviceWrapper) {
    return new DeviceConnectorTapp(ownerContext, deviceWrapper);
  }

  /**
   * Keeps everything from the first '-' onward, so "X-42" becomes "tapp-42". A missing name, no
   * '-', or a '-' as the last character gives the fixed fallback.
   */
  @Override
  public String getDisplayName(BluetoothDevice device) {
    if (device == null) {
      return "Unknown";
    }

    String deviceName = device.getName();
    if (deviceName == null) {
      // treating this as error scenario. As most of the BLE devices will
      // have deviceName. However handling this here by hardcoding.
      return "tapp-2710";
    }

    int index = deviceName.indexOf("-");

    if (index < 0 || index == deviceName.length() - 1) {
      return "tapp-2710";
    }
    return "tapp" + deviceName.substring(index);
  }

  @Override
  public DeviceDataParser getDataParser() {
    return _parser;
  }

  @Override
  public UUID getFilterableServiceUUID() {
    // 16b UUID "F000FFF0"
    return UUID.fromString("F000FFF0-0451-4000-B000-000000000000");
  }

  /**
   * Anything other than exactly 16 characters throws. Characters 6 to 9 are removed, and colons go
   * in at 2, 5, 8, 11 and 14 of the remaining 12, giving six pairs.
   */
  @Override
  public String getAddressFromID(String id) {
    if (id == null) {
      throw new UnsupportedOperationException();
    }
    if (id.length() != 16) {
      throw new UnsupportedOperationException();
    }
    StringBuilder address = new StringBuilder(id);
    address.delete(6, 6 + 4);

    for (int i = 0; i < 5; i++) {
      address.insert(2 + i * 3, ':');
    }
    return address.toString();
  }
}
