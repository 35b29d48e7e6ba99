/*
 * Turns callback-based BLE GATT operations into blocking calls. Each method starts a read, write
 * or notification-enable through BLEGATTCharacteristicsHandler, then waits on a lock until the
 * callback object from getBLEGattCharacteristicsCallback stores a Response and calls notifyAll.
 * Read, write and descriptor results share _gattLock and single-slot fields, while notifications
 * are buffered in a list under _gattNotifyLock. The callback object must be registered with the
 * GATT layer and called on another thread; otherwise every blocking call ends in TIMEOUT.
 */
package in.mpower.getactive.mapp.android.activity.device.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import in.mpower.getactive.mapp.android.common.utils.GALogger;

import java.util.ArrayList;
import java.util.List;

public class SynchronousGattReadWrite {
    private static final String LOG_TAG = "BLE_GATT";

    private Object _gattLock = new Object();
    private Object _gattNotifyLock = new Object();

    private static final int DEFAULT_TIMEOUT = 15000;
    /**
     * Caps every wait in milliseconds, including a longer timeout asked for by a notification
     * strategy.
     */
    private static final int MAX_TIMEOUT = 15000;

    /**
     * Single slots: a callback fills one and the waiting method takes it and sets it back to null.
     */
    private Response _lastReadResponse = null;
    private Response _lastWriteResponse = null;
    private List<Response> _lastNotificationResponse = new ArrayList<Response>();

    private String _deviceAddress = null;
    private BLEGATTCharacteristicsHandler _gattCharHandler = null;

    public SynchronousGattReadWrite(String deviceAddress, BLEGATTCharacteristicsHandler gattHandler) {
        _deviceAddress = deviceAddress;
        _gattCharHandler = gattHandler;
    }

    public Response writeCharacteristics(String charUuidStr, byte[] data) {
        return writeCharacteristics(charUuidStr, data, true);
    }

    /**
     * Response codes: 1 means not connected or the write could not start, 2 means timeout, 0 means
     * a no-response write was queued; otherwise the code is the GATT status from the callback.
     */
    public synchronized Response writeCharacteristics(String charUuidStr, byte[] data, boolean expectResponse) {

        BLE_TASKS task = expectResponse ? BLE_TASKS.WRITE_CHARAC : BLE_TASKS.WRITE_CHARAC_NR;
        if (!_gattCharHandler.isDeviceConnected()) {
            return new Response(task, STATUS.DEVICE_NOT_CONNECTED, 1);
        }

        synchronized (_gattLock) {

            GALogger.debug(LOG_TAG, "syncgat writeCharacteristics Writing Characteristics for " + charUuidStr);
            // Clears any stale result, e.g. one from an earlier write that timed out, so it is not
            // returned as this write's answer.
            _lastWriteResponse = null;
            boolean ret = expectResponse ? _gattCharHandler.writeCharacteristic(_deviceAddress, charUuidStr, data)
                    : _gattCharHandler.writeCharacteristicNoResponse(_deviceAddress, charUuidStr, data);
            if (!ret) {
                return new Response(task, STATUS.FAIL, 1);
            }

            // A write without response returns success as soon as it is queued, without waiting
            // for a callback.
            if (!expectResponse) {
                return new Response(task, STATUS.SUCCESS, 0);
            }

            { // block for result
                // The loop recomputes the remaining time because notifyAll from a read or
                // descriptor callback, or a spurious wakeup, can end a wait early; e.g. woken
                // after 4000 ms with no write result, it waits another 11000 ms.
                long deadline = System.currentTimeMillis() + MAX_TIMEOUT;
                long remaining = MAX_TIMEOUT;
                while (_lastWriteResponse == null && remaining > 0) {
                    try {
                        _gattLock.wait(remaining);
                    } catch (InterruptedException e) {
                        // An interrupt ends the wait; if no result has arrived yet, the call
                        // reports TIMEOUT.
                        break;
                    }
                    remaining = deadline - System.currentTimeMillis();
                }
                if (_lastWriteResponse == null) {
                    GALogger.info(LOG_TAG, "writeCharacteristics timeout " + charUuidStr);
                    return new Response(task, STATUS.TIMEOUT, 2);
                }

                GALogger.debug(LOG_TAG, "syncgat writeCharacteristics Got Write Characteristics response for " + charUuidStr);
                Response resp = _lastWriteResponse;
                _lastWriteResponse = null;

                return resp;
            }
        }
    }

    public boolean setCharacteristicNotification(String serviceUuidStr, String charUuidStr, boolean enable) {
        return _gattCharHandler.setCharacteristicNotification(serviceUuidStr, charUuidStr, enable);
    }

