/*
 * Possible results of a request to trigger a device sync.
 */
package in.mpower.getactive.mapp.android.activity.device.ble;

public enum TRIGGER_SYNC_STATUS {
        SUCCESS, NO_DEVICE, DEVICE_NOT_CONNECTED, ANOTHER_OP_IN_PROGRESS

    }
