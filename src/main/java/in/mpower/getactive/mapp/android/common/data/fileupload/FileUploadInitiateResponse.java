/*
 * Server reply to an upload initiation, holding the upload id and maximum size, with null and -1
 * as defaults.
 */
package in.mpower.getactive.mapp.android.common.data.fileupload;

public class FileUploadInitiateResponse {
    private String uploadId = null;
    private int maxSize = -1;

    public String getUploadId() {
        return uploadId;
    }

    public int getMaxSize() {
        return maxSize;
    }
}
