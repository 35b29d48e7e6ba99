/*
 * Base for Bluetooth commands in the chain, supplying an empty GATT callback for subclasses to
 * extend.
 */
package in.mpower.getactive.mapp.android.activity.device.ble.commandchain;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import in.mpower.getactive.mapp.android.activity.device.ble.BLEGattCharacteristicsCallback;

/**
 * Adds no state to Command; without an override, run still completes at once with success.
 */
public class BLECommand<O> extends Command<O> {
    /**
     * Every callback method is a no-op, so subclasses override only the events they wait for and
     * any other event is ignored.
     */
    protected class BLECallback implements BLEGattCharacteristicsCallback {
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int result) {
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int result) {
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor characteristic, int result) {
        }
    }
}
