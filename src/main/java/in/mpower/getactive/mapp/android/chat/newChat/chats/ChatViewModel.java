package in.mpower.getactive.mapp.android.chat.newChat.chats;

import android.app.Activity;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import in.mpower.getactive.mapp.android.chat.newChat.ChatUtil;
import in.mpower.getactive.mapp.android.chat.newChat.chatEngine.ChatManager;
import in.mpower.getactive.mapp.android.chat.newChat.enums.ChatType;
import in.mpower.getactive.mapp.android.chat.newChat.enums.ContentType;
import in.mpower.getactive.mapp.android.chat.newChat.models.Conversation;
import in.mpower.getactive.mapp.android.chat.newChat.models.ConversationMeta;
import in.mpower.getactive.mapp.android.chat.newChat.models.Message;
import in.mpower.getactive.mapp.android.chat.newChat.task.ChatFileUploadTask;
import in.mpower.getactive.mapp.android.chat.newChat.task.FileDownloadTask;
import in.mpower.getactive.mapp.android.common.enums.FeatureType;
import in.mpower.getactive.mapp.android.common.utils.GALogger;

import io.reactivex.Observer;
import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatViewModel extends ViewModel implements ChatAttachmentDownloadRequestListener {

    // A RxJava collection of disposables
    private CompositeDisposable compositeDisposable;

    // Live Data to that notify UI about no content
    private MutableLiveData<Boolean> noMessagesLiveData;

    // Live data that notifies the UI about chat messages
    private MutableLiveData<List<Message>> listOfMessagesLiveData;

    // Live data to notify the UI about no text message content
    private MutableLiveData<Boolean> emptyMessageContentLiveData;

    // Live data to notify UI about new message
    private MutableLiveData<Message> newMessageLiveData;

    // Live data to notify the UI about more messages
    private MutableLiveData<List<Message>> moreMessagesLiveData;

    // Notify UI to dismiss existing notification for a conversation
    private MutableLiveData<Boolean> dismissExistingNotificationLiveData;

    private ChatManager chatManager;

    public ChatViewModel() {
        this.compositeDisposable = new CompositeDisposable();
        this.noMessagesLiveData = new MutableLiveData<>();
        this.listOfMessagesLiveData = new MutableLiveData<>();
        this.emptyMessageContentLiveData = new MutableLiveData<>();
        this.newMessageLiveData = new MutableLiveData<>();
        this.moreMessagesLiveData = new MutableLiveData<>();
        this.dismissExistingNotificationLiveData = new MutableLiveData<>();
        this.chatManager = ChatManager.getInstance();
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // To clear all the subscription
        compositeDisposable.dispose();
        // To destroy listener for unread messages
        chatManager.destroyMessageListener();
    }

    LiveData<Boolean> getNoMessagesLiveData() {
        return noMessagesLiveData;
    }

    LiveData<List<Message>> getListOfMessagesLiveData() {
        return listOfMessagesLiveData;
    }

    LiveData<Boolean> getEmptyMessageContentLiveData() {
        return emptyMessageContentLiveData;
    }

    LiveData<Message> getNewMessageLiveData() {
        return newMessageLiveData;
    }

    LiveData<List<Message>> getMoreMessagesLiveData() {
        return moreMessagesLiveData;
    }


    LiveData<Boolean> getDismissExistingNotificationLiveData() {
        return dismissExistingNotificationLiveData;
    }


    void loadMessagesIfConversationExists(@NonNull String conversationId, boolean isConversationAvailable) {
        if (isConversationAvailable) {
            chatManager
                    .fetchMessages(conversationId)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new SingleObserver<List<Message>>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                            compositeDisposable.add(d);
                        }

                        @Override
                        public void onSuccess(List<Message> listOfMessages) {
                            if (!compositeDisposable.isDisposed()) {
                                listOfMessagesLiveData.setValue(listOfMessages);
                                // Listen for incoming conversationId
                                listenForIncomingMessages(conversationId);
                                // Update read status of individual messages in the list
                                updateMessagesReadStatusIfRequired(conversationId, listOfMessages);
                                // Notify the UI to dismiss existing notification if visible in system tray
                                dismissExistingNotificationLiveData.setValue(true);
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            if (!compositeDisposable.isDisposed()) {
                                noMessagesLiveData.setValue(true);
                                // Listen for incoming conversationId
                                listenForIncomingMessages(conversationId);
                            }
                        }
                    });
        } else {
            noMessagesLiveData.setValue(true);
        }
    }

    void fetchMoreMessages(@NonNull String conversationId, @NonNull String lastMessageId, @NonNull long orderingValue) {
        chatManager
                .fetchMessages(conversationId, lastMessageId, orderingValue)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<List<Message>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        compositeDisposable.add(d);
                    }

                    @Override
                    public void onSuccess(List<Message> listOfMessages) {
                        if (!compositeDisposable.isDisposed()) {
                            moreMessagesLiveData.setValue(listOfMessages);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (!compositeDisposable.isDisposed()) {
                            moreMessagesLiveData.setValue(new ArrayList<Message>());
                        }
                    }
                });
    }

    /**
     * @param conversationId ConversationId with which the messages are associated
     *                       This method can be used for getting new incoming messages
     *                       and a message for respective sent message.
     */

    private void listenForIncomingMessages(@NonNull String conversationId) {
        /*
         * Following scenarios will have the call to listenForIncomingMessages
         * 1. When a sent message comes back from the server to update the existing message state
         * 2. New incoming messages for a conversationId
         * 3. When someone has sent messages to the conversation i'm part of and i have not fetched messages yet
         */
        GALogger.info("NEW_MESSAGE", "listenForIncomingMessages() + " + conversationId);
        chatManager
                .listenForNewMessage(conversationId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Message>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        compositeDisposable.add(d);
                    }

                    @Override
                    public void onNext(Message newMessage) {
                        if (!compositeDisposable.isDisposed()) {
                            newMessageLiveData.setValue(newMessage);
                            GALogger.i("NEW_MESSAGE", newMessage.getContent().getText() + ": READ: listenForIncomingMessages()");
                            chatManager.updateMessageReadStatusIfRequired(conversationId, newMessage);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        GALogger.info("NEW_MESSAGE", "ConvId: " + conversationId + ", error: " + e.getMessage());
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    void handleTextSendOperation(@NonNull String sourceText, @NonNull ConversationMeta conversationMeta) {
        if (!sourceText.isEmpty()) {
            String conversationId = getConversationId(conversationMeta);
            /**
             TODO
             * Make a generator
             * It should have a createMessageMap method that will return a message as map
             * based on the message is text message/onMedia/link-preview-message
             * It should have mandatory values and optional values
             */
            Message textMessage = chatManager.pushMessage(
                    createMessageMapForTextMessage(
                            sourceText,
                            conversationId,
                            ChatUtil.getOtherParticipantId(conversationMeta)
                    )
            );

            newMessageLiveData.setValue(textMessage);
        } else {
            emptyMessageContentLiveData.setValue(true);
        }
    }

    void handleMediaSendOperation(@NonNull String sourceUrl,
                                  @NonNull ContentType contentType,
                                  @NonNull ConversationMeta conversationMeta,
                                  @NonNull Activity activity) {
        String conversationId = getConversationId(conversationMeta);
        Message mediaMessage =
                chatManager.pushMessage(
                        createMessageMapForMediaMessage(
                                sourceUrl,
                                contentType,
                                conversationId,
                                ChatUtil.getOtherParticipantId(conversationMeta),
                                activity
                        ),
                        activity
                );

        newMessageLiveData.setValue(mediaMessage);
    }

    void handleLinkSendOperation(@NonNull String messageText,
                                 @NonNull Map<String, String> linkPreviewData,
                                 @NonNull ConversationMeta conversationMeta,
                                 @NonNull Activity activity) {
        /**
         * TODO
         * Use same method to create a message map by using conversationId, messageText and linkPreviewData
         * which should return a map
         */
        String conversationId = getConversationId(conversationMeta);
        Message linkMessage =
                chatManager.pushMessage(
                        createMessageMapForLinkMessage(
                                messageText,
                                linkPreviewData,
                                conversationId,
                                ChatUtil.getOtherParticipantId(conversationMeta),
                                activity
                        )
                );
        newMessageLiveData.setValue(linkMessage);
    }

    /**
     * @param conversationMeta Used for extracting already available ConversationId or generate new ConversationId
     * @return ConversationId for the respective conversations created locally for peer-to-peer or group chat.
     * <p>
     */

    private String getConversationId(@NonNull ConversationMeta conversationMeta) {
        Conversation.Header header = conversationMeta.getHeader();
        String conversationId;
        if (header.isConvAvailable()) {
            conversationId = header.getConversationId();
        } else {
            conversationId = createConversationId(header.getType(), conversationMeta);
        }
        return conversationId;
    }

    /**
     * @param conversationType For creating model based on conversation type
     * @param conversationMeta To construct a new conversation and extract conversationId
     * @return ConversationId if creation api is success or blank as per implementation of createNewConversation
     * <p>
     */

    private String createConversationId(@NonNull ChatType conversationType, @NonNull ConversationMeta conversationMeta) {
        String conversationId = createConversation(conversationType, conversationMeta).getHeader().getConversationId();
        // Listen for incoming conversationId
        listenForIncomingMessages(conversationId);
        return conversationId;
    }

    /**
     * @param chatType         To decide which model should be created for respective conversation type
     * @param conversationMeta The old record which has recipient information
     * @return New Conversation Meta ready to be stored via ChatManager
     * <p>
     */

    private ConversationMeta createConversation(@NonNull ChatType chatType, @NonNull ConversationMeta conversationMeta) {
        ConversationMeta newConversation = null;
        switch (chatType) {
            case PTP:
                newConversation = createConversationForPersonalChat(chatType, conversationMeta);
                break;
            case PTE:
            case ATE:
                newConversation = createConversationForExpertChat(chatType, conversationMeta);
                break;
        }
        return newConversation;
    }

    /**
     * @param chatType         To check type of the conversation
     * @param conversationMeta The old conversation metadata from where we can extract the recipient information
     *                         and create a new conversation for that recipient after checking for type of conversation
     * @return New ConversationMeta that has the information about new Peer to Peer Conversation
     * <p>
     */

    private ConversationMeta createConversationForPersonalChat(@NonNull ChatType chatType, @NonNull ConversationMeta conversationMeta) {
        return chatManager.createNewConversation(
                chatType,
                ChatUtil.getOtherParticipantId(conversationMeta),
                FeatureType.CHAT,
                null
        );
    }


    /**
     * @param chatType         To check type of the conversation
     * @param conversationMeta The old conversation metadata from where we can extract the recipient information
     *                         that is the expertCategory and create a new conversation for that recipient
     *                         after checking for type of conversation
     * @return New ConversationMeta that has the information about new Anonymous to Expert Conversation
     * <p>
     */

    private ConversationMeta createConversationForExpertChat(@NonNull ChatType chatType, @NonNull ConversationMeta conversationMeta) {
        return chatManager.createNewConversation(
                chatType,
                ChatUtil.getExpertCategory(conversationMeta),
                FeatureType.CHAT,
                null
        );
    }

    /**
     * @param messageText    Content of the message to be sent
     * @param conversationId for which the message is being sent
     * @param toUserId       it is the receiver of the message
     * @return Message map after adding the required keys and values
     */

    private Map<String, String> createMessageMapForTextMessage(@NonNull String messageText,
                                                               @NonNull String conversationId,
                                                               @Nullable String toUserId) {
        Map<String, String> message = new HashMap<>();
        message.put("conversationId", conversationId);
        message.put("contentType", ContentType.TEXT.name());
        message.put("toUser", toUserId);
        message.put("messageText", messageText);
        return message;
    }

    /**
     * @param sourceUrl      of the media file that is on local storage
     * @param contentType    of the media content
     * @param conversationId of the conversation
     * @param toUserId       to which the message is being sent
     * @param activity       for generating preview if needed
     * @return Message map for media message
     */

    private Map<String, String> createMessageMapForMediaMessage(@NonNull String sourceUrl,
                                                                @NonNull ContentType contentType,
                                                                @NonNull String conversationId,
                                                                @Nullable String toUserId,
                                                                @NonNull Activity activity) {
        Map<String, String> message = new HashMap<>();
        message.put("conversationId", conversationId);
        message.put("contentType", contentType.name());
        message.put("toUser", toUserId);
        message.put("url", sourceUrl);
        if (ContentType.IMAGE.equals(contentType) || ContentType.VIDEO.equals(contentType)) {
            // Get media preview bitmap as base 64 string
            message.put("preview", ChatFileUploadTask.getMediaPreview(sourceUrl, contentType, activity));
        }

        return message;
    }

    /**
     * @param messageText     Text value if needed to be added
     * @param linkPreviewData fetched while text was being typed
     * @param conversationId  of the chat
     * @param toUserId        to which the message is being sent
     * @param activity        required if bitmap of an image is to be generated that is not in String format
     * @return Map of key value pairs for a a message
     */

    private Map<String, String> createMessageMapForLinkMessage(@NonNull String messageText,
                                                               @NonNull Map<String, String> linkPreviewData,
                                                               @NonNull String conversationId,
                                                               @Nullable String toUserId,
                                                               @NonNull Activity activity) {
        Map<String, String> message = new HashMap<>();
        message.put("conversationId", conversationId);
        message.put("contentType", ContentType.LINK.name());
        message.put("toUser", toUserId);
        message.put("url", linkPreviewData.get("url"));
        message.put("linkTitle", linkPreviewData.get("title"));
        message.put("linkDesc", linkPreviewData.get("description"));
        message.put("messageText", messageText);
        message.put("preview", linkPreviewData.get("image"));
        return message;
    }

    /**
     * @param conversationId of the conversation whose unread messages are to be marked as read
     * @param messages       of the conversation which are to be checked
     *                       <p>
     *                       This method calls the respective method to update the read status of each message
     */

    private void updateMessagesReadStatusIfRequired(@NonNull String conversationId, @NonNull List<Message> messages) {
        for (Message message : messages) {
            GALogger.i("MESSAGE_STATUS_UPDATE", message.getContent().getText() + ": READ: updateMessagesReadStatusIfRequired()");
            chatManager.updateMessageReadStatusIfRequired(conversationId, message);
        }
    }


    /**
     * This method listens to requests for downloading an attachment and calls the FileDownloadTask class
     * to download the asset from server.
     */

    /**
     * @param fileName of the attachment from the message that is to be downloaded
     * @param url      of the attachment present on the server
     * @param onAttachmentDownloadListener to pass the file path back to adapter to play/open the attachment
     */

    @Override
    public void onAttachmentDownloadRequest(@NonNull String fileName, @NonNull String url, @NonNull OnAttachmentDownloadListener onAttachmentDownloadListener) {
        FileDownloadTask.downloadFile(fileName, url)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    Disposable disposable;

                    @Override
                    public void onSubscribe(Disposable d) {
                        disposable = d;
                        compositeDisposable.add(d);
                    }

                    @Override
                    public void onNext(String filePath) {
                        if (!compositeDisposable.isDisposed() && !disposable.isDisposed()) {
                            onAttachmentDownloadListener.onAttachmentDownloaded(filePath);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Even if attachment downloading fails to notify the UI, so that it can update progress and state
                        onAttachmentDownloadListener.onAttachmentDownloaded("");
                        disposeTheDisposable(disposable);
                    }

                    @Override
                    public void onComplete() {
                        disposeTheDisposable(disposable);
                    }
                });
    }

    /**
     * @param disposable that is to be disposed if not already
     */

    private void disposeTheDisposable(@Nullable Disposable disposable) {
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }
}
