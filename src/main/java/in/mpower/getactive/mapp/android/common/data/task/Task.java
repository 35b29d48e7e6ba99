/*
 * Immutable pairing of an HTTP request, a type label used by put policies, and an optional
 * callback, which DataUploadTaskManager turns into a stored task.
 */
package in.mpower.getactive.mapp.android.common.data.task;

import in.mpower.getactive.mapp.android.common.data.DataDownloadManager;
import in.mpower.getactive.mapp.android.common.data.PersistableCallback;

public final class Task {

    private final DataDownloadManager.DownloadRequest downloadRequest;
    private final String type;
    private final PersistableCallback persistableCallback;

    public Task(DataDownloadManager.DownloadRequest downloadRequest, String type) {
        this(downloadRequest, type, null);
    }

    /**
     * Request and type are required, and a null for either throws IllegalArgumentException; the
     * callback may be null, in which case none is stored.
     */
    public Task(DataDownloadManager.DownloadRequest downloadRequest, String type, PersistableCallback persistableCallback) {
        if (downloadRequest == null) {
            throw new IllegalArgumentException("DownloadRequest cannnot be null");
        }
        if (type == null) {
            throw new IllegalArgumentException("Type cannnot be null");
        }
        this.downloadRequest = downloadRequest;
        this.type = type;
        this.persistableCallback = persistableCallback;
    }

    public DataDownloadManager.DownloadRequest getDownloadRequest() {
        return downloadRequest;
    }

    public String getType() {
        return type;
    }

    public PersistableCallback getPersistableCallback() {
        return persistableCallback;
    }
}