    /**
     * Waits once for up to 5000 ms with no loop; any notifyAll on _gattLock ends the wait, and the
     * result is whatever _lastWriteResponse then holds.
     */
    public Response setCharacteristicNotificationWithResponse(String serviceUuidStr, String charUuidStr, boolean enable) {
        BLE_TASKS task = BLE_TASKS.WRITE_DESCR;
        if (!_gattCharHandler.isDeviceConnected()) {
            return new Response(task, STATUS.DEVICE_NOT_CONNECTED, 1);
        }

        synchronized (_gattLock) {

            boolean ret = _gattCharHandler.setCharacteristicNotification(serviceUuidStr, charUuidStr, enable);
            if (!ret) {
                return new Response(task, STATUS.FAIL, 1);
            }

            { // block for result
                try {
                    _gattLock.wait(5000);
                } catch (InterruptedException e) {
                }
                if (_lastWriteResponse == null) {
                    GALogger.warning(LOG_TAG, "Response time out for " + charUuidStr);
                    return new Response(task, STATUS.TIMEOUT, 2);//fail
                }

                GALogger.debug(LOG_TAG, "Got Descriptor write response for " + charUuidStr);
                Response resp = _lastWriteResponse;
                _lastWriteResponse = null;
                return resp;
            }
        }
    }

