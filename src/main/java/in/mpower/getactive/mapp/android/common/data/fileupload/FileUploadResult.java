/*
 * Carries the outcome of one upload as a STATUS, a numeric code, a description and optional data,
 * and converts to and from JSON through JSONAdapter.
 */
package in.mpower.getactive.mapp.android.common.data.fileupload;

import in.mpower.getactive.mapp.android.common.utils.Assert;
import in.mpower.getactive.mapp.android.common.utils.json.DataAdapterException;
import in.mpower.getactive.mapp.android.common.utils.json.JSONAdapter;

/**
 * FileUpload result class
 */
public final class FileUploadResult {

    // SUCCESS
    public static final int SUCCCESS = 1;

    // FAILURES
    public static final int ERROR_SERVER_ERROR = 10;

    /**
     * Codes in the 10s are server-side failures and 20 is a local file read failure, while success
     * uses 1.
     */
    public static final int ERROR_SERVER_FAIL = 11;

    public static final int ERROR_LOCAL_FILE_READ_FAILED = 20;

    public FileUploadResult() {
    }

    public FileUploadResult(STATUS status) {
        this.status = status;
    }

    public FileUploadResult(STATUS status, int code, String description, Object data) {
        this.status = status;
        this.code = code;
        this.description = description;
        this.data = data;
    }

    private STATUS status = null;

    /**
     * The value -1 marks a code that was never set, as with the no-argument and status-only
     * constructors.
     */
    private int code = -1;

    private String description = null;

    private Object data = null;

    /**
     * Wraps a serialization failure in an unchecked RuntimeException, unlike
     * FileUploadRequest.toJSON, which returns null.
     */
    public String toJSON() {
        try {
            return JSONAdapter.toJSON(this);
        } catch (DataAdapterException e) {
            throw new RuntimeException("FileUploadResult could not be serialized.", e);
        }
    }

    /**
     * Returns null when Assert.isValid rejects the input, and throws RuntimeException only when
     * parsing itself fails.
     */
    public static FileUploadResult fromJSON(String json) {
        if (!Assert.isValid(json))
            return null;
        try {
            return JSONAdapter.toObject(json, FileUploadResult.class);
        } catch (DataAdapterException e) {
            throw new RuntimeException("FileUploadResult could not be deserialized.", e);
        }
    }

    public STATUS getStatus() {
        return status;
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    public Object getData() {
        return data;
    }

}
