/*
 * Callback to retry an upload, identified by a string key.
 */
package in.mpower.getactive.mapp.android.chat.attachment;

public interface UploadListener {
    void actionRetryUpload(String key);
}
