/*
 * Receives outgoing chat content to send: plain text, a media URL with its content type, or
 * message text plus link-preview data.
 */
package in.mpower.getactive.mapp.android.chat.newChat.chats;

import android.support.annotation.NonNull;

import in.mpower.getactive.mapp.android.chat.newChat.enums.ContentType;

import java.util.Map;

public interface ChatContentHandler {

    void handleText(@NonNull String text);

    void handleMediaContent(@NonNull String url, @NonNull ContentType contentType);

    void handleLink(@NonNull String messageText, @NonNull Map<String, String> linkPreviewData);
}
