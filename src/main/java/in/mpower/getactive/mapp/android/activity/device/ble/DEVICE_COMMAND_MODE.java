/*
 * Two command modes, USER and SYSTEM, with no fields or behavior.
 */
package in.mpower.getactive.mapp.android.activity.device.ble;

public enum DEVICE_COMMAND_MODE {
	USER, SYSTEM;
}
