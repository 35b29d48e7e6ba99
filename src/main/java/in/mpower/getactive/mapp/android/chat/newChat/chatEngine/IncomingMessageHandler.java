/*
 * Reads a conversation's messages from Firebase as a full load, a load continuing after a given
 * message, or a live stream that turns each new-message notification into a fetched message. It
 * also writes read status and tears down Firebase listeners.
 */
package in.mpower.getactive.mapp.android.chat.newChat.chatEngine;

import in.mpower.getactive.mapp.android.chat.newChat.enums.MessageDeliveryStatus;
import in.mpower.getactive.mapp.android.chat.newChat.firebase.FirebaseMessageAPI;
import in.mpower.getactive.mapp.android.chat.newChat.models.Message;
import in.mpower.getactive.mapp.android.common.utils.GALogger;

import io.reactivex.Observable;
import io.reactivex.Single;

import java.util.List;

public class IncomingMessageHandler {
    private FirebaseMessageAPI firebaseMessageAPI;
    private ChatDataHandler chatDataHandler;

    public IncomingMessageHandler() {
        firebaseMessageAPI = FirebaseMessageAPI.getInstance();
        chatDataHandler = ChatDataHandler.getInstance();
    }

    protected static IncomingMessageHandler getInstance() {
        return new IncomingMessageHandler();
    }

    protected Single<List<Message>> fetchMessages(String convId) {
        // A full load clears ChatDataHandler's served-message list first, while the continuing
        // overload leaves that list untouched.
        chatDataHandler.clearMessageServedList();
        return firebaseMessageAPI.fetchAllMessagesForAConversation(convId);
    }

    /**
     * Continues after the given last message id and its ordering value.
     */
    protected Single<List<Message>> fetchMessages(String conversationId, String lastMessageId, Long lastMsgOrdingValue) {
        return firebaseMessageAPI.fetchAllMessagesForAConversation(conversationId, lastMessageId, lastMsgOrdingValue);
    }

    /**
     * Notifications without a message id are dropped with a log. Every other notification,
     * whatever its node status, triggers a single-message fetch, and flatMap merges these so
     * messages may arrive out of notification order.
     */
    protected Observable<Message> addListenerToAConversation(String conversationId) {
        return firebaseMessageAPI.listenForNewMessages(conversationId)
                .filter(info -> {
                    if(info.getMessageId() == null) {
                        GALogger.info("NEW_MESSAGE", "MsgId NULL");
                        return false;
                    }
                    return true;
                })
                .flatMap(info -> {
                    GALogger.info("NEW_MESSAGE", "ConvId: " + conversationId
                            + ", MsgId: " + info.getMessageId()
                            + " => " + info.getFbNodeStatus());
                    return firebaseMessageAPI.fetchSingleMessage(conversationId, info.getMessageId()).toObservable();
                });
    }

    public void updateReadStatusOfMessage(String convId, String messageId) {
        // The status is written as the READ enum's string form.
        String status = MessageDeliveryStatus.READ.toString();
        firebaseMessageAPI.updateMessageDeliveryStatus(convId, messageId, status);
    }

    public void destroyListeners() {
        firebaseMessageAPI.destroyListeners();
    }
}
