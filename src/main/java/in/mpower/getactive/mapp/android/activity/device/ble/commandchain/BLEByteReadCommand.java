/*
 * Reads one characteristic by UUID and, on GATT success, stores its raw byte value as the
 * command's data.
 */
package in.mpower.getactive.mapp.android.activity.device.ble.commandchain;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

public class BLEByteReadCommand  extends  BLEReadCommand<byte[]> {
    public BLEByteReadCommand(String charUuid) {
        super(charUuid);
    }

    @Override
    protected void parseCharateristics(BluetoothGattCharacteristic characteristic, int result, CommandStatus<byte[]> status) {
        // Any result other than GATT_SUCCESS becomes CODE_ERROR and leaves the data unset.
        _status.setCode((BluetoothGatt.GATT_SUCCESS == result) ? CommandStatus.CODE_SUCCESS : CommandStatus.CODE_ERROR);
        if (_status.isSuccess()) {
            _status.setData(characteristic.getValue());
        }
    }
}
