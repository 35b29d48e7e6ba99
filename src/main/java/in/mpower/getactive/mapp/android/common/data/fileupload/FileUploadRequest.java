/*
 * Holds everything needed to upload one local file: where it is, its name and type, who owns it,
 * optional context, callbacks and video compression settings. Callers start with newBuilder, which
 * requires the source URI, file name and type, then chain optional setters and call build, which
 * copies the builder's fields onto a new request. A request can be written to JSON with toJSON and
 * restored with fromJSON, which re-initialises the persistable callback afterwards. The id and the
 * status and progress callbacks also have package-private setters, so code in this package can
 * attach them after building.
 */
package in.mpower.getactive.mapp.android.common.data.fileupload;

import android.net.Uri;

import in.mpower.getactive.mapp.android.common.auth.AuthManager;
import in.mpower.getactive.mapp.android.common.data.PersistableCallback;
import in.mpower.getactive.mapp.android.common.data.RetryOptions;
import in.mpower.getactive.mapp.android.common.utils.GALogger;
import in.mpower.getactive.mapp.android.common.utils.json.DataAdapterException;
import in.mpower.getactive.mapp.android.common.utils.json.JSONAdapter;
import in.mpower.getactive.mapp.android.common.utils.multimedia.VideoCompressor;

public class FileUploadRequest {

    public static final String LOG_TAG = "FileUpload";

    private Object URI;

    private String id = null;

    private String srcURI = null;

    private String fileName = null;

    private FILE_TYPE type = null;

    private String contentType = null;

    private String owner = null;

    private Object context = null;

    private Object clientContext = null;

    private String source = null;

    private String ref = null;

    /**
     * Marked transient, so Java serialization skips the status and progress callbacks; the
     * persistable callback below is the one that fromJSON restores through init.
     */
    private transient FileUploader.StatusCallback statusCallback = null;

    private transient FileUploader.ProgressCallback progressCallback = null;

    private PersistableCallback persistableCallback;

    private VideoCompressor.Settings videoCompressionSettings;

    /**
     * Not called within this class; being private, it leaves the Builder as the only way other
     * code can create a request, while reflection-based mapping can still instantiate it.
     */
    private FileUploadRequest() {
    }

    /**
     * The id is not taken from the builder and stays null until setId is called.
     */
    private FileUploadRequest(Builder builder) {
        srcURI = builder.srcURI;
        fileName = builder.fileName;
        type = builder.type;
        contentType = builder.contentType;
        owner = builder.owner;
        context = builder.context;
        clientContext = builder.clientContext;
        source = builder.source;
        ref = builder.ref;
        statusCallback = builder.statusCallback;
        progressCallback = builder.progressCallback;
        persistableCallback = builder.persistableCallback;
        videoCompressionSettings = builder.videoCompressionSettings;
    }

    public static Builder newBuilder(String srcURI, String fileName, FILE_TYPE type) {
        return new Builder(srcURI, fileName, type);
    }

    void setId(String id) {
        this.id = id;
    }

    void setStatusCallback(FileUploader.StatusCallback statusCallback) {
        this.statusCallback = statusCallback;
    }

    void setProgressCallback(FileUploader.ProgressCallback progressCallback) {
        this.progressCallback = progressCallback;
    }

    public String getContentType() {
        return contentType;
    }

    public Object getClientContext() {
        return clientContext;
    }

    public VideoCompressor.Settings getVideoCompressionSettings() {
        return videoCompressionSettings;
    }

    /**
     * Compression counts as enabled exactly when enableVideoCompression was given non-null
     * settings.
     */
    public boolean isCompressionEnabled() {
        return videoCompressionSettings != null;
    }

    /**
     * Returns null instead of throwing when serialization fails, after logging a warning, so
     * callers must handle a null result.
     */
    String toJSON() {
        try {
            return JSONAdapter.toJSON(this);
        } catch (DataAdapterException e) {
            GALogger.warning(LOG_TAG, "Failed to serialise FileUploadRequest", e);
        }
        return null;
    }

    /**
     * Parses a request from JSON, then runs init so the persistable callback can be
     * re-initialised; a parse failure is logged and yields null.
     */
    static FileUploadRequest fromJSON(String json) {
        try {
            FileUploadRequest request = JSONAdapter.toObject(json, FileUploadRequest.class);
            request.init();
            return request;
        } catch (DataAdapterException e) {
            GALogger.warning(LOG_TAG, "Failed to deserialise FileUploadRequest", e);
        }
        return null;
    }

    /**
     * If the persistable callback's init throws ClassNotFoundException, the callback is dropped
     * rather than failing the restore, so getPersistableCallback may return null afterwards.
     */
    private void init() {
        if (persistableCallback != null) {
            try {
                persistableCallback.init();
            } catch (ClassNotFoundException e) {
                persistableCallback = null;
            }
        }
    }

