/*
 * Manages one BLE device connection. Its BluetoothGattCallback turns connect, discovery, read,
 * write and notification events into calls on the inner TaskManager. TaskManager chooses the next
 * GATT operation and posts it as a Message to the service's GATT worker handler, tagged with a
 * what code unique to this instance. Before any flow task runs, it completes a read-then-write
 * handshake on an authentication characteristic, and after that it asks the current flow (sync or
 * upgrade) for the next FlowResponse. A disconnect resets the handshake and the flow state, then
 * queues a new connect unless the manager is shut down or the adapter is off.
 */
package in.mpower.getactive.mapp.android.ble;

import static in.mpower.getactive.mapp.android.ble.BLEConstants.WORKER_KEY_CHARACTERISTIC;
import static in.mpower.getactive.mapp.android.ble.BLEConstants.WORKER_KEY_CHARACTERISTIC_DATA;
import static in.mpower.getactive.mapp.android.ble.BLEConstants.WORKER_KEY_DEVICE_ADDRESS;
import static in.mpower.getactive.mapp.android.ble.BLEConstants.WORKER_KEY_ENABLE_NOTIFY;
import static in.mpower.getactive.mapp.android.ble.BLEConstants.WORKER_KEY_FORCE_INET_POST;
import static in.mpower.getactive.mapp.android.ble.BLEConstants.WORKER_KEY_OUT_OF_SYNC;
import static in.mpower.getactive.mapp.android.ble.BLEConstants.WORKER_KEY_TASK_TYPE;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import in.mpower.getactive.mapp.android.ble.BLEConstants.TASK_TYPE;
import in.mpower.getactive.mapp.android.common.utils.json.DataException;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * To handle BLE events related to a particular connected device. Also will interact with task manager to enqueue GATT activities.
 *
 */
@SuppressLint("NewApi")
public class BLEDeviceManager {
    public static final int TASK_STATUS_SUCCESS = 1;

    public static final int TASK_STATUS_FAILED = 3;

    /**
     * Shared across all instances and starting at 61: each constructor calls incrementAndGet, so
     * the first manager gets 62, the next 63, and so on, keeping Message.what distinct per device.
     */
    private static AtomicInteger _what = new AtomicInteger(61);

    private Context _context = null;

    private String _deviceAddress;

    private BLEService _bleService = null;

    /**
     * Stamped by addConnectTask; isDeviceHung measures the 5-minute connect timeout from here.
     */
    private long _connectInitiateTime;

    private boolean _isDeviceConnected = false;

    private boolean _isShutdown = false;

    /**
     * Set by the first TaskManager.getNextTask and cleared by handleDisconnect; while it is false
     * after a connect, isDeviceHung can report a hang.
     */
    private boolean _isFlowInitiated = false;

    /**
     * -1 means no task has been chosen yet, which disables the 30-minute idle rule in
     * isDeviceHung.
     */
    private long _lastTaskExecutionTime = -1L;

    private BluetoothGatt _deviceGatt = null;

    private Message _lastPostedMessage = null;

    private Map<String, BluetoothGattService> _services = new ConcurrentHashMap<String, BluetoothGattService>();

    /**
     * Keys are upper-cased UUID strings (see onServicesDiscovered), so lookups must use upper
     * case.
     */
    private Map<String, BluetoothGattCharacteristic> _characteristics = new ConcurrentHashMap<String, BluetoothGattCharacteristic>();

    private AtomicInteger _bleConnectionStatus = new AtomicInteger(BLEConstants.BLE_NOT_CONNECTED);

    private AtomicBoolean _isOutOfSync = new AtomicBoolean(false);

    /**
     * The start and end of the mismatch range stay -1 until setOutOfSync; TaskManager copies them
     * into the sync flow when it switches that flow to OUT_OF_SYNC.
     */
    private AtomicInteger _outOfSyncStartSequence = new AtomicInteger(-1);

    private AtomicInteger _outOfSyncEndSequence = new AtomicInteger(-1);

    private String _serverDeviceId = null;

    private int _deviceMessageCode = 0;

    TaskManager _taskManager;

    BLEDeviceManager(Context p_applicationContext, String p_deviceAddress, BLEService p_bleService, String p_serverDeviceId) throws DataException{
        this._context = p_applicationContext;
        this._deviceAddress = p_deviceAddress;
        this._serverDeviceId = p_serverDeviceId;
        this._bleService = p_bleService;
        this._taskManager = new TaskManager();
        // Gives this instance its own what code from the shared counter.
        _deviceMessageCode = _what.incrementAndGet();
        initialize();
    };

