/*
 * Read-only description of a failed upload: transaction id, message, cause, error type and HTTP
 * status. With no setters, the fields hold their defaults, null and 400, unless they are assigned
 * reflectively.
 */
package in.mpower.getactive.mapp.android.common.data.fileupload;

public class FileUploadFailResponse {
    private String txnId = null;
    private String errorMsg = null;
    private String cause = null;

    private int httpCode = 400;
    private String errorType = null;

    public String getTxnId() {
        return txnId;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public String getCause() {
        return cause;
    }

    public int getHttpCode() {
        return httpCode;
    }

    public String getErrorType() {
        return errorType;
    }
}
