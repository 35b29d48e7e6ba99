/*
 * Wraps a crypto outcome: either data with SUCCESS status, or a status paired with a numeric error
 * code.
 */
package in.mpower.getactive.mapp.android.chat.newChat.crypto;

public class GACryptoResult<T> {

    public static final int VERSION_NOT_SUPPORTED_ERROR_CODE = 101;
    public static final int INVALID_DATA = 102;
    public static final int JSON_PARSE_ERROR = 102;

    private  T data;
    public T getData() {
        return data;
    }

    private Status status;
    public Status getStatus() {
        return status;
    }

    private Integer code;
    public Integer getCode() {
        return code;
    }

    public enum  Status {
        SUCCESS, FAILURE,
    }

    /**
     * On success the code stays null.
     */
    public GACryptoResult(T data) {
        this.data = data;
        status = Status.SUCCESS;
    }

    /**
     * On failure the data stays null, and the status passed in is stored as given.
     */
    public GACryptoResult(Status status, int code) {
        this.status = status;
        this.code = code;
    }

}
