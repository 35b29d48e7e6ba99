/*
 * Unchecked exception carrying no message or extra fields.
 */
package in.mpower.getactive.mapp.android.activity.device.ble;

public class BLEServiceUnAvailableException extends RuntimeException {
}
