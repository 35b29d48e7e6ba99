/*
 * Reads and writes encrypted chat messages in the Firebase Realtime Database under
 * /module/chat/conversation. Outgoing messages are encrypted through GAChatCryptoFactory and
 * written to the conversation and to the sender's lastMessageMap. Incoming messages are read as
 * FBEncodedMessage, decrypted and validated by validateAndProcessMessage, and filtered against
 * ChatDataHandler's served set before being marked DELIVERED for the current participant. Reads
 * are wrapped in RxJava Singles that run only when subscribed, and listenForNewMessages streams
 * index changes as MessageIndexInfo. The index listener and its reference are kept in instance
 * fields, so destroyListeners must be called on the same instance afterwards to detach it.
 */
package in.mpower.getactive.mapp.android.chat.newChat.firebase;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import in.mpower.getactive.mapp.android.GaAnalytics;
import in.mpower.getactive.mapp.android.chat.newChat.ChatUtil;
import in.mpower.getactive.mapp.android.chat.newChat.chatEngine.ChatDataHandler;
import in.mpower.getactive.mapp.android.chat.newChat.constants.ChatConstants;
import in.mpower.getactive.mapp.android.chat.newChat.crypto.ChatCryptoParameters;
import in.mpower.getactive.mapp.android.chat.newChat.crypto.GAChatCryptoFactory;
import in.mpower.getactive.mapp.android.chat.newChat.crypto.GACryptoResult;
import in.mpower.getactive.mapp.android.chat.newChat.enums.FbNodeStatus;
import in.mpower.getactive.mapp.android.chat.newChat.enums.MessageDeliveryStatus;
import in.mpower.getactive.mapp.android.chat.newChat.models.FBEncodedMessage;
import in.mpower.getactive.mapp.android.chat.newChat.models.Message;
import in.mpower.getactive.mapp.android.chat.newChat.models.MessageIndexInfo;
import in.mpower.getactive.mapp.android.common.analytics.api.AnalyticApi;
import in.mpower.getactive.mapp.android.common.analytics.api.AppAnalyticEventBuilder;
import in.mpower.getactive.mapp.android.common.analytics.constants.AnalyticParamsConstant;
import in.mpower.getactive.mapp.android.common.analytics.models.AppFeature;
import in.mpower.getactive.mapp.android.common.analytics.models.ContentEventType;
import in.mpower.getactive.mapp.android.common.utils.Assert;
import in.mpower.getactive.mapp.android.common.utils.GALogger;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleObserver;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@GaAnalytics(feature = AppFeature.CHAT)
public final class FirebaseMessageAPI {

    /**
     * Set by each subscription of listenForNewMessages and read by destroyListeners; null until
     * the first subscription.
     */
    private ChildEventListener listener;
    private DatabaseReference listenerRef;
    /**
     * Handler that records which message ids were already handed out, so a message seen in an
     * earlier fetch is not emitted again.
     */
    private ChatDataHandler chatDataHandler = ChatDataHandler.getInstance();

    private static final String LOG_TAG = "CHAT_FB";

    /**
     * Returns a new instance on every call rather than a shared one, so the listener fields belong
     * to each caller; keep the same instance in order to call destroyListeners later.
     */
    public static FirebaseMessageAPI getInstance() {
        return new FirebaseMessageAPI();
    }

    /**
     * Root of the chat database; every path built in this class is absolute from this root.
     */
    private static DatabaseReference getfbDBRef() {
        FirebaseDatabase firebaseDatabase =
                FirebaseDatabase.getInstance("https://chat-app.firebaseio.example/");
        return firebaseDatabase.getReference();
    }

