/*
 * Fronts chat operations by passing calls through to the shared conversation, incoming-message and
 * outgoing-message handlers. Its own logic covers only link preview image handling and
 * read-receipt checks. A static flag, set by goOnline and goOffline alongside the user's published
 * status, gates whether read receipts are written. On exit, listeners on the conversation and
 * incoming handlers are removed before the shared chat data handler and stored chat data are
 * cleared.
 */
package in.mpower.getactive.mapp.android.chat.newChat.chatEngine;

import android.app.Activity;

import in.mpower.getactive.mapp.android.chat.newChat.ChatUtil;
import in.mpower.getactive.mapp.android.chat.newChat.enums.ChatType;
import in.mpower.getactive.mapp.android.chat.newChat.enums.ContentType;
import in.mpower.getactive.mapp.android.chat.newChat.enums.ExpertCategory;
import in.mpower.getactive.mapp.android.chat.newChat.enums.MessageDeliveryStatus;
import in.mpower.getactive.mapp.android.chat.newChat.firebase.FirebaseOnlineActivityAPI;
import in.mpower.getactive.mapp.android.chat.newChat.models.ConversationMeta;
import in.mpower.getactive.mapp.android.chat.newChat.models.Message;
import in.mpower.getactive.mapp.android.chat.newChat.task.ChatFileUploadTask;
import in.mpower.getactive.mapp.android.chat.newChat.task.FileDownloadTask;
import in.mpower.getactive.mapp.android.common.enums.FeatureType;
import in.mpower.getactive.mapp.android.common.utils.Assert;
import in.mpower.getactive.mapp.android.common.utils.GALogger;

