/*
 * Declares the device service's contract: Bluetooth adapter state and control, the two factories
 * that build device managers, sync triggering, registration of the active BLE device manager, and
 * callbacks for device info, add, switch and remove. Two set/get pairs hold a DeviceDetails and a
 * CheckDevRegResponse across the steps of registering a device. Callers look the service up by its
 * registered name rather than holding the implementing class.
 */
package in.mpower.getactive.mapp.android.activity.device;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import in.mpower.getactive.mapp.android.activity.device.ble.BLEDeviceManager;
import in.mpower.getactive.mapp.android.activity.device.ble.BLEDeviceManagerFactory;
import in.mpower.getactive.mapp.android.activity.device.ble.CheckDevRegResponse;
import in.mpower.getactive.mapp.android.activity.device.ble.DeviceDetails;
import in.mpower.getactive.mapp.android.activity.device.ble.DeviceManagerFactory;
import in.mpower.getactive.mapp.android.activity.device.ble.TRIGGER_SYNC_STATUS;
import in.mpower.getactive.mapp.android.common.profile.JDeviceInfo;

/**
 * The device service as the screens and device managers see it; registered with
 * CommunicationHandler as "DeviceServiceInterface".
 */
public interface DeviceServiceInterface {

    BluetoothAdapter getBluetoothAdapter();
    boolean isBLEAvailable();
    boolean isBLEEnabled();
    /**
     * The name suggests forceEnableBLE turns Bluetooth on without asking the user; its boolean
     * result is left to the implementation to define.
     */
    boolean forceEnableBLE();
    void restartBluetooth(long delay);

    BLEDeviceManagerFactory getBleDeviceManagerFactory();
    DeviceManagerFactory getDeviceManagerFactory();

    TRIGGER_SYNC_STATUS triggerDataSync();
    void doTaskManagerCustomUI(Context context);

    /**
     * registerDevice takes the manager, but unRegisterDevice names none, so callers cannot choose
     * which registration it drops.
     */
    void registerDevice(BLEDeviceManager bleDeviceManager);
    void unRegisterDevice();

    void onDeviceInfoFetched(String userId, String userName, JDeviceInfo deviceInfo);
    void onDeviceAdded(DeviceDetails deviceDetails);
    void onDeviceSwitched(DeviceDetails deviceDetails);
    void onDeviceRemoved();

    /**
     * These set/get pairs have no link to the device callbacks above; a caller reads back only
     * what another caller stored.
     */
    void setIntermediateDeviceDetailsObject(DeviceDetails deviceDetails);
    DeviceDetails getIntermediateDeviceDetailsObject();
    void setIntermediateCheckDevRegResponse(CheckDevRegResponse responseObj);
    CheckDevRegResponse getIntermediateCheckDevRegResponse();
}