    /**
     * Encrypts the message using the conversation id as crypto parameter and writes it, then
     * publishes a send_new_msg analytics event carrying the message id and content type.
     */
    public void pushMessage(String convId, Message message) {
        String messageId = message.getHeader().getMessageId();

        GACryptoResult<FBEncodedMessage> result = GAChatCryptoFactory.geMsgEncoderDecoder()
                .encrypt(message, new ChatCryptoParameters(convId));
        // On encryption failure the code logs, reports an encrypt_error event and throws, so
        // neither node below is written.
        if (result.getStatus() != GACryptoResult.Status.SUCCESS) {
            GALogger.e("CHAT_ENCRYPTION", "Failed to encrypt message");
            GALogger.logToFabric("CHAT_ENCRPTION_ERROR", "convId", convId);
            AppAnalyticEventBuilder analyticEventBuilder = AppAnalyticEventBuilder.builder()
                    .withEventType(ContentEventType.LOAD)
                    .withName("encrypt_error");
            AnalyticApi.publishEvent(analyticEventBuilder, FirebaseMessageAPI.class);
            throw new RuntimeException("Failed to encrypt message");
        }

        // The same encoded payload goes to the conversation's message node and to the sender's
        // lastMessageMap entry. Both writes are issued without waiting for completion, so the
        // analytics event may be published before the server accepts them.
        getfbDBRef()
                .child(String.format("/module/chat/conversation/%s/messages/%s", convId, messageId))
                .setValue(result.getData());
        getfbDBRef().child(String.format("/module/chat/user_conversation_mapping/%s/%s/lastMessageMap/%s", ChatUtil.getCurrentUserMaskId(), convId, messageId))
                .setValue(result.getData());
        AppAnalyticEventBuilder analyticEventBuilder = AppAnalyticEventBuilder.builder()
                .withEventType(ContentEventType.CREATE)
                .withName("send_new_msg")
                .withParam(AnalyticParamsConstant.ITEM_ID, messageId)
                .withParam(AnalyticParamsConstant.ITEM_CATEGORY, message.getHeader().getContentType().toString());
        AnalyticApi.publishEvent(analyticEventBuilder, FirebaseMessageAPI.class);
    }

    /**
     * Keys of body are paths relative to /module/chat/conversation, such as
     * convId/messages/msgId/header/syncStatus. updateChildren therefore changes only those leaves,
     * in one multi-path write, and leaves the message's sibling fields untouched.
     */
    private void updateMessage(Map<String, Object> body) {
        getfbDBRef().child("/module/chat/conversation").updateChildren(body);
    }

