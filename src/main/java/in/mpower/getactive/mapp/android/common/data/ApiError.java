package in.mpower.getactive.mapp.android.common.data;

/**
 * An API failure: the response code, its message and any data the error body carried.
 */
public class ApiError<T> {
    protected int code;
    protected String message;
    protected T data;

    public ApiError() {
    }

    public ApiError(int code, String message, T data) {
        this.code = code;
        this.message = message;
        this.data = data;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }
}
