/*
 * Builds the JSON body that starts an upload, combining fields from a FileUploadRequest with the
 * checksum and length measured by FileInfo. provider and mode keep their defaults, "S3" and
 * "USER", rather than coming from the request, and this constructor always sends context as null.
 */
package in.mpower.getactive.mapp.android.common.data.fileupload;

import in.mpower.getactive.mapp.android.common.utils.json.DataAdapterException;
import in.mpower.getactive.mapp.android.common.utils.json.JSONAdapter;

import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;

class FileUploadInitiateRequest {
    private String fileName = null;
    private String fileCreationDate = null;
    private String resourceType = null;
    private String owner = null;
    private Object context = null;
    private String provider = "S3";
    private String source = null;
    private String mode = "USER";
    private String ref = null;
    private String checksum = null;
    private int contentLength = 0;
    private String contentType = null;

    public FileUploadInitiateRequest() {
        //Meant to used only by JSON parser
    }

    public FileUploadInitiateRequest(FileUploadRequest request, FileInfo fileInfo) {
        fileName = request.getFileName();
        // Records the day the request is built, formatted dd-MM-yyyy in the device's default time
        // zone, not the file's own creation date.
        fileCreationDate = asToday();
        resourceType = request.getType().name();
        owner = request.getOwner();
        context = null;
        source = request.getSource();
        ref = request.getRef();
        checksum = fileInfo.getCheckSum();
        contentLength = fileInfo.getContentLength();
        contentType = request.getContentType();
    }

    public String toJSON() {
        try {
            return JSONAdapter.toJSON(this);
        } catch (DataAdapterException e) {
            return null;
        }
    }

    public byte[] toJSONBytes() {
        // toJSON returns null when serialization fails, and in that case this call throws
        // NullPointerException.
        return toJSON().getBytes(Charset.forName("UTF-8"));
    }

    private String asToday() {
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
        return sdf.format(new Date());
    }
}
