package in.mpower.getactive.mapp.android.activity.device.ble;

import android.content.Context;

/**
 * Callbacks and lifecycle hooks for one device's BLE task handling; commands and sync runs are
 * queued with a TASK_PRIORITY.
 */
public interface TaskManager extends IGattCallbackProcessor {

    /**
     * TaskManagerImplBase queues user commands as HIGH and system commands as MEDIUM, and a null
     * sync priority becomes MEDIUM.
     */
    public static enum TASK_PRIORITY {
        HIGH, MEDIUM, LOW
    }

    public static enum DEVICE_SYNC_UPLOAD_STATUS {
        PRE_UPLOAD,//Signifies sync prior to uploads
        UPLOAD_SUCCESS, //Signifies upload success
        UPLOAD_FAIL //Signifies Upload fail
    }

    public void close();

    public void doCustomUI(Context context);

    public boolean doDeviceReset();

    /**
     * Returns false when no flow exists for flowType; true only means queued.
     */
    public boolean doSystemDeviceCommand(FLOW_TYPE flowType, SYSTEM_DEVICE_COMMAND command);

    public boolean doUserDeviceCommand(FLOW_TYPE flowType, USER_DEVICE_COMMAND command, Object data, UserDeviceCommandCallback callback);

    //Triggers Sync Flow based on priority
    public TRIGGER_SYNC_STATUS triggerSyncFlow(TaskManager.TASK_PRIORITY priority);

    //Fetch Device ID
    public String getDeviceId();

    //Fetch Firm ware Version
    public String getFirmwareVersion();

    // Fetch the latest available BLE UniqueScanFrame.
    public byte[] getDataFrame();

    public void onAppRegister();

    public void onFlowComplete(IFlow flow, STATUS status);
}
