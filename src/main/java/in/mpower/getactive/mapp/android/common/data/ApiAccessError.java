/*
 * Classifies an API failure by its code. 550, 551 and 552 are network errors, with 550 meaning the
 * network is disabled and 551 meaning retriable. Other 5xx codes are server errors, 400, 404 and
 * 405 are bad requests, and 401 is access denied.
 */
package in.mpower.getactive.mapp.android.common.data;

public class ApiAccessError<T> extends ApiError<T> {
    public ApiAccessError() {
    }

    public ApiAccessError(int code, String message) {
        this(code, message, null);
    }

    public ApiAccessError(int code, String message, T data) {
        super(code, message, data);
    }

    public boolean isNetworkError() {
        return code == 552 || code == 550 || code == 551;
    }

    public boolean isNetworkDisabled() {
        return code == 550;
    }

    public boolean isRetriable() {
        return code == 551;
    }

    public boolean isServerError() {
        return !isNetworkError() && (code >= 500 && code <= 599);
    }

    public boolean isBadRequest() {
        return code == 400 || code == 404 || code == 405;
    }

    public boolean isAccessDenied() {
        return code == 401;
    }

    /**
     * Copies only the status's code and message; data stays null.
     */
    public static <T> ApiAccessError<T> with(DataDownloadManager.DownloadStatus downloadStatus) {
        return new ApiAccessError<T>(downloadStatus.responseCode, downloadStatus.message);
    }
}
