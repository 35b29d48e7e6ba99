/*
 * Holds an API reply's code, message, data and optional access error, and builds replies from
 * download results. A reply counts as a success only when its code is 200. A failed download
 * becomes a reply that carries its response code and an ApiAccessError but no message.
 */
package in.mpower.getactive.mapp.android.common.data;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.net.HttpURLConnection;

public class BaseAPIResponse<T> {

    protected int       code    = 0;
    protected String    message = null;
    protected T         data    = null;

    private ApiAccessError accessError = null;

    public BaseAPIResponse() {

    }

    public BaseAPIResponse(int code, String message, T data, ApiAccessError accessError) {
        this.code           = code;
        this.message        = message;
        this.data           = data;
        this.accessError    = accessError;
    }

    /**
     * Wraps a bare payload as a success with code 200 and no message.
     */
    public BaseAPIResponse(T data) {
        this.code = 200;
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

    public ApiAccessError getAccessError() {
        return accessError;
    }

    public boolean isAccessError() {
        return  accessError != null;
    }

    /**
     * A server message is returned first. Without one, network errors get the connection text and
     * every other case gets the generic text.
     */
    public String getErrorMessage() {
        if (message != null) {
            return message;
        }
        if (isAccessError() && getAccessError().isNetworkError()) {
            return "No Internet Connection. Please make sure you have an active internet connection";
        }
        return "Some error occurred. Please try again";
    }

    /**
     * On success, the download's data must already be a BaseAPIResponse; it is cast to that type,
     * not wrapped.
     */
    public static<T> BaseAPIResponse<T> from(DataDownloadManager.DownloadStatus downloadStatus) {
        if (downloadStatus.isSuccess()) {
            return (BaseAPIResponse<T>) downloadStatus.data;
        }

        BaseAPIResponse<T> baseAPIResponse = new BaseAPIResponse<>();
        baseAPIResponse.code = downloadStatus.responseCode;
        baseAPIResponse.accessError = ApiAccessError.with(downloadStatus);
        return  baseAPIResponse;
    }

    /**
     * Re-types an error reply for another payload and drops its data. Passing a success reply
     * throws IllegalArgumentException.
     */
    public static<T> BaseAPIResponse<T> fromErrorResponse(BaseAPIResponse<?> errorResponse) {
        if (errorResponse.isSuccess()) {
            throw new IllegalArgumentException("Expecting error response");
        }

        return new BaseAPIResponse<T>(errorResponse.getCode(), errorResponse.getMessage(), null, errorResponse.getAccessError());
    }

    public static <T> Type getType() {
        return new TypeToken<BaseAPIResponse<T>>(){}.getType();
    }

    public boolean isSuccess() {
        return this.code == HttpURLConnection.HTTP_OK;
    }
}
