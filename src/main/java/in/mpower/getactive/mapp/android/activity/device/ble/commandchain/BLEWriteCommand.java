/*
 * Writes a value to a characteristic and completes either in the write callback or at once when no
 * response is requested.
 */
package in.mpower.getactive.mapp.android.activity.device.ble.commandchain;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

public class BLEWriteCommand extends BLECommand{
    protected BLECallback _bleCallback = null;
    protected final String _charuuid;
    protected final byte[] _value;
    protected final boolean _isWriteWithResponse;

    public BLEWriteCommand(String charUuid, byte[] value, boolean isWriteWithRsp) {
        _charuuid = charUuid;
        _value = value;
        _isWriteWithResponse = isWriteWithRsp;
        _bleCallback = new BLECallback() {
            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int result) {
                // Write callbacks arrive here only for writes with response, since run registers
                // the listener only in that mode.
                _deviceGatt.unRegisterListner(_charuuid);
                if (_status.getCode() != CommandStatus.CODE_NOTRUN) {
                    /* Status already set, ignore this callback */
                    return;
                }
                _status.setCode((BluetoothGatt.GATT_SUCCESS == result) ? CommandStatus.CODE_SUCCESS : CommandStatus.CODE_ERROR);
                _commandChain.onComplete(BLEWriteCommand.this);
            }
        };
    }

    @Override
    public void run(Command prevCommand) {
        boolean rc;
        // With response, the listener goes in before the write so its callback can complete the
        // command.
        if(_isWriteWithResponse) {
            _deviceGatt.registerListner(_charuuid, _bleCallback);
            rc = _deviceGatt.writeCharacteristic(null, _charuuid, _value);
        } else {
            rc = _deviceGatt.writeCharacteristicNoResponse(null, _charuuid, _value);
        }

        // Completes here when the write failed to start or no response will come. For example, a
        // no-response write that starts sets rc true and ends at once with CODE_SUCCESS, without
        // waiting for the device.
        if (rc == false || _isWriteWithResponse == false) {
            if (_isWriteWithResponse) {
                _deviceGatt.unRegisterListner(_charuuid);
            }
            _status.setCode((rc) ? CommandStatus.CODE_SUCCESS : _deviceGatt.isConnected() ? CommandStatus.CODE_DEVICE_NOT_CONNNECTED : CommandStatus.CODE_ERROR);
            _commandChain.onComplete(this);
        }
    }
}
