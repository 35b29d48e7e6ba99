/*
 * Runs device commands and scheduled syncs for a BLE device by posting them as runnables to a
 * single transaction thread pool, created by each task manager. doSystemDeviceCommand and
 * doUserDeviceCommand ask the subclass's getFlowFromType for a flow, wrap it in a FlowRunnable
 * with the command and a priority, and post it. When the pool runs that runnable, it sets the
 * command on the flow and then triggers the flow. scheduleDataSync posts a delayed SyncTask that
 * calls triggerSyncFlow unless it was disabled first. The GATT callbacks do nothing here so that
 * subclasses can override them, and close shuts the pool down.
 */
package in.mpower.getactive.mapp.android.activity.device.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import in.mpower.getactive.mapp.android.common.utils.GALogger;
import in.mpower.getactive.mapp.android.common.utils.ThreadPool;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public abstract class TaskManagerImplBase implements TaskManager {
    protected static String LOG_TAG = "TASKMANAGER_BASE";
    protected BLEDeviceManager _bleDeviceManager = null;
    protected DeviceDetails _device = null;
    protected boolean _continue = false;
    protected SyncTask _syncTask = null;
    protected ThreadPool _bleTxnThreadPool;

    public TaskManagerImplBase(BLEDeviceManager deviceManager) {
        GALogger.info(LOG_TAG, "Creating taskmanager");
        _bleDeviceManager = deviceManager;
        // The device details are read once, at construction, so later changes in the manager are
        // not picked up by this field.
        _device = _bleDeviceManager.getDeviceDetails();
        // Every flow runnable and sync task from this class is posted to this one pool.
        _bleTxnThreadPool = ThreadPool.create("BLE_TXN_TP", 1, false);
    }

    public void close() {
        GALogger.info(LOG_TAG, "Closing TaskManager");
        if (_bleTxnThreadPool != null) {
            _bleTxnThreadPool.shutdown(true);
        }
    }

    /**
     * This returns the same pool as getBLETXnThreadPool.
     */
    public ThreadPool getThreadPool() {
        return _bleTxnThreadPool;
    }

    public ThreadPool getBLETXnThreadPool() {
        return _bleTxnThreadPool;
    }

    public boolean doSystemDeviceCommand(FLOW_TYPE flowType, SYSTEM_DEVICE_COMMAND command) {
        // The subclass chooses the flow. If no flow exists for the type, nothing is posted and the
        // caller gets false.
        IFlow flow = getFlowFromType(flowType);
        if (flow == null) {
            return false;
        }

        // A true result only means the command was queued, not that it ran. System commands are
        // triggered with MEDIUM priority.
        _bleTxnThreadPool.postTask(new FlowRunnable(flow, command, TASK_PRIORITY.MEDIUM));
        return true;
    }

    public boolean doUserDeviceCommand(FLOW_TYPE flowType, USER_DEVICE_COMMAND command, Object data, UserDeviceCommandCallback callback) {
        IFlow flow = getFlowFromType(flowType);
        if (flow == null) {
            return false;
        }

        // User commands carry their data and callback into the flow and are triggered with HIGH
        // priority.
        _bleTxnThreadPool.postTask(new FlowRunnable(flow, command, data, callback, TASK_PRIORITY.HIGH));
        return true;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
    }

    @Override
    public void onServicesDiscovered(List<BluetoothGattService> services) {
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
    }

    protected void scheduleDataSync(long delayInMill, TASK_PRIORITY priority) {
        GALogger.info(LOG_TAG, "Scheduled Sync : Scheduling");
        // This replaces the stored reference with the new task. An earlier SyncTask that is still
        // queued is not disabled here, so it still runs when its delay ends unless disable was
        // called on it.
        _syncTask = new SyncTask(priority);
        _bleTxnThreadPool.postTaskDelayed(_syncTask, delayInMill);
    }

    /**
     * FlowRunnable responsible for executing sync flow
     */
    public static class FlowRunnable implements Runnable {

        /**
         * Only the fields for the command mode set by the chosen constructor are filled in. The
         * other command field stays null.
         */
        private Object _data;
        private DEVICE_COMMAND_MODE _commandMode = null;
        private USER_DEVICE_COMMAND _userCommand = null;
        private SYSTEM_DEVICE_COMMAND _sysCommand = null;
        private IFlow _flow = null;
        private UserDeviceCommandCallback _callback = null;
        private TASK_PRIORITY _priority;

        public FlowRunnable(IFlow flow, SYSTEM_DEVICE_COMMAND command, TASK_PRIORITY priority) {
            _flow = flow;
            _priority = priority;
            _commandMode = DEVICE_COMMAND_MODE.SYSTEM;
            _sysCommand = command;
        }

        public FlowRunnable(IFlow flow, USER_DEVICE_COMMAND command, Object data, UserDeviceCommandCallback callback, TASK_PRIORITY priority) {
            _flow = flow;
            _data = data;
            _callback = callback;
            _commandMode = DEVICE_COMMAND_MODE.USER;
            _userCommand = command;
            _priority = priority;

        }

        @Override
        public void run() {
            // The ternary logs the user or system command to match the mode, and "Unknown" only if
            // neither mode is set.
            GALogger.debug(LOG_TAG, String.format("Starting Task threadID=%s, commandMode=%s, command=%s", Thread.currentThread().getName(),
                    _commandMode.name(), (_commandMode == DEVICE_COMMAND_MODE.USER) ? _userCommand : (_commandMode == DEVICE_COMMAND_MODE.SYSTEM) ? _sysCommand : "Unknown"));
            // The command is set on the flow before trigger so the flow runs with it. The priority
            // passed to trigger is the one fixed when the runnable was built.
            if (_commandMode == DEVICE_COMMAND_MODE.USER) {
                _flow.setUserCommand(_userCommand, _data, _callback);
            } else if (_commandMode == DEVICE_COMMAND_MODE.SYSTEM) {
                _flow.setSystemCommand(_sysCommand);
            }
            _flow.trigger(_priority, null);
        }
    }

    /**
     * SyncTask scheduled for running.
     */
    public class SyncTask implements Runnable {

        /**
         * This is checked only when run executes, so disabling a task after it has started has no
         * effect on that run.
         */
        private boolean _enabled = true;
        /**
         * This holds the creation time as HH:mm:ss, for example "14:05:09", and is used only in
         * log lines.
         */
        private final String _dateString = getCreated();
        private TASK_PRIORITY _priority;

        public SyncTask(TASK_PRIORITY priority) {
            // A null priority becomes MEDIUM, so triggerSyncFlow never receives null from here.
            _priority = (priority == null) ? TASK_PRIORITY.MEDIUM : priority;

        }

        public void run() {
            GALogger.debug(LOG_TAG, "Running SyncTask. created=%s, enabled=%b", _dateString, _enabled);
            if (_enabled) {
                // This is an inner class, so the call goes to the owning task manager's
                // triggerSyncFlow.
                triggerSyncFlow(_priority);
            }
        }

        public void disable() {
            GALogger.debug(LOG_TAG, "Disabling SyncTask. created=%s", _dateString);
            // The task stays in the pool, and its later run only logs and returns.
            _enabled = false;
        }

        private String getCreated() {
            return new SimpleDateFormat("HH:mm:ss").format(new Date());
        }
    }

    protected abstract IFlow getFlowFromType(FLOW_TYPE flowType);

}
