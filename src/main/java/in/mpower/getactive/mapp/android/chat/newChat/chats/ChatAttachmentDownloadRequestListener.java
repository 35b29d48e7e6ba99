/*
 * Callback contract for requesting an attachment download by URL and file name, with a listener.
 */
package in.mpower.getactive.mapp.android.chat.newChat.chats;

import android.support.annotation.NonNull;

public interface ChatAttachmentDownloadRequestListener {
    void onAttachmentDownloadRequest(@NonNull String attachmentUrl, @NonNull String fileName, @NonNull OnAttachmentDownloadListener listener);
}
