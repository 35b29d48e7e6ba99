/*
 * Holds the outcome of a command as an integer code plus an optional typed payload, both of which
 * can be changed after creation. Success is judged by the code alone, whatever the payload holds.
 */
package in.mpower.getactive.mapp.android.activity.device.ble.commandchain;

public final class CommandStatus<O> {
    public static final int CODE_NOTRUN = -1;
    public static final int CODE_SUCCESS = 0;
    public static final int CODE_ERROR = 1;
    public static final int CODE_DEVICE_NOT_CONNNECTED = 2;

    /**
     * A single shared instance with code 0 and no data, so isSuccess() on it returns true.
     */
    public final static CommandStatus SUCCESS = new CommandStatus(CODE_SUCCESS, null);

    /**
     * Starts as CODE_NOTRUN, but the only constructor always overwrites it.
     */
    private int _code = CODE_NOTRUN;
    private O _data = null;

    public CommandStatus(int code, O data) {
        _code = code;
        _data = data;
    }

    public int getCode() {
        return _code;
    }

    public boolean isSuccess() {
        return _code == CODE_SUCCESS;
    }

    public O getData() {
        return _data;
    }

    public void setCode(int _code) {
        this._code = _code;
    }

    public void setData(O _data) {
        this._data = _data;
    }
}
