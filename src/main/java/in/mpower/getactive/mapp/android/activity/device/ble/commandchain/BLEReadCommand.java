/*
 * Reads a characteristic asynchronously. run registers a listener for the UUID and starts the
 * read. The listener parses the result through the subclass hook and reports to the chain.
 */
package in.mpower.getactive.mapp.android.activity.device.ble.commandchain;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

public abstract class BLEReadCommand<O> extends BLECommand<O> {
    protected BLECallback _bleCallback = null;
    protected String _charuuid;
    public BLEReadCommand(String charUuid) {
        _charuuid = charUuid;
        _bleCallback = new BLECallback() {
            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int result) {
                // The listener is dropped first, so later read events for this UUID no longer
                // reach this command.
                _deviceGatt.unRegisterListner(_charuuid);
                if (_status.getCode() != CommandStatus.CODE_NOTRUN) {
                    /* Status already set, ignore this callback */
                    return;
                }
                parseCharateristics(characteristic, result, _status);
                _commandChain.onComplete(BLEReadCommand.this);
            }
        };
    }

    @Override
    public void run(Command prevCommand) {
        _deviceGatt.registerListner(_charuuid, _bleCallback);
        // The listener is registered before the read starts so a fast callback is not missed; if
        // the read cannot start, the listener is removed and the command completes at once.
        if (!_deviceGatt.readCharacteristic(null, _charuuid)) {
            _deviceGatt.unRegisterListner(_charuuid);
            _status.setCode(_deviceGatt.isConnected() ? CommandStatus.CODE_DEVICE_NOT_CONNNECTED : CommandStatus.CODE_ERROR);
            _commandChain.onComplete(this);
        }
    }

    protected abstract void parseCharateristics(BluetoothGattCharacteristic characteristic, int result, CommandStatus<O> status);
}