    /**
     * Re-reads the stored message, sets its media URL and a syncStatus of 1, re-encrypts it, and
     * writes back only the content and syncStatus fields. Because the read goes through
     * fetchSingleMessage, the message is also marked DELIVERED for the current participant when
     * that rule applies.
     */
    public void updateMessageOnMediaUploadComplete(final String conversationId,
                                                   final String messageId,
                                                   final String mediaUrl) {

        fetchSingleMessage(conversationId, messageId).subscribe(
                new SingleObserver<Message>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onSuccess(Message message) {
                        GALogger.info(LOG_TAG, "parsed message received singleMessage call , " +
                                "will encrypt and store , Thread :: " + Thread.currentThread().getName());
                        if (message == null) {
                            return;
                        }
                        message.getContent().setUrl(mediaUrl);
                        message.getHeader().setSyncStatus(1);
                        GACryptoResult<FBEncodedMessage> result = GAChatCryptoFactory
                                .geMsgEncoderDecoder()
                                .encrypt(message, new ChatCryptoParameters(conversationId));
                        // Unlike pushMessage, an encryption failure here is reported and
                        // swallowed, and the stored message keeps its old content.
                        if (result.getStatus() != GACryptoResult.Status.SUCCESS) {
                            GALogger.e("CHAT_ENCRYPTION", "Failed to encrypt message");
                            AppAnalyticEventBuilder analyticEventBuilder = AppAnalyticEventBuilder.builder()
                                    .withEventType(ContentEventType.LOAD)
                                    .withName("encrypt_error");
                            AnalyticApi.publishEvent(analyticEventBuilder, FirebaseMessageAPI.class);
                            return;
                        }
                        // Only the encrypted content and the sync flag are sent, so delivery
                        // status and other header fields written meanwhile by other clients are
                        // not overwritten.
                        Map<String, Object> map = new HashMap<>();
                        map.put(String.format("%s/messages/%s/content", conversationId, messageId), result.getData().getContent());
                        map.put(String.format("%s/messages/%s/header/syncStatus", conversationId, messageId), 1);
                        updateMessage(map);
                    }

                    @Override
                    public void onError(Throwable e) {
                        GALogger.error(LOG_TAG,
                                "Error while fetching msg from fb, msgId :: " + messageId, e);
                    }
                }
        );
    }

    /**
     * Fetch all messages for a conversation
     *
     * @param convId conversation id
     * @return List<Message>
     */

    public Single<List<Message>> fetchAllMessagesForAConversation(final String convId) {

        // Nothing is read until the Single is subscribed. Each subscription issues its own
        // one-time read, ordered by header/createdAt, that keeps only the newest
        // NO_OF_MESSAGES_TO_FETCH entries.
        return Single.create(new SingleOnSubscribe<List<Message>>() {
            @Override
            public void subscribe(final SingleEmitter<List<Message>> emitter)
                    throws Exception {
                FirebaseMessageAPI fbMsgApi = FirebaseMessageAPI.this;
                final Query query = fbMsgApi.getfbDBRef().child(
                        String.format("/module/chat/conversation/%s/messages", convId));
                // ChatConstants.syncStatus decides whether the SDK keeps this path synced locally
                // beyond this read.
                query.keepSynced(ChatConstants.syncStatus);
                final Query refToUse = query.orderByChild("header/createdAt")
                        .limitToLast(ChatConstants.NO_OF_MESSAGES_TO_FETCH);
                refToUse.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        handleMessages(dataSnapshot, convId, emitter);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        emitter.onError(databaseError.toException());
                    }
                });
            }
        });
    }

    /**
     * Pages backwards: ordering by createdAt and ending at (value, key) selects the
     * NO_OF_MESSAGES_TO_FETCH entries up to and including that message, with the key breaking ties
     * between equal timestamps. The boundary message itself is part of the query result, but
     * handleMessages drops it when it was already served.
     */
    public Single<List<Message>> fetchAllMessagesForAConversation(final String convId, final String key,
                                                                  final Long value) {
        return Single.create(new SingleOnSubscribe<List<Message>>() {
            @Override
            public void subscribe(final SingleEmitter<List<Message>> emitter)
                    throws Exception {
                FirebaseMessageAPI fbMsgApi = FirebaseMessageAPI.this;
                final Query query = fbMsgApi.getfbDBRef().child(
                        String.format("/module/chat/conversation/%s/messages", convId));
                query.keepSynced(ChatConstants.syncStatus);
                final Query refToUse = query.orderByChild("header/createdAt")
                        .endAt(value, key)
                        .limitToLast(ChatConstants.NO_OF_MESSAGES_TO_FETCH);
                refToUse.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        handleMessages(dataSnapshot, convId, emitter);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        emitter.onError(databaseError.toException());
                    }
                });
            }
        });
    }


    /**
     * Turns a snapshot of message nodes into the list the Single emits. Each child is parsed, and
     * a child is skipped if parsing returns null or if ChatDataHandler reports its id as already
     * served. New ids are marked served before being added, so a boundary message emitted by an
     * earlier page is not emitted again. Only the newly added messages get a DELIVERED update; an
     * empty snapshot emits an empty list and writes nothing.
     */
    final void handleMessages(final DataSnapshot dataSnapshot, String convId,
                              final SingleEmitter<List<Message>> emitter) {
        List<Message> messages = new ArrayList<>();
        if (dataSnapshot.hasChildren()) {
            for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                Message parsedMsg = validateAndProcessMessage(postSnapshot, convId);
                if (parsedMsg != null && !chatDataHandler.isMessageAlreadySearved(
                        parsedMsg.getHeader().getMessageId())) {
                    chatDataHandler.markMessageAsServed(parsedMsg.getHeader().getMessageId());
                    messages.add(parsedMsg);
                }
            }
            updateDeliveryStatusOfMessages(convId, messages, MessageDeliveryStatus.DELIVERED.toString());
        }
        emitter.onSuccess(messages);
    }

    /**
     * createdAt is logged both raw and as a Date, which reads it as epoch milliseconds.
     */
    private void printMessageDebugLog(Message message) {
        GALogger.i("MESSAGE_DEBUG", String.format("MessageId: %s, ts %d, time: %s",
                message.getHeader().getMessageId(), message.getHeader().getCreatedAt(),
                new Date(message.getHeader().getCreatedAt())));
    }

    /**
     * Wraps one message in a list so it goes through the same checks as a batch.
     */
    private void updateDeliveryStatusOfMessages(String convId, Message message, String status) {
        List<Message> messages = new ArrayList<>();
        messages.add(message);
        updateDeliveryStatusOfMessages(convId, messages, status);
    }

    /**
     * Builds one multi-path update that stamps status with the same current time for every
     * qualifying message. A message qualifies only if it was sent by someone other than the
     * current user, its deliveryStatusMap has a non-empty entry for this participant's id, and
     * that entry lacks this status, so each status is written once per receiver. The local
     * statusMap is updated too, so the in-memory message matches what is sent. Empty input, or no
     * qualifying message, sends nothing.
     */
    private void updateDeliveryStatusOfMessages(String convId, List<Message> messages, String status) {
        if (!Assert.isNonEmpty(messages)) {
            return;
        }
        Map<String, Object> body = new HashMap<>();
        Long cValue = System.currentTimeMillis();
        for (Message message : messages) {
            Map<String, Map<String, Long>> oldStatus = message.getHeader().getDeliveryStatusMap();
            if (!Assert.isNonEmpty(oldStatus)) {
                continue;
            }
            String userMaskId;

            // The participant id for this conversation is the anonymous id mapped to convId when
            // one exists, and the user's normal mask id otherwise. The status map is keyed by that
            // id.
            ChatDataHandler chatDataHandler1 = ChatDataHandler.getInstance();
            if (chatDataHandler1.getConvIdAnonymousIdMap().containsKey(convId)) {
                userMaskId = chatDataHandler1.getConvIdAnonymousIdMap().get(convId);
            } else {
                userMaskId = ChatUtil.getCurrentUserMaskId();
            }
            Map<String, Long> statusMap = oldStatus.get(userMaskId);

            /* if the delivery status is not already updated for receiver then allow the update*/
            if (!message.getHeader().getFrom().equals(ChatUtil.getCurrentUserId()) &&
                    Assert.isNonEmpty(statusMap) && !statusMap.containsKey(status)) {
                String messageId = message.getHeader().getMessageId();
                statusMap.put(status, cValue);
                // The path is relative to /module/chat/conversation, e.g.
                // c1/messages/m9/header/deliveryStatusMap/u5/<status>, with the timestamp as
                // value.
                body.put(String.format("%s/messages/%s/header/deliveryStatusMap/%s/%s",
                        convId, messageId, userMaskId, status), cValue);
            }
        }
        if (body.size() > 0) {
            updateMessage(body);
        }
    }

    /**
     * Writes a status timestamp for one message without the checks of
     * updateDeliveryStatusOfMessages. It ignores the sender and any existing entry, so a second
     * call overwrites the earlier timestamp.
     */
    public void updateMessageDeliveryStatus(String convId, String messageId, String status) {
        Map<String, Object> body = new HashMap<>();
        Long cValue = System.currentTimeMillis();
        ChatDataHandler chatDataHandler1 = ChatDataHandler.getInstance();
        String userMaskId = chatDataHandler1.getConvIdAnonymousIdMap().containsKey(convId) ?
                chatDataHandler1.getConvIdAnonymousIdMap().get(convId) :
                ChatUtil.getCurrentUserMaskId();
        body.put(String.format("%s/messages/%s/header/deliveryStatusMap/%s/%s", convId,
                messageId, userMaskId, status), cValue);
        updateMessage(body);
    }

    /**
     * Streams changes to the conversation's indexes node, whose children are keyed by message id
     * and hold a timestamp. The listener is attached on subscribe and stored in the listener
     * fields. It is removed by destroyListeners rather than by disposing the Observable, and each
     * new subscription replaces the stored references.
     */
    public Observable<MessageIndexInfo> listenForNewMessages(final String convId) {
        FirebaseMessageAPI fbMsgApi = FirebaseMessageAPI.this;
        return Observable.<MessageIndexInfo>create(new ObservableOnSubscribe<MessageIndexInfo>() {
            @Override
            public void subscribe(final ObservableEmitter<MessageIndexInfo> emitter)
                    throws Exception {

                // Subscription time is taken once and serves as the reference point for filtering
                // added children.
                final Long timestamp = System.currentTimeMillis();

                listenerRef = fbMsgApi.getfbDBRef().child(
                        String.format("/module/chat/conversation/%s/indexes", convId));

                GALogger.info("NEW_MESSAGE", "Listenr Path: " + listenerRef.toString());
                listener = listenerRef
                        .addChildEventListener(new ChildEventListener() {
                            @Override
                            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                                // Firebase calls onChildAdded for every existing child when the
                                // listener attaches, so old index entries are filtered out by
                                // time. With timestamp 1,000,000, a value of 950,000 differs by
                                // 50,000 and is emitted, while 930,000 differs by 70,000 and is
                                // dropped.
                                long msgTime = dataSnapshot.getValue(Long.class);
                                // accept messages indexed after subscribing, or within one minute of it
                                if (msgTime >= timestamp ||
                                        Math.abs(msgTime - timestamp) < 60000L) {
                                    String msgId = dataSnapshot.getKey();
                                    GALogger.info("NEW_MESSAGE", "ConvId: " + convId + ", MsgId: " + msgId + " => " + convId + " msg added");
                                    MessageIndexInfo msgIdxInfo = new MessageIndexInfo(convId, msgId, FbNodeStatus.ADDED);
                                    emitter.onNext(msgIdxInfo);
                                }
                            }

                            // Changes and removals are forwarded with no time filter.
                            @Override
                            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                                String msgId = dataSnapshot.getKey();
                                GALogger.info("NEW_MESSAGE", "ConvId: " + convId + ", MsgId: " + msgId + " => " + convId + " msg updated");
                                MessageIndexInfo msgIdxInfo = new MessageIndexInfo(convId, msgId, FbNodeStatus.UPDATED);
                                emitter.onNext(msgIdxInfo);
                            }

                            @Override
                            public void onChildRemoved(DataSnapshot dataSnapshot) {
                                String msgId = dataSnapshot.getKey();
                                MessageIndexInfo msgIdxInfo = new MessageIndexInfo(convId, msgId, FbNodeStatus.REMOVED);
                                emitter.onNext(msgIdxInfo);
                            }

                            // Moves and cancellation emit nothing, so the listener itself never
                            // ends or errors the stream.
                            @Override
                            public void onChildMoved(DataSnapshot dataSnapshot, String s) {
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                            }
                        });
            }
        });
    }

    /**
     * One-time read of a single message node. A message that parses and validates is marked
     * DELIVERED for the current participant, when eligible, before it is emitted.
     */
    public Single<Message> fetchSingleMessage(final String convId, final String messageId) {

        return Single.create(new SingleOnSubscribe<Message>() {
            @Override
            public void subscribe(final SingleEmitter<Message> emitter) throws Exception {
                FirebaseMessageAPI fbMsgApi = FirebaseMessageAPI.this;
                final DatabaseReference ref = fbMsgApi.getfbDBRef().child(
                        String.format("/module/chat/conversation/%s/messages/%s", convId, messageId));
                ref.keepSynced(ChatConstants.syncStatus);
                ref.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        GALogger.info("NEW_CHAT:%s", "snapshot received from fb , threadId :: " +
                                Thread.currentThread().getName());
                        Message parsedMessage = validateAndProcessMessage(dataSnapshot, convId);
                        if (parsedMessage != null) {

                            updateDeliveryStatusOfMessages(convId, parsedMessage,
                                    MessageDeliveryStatus.DELIVERED.toString());
                            emitter.onSuccess(parsedMessage);
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        emitter.onError(databaseError.toException());
                    }
                });
            }
        });
    }

    /**
     * Returns null instead of throwing when the node is empty, fails decryption, or fails isValid
     * for convId; decryption failures are also reported as decrypt_error. Any exception, including
     * mapping errors from getValue, is logged and turned into null. Callers rely on null to skip
     * the entry.
     */
    final Message validateAndProcessMessage(DataSnapshot dataSnapshot, final String convId) {
        try {
            FBEncodedMessage fbEncodedMessage = dataSnapshot.getValue(FBEncodedMessage.class);
            if (fbEncodedMessage == null) {
                return null;
            }
            GACryptoResult<Message> result = GAChatCryptoFactory.geMsgEncoderDecoder()
                    .decrypt(fbEncodedMessage, new ChatCryptoParameters(convId));
            if (result.getStatus() != GACryptoResult.Status.SUCCESS) {
                GALogger.error("CHAT_ENCRYPTION", "Failed to decrypt msg ");
                AppAnalyticEventBuilder analyticEventBuilder = AppAnalyticEventBuilder.builder()
                        .withEventType(ContentEventType.LOAD)
                        .withName("decrypt_error");
                AnalyticApi.publishEvent(analyticEventBuilder, FirebaseMessageAPI.class);
                GALogger.logToFabric("CHAT_DECRYPT_ERROR", "convId", convId);
                return null;
            }
            Message parsedMsg = result.getData();
            if (!parsedMsg.isValid(convId)) {
                return null;
            }
            // postProcessMessage runs only on messages that passed isValid.
            parsedMsg.postProcessMessage(convId, false);
            return parsedMsg;

        } catch (Exception e) {
            GALogger.e("NEW_CHAT", "validateAndProcessMessage(): error " + e.getMessage());
            return null;
        }
    }

    /**
     * Detaches only the most recently stored index listener; does nothing if listenForNewMessages
     * was never subscribed on this instance.
     */
    public void destroyListeners() {
        if (listener != null && listenerRef != null) {
            listenerRef.removeEventListener(listener);
        }
    }
}
