/*
 * Builds outgoing chat messages from string property maps, pushes them to Firebase, and supports
 * link previews and media uploads. Both send paths set fromUser, validate the properties and build
 * the message, push it, then post-process the returned copy. For a conversation with an anonymous
 * id in ChatDataHandler, fromUser is that id, and otherwise it is the current masked id. The media
 * path also starts a file upload, and the static mediaUploadAction writes the file url back once
 * the upload reports completion.
 */
package in.mpower.getactive.mapp.android.chat.newChat.chatEngine;

import android.app.Activity;

import in.mpower.getactive.mapp.android.chat.newChat.ChatUtil;
import in.mpower.getactive.mapp.android.chat.newChat.enums.ContentType;
import in.mpower.getactive.mapp.android.chat.newChat.firebase.FirebaseMessageAPI;
import in.mpower.getactive.mapp.android.chat.newChat.models.MediaUploadInfo;
import in.mpower.getactive.mapp.android.chat.newChat.models.MediaUploadStatus;
import in.mpower.getactive.mapp.android.chat.newChat.models.Message;
import in.mpower.getactive.mapp.android.chat.newChat.models.Message.MessageBuilder;
import in.mpower.getactive.mapp.android.chat.newChat.task.ChatFileUploadTask;
import in.mpower.getactive.mapp.android.common.data.fileupload.FILE_TYPE;
import in.mpower.getactive.mapp.android.common.data.fileupload.STATUS;
import in.mpower.getactive.mapp.android.common.urlPreview.URLParser;
import in.mpower.getactive.mapp.android.common.urlPreview.URLParserCallback;
import in.mpower.getactive.mapp.android.common.utils.GALogger;
import in.mpower.getactive.mapp.android.common.utils.json.DataAdapterException;

