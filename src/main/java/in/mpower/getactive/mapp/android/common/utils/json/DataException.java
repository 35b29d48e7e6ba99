/*
 * Checked exception for data persistence or retrieval failures; it can carry a numeric code along
 * with the message and cause.
 */
package in.mpower.getactive.mapp.android.common.utils.json;

/**
 * Data exception thrown while processing data (persistence or retrieval)
 *
 */
public class DataException extends Exception {

    /**
     * Stays -1 when a constructor without a code is used.
     */
    private int code = -1;

    public DataException(int code, String msg) {
        super(msg);
        this.code = code;
    }

    public DataException(int code, String msg, Throwable th) {
        super(msg, th);
        this.code = code;
    }

    public DataException(String keyRequest) {
        super(keyRequest);
    }

    public DataException(String msg, Throwable th) {
        super(msg, th);
    }

    public int getCode() {
        return code;
    }
}