    /**
     * A single wait of up to MAX_TIMEOUT; an interrupt is printed and falls through to the null
     * check, which reports TIMEOUT.
     */
    public Response readCharacteristics(String charUuidStr) {
        BLE_TASKS task = BLE_TASKS.READ_CHARAC;
        if (!_gattCharHandler.isDeviceConnected()) {
            return new Response(task, STATUS.DEVICE_NOT_CONNECTED, 1);
        }

        synchronized (_gattLock) {

            boolean ret = _gattCharHandler.readCharacteristic(_deviceAddress, charUuidStr);
            if (!ret) {
                return new Response(task, STATUS.FAIL, 1);
            }


            { // block for result
                try {
                    _gattLock.wait(MAX_TIMEOUT);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (_lastReadResponse == null) {
                    GALogger.warning(LOG_TAG, "Response time out for " + charUuidStr);
                    return new Response(task, STATUS.TIMEOUT, 2);//fail
                }

                GALogger.debug(LOG_TAG, "Got Read Characteristics response for " + charUuidStr);
                Response resp = _lastReadResponse;
                _lastReadResponse = null;
                return resp;
            }
        }
    }

    /**
     * write a data to a characteristics and wait for notifications from the device.
     * It is the responsibility of EndOfNotifcationStrategy to decide when to stop waiting for
     * notifications. If it is null a CountNotificationStrategy is used
     * which ends after one notification or a timeout of 5 seconds.
     * <p>
     * Notifications accepted by the strategy are added to the returned list.
     */
    public synchronized List<Response> writeAndReadDataFromNotify(String charUuidStr, byte[] data,
                                                                  boolean expectWriteResponse, EndOfNotifcationStrategy endOfNotifcationStrategy) {

        // An empty list is returned when the device is not connected, the write fails, or no
        // notification arrives.
        List<Response> list = new ArrayList<Response>();
        BLE_TASKS readTask = BLE_TASKS.READ_CHARAC;
        if (!_gattCharHandler.isDeviceConnected()) {
            return list;
        }

        if (endOfNotifcationStrategy == null) {
            // Used when the caller passes no strategy: it stops after one notification or 5000 ms.
            endOfNotifcationStrategy = new CountNotificationStrategy(1, 5000L);
        }

        // init runs on every call, before getTimeout, including on a strategy supplied by the
        // caller.
        endOfNotifcationStrategy.init();
        // E.g. a strategy timeout of 30000 ms is cut to 15000 ms.
        long timeout = Math.min(endOfNotifcationStrategy.getTimeout(), MAX_TIMEOUT);

        GALogger.debug(LOG_TAG, "writeAndReadDataFromNotify: Writing Characteristics for %s, timeout=%d, data=%s",
                charUuidStr, timeout, BLEUtils.printIntArrayString(data));


        synchronized (_gattNotifyLock) {
            // Notifications that arrived while no call was waiting are dropped here, before the
            // write.
            _lastNotificationResponse.clear();
            boolean ret = true;


            // A null UUID skips the write, so the method only waits for notifications.
            if (charUuidStr != null) {
                ret = (expectWriteResponse ? _gattCharHandler.writeCharacteristic(_deviceAddress, charUuidStr, data)
                        : _gattCharHandler.writeCharacteristicNoResponse(_deviceAddress, charUuidStr, data));
            }

            if (ret) { // block for result
                while (!endOfNotifcationStrategy.isEnd() && timeout > 0) {
                    long beforeTime = System.currentTimeMillis();
                    try {

                        _gattNotifyLock.wait(timeout);
                    } catch (InterruptedException e) {
                        GALogger.debug(LOG_TAG, "writeAndReadDataFromNotify: InterruptedException " + charUuidStr);
                    }

                    // Elapsed time is subtracted after each wake; e.g. 5000 ms with a wake after
                    // 1200 ms leaves 3800 ms for the next pass.
                    timeout -= (System.currentTimeMillis() - beforeTime);
                    // Waking with an empty buffer means the wait timed out or was interrupted, so
                    // the method returns at once even if time remains.
                    if (_lastNotificationResponse.isEmpty()) {
                        return list;
                    }

                    // Each buffered notification is offered to the strategy and kept only if
                    // accepted; once the strategy ends, the rest are discarded by the clear below.
                    for (int i = 0; i < _lastNotificationResponse.size(); i++) {
                        Response res = _lastNotificationResponse.get(i);
                        if (endOfNotifcationStrategy.handleNewNotify(res)) {
                            list.add(res);
                        }

                        if (endOfNotifcationStrategy.isEnd()) {
                            break;
                        }
                    }

                    // Cleared so the next pass sees only notifications that arrive after this
                    // point.
                    _lastNotificationResponse.clear();
                }

            } else {
                GALogger.warning(LOG_TAG, "writeAndReadDataFromNotify:failed to write characteristics");
            }
        }

        GALogger.debug(LOG_TAG, "writeAndReadDataFromNotify: done, responseList.size()=%d", list.size());
        return list;
    }

    /**
     * This object must be registered with the GATT layer so the blocking methods above get woken.
     */
    public BLEGattCharacteristicsCallback getBLEGattCharacteristicsCallback() {
        return _gattCharCallback;
    }

    private BLEGattCharacteristicsCallback _gattCharCallback = new BLEGattCharacteristicsCallback() {
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            GALogger.debug(LOG_TAG, "Read Charaacetristics Response " + characteristic.getUuid().toString() + ", status=" + status);

            synchronized (_gattLock) {
                // GATT_SUCCESS maps to SUCCESS and any other status to FAIL; the raw status is
                // kept as the code.
                _lastReadResponse = new Response(BLE_TASKS.READ_CHARAC,
                        (status == BluetoothGatt.GATT_SUCCESS ? STATUS.SUCCESS : STATUS.FAIL), status, characteristic);
                _gattLock.notifyAll();
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            GALogger.debug(LOG_TAG, "Recieved Write Characetristics Response " + characteristic.getUuid().toString() + ", status=" + status);
            synchronized (_gattLock) {
                // Tagged WRITE_CHARAC whether or not the write expected a response.
                _lastWriteResponse = new Response(BLE_TASKS.WRITE_CHARAC,
                        (status == BluetoothGatt.GATT_SUCCESS ? STATUS.SUCCESS : STATUS.FAIL), status, characteristic);
                _gattLock.notifyAll();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            GALogger.debug(LOG_TAG, "Characetristics Changed " + characteristic.getUuid().toString() + " data "
                    + BLEUtils.printIntArrayString(characteristic.getValue() != null ? characteristic.getValue() : null));
            synchronized (_gattNotifyLock) {
                // Notifications are always recorded as SUCCESS with code 0 and appended, so
                // several can arrive between wakes.
                _lastNotificationResponse.add(new Response(BLE_TASKS.NOTIFY_CHARAC, STATUS.SUCCESS, 0, characteristic));
                _gattNotifyLock.notifyAll();
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            GALogger.debug(LOG_TAG, "onDescriptorWrite:" + descriptor.getCharacteristic().getUuid().toString() + ", status=" + status);
            synchronized (_gattLock) {
                // Shares the _lastWriteResponse slot with characteristic writes, carrying the
                // characteristic that owns the descriptor.
                _lastWriteResponse = new Response(BLE_TASKS.WRITE_DESCR,
                        (status == BluetoothGatt.GATT_SUCCESS ? STATUS.SUCCESS : STATUS.FAIL), status, descriptor.getCharacteristic());
                _gattLock.notifyAll();
            }
        }
    };

    public static class Response {
        public BLE_TASKS type = null;
        public STATUS status = null;
        public int code = -1;
        private BluetoothGattCharacteristic gattCharacteristics = null;
        private byte[] _characteristicsValue = null;

        public Response(BLE_TASKS type, STATUS status, int code, BluetoothGattCharacteristic gattCharacteristics) {
            this.type = type;
            this.status = status;
            this.code = code;
            this.gattCharacteristics = gattCharacteristics;
            if (this.gattCharacteristics != null) {
                // The value is read once, through getValue, when the Response is built.
                _characteristicsValue = this.gattCharacteristics.getValue();
            }
        }

        public Response(BLE_TASKS type, STATUS status, int code) {
            this(type, status, code, null);
        }

        public BluetoothGattCharacteristic getGATTCharacteristics() {
            return this.gattCharacteristics;
        }

        public byte[] getCharacteristicsValue() {
            return _characteristicsValue;
        }

        /**
         * Looks only at status; code is not checked.
         */
        public boolean isSuccess() {
            return STATUS.SUCCESS == status;
        }
    }
}
