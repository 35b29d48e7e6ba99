/*
 * Kinds of device flow; sendNotif uses USER_CONF for notification commands.
 */
package in.mpower.getactive.mapp.android.activity.device.ble;

public enum FLOW_TYPE {

    STEP_SYNC,
    UPGRADE,
    SLEEP_SYNC,
    USER_CONF


}
