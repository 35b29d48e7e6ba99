/*
 * Runs a GFit data sync flow through the device-manager task interface and repeats it on a timer
 * through the shared thread pool. triggerSyncFlow disables any pending SyncTask and posts a
 * FlowRunnable, which sets the data-sync command on the GFitSyncFlow and triggers it.
 * onFlowComplete then posts the next SyncTask: 30 seconds after the first success, 15 minutes in
 * every other case. The Bluetooth GATT callbacks do nothing. The manager also keeps a switch data
 * frame and a flag set when a sync ends SUSPENDED, and doCustomUI reads that flag to restart
 * authorization.
 */
package in.mpower.getactive.mapp.android.activity.device.nonble.googlefit;

import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import in.mpower.getactive.mapp.android.activity.device.ble.DEVICE_COMMAND_MODE;
import in.mpower.getactive.mapp.android.activity.device.ble.DeviceDetails;
import in.mpower.getactive.mapp.android.activity.device.ble.DeviceManager;
import in.mpower.getactive.mapp.android.activity.device.ble.FLOW_TYPE;
import in.mpower.getactive.mapp.android.activity.device.ble.IFlow;
import in.mpower.getactive.mapp.android.activity.device.ble.STATUS;
import in.mpower.getactive.mapp.android.activity.device.ble.SYSTEM_DEVICE_COMMAND;
import in.mpower.getactive.mapp.android.activity.device.ble.TRIGGER_SYNC_STATUS;
import in.mpower.getactive.mapp.android.activity.device.ble.TaskManager;
import in.mpower.getactive.mapp.android.activity.device.ble.USER_DEVICE_COMMAND;
import in.mpower.getactive.mapp.android.activity.device.ble.UserDeviceCommandCallback;
import in.mpower.getactive.mapp.android.common.utils.Assert;
import in.mpower.getactive.mapp.android.common.utils.GALogger;
import in.mpower.getactive.mapp.android.common.utils.ThreadPool;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class TaskManagerGFitImpl implements TaskManager {

    private static final String LOG_TAG = "GFIT-TM";

    /**
     * Becomes true only at the end of the constructor and false in close. While it is false,
     * triggerSyncFlow posts nothing, so a SyncTask that fires after close starts no new sync.
     */
    private boolean _continue = false;
    private final GFitSyncFlow _dataSyncFlow;
    private DeviceDetails _device;
    private DeviceManager _deviceManager;
    /**
     * Set when the data sync flow ends with SUSPENDED and cleared by the next successful sync.
     * doCustomUI reads it to decide whether to start authorization again.
     */
    private AtomicBoolean _isAccountAccessRevoked = new AtomicBoolean(false);
    /**
     * Only the first successful sync is followed by the short 30 second delay. Every later
     * reschedule waits 15 minutes.
     */
    private boolean _isFirstSyncCompleted = false;
    /**
     * Holds the bytes from the last setSwitchDataFrame call and is what getDataFrame returns. It
     * is volatile, so a write on one thread is visible to reads on another.
     */
    private volatile byte[] switchDataFrame = null;
    private ThreadPool _threadPool;
    /**
     * The most recently scheduled delayed sync. It is kept so that a manual trigger or an
     * activity-page request can disable it before it fires.
     */
    private SyncTask _syncTask;

    public TaskManagerGFitImpl(DeviceManager deviceManager) {
        _deviceManager = deviceManager;
        _device = _deviceManager.getDevice();
        _threadPool = ThreadPool.get();
        _dataSyncFlow = new GFitSyncFlow(_deviceManager.getAppContext(), _device);
        // The flow receives this manager before _continue is set, so no command can be posted to
        // an uninitialized flow.
        _dataSyncFlow.initialize(this);
        _continue = true;
    }

    @Override
    public TRIGGER_SYNC_STATUS triggerSyncFlow(TASK_PRIORITY taskPriority) {

        if (!_continue) {
            return TRIGGER_SYNC_STATUS.DEVICE_NOT_CONNECTED;
        }

        // Disabling the pending delayed task stops it from starting a second sync when its delay
        // ends. When SyncTask itself calls this method, it only disables its own instance, which
        // is already running.
        if (_syncTask != null) {
            _syncTask.disable();
            _syncTask = null;
        }
        doSystemDeviceCommand(FLOW_TYPE.STEP_SYNC, SYSTEM_DEVICE_COMMAND.DATA_SYNC);
        return TRIGGER_SYNC_STATUS.SUCCESS;
    }


    @Override
    public boolean doSystemDeviceCommand(FLOW_TYPE commandFlowType, SYSTEM_DEVICE_COMMAND command) {

        IFlow flow = getFlowFromType(commandFlowType);

        if (flow == null) {
            return false;
        }

        // The flow runs on a pool thread, so this method returns before the sync starts. False
        // means either no flow exists for the type or there is no pool.
        if (_threadPool != null)
            _threadPool.postTask(new FlowRunnable(flow, command));
        else
            return false;
        return true;
    }

    @Override
    public void onAppRegister() {

    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
    }

    @Override
    public void onFlowComplete(IFlow flow, STATUS result) {
        // Only completions of the data sync flow lead to a reschedule. Results from any other flow
        // type are ignored.
        if (flow.getFlowType() == _dataSyncFlow.getFlowType()) {
            if (result == STATUS.SUCCESS) {
                _deviceManager.onDeviceStatusUpdated();
                // 900000 ms is 15 minutes, which scheduleDataSync logs as 900 s.
                long startDelay = 900000L;
                if (!_isFirstSyncCompleted) {
                    startDelay = 30 * 1000;
                }
                scheduleDataSync(startDelay);
                _isFirstSyncCompleted = true;
                // A success after a SUSPENDED result clears the flag. doCustomUI then depends only
                // on whether the client token is valid.
                _isAccountAccessRevoked.compareAndSet(true, false);
            } else {
                // SUSPENDED marks account access as revoked. Any non-success result, suspended or
                // not, is retried after 15 minutes.
                if (result == STATUS.SUSPENDED) {
                    _isAccountAccessRevoked.compareAndSet(false, true);
                }
                long startDelay = 900000L;
                scheduleDataSync(startDelay);
            }
        }
    }

    /**
     * A null argument is ignored; otherwise the details are passed to the device manager to save.
     */
    public void updateDeviceDetails(DeviceDetails updatedDevice) {
        if (updatedDevice == null) {
            return;
        }
        _deviceManager.saveDeviceDetails(updatedDevice);
    }

    void onDeviceSyncDataUpload(DEVICE_SYNC_UPLOAD_STATUS status, Map<Long, GFitData> syncData) {
        _deviceManager.onDeviceSyncDataUploaded(status, syncData);
    }

    /**
     * The delay is in milliseconds and is divided by 1000 only for the log line. The new task
     * replaces _syncTask, which is what triggerSyncFlow later disables.
     */
    private void scheduleDataSync(long startDelay) {
        GALogger.info(LOG_TAG, "Scheduled Sync : Scheduling with a delay %d s", startDelay / 1000);
        _syncTask = new SyncTask();
        _threadPool.postTaskDelayed(_syncTask, startDelay);
    }

    /**
     * Unlike scheduleDataSync, this first disables the pending task, so only the newly posted task
     * can start a sync. For example, startDelay 0 syncs as soon as the pool runs the task.
     */
    public void syncGfitDataOnActivityPage(long startDelay) {
        GALogger.info(LOG_TAG, "Scheduled Sync : Scheduling with a delay %d s", startDelay / 1000);
        if (_syncTask != null) {
            _syncTask.disable();
        }
        _syncTask = new SyncTask();
        _threadPool.postTaskDelayed(_syncTask, startDelay);
    }

    /**
     * A disabled SyncTask still runs when its delay elapses but does nothing. Clearing _enabled is
     * how a scheduled sync is cancelled.
     */
    private class SyncTask implements Runnable {
        private boolean _enabled = true;

        public SyncTask() {
        }

        @Override
        public void run() {
            GALogger.info(LOG_TAG, "Inside SyncTask:run()");
            if (_enabled) {
                TaskManagerGFitImpl.this.triggerSyncFlow(TASK_PRIORITY.LOW);
            }
        }

        public void disable() {
            _enabled = false;
        }

    }

    /**
     * STEP_SYNC is the only type that maps to a flow. Every other type yields null, which
     * doSystemDeviceCommand reports as false.
     */
    private IFlow getFlowFromType(FLOW_TYPE commandFlowType) {
        IFlow flow = null;
        switch (commandFlowType) {
            case STEP_SYNC:
                flow = _dataSyncFlow;
                break;
            default:
                break;
        }
        return flow;
    }

    /**
     * Holds either a system command or a user command with its data and callback. run hands the
     * system command to the flow only in SYSTEM mode, then triggers the flow at HIGH priority with
     * a null second argument.
     */
    public static class FlowRunnable implements Runnable {
        private DEVICE_COMMAND_MODE _commandMode = null;
        private USER_DEVICE_COMMAND _userCommand = null;
        private SYSTEM_DEVICE_COMMAND _sysCommand = null;
        private IFlow _flow = null;
        private UserDeviceCommandCallback _callback = null;
        private Object _data;

        public FlowRunnable(IFlow flow, SYSTEM_DEVICE_COMMAND command) {
            _flow = flow;
            _commandMode = DEVICE_COMMAND_MODE.SYSTEM;
            _sysCommand = command;
        }

        public FlowRunnable(IFlow flow, USER_DEVICE_COMMAND command, Object data, UserDeviceCommandCallback callback) {
            _flow = flow;
            _data = data;
            _callback = callback;
            _commandMode = DEVICE_COMMAND_MODE.USER;
            _userCommand = command;
        }

        @Override
        public void run() {
            GALogger.info(LOG_TAG, "Inside FlowRunnable:run()");
            if (_commandMode == DEVICE_COMMAND_MODE.SYSTEM) {
                _flow.setSystemCommand(_sysCommand);
            }

            _flow.trigger(TASK_PRIORITY.HIGH, null);
        }

    }

    /**
     * A null frame is stored as an empty array, so after any call getSwitchDataFrame returns
     * non-null. Java always supports UTF-8, so the catch is not expected to run.
     */
    public void setSwitchDataFrame(String dataFrame) {
        if (dataFrame == null) dataFrame = "";
        try {
            switchDataFrame = dataFrame.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public byte[] getSwitchDataFrame() {
        return switchDataFrame;
    }

    @Override
    public void onServicesDiscovered(List<BluetoothGattService> serviceList) {
    }

    @Override
    public byte[] getDataFrame() {
        // The flow is asked for the switch frame first. The result is whatever setSwitchDataFrame
        // last stored, or null if it was never called.
        _dataSyncFlow.getDataFrameforSwitch();
        return switchDataFrame;
    }

    @Override
    public boolean doUserDeviceCommand(FLOW_TYPE commandFlowType, USER_DEVICE_COMMAND command, Object data,
                                       UserDeviceCommandCallback callback) {
        return false;
    }

    @Override
    public boolean doDeviceReset() {
        return true;
    }

    public ThreadPool getThreadPool() {
        return _threadPool;
    }

    /**
     * After close, triggerSyncFlow returns DEVICE_NOT_CONNECTED for good. Nothing here sets
     * _continue back to true.
     */
    @Override
    public void close() {
        if (_dataSyncFlow != null) {
            _dataSyncFlow.close();
        }
        _continue = false;
    }

    @Override
    public String getDeviceId() {
        return null;
    }

    @Override
    public String getFirmwareVersion() {
        return null;
    }

    /**
     * The context must be an Activity, since it is cast before GFitAuth is built. Authorization
     * starts in non-registration mode with the stored client token as account name, when that
     * token is valid or access was flagged as revoked.
     */
    @Override
    public void doCustomUI(Context context) {
        if (Assert.isValid(_device.getClientToken()) || _isAccountAccessRevoked.get()) {
            GFitAuth auth = new GFitAuth((Activity) context, null);
            auth.setAccountName(_device.getClientToken());
            auth.setRegistration(false);
            auth.start();
        }
    }
}
