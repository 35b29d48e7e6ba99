/*
 * Contract for a device flow run by a TaskManager. initialize receives the manager in place of
 * constructor work; the other methods trigger the flow, take user or system commands, and report
 * progress, interruptibility and disconnects.
 */
package in.mpower.getactive.mapp.android.activity.device.ble;

public interface IFlow {

    FLOW_TYPE getFlowType();

    boolean initialize(TaskManager manager); //use this instead of constructor to prevent constructors performing major actions

    void trigger(TaskManager.TASK_PRIORITY priority, Object input);

     boolean isInterruptible();
    byte[] getDataFrameforSwitch();
    void interruptFlow();

    void handleDisconnect();


    boolean isFLowInProgress ();

    void setUserCommand (USER_DEVICE_COMMAND command, Object param, UserDeviceCommandCallback callback);
    void setSystemCommand (SYSTEM_DEVICE_COMMAND command);
    boolean isOutOfSyncFlow ();
}
