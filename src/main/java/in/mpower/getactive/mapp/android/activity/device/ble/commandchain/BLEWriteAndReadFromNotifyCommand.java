/*
 * Writes a value to a characteristic, then collects its notifications until an end strategy says
 * the reply is complete. run registers one listener for the UUID and starts the write. A failed
 * write callback ends the command with an error, while a successful one does nothing and the
 * listener keeps waiting. Each notification is offered to the strategy and kept if accepted. Once
 * the strategy reports the end, the kept responses go to parseResponse and the chain is told.
 */
package in.mpower.getactive.mapp.android.activity.device.ble.commandchain;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import in.mpower.getactive.mapp.android.activity.device.ble.BLE_TASKS;
import in.mpower.getactive.mapp.android.activity.device.ble.EndOfNotifcationStrategy;
import in.mpower.getactive.mapp.android.activity.device.ble.STATUS;
import in.mpower.getactive.mapp.android.activity.device.ble.SynchronousGattReadWrite;

import java.util.ArrayList;
import java.util.List;

public abstract class BLEWriteAndReadFromNotifyCommand<O> extends BLECommand<O> {
    protected BLECallback _bleCallback = null;
    protected final String _charuuid;
    protected final byte[] _value;
    protected final boolean _isWriteWithResponse;

    protected EndOfNotifcationStrategy _endStrategy = null;
    /**
     * Accepted notifications in arrival order, handed to parseResponse at the end.
     */
    protected List<SynchronousGattReadWrite.Response> _responses = new ArrayList<>();

    public BLEWriteAndReadFromNotifyCommand(String charUuid, byte[] value, boolean isWriteWithRsp, EndOfNotifcationStrategy endStrategy) {
        _charuuid = charUuid;
        _value = value;
        _isWriteWithResponse = isWriteWithRsp;
        // The strategy is dereferenced on every notification, so it must not be null.
        _endStrategy = endStrategy;
        _bleCallback = new BLECallback() {
            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int result) {
                // Only a failed write is handled here; a successful write leaves the command
                // waiting for notifications.
                if (result != BluetoothGatt.GATT_SUCCESS) {
                    _deviceGatt.unRegisterListner(_charuuid);
                    _status.setCode(CommandStatus.CODE_ERROR);
                    _commandChain.onComplete(BLEWriteAndReadFromNotifyCommand.this);
                }
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic charac) {
                // Each notification is wrapped as a successful NOTIFY_CHARAC response with code 0.
                SynchronousGattReadWrite.Response response = new SynchronousGattReadWrite.Response(BLE_TASKS.NOTIFY_CHARAC
                        , STATUS.SUCCESS, 0, charac);
                if (_endStrategy.handleNewNotify(response))
                {
                    _responses.add(response);
                }

                // isEnd is checked after every notification, rejected ones included, so a rejected
                // notification can still end the command.
                if (_endStrategy.isEnd()) {
                    _deviceGatt.unRegisterListner(_charuuid);
                    parseResponse(_responses, _status);
                    _commandChain.onComplete(BLEWriteAndReadFromNotifyCommand.this);
                }
            }
        };
    }

    @Override
    public void run(Command prevCommand) {
        boolean rc;
        // _bleCallback is registered in both modes, as the notifications arrive through it.
        _deviceGatt.registerListner(_charuuid, _bleCallback);
        if(_isWriteWithResponse) {
            rc = _deviceGatt.writeCharacteristic(null, _charuuid, _value);
        } else {
            rc = _deviceGatt.writeCharacteristicNoResponse(null, _charuuid, _value);
        }

        // If the write cannot even start, the command ends immediately with no notifications
        // parsed.
        if( rc == false) {
            _deviceGatt.unRegisterListner(_charuuid);
            _status.setCode(_deviceGatt.isConnected() ? CommandStatus.CODE_DEVICE_NOT_CONNNECTED : CommandStatus.CODE_ERROR);
            _commandChain.onComplete(this);
        }
    }

    protected abstract void parseResponse(List<SynchronousGattReadWrite.Response> resp, CommandStatus<O> status);
}
