/*
 * Carries the outcome of a user device command: a status, an error code that defaults to -1, and
 * an optional data payload.
 */
package in.mpower.getactive.mapp.android.activity.device.ble;

public final class UserDeviceCommandStatus {
    public STATUS status = null;
    public int errorCode = -1;
    public Object data = null;

    public UserDeviceCommandStatus(STATUS _status, int errorCode, Object data) {
        this.status = _status;
        this.errorCode= errorCode;
        this.data = data;
    }

    public UserDeviceCommandStatus(STATUS _status, Object data) {
        this(_status, -1, data);
    }

    /**
     * A null status returns false because equals is called on the constant.
     */
    public boolean isSuccess() {
        return (STATUS.SUCCESS.equals(status));
    }
}