    String getId() {
        return id;
    }

    String getSrcURI() {
        return srcURI;
    }

    String getFileName() {
        return fileName;
    }

    FILE_TYPE getType() {
        return type;
    }

    String getOwner() {
        return owner;
    }

    Object getContext() {
        return context;
    }

    String getSource() {
        return source;
    }

    String getRef() {
        return ref;
    }

    public FileUploader.ProgressCallback getProgressCallback() {
        return progressCallback;
    }

    public FileUploader.StatusCallback getStatusCallback() {
        return statusCallback;
    }

    public PersistableCallback getPersistableCallback() {
        return persistableCallback;
    }

    @SuppressWarnings("WeakerAccess")
    public static final class Builder {
        private String srcURI = null;
        private String fileName = null;
        private FILE_TYPE type = null;
        private String contentType = null;
        /**
         * The default owner is read from AuthManager when the builder is created, so it is the
         * user logged in at newBuilder time; owner() overrides it.
         */
        private String owner = AuthManager.getInstance().getCurrentLoggedInUser();
        private Object context = null;
        public Object clientContext = null;
        /**
         * Source defaults to a fixed literal unless source() replaces it.
         */
        private String source = "Getactive";
        private String ref;
        private RetryOptions retryOptions;
        private FileUploader.StatusCallback statusCallback;
        private FileUploader.ProgressCallback progressCallback;
        private PersistableCallback persistableCallback;

        private VideoCompressor.Settings videoCompressionSettings;

        /**
         * @param srcURI   : required : file uri locally present
         * @param fileName : required : file name
         * @param type     : required : file type
         */
        private Builder(String srcURI, String fileName, FILE_TYPE type) {
            // All three required values are checked only here at construction; the chaining
            // setters below do not repeat this check.
            if (srcURI == null || type == null || fileName == null)
                throw new NullPointerException("srcURI type and fileName cannot be null");
            this.srcURI = srcURI;
            this.type = type;
            this.fileName = fileName;
        }

        /**
         * Each setter stores its value and returns this builder so calls can be chained before
         * build.
         */
        public Builder srcURI(@SuppressWarnings("SameParameterValue") String srcURI) {
            this.srcURI = srcURI;
            return this;
        }

        public Builder fileName(@SuppressWarnings("SameParameterValue") String fileName) {
            this.fileName = fileName;
            return this;
        }

        public Builder type(@SuppressWarnings("SameParameterValue") FILE_TYPE type) {
            this.type = type;
            return this;
        }

        public Builder owner(@SuppressWarnings("SameParameterValue") String owner) {
            this.owner = owner;
            return this;
        }

        public Builder context(@SuppressWarnings("SameParameterValue") Object context) {
            this.context = context;
            return this;
        }

        public Builder clientContext(@SuppressWarnings("SameParameterValue") Object clientContext) {
            this.clientContext = clientContext;
            return this;
        }

        public Builder source(@SuppressWarnings("SameParameterValue") String source) {
            this.source = source;
            return this;
        }

        public Builder contentType(@SuppressWarnings("SameParameterValue") String contentType) {
            this.contentType = contentType;
            return this;
        }

        public Builder ref(@SuppressWarnings("SameParameterValue") String ref) {
            this.ref = ref;
            return this;
        }

        public Builder retryOptions(@SuppressWarnings("SameParameterValue") RetryOptions retryOptions) {
            this.retryOptions = retryOptions;
            return this;
        }

        public Builder statusCallback(FileUploader.StatusCallback statusCallback) {
            this.statusCallback = statusCallback;
            return this;
        }

        public Builder progressCallback(FileUploader.ProgressCallback progressCallback) {
            this.progressCallback = progressCallback;
            return this;
        }

        public Builder persistableCallback(PersistableCallback persistableCallback) {
            this.persistableCallback = persistableCallback;
            return this;
        }

        /**
         * Passing non-null settings here is what makes isCompressionEnabled return true on the
         * built request.
         */
        public Builder enableVideoCompression(VideoCompressor.Settings videoCompressionSettings) {
            this.videoCompressionSettings = videoCompressionSettings;
            return this;
        }

        /**
         * Each call creates a new request from the builder's current values, so one builder can
         * produce several requests.
         */
        public FileUploadRequest build() {
            return new FileUploadRequest(this);
        }

    }

    /**
     * Replaces srcURI with the string form of uri; uri must be non-null, since toString is called
     * on it.
     */
    public void setUri(Uri uri) {
        srcURI = uri.toString();
    }

    /**
     * Returns the same srcURI value as getSrcURI, but with public access.
     */
    public String getURI() {
        return srcURI;
    }

}
