/*
 * Receives GATT results for characteristic writes and reads, characteristic changes and descriptor
 * writes. The methods take the same arguments as the like-named BluetoothGattCallback methods.
 * status is the GATT status of the finished operation, and onCharacteristicChanged has no status
 * because it reports a notification or indication.
 */
package in.mpower.getactive.mapp.android.activity.device.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

/***
 *  Interface that classes can use to specify that they are capable of handling GATT characteristic callbacks.
 */
public interface BLEGattCharacteristicsCallback {
    void onCharacteristicWrite(BluetoothGatt gatt,
                               BluetoothGattCharacteristic characteristic,
                               int status);

    void onCharacteristicRead(BluetoothGatt gatt,
                              BluetoothGattCharacteristic characteristic,
                              int status);

    void onCharacteristicChanged(BluetoothGatt gatt,
                                 BluetoothGattCharacteristic characteristic);

    void onDescriptorWrite(BluetoothGatt gatt,
                           BluetoothGattDescriptor descriptor,
                           int status);

}
