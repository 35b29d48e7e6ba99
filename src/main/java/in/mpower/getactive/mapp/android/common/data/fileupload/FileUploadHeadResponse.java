/*
 * Parses the X-GA-UPLOAD-* headers of an upload status response into checksum, offset, expiry,
 * protocol, status and upload URL. The constructor does all the work once and the getters only
 * return the parsed values. isError flags responses that lack a checksum or a non-negative offset.
 */
package in.mpower.getactive.mapp.android.common.data.fileupload;

import in.mpower.getactive.mapp.android.common.utils.Assert;

import java.util.List;
import java.util.Map;

class FileUploadHeadResponse  {

    public static final int UPLOAD_STATUS_NOTSTARTED = 0;
    public static final int UPLOAD_STATUS_STARTED = 1;
    public static final int UPLOAD_STATUS_COMPLETED = 2;
    /**
     * Starts true, so a response whose header map fails Assert.isNonEmpty keeps every field at its
     * default and reports an error.
     */
    private boolean isError = true;
    private String checkSum = null;
    private int offset = -1;
    private long expiry = -1;
    private String protocol = null;
    private int status = -1;
    private String url = null;

    public FileUploadHeadResponse(Map<String, List<String>> headerFields) {
        if (!Assert.isNonEmpty(headerFields)) {
            return;
        }

        checkSum = getString(headerFields, "X-GA-UPLOAD-CHECKSUM");
        url = getString(headerFields, "X-GA-UPLOAD-URL");
        protocol = getString(headerFields, "X-GA-UPLOAD-PROTOCOL");
        // A header that is present but not numeric makes Long.parseLong throw
        // NumberFormatException out of the constructor; intValue narrows the parsed long to int.
        offset = getNumber(headerFields, "X-GA-UPLOAD-OFFSET").intValue();
        expiry = getNumber(headerFields, "X-GA-UPLOAD-EXPIRY").longValue();
        status = getNumber(headerFields, "X-GA-UPLOAD-STATUS").intValue();
        // Example: checksum "abc" with offset 0 is valid, while a missing offset header, read as
        // -1, or a missing checksum marks the response as an error.
        isError = (checkSum == null || offset < 0);
    }

    public boolean isError() {
        return isError;
    }

    public String getCheckSum() {
        return checkSum;
    }

    public int getOffset() {
        return offset;
    }

    public long getExpiry() {
        return expiry;
    }

    public String getProtocol() {
        return protocol;
    }

    public int getStatus() {
        return status;
    }

    private Number getNumber(Map<String, List<String>> headerFields, String key) {
        String val = getString(headerFields, key);
        if (val == null) {
            return -1;
        }
        return Long.parseLong(val);
    }

    private String getString(Map<String, List<String>> headerFields, String key) {
        // Looks up the exact key through Map.get, and only the first value of a repeated header is
        // used.
        List<String> headers = headerFields.get(key);
        if (!Assert.isNonEmpty(headers)) {
            return null;
        }
        return headers.get(0);
    }

    public String getUrl() {
        return url;
    }

    @Override
    public String toString() {
        return "FileUploadHeadResponse{" +
                "isError=" + isError +
                ", checkSum='" + checkSum + '\'' +
                ", offset=" + offset +
                ", expiry=" + expiry +
                ", protocol='" + protocol + '\'' +
                ", status=" + status +
                ", url='" + url + '\'' +
                '}';
    }
}
