/*
 * Receives a downloaded attachment's file path, or an empty string on failure.
 */
package in.mpower.getactive.mapp.android.chat.newChat.chats;

import android.support.annotation.NonNull;

public interface OnAttachmentDownloadListener {
    void onAttachmentDownloaded(@NonNull String filePath);
}