import io.reactivex.Observable;
import io.reactivex.Single;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class ChatManager {
    /**
     * Shared by all instances; it stays false until goOnline, so no read status is written before
     * then.
     */
    private static AtomicBoolean isOnline = new AtomicBoolean(false);

    private ConversationHandler conversationHandler;

    private IncomingMessageHandler incomingMessageHandler;

    private OutgoingMessageHandler outgoingMessageHandler;

    private ChatManager(){
        this.conversationHandler = ConversationHandler.getInstance();
        this.incomingMessageHandler = IncomingMessageHandler.getInstance();
        this.outgoingMessageHandler = OutgoingMessageHandler.getInstance();
    }

    /**
     * Each call builds a new wrapper, but the handlers it holds come from their own getInstance
     * calls.
     */
    public static ChatManager getInstance(){
        return new ChatManager();
    }

    public ConversationMeta createNewConversation(ChatType chatType, String participantMaskId, FeatureType featureType, String featureRefid){
        return conversationHandler.createNewConversation(chatType, participantMaskId, featureType, featureRefid);
    }

    public ConversationMeta createNewConversation(ChatType chatType, ExpertCategory expertCategory, FeatureType featureType, String featureRefid){
        return conversationHandler.createNewConversation(chatType, expertCategory, featureType, featureRefid);
    }

    public Message pushMessage(Map<String, String> messageContent){
        return outgoingMessageHandler.constructAndSendMessage(messageContent);
    }
    public Message pushMessage(Map<String, String> messageContent, Activity activity){
        return outgoingMessageHandler.constructAndSendMessage(messageContent, activity);
    }

    public Observable<List<ConversationMeta>> fetchConversations(FeatureType featureType, String featureRefId){

        return conversationHandler.fetchConversationList(featureType, featureRefId);
    }

    public Observable<ConversationMeta> fetchConversation(FeatureType featureType, String featureRefId) {
        return conversationHandler.fetchConversation(featureType, featureRefId);
    }

    public Observable<ConversationMeta> listenToConversationMap(FeatureType featureType, String featureRefId){
        return conversationHandler.listenConversationMap(featureType, featureRefId);
    }

    public Observable<ConversationMeta> listenToAConversationMap(FeatureType featureType, String convId) {
        return conversationHandler.fetchConversationOnChange(featureType, ChatUtil.getCurrentUserMaskId(), convId);
    }

    public Single<List<Message>> fetchMessages(String convId){
        return incomingMessageHandler.fetchMessages(convId);
    }

    public Single<List<Message>> fetchMessages(String convId, String anchorMessageId, Long timestamp){
        return incomingMessageHandler.fetchMessages(convId, anchorMessageId, timestamp);
    }

    public Observable<Message> listenForNewMessage(String convId){
        return incomingMessageHandler.addListenerToAConversation(convId);
    }

    public Single<Map<String, String>> fetchLinkPreview(String url, Activity activity){

        // The preview map's image entry is downloaded, turned into a link media preview, and
        // written back under the same key. The emitted map is the same map with its image value
        // replaced. An error from the preview fetch or the download fails the returned Single.
        return outgoingMessageHandler.fetchLinkPreview(url, activity)
                .flatMap(map ->
                    FileDownloadTask.downloadImageFromRemote(map.get("image"))
                        .map(image -> {
                            image = ChatFileUploadTask.getMediaPreview(image, ContentType.LINK, activity);

                            map.put("image", image);

                            return map;
                        })
                );

    }

    /**
     * Marks an incoming message read only when four things hold: the user is online, the static
     * flag is set, the message was not sent by the current user, and the reader's delivery entry
     * exists without a READ key. For example, if conversation c1 maps to anonymous id a7 and the
     * message's entry for a7 holds only DELIVERED, the unread map for c1 is updated and the
     * message is marked read. If that entry already holds READ, nothing is done.
     */
    public void updateMessageReadStatusIfRequired(String convId, Message message){
        if(!ChatUtil.getCurrentUser().isOnline() || !isOnline.get()){
            return;
        }

        // Compares the sender with the plain current user id, not the masked one.
        if(message.getHeader().getFrom().equals(ChatUtil.getCurrentUserId())){
            return;
        }

        ChatDataHandler instance = ChatDataHandler.getInstance();

        // Conversations with an anonymous id are checked under that id, and all others under the
        // current user's masked id.
        String mappedUserId = instance.getConvIdAnonymousIdMap().containsKey(convId) ? instance.getConvIdAnonymousIdMap().get(convId) : ChatUtil.getCurrentUserMaskId();

        Map<String, Map<String, Long>> deliveryStatusMap = message.getHeader().getDeliveryStatusMap();

        // A message with no delivery map, or with no entry for the reader, is left alone.
        if(!Assert.isNonEmpty(deliveryStatusMap) || !Assert.isNonEmpty(deliveryStatusMap.get(mappedUserId))){
            return;
        }

        String currentUserId = instance.getConvIdAnonymousIdMap().containsKey(convId) ? instance.getConvIdAnonymousIdMap().get(convId) : ChatUtil.getCurrentUserMaskId();
        if(deliveryStatusMap.get(currentUserId).containsKey(MessageDeliveryStatus.READ.toString())){
            return;
        }

        GALogger.i("MESSAGE_STATUS_UPDATE", message.getContent().getText() + ": READ");

        conversationHandler.updateUnreadMessageMap(convId);
        incomingMessageHandler.updateReadStatusOfMessage(convId, message.getHeader().getMessageId());
    }

    public void moniterAndUpdateUserStatus(){
        FirebaseOnlineActivityAPI.moniterAndUpdateUserStatus();
        FirebaseOnlineActivityAPI.updateOnDisconnect();
    }

    public void clearDataOnExit(){

        this.conversationHandler.destroyListeners();
        this.incomingMessageHandler.destroyListeners();

        ChatManager.clearChatDataOnLogout();
    }

    /**
     * Static so it can run without an instance. It drops the shared ChatDataHandler and disposes
     * its subscriptions, so the next use starts from a fresh one.
     */
    public static void clearChatDataOnLogout() {

        ChatDataHandler.destroyChatDataHandler();

        ChatUtil.clearChatData();
    }

    /**
     * The flag is cleared before the status is published, so read updates stop at once.
     */
    public static void goOffline(){
        isOnline.set(false);
        FirebaseOnlineActivityAPI.updateUserStatusInfo(false);
    }

    public static void goOnline(){
        isOnline.set(true);
        FirebaseOnlineActivityAPI.updateUserStatusInfo(true);
    }

    /**
     * Removes only the incoming message listeners; conversation listeners and shared data stay.
     */
    public void destroyMessageListener(){this.incomingMessageHandler.destroyListeners();}
}