import io.reactivex.Single;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class OutgoingMessageHandler {
    private URLParser urlParser;
    private ChatDataHandler chatDataHandler;
    private FirebaseMessageAPI fbMsgAPI;

    public OutgoingMessageHandler() {
        this.urlParser = new URLParser();
        this.chatDataHandler = ChatDataHandler.getInstance();
        this.fbMsgAPI = FirebaseMessageAPI.getInstance();
    }

    public static OutgoingMessageHandler getInstance() {
        return new OutgoingMessageHandler();
    }

    /**
     * Wraps the callback-based parser in a Single, calling cancel on the handler's parser before
     * each new request. A null result, an empty result or one with an error key becomes onError,
     * and any other result is emitted as is.
     */
    public Single<Map<String, String>> fetchLinkPreview(final String msgText, Activity activity) {
        return Single.create(emitter -> {
            urlParser.cancel();
            urlParser.fetchLinkPreview(msgText, new URLParserCallback() {
                @Override
                public void init() {
                    GALogger.i("URLParser", "init()");
                }

                @Override
                public void onComplete(HashMap<String, String> data) {
                    GALogger.i("URLParser", "onComplete()");
                    if(data == null || data.size() == 0 || data.containsKey("error")) {
                        GALogger.i("URLParser", "Error: "+(data != null && data.containsKey("error")));
                        emitter.onError(new Throwable("Unable to parse error"));
                        return;
                    }
                    emitter.onSuccess(data);
                }
            });
        });
    }

    /**
     * Text or link send. It mutates the caller's map by adding fromUser, and it returns null
     * without pushing when validation fails.
     */
    public Message constructAndSendMessage(final Map<String, String> properties) {
        addFromUserToMessageProperty(properties);
        Message message = constructMessage(properties);
        if(message == null) {
            return null;
        }
        // Validation has already ensured that conversationId is non-null here.
        String convId = properties.get("conversationId");
        this.fbMsgAPI.pushMessage(convId, message);
        GALogger.i("PUSH_MESSAGE", "ConvId: "+convId + ", msgId: " + message.getHeader().getMessageId());
        // Post-processing runs after the push, with false as the flag, whereas findLastMessage
        // passes true.
        message.postProcessMessage(convId, false);

        return message;
    }

    /**
     * Example: if ChatDataHandler maps conversation c1 to anonymous id a1, fromUser becomes a1,
     * and any other conversation gets the current user's masked id.
     */
    private void addFromUserToMessageProperty(Map<String, String> properties) {
        String conversationId = properties.get("conversationId");
        if(chatDataHandler.getConvIdAnonymousIdMap().containsKey(conversationId)) {
            properties.put("fromUser", chatDataHandler.getConvIdAnonymousIdMap().get(conversationId));
        } else {
            properties.put("fromUser", ChatUtil.getCurrentUserMaskId());
        }
    }

    /**
     * Replaces the header's sender with the recorded anonymous id and leaves the message unchanged
     * when none is recorded.
     */
    private void handleMessageIfTypeATE(Message message, String conversationId) {
        if(chatDataHandler.getConvIdAnonymousIdMap().containsKey(conversationId)) {
            message.getHeader().setFrom(chatDataHandler.getConvIdAnonymousIdMap().get(conversationId));
        }
    }

    /**
     * Media send: the upload info is built from the message, the message is pushed, and then the
     * upload starts. Checked upload exceptions are rethrown as RuntimeException carrying only
     * their message, by which point the message is already in Firebase.
     */
    public Message constructAndSendMessage(Map<String, String> properties, Activity activity) {
        addFromUserToMessageProperty(properties);
        Message message = constructMessage(properties);
        if(message == null) {
            return null;
        }
        String convId = properties.get("conversationId");
        MediaUploadInfo info = ChatFileUploadTask.constructMediaUploadInfo(convId, message);
        fbMsgAPI.pushMessage(convId, message);

        // Upload the media file
        try {
            ChatFileUploadTask.uploadFile(info, activity);
        } catch (DataAdapterException e) {
            throw new RuntimeException(e.getMessage());
        } catch (IOException e) {
            throw new RuntimeException(e.getMessage());
        }
        message.postProcessMessage(convId, false);

        return message;
    }

    /**
     * Only a non-percentage status equal to UPLOAD_COMPLETD writes the uploaded url onto the
     * message, and every other status does nothing.
     */
    public static void mediaUploadAction(MediaUploadStatus status) {
        if(status.getTaskUploadInfoType().equals(MediaUploadStatus.TaskUploadInfoType.PERCENTAGE)) {
            // percentage updates are ignored
            return;
        }

        if(status.getStatus().equals(STATUS.UPLOAD_COMPLETD)) {
            FirebaseMessageAPI.getInstance().updateMessageOnMediaUploadComplete(
                    status.getConvId(), status.getMessageId(), status.getUrl());
        }
    }

    /**
     * TEXT has no file type. Other content types map by identical enum name, so valueOf throws
     * IllegalArgumentException for a ContentType without a same-named FILE_TYPE constant.
     */
    private FILE_TYPE getFileType(ContentType contentType) {
        if(contentType.equals(ContentType.TEXT)) {
            return null;
        }
        return FILE_TYPE.valueOf(contentType.toString());
    }

    /**
     * ContentType.valueOf throws IllegalArgumentException for an unknown contentType string. Every
     * content field is passed to the builder, including those that are null.
     */
    private Message constructMessage(Map<String, String> messageProperties) {
        if(!isValidCreateMessageProperties(messageProperties)) {
            return null;
        }

        MessageBuilder builder = new MessageBuilder();
        ContentType contentType = ContentType.valueOf(messageProperties.get("contentType"));

        builder
                .withTo(messageProperties.get("toUser"))
                .withFrom(messageProperties.get("fromUser"))
                .withContentType(contentType)
                .withText(messageProperties.get("messageText"))
                .withUrl(messageProperties.get("url"))
                .withLinkTitle(messageProperties.get("linkTitle"))
                .withLinkDesc(messageProperties.get("linkDesc"))
                .withPreview(messageProperties.get("preview"));

        return builder.build();
    }

    /**
     * Requires conversationId and contentType plus at least one of messageText, url, linkTitle,
     * linkDesc or preview. For example, a map with conversationId, contentType TEXT and only
     * messageText passes, and a map without any of the five content keys fails.
     */
    private boolean isValidCreateMessageProperties(Map<String, String> properties) {
        if(properties.get("conversationId") == null || properties.get("contentType") == null) {
            return false;
        }

        if(    properties.get("messageText") == null
            && properties.get("url") == null
            && properties.get("linkTitle") == null
            && properties.get("linkDesc") == null
            && properties.get("preview") == null) {
            return false;
        }

        String convId = properties.get("conversationId");
        return true;
    }
}
