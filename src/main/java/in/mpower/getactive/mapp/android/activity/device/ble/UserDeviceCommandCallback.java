/*
 * Receives a finished user device command along with its device and resulting status.
 */
package in.mpower.getactive.mapp.android.activity.device.ble;

public interface UserDeviceCommandCallback {
    public void done(USER_DEVICE_COMMAND op, DeviceDetails device, UserDeviceCommandStatus status);
}
