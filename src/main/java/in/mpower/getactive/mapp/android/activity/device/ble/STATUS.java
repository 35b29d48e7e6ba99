/*
 * Outcomes a device operation can report, from success and failure to postponed or blocked states.
 */
package in.mpower.getactive.mapp.android.activity.device.ble;

public enum STATUS {

    SUCCESS,
    FAIL,
    TIMEOUT,
    INPROGRESS,
    SUSPENDED,
    SCHEDULED,
    DEVICE_NOT_CONNECTED,
    UNSUPPORTED_OP,
    POSTPONED,
    ANOTHER_OP_INPROGRESS
}
