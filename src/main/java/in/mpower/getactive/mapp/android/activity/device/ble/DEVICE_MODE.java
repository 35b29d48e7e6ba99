/*
 * Four device modes, including UNKNOWN, with no fields or behavior.
 */
package in.mpower.getactive.mapp.android.activity.device.ble;

public enum DEVICE_MODE {
	SLEEP, STEPS, OTA_UPRGADE, UNKNOWN;
}
