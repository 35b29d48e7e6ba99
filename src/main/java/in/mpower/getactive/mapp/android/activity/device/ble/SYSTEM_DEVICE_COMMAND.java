/*
 * System-issued device commands: data sync and starting an OTA upgrade.
 */
package in.mpower.getactive.mapp.android.activity.device.ble;

public enum  SYSTEM_DEVICE_COMMAND {

    DATA_SYNC,
    OTA_UPGRADE_START
}