    private void initialize() throws DataException{

    }

    public String getDeviceAddress()
    {
        return _deviceAddress;
    }

    public String getServerDeviceId()
    {
        return _serverDeviceId;
    }

    public BluetoothGattCallback getBLECallbackInstance()
    {
        return _gattCallback;
    }

    public void setBluetoothGatt(BluetoothGatt p_deviceGatt)
    {
        this._deviceGatt = p_deviceGatt;
    }

    public BluetoothGatt getDeviceGatt()
    {
        return this._deviceGatt;
    }

    public void setBleConnectionStatus(int p_status)
    {
        this._bleConnectionStatus.set(p_status);
    }

    /**
     * The lookup is an exact map match against upper-cased keys, so a lower-case UUID returns
     * null.
     */
    public BluetoothGattCharacteristic getCharacteristicForUuid(String uuid)
    {
        return this._characteristics.get(uuid);
    }

    public boolean isDeviceConnected()
    {
        return this._isDeviceConnected;
    }

    public boolean isOutOfSync()
    {
        return this._isOutOfSync.get();
    }

    /**
     * Only records the range and raises the flag. The sync flow is not changed here; TaskManager
     * applies the range the next time it picks a task and finds the sync flow IN_SYNC.
     */
    public void setOutOfSync(int p_startIndex, int p_endIndex)
    {
        this._outOfSyncStartSequence.set(p_startIndex);
        this._outOfSyncEndSequence.set(p_endIndex);
        this._isOutOfSync.set(true);
    }

    /**
     * Clears the flag and pushes the sync flow straight back to IN_SYNC with no range.
     */
    public void setInSync()
    {
        this._isOutOfSync.set(false);
        this._taskManager._syncFlow.setOutOfSyncFlowStatus(BLEConstants.IN_SYNC, -1, -1);
    }

    /**
     * Records the start time for the hang check, then posts a CONNECT task at once, with no UUID
     * or data.
     */
    public void addConnectTask()
    {
        _connectInitiateTime = System.currentTimeMillis();
        sendTaskMessage(TASK_TYPE.CONNECT, null, null, 0);
    }

    /**
     * Builds the worker message. what is this device's code, and the bundle holds the address, the
     * task name and three flags. The UUID is added only if non-null, and the write data only when
     * a UUID is also given, so data without a UUID is dropped. Returns the handler's send result.
     */
    private boolean sendTaskMessage(TASK_TYPE p_task, String p_uuid, byte[] p_writeData, long p_delayMillis, boolean p_outOfSync, boolean p_force, boolean p_enableNotify)
    {
        Message msg = new Message();

        msg.what = this._deviceMessageCode;
        Bundle data = new Bundle();
        data.putString(WORKER_KEY_DEVICE_ADDRESS, _deviceAddress);
        data.putString(WORKER_KEY_TASK_TYPE, p_task.name());
        if(p_uuid != null)
        {
            data.putString(WORKER_KEY_CHARACTERISTIC, p_uuid);
            if(p_writeData != null)
            {
                data.putByteArray(WORKER_KEY_CHARACTERISTIC_DATA, p_writeData);
            }
        }

        data.putBoolean(WORKER_KEY_OUT_OF_SYNC, p_outOfSync);
        data.putBoolean(WORKER_KEY_FORCE_INET_POST, p_force);
        data.putBoolean(WORKER_KEY_ENABLE_NOTIFY, p_enableNotify);
        msg.setData(data);
        _lastPostedMessage = msg;

        // A delay of zero or below is posted immediately rather than delayed.
        if(p_delayMillis > 0)
        {
            return _bleService.getGattWorkerHandler().sendMessageDelayed(msg, p_delayMillis);
        }
        else
        {
            return _bleService.getGattWorkerHandler().sendMessage(msg);
        }
    }

    /**
     * Shorthand that sends all three flags as false, including enableNotify, unlike FlowResponse
     * whose default is true.
     */
    private boolean sendTaskMessage(TASK_TYPE p_task, String p_uuid, byte[] p_writeData, long p_delayMillis)
    {
        return sendTaskMessage(p_task, p_uuid, p_writeData, p_delayMillis, false, false, false);
    }

    private class StatusUpdateBroadcastReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent)
        {

        }
    }

    /**
     * Runs on the Bluetooth callback thread and feeds every GATT result into the TaskManager.
     */
    public BluetoothGattCallback _gattCallback = new BluetoothGattCallback(){

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
        {
            if(newState == BluetoothGatt.STATE_CONNECTED)
            {
                // On success it marks the device connected and starts service discovery; no task
                // runs until onServicesDiscovered. This relies on setBluetoothGatt having stored
                // the gatt first.
                if(status == BluetoothGatt.GATT_SUCCESS)
                {
                    _bleConnectionStatus.set(BLEConstants.BLE_CONNECTED);
                    _deviceGatt.discoverServices();
                    _isDeviceConnected = true;
                }
                else
                {
                    if(_deviceGatt != null)
                    {
                        /**
                         * Close the failed GATT before retrying the connection
                         */
                        _deviceGatt.close();
                        _deviceGatt = null;
                    }
                    // A failed connect is retried at once by queuing another CONNECT task.
                    addConnectTask();
                }

            }
            else if(newState == BluetoothGatt.STATE_DISCONNECTED)
            {
                _bleConnectionStatus.set(BLEConstants.BLE_NOT_CONNECTED);
                _isDeviceConnected = false;
                // After shutdown, a disconnect only updates the status; shutdown itself closes the
                // GATT.
                if(!_isShutdown)
                {
                    // Resets the TaskManager before dropping the GATT, so the next connection
                    // starts the authentication handshake again.
                    _taskManager.handleDisconnect();
                    gatt.close();
                    _deviceGatt = null;
                    // When the adapter is disabled, the device is deregistered from the service
                    // instead of reconnecting.
                    if(!_bleService.getBluetoothAdapter().isEnabled()){
                        //throw this away if Bluetooth is already shutdown
                        _bleService.deregisterDevice(_deviceAddress);
                    }
                    else
                    {
                        addConnectTask();
                    }
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status)
        {
            if(status == BluetoothGatt.GATT_SUCCESS)
            {
                List<BluetoothGattService> services = gatt.getServices();
                BluetoothGattService gattService;
                List<BluetoothGattCharacteristic> characteristics;
                BluetoothGattCharacteristic gattCharacteristic;
                // With no services, it returns without calling getNextTask, so no flow starts on
                // this connection.
                if(services == null || services.size() == 0)
                {
                    return;
                }
                for (Iterator<BluetoothGattService> serviceIterator = services.iterator(); serviceIterator.hasNext();) {
                    gattService = serviceIterator.next();
                    _services.put(gattService.getUuid().toString(), gattService);
                    characteristics = gattService.getCharacteristics();
                    for (Iterator<BluetoothGattCharacteristic> characterIterator = characteristics.iterator(); characterIterator.hasNext();) {
                        gattCharacteristic = characterIterator.next();
                        // Keys are upper-cased so getCharacteristicForUuid and the TaskManager
                        // compare consistently.
                        _characteristics.put(gattCharacteristic.getUuid().toString().toUpperCase(), gattCharacteristic);
                    }
                }
                // The first pass gets a null characteristic with success, which is what makes the
                // handshake send its initial read.
                _taskManager.getNextTask(null, BLEDeviceManager.TASK_STATUS_SUCCESS);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

            if(status == BluetoothGatt.GATT_SUCCESS)
            {
                // On success the characteristic is passed on, so TaskManager can check its UUID
                // and value; on failure it passes null with TASK_STATUS_FAILED.
                _taskManager.getNextTask(characteristic, BLEDeviceManager.TASK_STATUS_SUCCESS);
            }
            else
            {
                _taskManager.getNextTask(null, BLEDeviceManager.TASK_STATUS_FAILED);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Notifications do not advance the task chain directly; handleNotification decides
            // whether to start a pass.
            _taskManager.handleNotification(characteristic);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if(status == BluetoothGatt.GATT_SUCCESS)
            {
                _taskManager.getNextTask(characteristic, BLEDeviceManager.TASK_STATUS_SUCCESS);
            }
            else
            {
                _taskManager.getNextTask(null, BLEDeviceManager.TASK_STATUS_FAILED);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt,
                                      BluetoothGattDescriptor descriptor, int status) {
        }

        ;
    };

    /**
     * Lets the caller report a task that failed outside a GATT callback, with the same effect as a
     * failed read or write.
     */
    public void handleTaskFailed()
    {
        _taskManager.getNextTask(null, BLEDeviceManager.TASK_STATUS_FAILED);
    }

    /**
     * Used for writes that get no response from the device, advancing the chain as though the
     * write succeeded.
     */
    public void noResponseProceed(BluetoothGattCharacteristic p_lastCharacteristic)
    {
        _taskManager.getNextTask(p_lastCharacteristic, BLEDeviceManager.TASK_STATUS_SUCCESS);
    }

    public void noResponseProceed()
    {
        noResponseProceed(null);
    }

    /**
     * The shutdown flag is set before disconnecting so the disconnect callback does not queue a
     * reconnect; close then releases and nulls the GATT.
     */
    public void shutdown()
    {
        this._isShutdown = true;
        if(this._deviceGatt != null)
        {
            this._deviceGatt.disconnect();
        }
        close();
    }

    public void close()
    {
        if(this._deviceGatt != null)
        {
            this._deviceGatt.close();
            this._deviceGatt = null;
        }
    }

    public boolean isShutdown()
    {
        return this._isShutdown;
    }

    public boolean isDeviceHung()
    {
        // Hung if 300000 ms (5 minutes) have passed since the connect was queued and no task has
        // run. For example, a connect queued 6 minutes ago with no services discovered returns
        // true.
        if(((System.currentTimeMillis() - this._connectInitiateTime) > (5 * 60 * 1000)) && !this._isFlowInitiated)
        {
            return true;
        }
        else if(this._lastTaskExecutionTime != -1L && (System.currentTimeMillis() - this._lastTaskExecutionTime) > (30 * 60 * 1000) && this._isDeviceConnected)
        {
            return true;
        }

        return false;
    }


    /**
     * Manages the task being sent to the GATT server and what the next response should be in case of push notifications or response after writing data
     */
    private class TaskManager{

        /**
         * The handshake moves from NOT_INITIATED to READ (read sent), then to WRITE (value written
         * back), then to AUTHENTICATICATED.
         */
        private static final int AUTHENTICATION_NOT_INITIATED = 0;

        private static final int AUTHENTICATION_READ = 1;

        private static final int AUTHENTICATION_WRITE = 2;

        private static final int AUTHENTICATICATED = 3;

        /**
         * True while a posted task is awaiting its result; cleared when the flow has nothing to
         * send, and checked by handleNotification before starting a new pass.
         */
        private boolean _isFlowInProgess = false;

        IFlow _currentFlow;

        SyncFlow _syncFlow = new SyncFlow(_context, _deviceAddress);

        UpgradeFlow _upgradeFlow = new UpgradeFlow(_context);

        /**
         * When true, the next idle pick switches once to the upgrade flow, and the flag is then
         * cleared.
         */
        boolean _isUpgradePending = false;

        int _isAuthenticated = AUTHENTICATION_NOT_INITIATED;

        public boolean isFlowInProgress()
        {
            return _isFlowInProgess;
        }

        /**
         * Called after every GATT result. It stamps the activity time, runs the handshake until it
         * is done, then asks the current flow for the next FlowResponse and posts it. If the flow
         * returns nothing, it may switch to another flow or mark the flow idle.
         */
        public void getNextTask(BluetoothGattCharacteristic p_charac, int p_lastTaskStatus)
        {
            if(!_isFlowInitiated)
            {
                _isFlowInitiated = true;
            }

            _lastTaskExecutionTime = System.currentTimeMillis();

            // While disconnected, a call only updates the timestamps.
            if(_isDeviceConnected)
            {
                // Only at an idle point with a flow already chosen: either switch to a pending
                // upgrade, or move an IN_SYNC sync flow to OUT_OF_SYNC with the recorded range.
                if(!_isFlowInProgess && _currentFlow != null)
                {
                    if(_isUpgradePending)
                    {
                        _currentFlow = _upgradeFlow;
                        _isUpgradePending = false;
                    }
                    else if(_isOutOfSync.get())
                    {
                        if(_syncFlow.getOutOfSyncFlowStatus() == BLEConstants.IN_SYNC)
                        {
                            _syncFlow.setOutOfSyncFlowStatus(BLEConstants.OUT_OF_SYNC, _outOfSyncStartSequence.get(), _outOfSyncEndSequence.get());
                        }
                    }
                }

                // Marked before the handshake, so a sync-up notification arriving meanwhile does
                // not start a second pass.
                _isFlowInProgess = true;

                if(p_charac != null)
                {
                    BLEUtils.printByteArray(p_charac.getValue());
                }

                if(this._isAuthenticated != AUTHENTICATICATED)
                {
                    // While this returns false, the handshake has posted its own task or ignored
                    // the event, so the flow is not asked.
                    boolean proceed = getAuthenticationTask(p_charac, p_lastTaskStatus);

                    if(!proceed)
                    {
                        return;
                    }
                }

                // The first flow after authentication is always the sync flow.
                if(_currentFlow == null)
                {
                    _currentFlow = _syncFlow;
                }

                boolean sendMessage = true;

                FlowResponse nextTask = _currentFlow.getNextTask(p_charac, p_lastTaskStatus);

                // A null response means the current flow has no more work; the branches below
                // decide whether another flow takes over.
                if(nextTask == null)
                {
                    sendMessage = false;
                    // When an upgrade finishes, it returns to the sync flow, applies any pending
                    // out-of-sync range, and asks the sync flow to start fresh with status -1.
                    if(_currentFlow.getFlowType() == BLEConstants.FLOW_TYPE.UPGRADE)
                    {
                        this._isUpgradePending = false;
                        this._currentFlow = _syncFlow;
                        if(_isOutOfSync.get())
                        {
                            if(_syncFlow.getOutOfSyncFlowStatus() == BLEConstants.IN_SYNC)
                            {
                                _syncFlow.setOutOfSyncFlowStatus(BLEConstants.OUT_OF_SYNC, _outOfSyncStartSequence.get(), _outOfSyncEndSequence.get());
                            }
                        }
                        nextTask = _currentFlow.getNextTask(null, -1);
                        sendMessage = true;
                    }
                    else if(this._isUpgradePending)
                    {
                        this._currentFlow = _upgradeFlow;
                        this._isUpgradePending = false;
                        nextTask = _currentFlow.getNextTask(null, -1);
                        if(nextTask != null)
                        {
                            sendMessage = true;
                        }
                    }
                    else if(_isOutOfSync.get())
                    {
                        if(_syncFlow.getOutOfSyncFlowStatus() == BLEConstants.IN_SYNC)
                        {
                            _syncFlow.setOutOfSyncFlowStatus(BLEConstants.OUT_OF_SYNC, _outOfSyncStartSequence.get(), _outOfSyncEndSequence.get());
                            nextTask = _currentFlow.getNextTask(null, BLEDeviceManager.TASK_STATUS_SUCCESS);
                            sendMessage = true;
                        }
                    }
                }

                if(sendMessage)
                {
                    // Every FlowResponse field is carried into the worker message, including the
                    // delay and the three flags.
                    sendTaskMessage(nextTask._task, nextTask._characUuid, nextTask._writeData, nextTask._taskDelayMillis, nextTask._isOutOfSync, nextTask._isOutOfSyncForced, nextTask._enableNotify);
                }
                else
                {
                    _isFlowInProgess = false;
                }
            }

        }

        /**
         * Only notifications from one specific characteristic are handled, and at least 3 bytes
         * are required. Bytes 0 and 1 form a little-endian id (0x34, 0x12 gives 0x1234), and byte
         * 2 shifted left by 4 gives the offset (0x03 gives 48).
         */
        public void handleNotification(BluetoothGattCharacteristic characteristic) {
            if("F000FFF3-0451-4000-B000-000000000000".equalsIgnoreCase(characteristic.getUuid().toString()))
            {
                byte[] data = characteristic.getValue();
                if(data == null)
                {
                    return;
                }

                if(data.length < 3)
                {
                    return;
                }

                int notificationId = (((int)data[1] & 0xFF) << 8) | ((int)data[0] & 0xFF);
                int offset;
                offset = (((int)data[2] & 0xFF) << 4);

                switch(notificationId)
                {

                    case BLEUuids.NV_PERIODIC_BATTERY:
                        // Battery notifications need 6 bytes: level status, power status and level
                        // are read from bytes 3 to 5.
                        if(data.length < 6)
                        {
                            break;
                        }
                        byte levelStatus = data[3];
                        byte powerStatus = data[4];
                        int batteryLevel = data[5];
                        break;

                    case BLEUuids.NV_PERIODIC_DATA_SYNCUP:
                        // Sync-up notifications need 5 bytes, with bytes 3 and 4 read as a
                        // little-endian voltage. A new pass starts only if no task is in flight.
                        if(data.length < 5)
                        {
                            break;
                        }
                        int voltage = (((int)data[4] & 0x0FF) << 8) | ((int)data[3] & 0x0FF);

                        if(!isFlowInProgress())
                        {
                            getNextTask(null, TASK_STATUS_SUCCESS);
                        }
                        break;
                }

            }
        }

        /**
         * Called on disconnect. It lets both flows reset, forces the handshake to run again, and
         * clears the outer initiated flag so the hang check watches the next connect.
         */
        public void handleDisconnect()
        {
            //Handle flow side effects similar to upgrade in progress
            this._syncFlow.handleDisconnect();
            this._upgradeFlow.handleDisconnect();
            this._isAuthenticated = AUTHENTICATION_NOT_INITIATED;
            this._isFlowInProgess = false;
            _isFlowInitiated = false;
        }

        /**
         * Runs the read/write handshake on the authentication characteristic.
         *
         * @return true once the device is authenticated and the flow may proceed
         */
        private boolean getAuthenticationTask(BluetoothGattCharacteristic p_charac, int p_lastTaskStatus)
        {
            // Returns true only on the call that completes the handshake; every other path posts a
            // task or ignores the event and returns false.
            boolean proceed = false;
            if(this._isAuthenticated == AUTHENTICATION_NOT_INITIATED)
            {
                // In the initial state, only a null characteristic (as sent after discovery)
                // starts the read; a stray result with a characteristic is ignored.
                if(p_charac != null)
                {
                    return proceed;
                }
                sendTaskMessage(TASK_TYPE.READ_CHARAC, "F000FC01-0451-4000-B000-000000000000", null, 0);
                this._isAuthenticated = AUTHENTICATION_READ;
                return proceed;
            }
            else if(this._isAuthenticated == AUTHENTICATION_READ)
            {
                // Ignores results for other characteristics, and a null with success such as a
                // notification-triggered pass. It acts on the matching read, or on a failure
                // reported as null.
                if(p_charac != null ? !"F000FC01-0451-4000-B000-000000000000".equalsIgnoreCase(p_charac.getUuid().toString()) : p_lastTaskStatus == BLEDeviceManager.TASK_STATUS_SUCCESS)
                {
                    return proceed;
                }
                else
                {
                    if(p_lastTaskStatus == BLEDeviceManager.TASK_STATUS_SUCCESS)
                    {
                        // The value just read is written back unchanged to the same
                        // characteristic.
                        sendTaskMessage(TASK_TYPE.WRITE_CHARAC, "F000FC01-0451-4000-B000-000000000000", p_charac.getValue(), 0);
                        this._isAuthenticated = AUTHENTICATION_WRITE;
                    }
                    else
                    {
                        // A failed read is retried after BLE_TASK_RETRY_MILLIS, and the state
                        // stays READ.
                        sendTaskMessage(TASK_TYPE.READ_CHARAC, "F000FC01-0451-4000-B000-000000000000", null, BLEConstants.BLE_TASK_RETRY_MILLIS);
                    }
                    return proceed;
                }
            }
            else
            {
                // The same filter as the read state, but now applied to the write result.
                if(p_charac != null ? !"F000FC01-0451-4000-B000-000000000000".equalsIgnoreCase(p_charac.getUuid().toString()) : p_lastTaskStatus == BLEDeviceManager.TASK_STATUS_SUCCESS)
                {
                    return proceed;
                }
                else
                {
                    if(p_lastTaskStatus == BLEDeviceManager.TASK_STATUS_SUCCESS)
                    {
                        // A successful write completes the handshake, and the flow is asked for a
                        // task in this same call.
                        this._isAuthenticated = AUTHENTICATICATED;
                        proceed = true;
                        return proceed;
                    }
                    else
                    {
                        // A failed write restarts the handshake with a delayed read and falls back
                        // to the READ state.
                        sendTaskMessage(TASK_TYPE.READ_CHARAC, "F000FC01-0451-4000-B000-000000000000", null, BLEConstants.BLE_TASK_RETRY_MILLIS);
                        this._isAuthenticated = AUTHENTICATION_READ;
                        return proceed;
                    }
                }
            }
        }
    }

    /**
     * Describes one task a flow wants posted; getNextTask passes every field to sendTaskMessage. A
     * _taskDelayMillis of 0 posts immediately, and _enableNotify defaults to true.
     */
    public static class FlowResponse
    {
        public TASK_TYPE _task;

        public String _characUuid;

        public byte[] _writeData;

        public long _taskDelayMillis;

        public boolean _isOutOfSync = false;

        public boolean _isOutOfSyncForced = false;

        public boolean _enableNotify = true;
    }

}
