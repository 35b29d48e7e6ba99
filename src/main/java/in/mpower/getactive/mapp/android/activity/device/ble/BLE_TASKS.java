/*
 * Enumerates task kinds, CONNECT through WRITE_DESCR, with no fields or behavior.
 */
package in.mpower.getactive.mapp.android.activity.device.ble;

public enum BLE_TASKS {
    CONNECT,
    READ_CHARAC,
    WRITE_CHARAC,
    WRITE_CHARAC_NR,
    NOTIFY_CHARAC,
    WRITE_DESCR;

    private BLE_TASKS() {
    }
}
