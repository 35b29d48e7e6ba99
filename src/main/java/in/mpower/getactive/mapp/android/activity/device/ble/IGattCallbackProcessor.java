/*
 * Adds GATT connection-state changes and discovered services to the characteristic callbacks it
 * inherits.
 */
package in.mpower.getactive.mapp.android.activity.device.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;

import java.util.List;

public interface IGattCallbackProcessor extends BLEGattCharacteristicsCallback {

    void onConnectionStateChange(BluetoothGatt gatt, int status, int newState);
    void  onServicesDiscovered(List<BluetoothGattService> discoveredServices);
}
