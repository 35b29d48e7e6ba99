/*
 * Creates chat conversations in Firebase and builds ConversationMeta entries for conversation
 * lists by combining the user's mapping nodes, conversation headers and participant lookups. New
 * conversations go through getConversationBuilder and deployAndReturnConversation, which registers
 * the anonymous id of an ATE chat before the header is written. Reads start from mapping entries
 * under a masked user id. The last message and unread count are computed locally, then the header
 * is fetched, filtered by owner and availability, and given a map of resolved participants. State
 * is shared with the message handlers through ChatDataHandler's conversation-to-anonymous-id map
 * and anonymous-id set.
 */
package in.mpower.getactive.mapp.android.chat.newChat.chatEngine;

import in.mpower.getactive.mapp.android.chat.newChat.ChatUtil;
import in.mpower.getactive.mapp.android.chat.newChat.api.ChatAPI;
import in.mpower.getactive.mapp.android.chat.newChat.enums.ChatType;
import in.mpower.getactive.mapp.android.chat.newChat.enums.ExpertCategory;
import in.mpower.getactive.mapp.android.chat.newChat.enums.FbNodeStatus;
import in.mpower.getactive.mapp.android.chat.newChat.enums.ParticipantType;
import in.mpower.getactive.mapp.android.chat.newChat.firebase.FirebaseConversationAPI;
import in.mpower.getactive.mapp.android.chat.newChat.models.ConvMappedObject;
import in.mpower.getactive.mapp.android.chat.newChat.models.Conversation;
import in.mpower.getactive.mapp.android.chat.newChat.models.Conversation.ConversationBuilder;
import in.mpower.getactive.mapp.android.chat.newChat.models.ConversationMapInfo;
import in.mpower.getactive.mapp.android.chat.newChat.models.ConversationMeta;
import in.mpower.getactive.mapp.android.chat.newChat.models.Expert;
import in.mpower.getactive.mapp.android.chat.newChat.models.Message;
import in.mpower.getactive.mapp.android.chat.newChat.models.Participant;
import in.mpower.getactive.mapp.android.chat.newChat.realm.ChatExpertPersistence;
import in.mpower.getactive.mapp.android.common.enums.FeatureType;
import in.mpower.getactive.mapp.android.common.utils.Assert;
import in.mpower.getactive.mapp.android.common.utils.GALogger;
import in.mpower.getactive.mapp.android.common.utils.json.JSONAdapter;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.functions.Predicate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ConversationHandler {
    private FirebaseConversationAPI fbConvAPI;
    private ChatDataHandler chatDataHandler;

    /**
     * The handler keeps no state beyond the Firebase API and ChatDataHandler references, and
     * getInstance returns a new handler on every call.
     */
    public ConversationHandler() {
        fbConvAPI = FirebaseConversationAPI.getInstance();
        chatDataHandler = ChatDataHandler.getInstance();
    }

    public static ConversationHandler getInstance() {
        return new ConversationHandler();
    }

    /**
     * Point-to-point creation: the receiver and the current user both become participants before
     * the header is written, and the returned meta has its ordering value populated from that
     * header.
     */
    public ConversationMeta createNewConversation(ChatType chatType, String receiver, FeatureType requestFrom, String contextId) {
        ConversationBuilder builder = getConversationBuilder(chatType, requestFrom, contextId);
        builder.withParticipant(receiver).withParticipant(ChatUtil.getCurrentUserId());
        return deployAndReturnConversation(builder);
    }

    private ConversationMeta deployAndReturnConversation(ConversationBuilder builder) {
        Conversation conversation = builder.build();
        Conversation.Header header = conversation.getHeader();

        // Anonymous-id registration runs before the header write and returns at once for any type
        // other than ATE.
        this.handleConversationIfTypeATE(header);

        fbConvAPI.createNewConversation(header);
        return this.constructConversationMeta(header);
    }

    /**
     * For ATE chats this links the anonymous id to the current user's masked id in Firebase and
     * records it locally. addFromUserToMessageProperty later sends messages in this conversation
     * under that anonymous id.
     */
    private void handleConversationIfTypeATE(Conversation.Header header) {
        if(!header.getType().equals(ChatType.ATE)) return;

        String anonymousId = header.getAnonymousId();
        String currentUserMaskId = ChatUtil.getCurrentUserMaskId();

        fbConvAPI.addAnonymousId(anonymousId, currentUserMaskId);
        chatDataHandler.getConvIdAnonymousIdMap().put(header.getConversationId(), anonymousId);
        chatDataHandler.getAnonymousIdsSet().add(anonymousId);
    }

    /**
     * Expert creation adds only the current user and an expert category, and ATE chats get a
     * random UUID as their anonymous id. After the header is written, the expert record is pushed
     * with the category's toString appended to the EXPERT_CATEGORY_ prefix as its participant id.
     */
    public ConversationMeta createNewConversation(ChatType chatType, ExpertCategory expertCategory, FeatureType requestFrom, String contextId) {
        ConversationBuilder builder = getConversationBuilder(chatType, requestFrom, contextId);
        builder.withParticipant(ChatUtil.getCurrentUserId())
                .withExpertCategory(expertCategory);

        if(chatType.equals(ChatType.ATE)) builder.withAnonymousId(UUID.randomUUID().toString());

        ConversationMeta meta = deployAndReturnConversation(builder);
        // The expert's info goes under the masked id of the expert participant the builder adds.
        addExpertToFirebase(String.format("EXPERT_CATEGORY_%s", expertCategory), expertCategory);
        return meta;
    }

    /**
     * Loads the stored expert by the id derived from the category name, overwrites its participant
     * id with receiver and writes it to Firebase.
     */
    private void addExpertToFirebase(String receiver, ExpertCategory expertCategory) {
        Expert expert= ChatExpertPersistence.find(Expert.getExpertId(expertCategory.toString())).toExpert();
        expert.setParticipantId(receiver);
        fbConvAPI.addExpertToFirebase(expert);
    }

    /**
     * The header is set first and populateOrderingValue is called afterwards.
     */
    private ConversationMeta constructConversationMeta(Conversation.Header header) {
        ConversationMeta conversationMeta = new ConversationMeta();
        conversationMeta.setHeader(header);
        conversationMeta.populateOrderingValue();
        return conversationMeta;
    }

    /**
     * Shared builder setup: chat type, owning feature, and the context id stored as the reference.
     */
    private ConversationBuilder getConversationBuilder(ChatType chatType, FeatureType requestFrom, String contextId) {
        return new ConversationBuilder()
                .withChatType(chatType)
                .withOwner(requestFrom)
                .withReference(contextId);
    }

    /**
     * Streams changes under the masked primary participant's mapping path. Each event becomes a
     * meta, and the header fetched for it is attached. An event whose header is rejected by
     * filterOutConversations emits nothing.
     */
    public Observable<ConversationMeta> listenConversationMap(final FeatureType requestFrom, String primaryParticipant) {
        return fbConvAPI.listenConversationMappingPath(ChatUtil.maskIt(primaryParticipant))
                .filter(new Predicate<ConversationMapInfo>() {
                    @Override
                    public boolean test(ConversationMapInfo conversationMapInfo) throws Exception {
                        return true;
                    }
                })
                .flatMap(conversationMapInfo -> {
                    // The meta is built before the header fetch so that the removed flag or the
                    // counts survive, and the header is attached in map.
                    ConversationMeta meta = handleConversationMapInfo(conversationMapInfo);
                    String convId = conversationMapInfo.getConvMappedObject().getConversationId();
                    return fetchHeaderWithParticipants(requestFrom, convId)
                            .map(header -> { meta.setHeader(header); return meta; });
                });
    }

    /**
     * Headers that are unavailable or belong to another feature are dropped before any participant
     * lookup runs. Kept headers get their participant map set in place.
     */
    private Observable<Conversation.Header> fetchHeaderWithParticipants(final FeatureType requestFrom, String convId) {
        return fbConvAPI.fetchConvHeader(convId)
                .filter(new Predicate<Conversation.Header>() {
                    @Override
                    public boolean test(Conversation.Header header) throws Exception {
                        return filterOutConversations(header, requestFrom);
                    }
                })
                .flatMap(header -> fetchAllParticipants(convId, header.getType(), header.getParticipants())
                        .map(participantMap -> { header.setParticipantsMap(participantMap); return header; })
                );
    }

    /**
     * Builds one dummy buddy-chat meta per entry in ChatDataHandler's participant map and caches
     * each one in the buddy dummy map under its conversation id. An empty participant map gives an
     * empty list.
     */
    private List<ConversationMeta> createPTPDummyConversationMetaList() {
        List<ConversationMeta> list = new ArrayList<>();
        for(Map.Entry<String, Participant> participant: chatDataHandler.getParticipantMap().entrySet()) {
            Participant p = participant.getValue();
            Conversation.Header header = new Conversation.DummyBuddyChatHeaderBuilder()
                    .withBuddyId(p.getParticipantId())
                    .withBuddyName(p.getName())
                    .withBuddyImage(p.getImage())
                    .build();
            ConversationMeta meta = constructConversationMeta(header);

            chatDataHandler.getBuddyDummyConvMap().put(meta.getHeader().getConversationId(), meta);
            list.add(meta);
        }
        return list;
    }

    /**
     * Keeps experts flagged isAte when chatType is ATE and experts flagged isPte for any other
     * type. Each kept expert is wrapped in a dummy expert header, and all of them are emitted as
     * one list.
     */
    public Observable<List<ConversationMeta>> createExpertDummyConversationMetaList(final ChatType chatType) {
        return ChatAPI.fetchExperts()
                .flatMapIterable(experts -> experts)
                .filter(expert -> chatType.equals(ChatType.ATE) ? expert.isAte():expert.isPte())
                .map(expert -> {
                    Conversation.Header header = new Conversation.DummyExpertChatHeaderBuilder()
                            .withExpert(expert)
                            .withChatType(chatType)
                            .withExpertCategory(expert.getExpertCategory())
                            .build();
                    return this.constructConversationMeta(header);
                })
                .toList()
                .toObservable();
    }


    /**
     * A removed node gives a bare meta carrying only the removed flag. Otherwise the unread count
     * is the size of the unread map, 0 when null, and the last message comes from findLastMessage.
     */
    private ConversationMeta handleConversationMapInfo(ConversationMapInfo info) {
        ConvMappedObject mappedObject = info.getConvMappedObject();
        String conversationId = mappedObject.getConversationId();

        if(info.getStatus().equals(FbNodeStatus.REMOVED)) {
            ConversationMeta conversationMeta = new ConversationMeta();
            conversationMeta.setRemoved(true);
            return conversationMeta;
        }

        ConversationMeta conversationMeta = new ConversationMeta();
        conversationMeta.setNumOfUnreadMessage(getNumOfUnreadMsg(mappedObject));
        conversationMeta.setLastMessage(findLastMessage(mappedObject.getConversationId(), mappedObject.getLastMessageMap()));
        conversationMeta.populateOrderingValue();
        return conversationMeta;
    }

    /**
     * Emits four lists in order: real conversations, dummy buddies, ATE experts, PTE experts.
     * flatMap resolves the real conversations concurrently, so their order in the list follows
     * completion. Single.just evaluates createPTPDummyConversationMetaList as soon as this method
     * runs, not on subscribe.
     */
    public Observable<List<ConversationMeta>> fetchConversationList(final FeatureType requestFrom, String userId) {
        return fbConvAPI.fetchConversationList(ChatUtil.maskIt(userId))
                .flatMapIterable(convList -> convList)
                .flatMap(obj -> getConversationMetaObservable(requestFrom, obj).map(convMeta -> convMeta))
                .toList().concatWith(Single.just(createPTPDummyConversationMetaList())).toObservable()
                .concatWith(createExpertDummyConversationMetaList(ChatType.ATE))
                .concatWith(createExpertDummyConversationMetaList(ChatType.PTE));
    }

    /**
     * Unavailable conversations are always dropped. NOTIFICATION requests accept any owner, and
     * other requests keep only headers whose owner equals requestFrom. For example, a header owned
     * by another feature passes for NOTIFICATION but not for that other feature.
     */
    private boolean filterOutConversations(Conversation.Header header, FeatureType requestFrom) {
        if(!header.isConvAvailable()) {
            return false;
        }

        if(requestFrom.equals(FeatureType.NOTIFICATION)) {
            return true;
        } else if(!header.getOwner().equals(requestFrom)) {
            return false;
        }

        return true;
    }

    /**
     * Reads the current user's mapping for one conversation and resolves it into a meta. It emits
     * nothing if the header is filtered out.
     */
    public Observable<ConversationMeta> fetchConversation(final FeatureType requestFrom, String convId) {
        GALogger.i("GROUP_CONVO", String.format("ConvHandler:fetchConversation(): %s",requestFrom));
        return fbConvAPI.fetchSingleConversationMappedObject(ChatUtil.getCurrentUserMaskId(), convId)
                .flatMap(obj -> getConversationMetaObservable(requestFrom, obj));
    }

    /**
     * Each change on the given user's mapping path re-runs fetchConversation with the emitted
     * conversation id.
     */
    public Observable<ConversationMeta> fetchConversationOnChange(final FeatureType requestFrom, String userId, String convId) {
        return fbConvAPI.listenToAConversationMappingPath(userId, convId)
                .flatMap(_convId -> fetchConversation(requestFrom, _convId));
    }

    /**
     * The last message and unread count are computed once from the mapped object, before the
     * header fetch, and then combined with the header into a new meta.
     */
    private Observable<ConversationMeta> getConversationMetaObservable(FeatureType requestFrom, ConvMappedObject obj) {
        String convId = obj.getConversationId();
        Message lastMessage = findLastMessage(obj.getConversationId(), obj.getLastMessageMap());
        Integer numOfUnReadMessage = findNumOfUnReadMessage(obj.getUnReadMessageMap());
        return fetchHeaderWithParticipants(requestFrom, convId)
                .map(header -> new ConversationMeta(header, lastMessage, numOfUnReadMessage));
    }

    /**
     * The count is the number of keys in the map, for example 3 for three message ids, and 0
     * whenever Assert.isNonEmpty rejects the map.
     */
    private int findNumOfUnReadMessage(Map<String, Boolean> unReadMessageMap) {
        return !Assert.isNonEmpty(unReadMessageMap) ? 0 : unReadMessageMap.size();
    }

    /**
     * Skips invalid entries with a log, post-processes the valid ones and keeps the one with the
     * highest ordering value. For values 5, 9 and 7 the message with 9 wins. Because the
     * comparison is strict, the first one seen wins a tie. A null map, or a map whose entries are
     * all invalid, gives null.
     */
    private Message findLastMessage(String conversationId, Map<String, Message> lastMessageMap) {
        if(lastMessageMap == null) {
            return null;
        }

        Message lastMessage = null;
        // Starting at Long.MIN_VALUE means the first valid message always wins the first
        // comparison.
        Long highest = Long.MIN_VALUE;

        for(Map.Entry<String, Message> entry: lastMessageMap.entrySet()) {
            // Errors are caught per entry, so one bad message is logged and skipped without
            // aborting the scan.
            try {
                Message message = entry.getValue();
                if(!message.isValid(conversationId)) {
                    GALogger.e("NEW_CHAT", "findLastMessage: invalid message => " + JSONAdapter.toJSON(message));
                    continue;
                }

                message.postProcessMessage(conversationId, true);
                if(highest < message.getOrderingValue()) {
                    highest = message.getOrderingValue();
                    lastMessage = message;
                }
            } catch(Exception e) {
                GALogger.e("NEW_CHAT", "findLastMessage: error " + e.getMessage());
            }
        }

        return lastMessage;
    }

    /**
     * Resolves every participant concurrently and keys the results by participant id, so a later
     * duplicate id overwrites an earlier one. toList needs a positive capacity hint, hence max(1,
     * size). An empty participants map emits an empty map.
     */
    private Observable<Map<String, Participant>> fetchAllParticipants(String convId, ChatType chatType, Map<String, ParticipantType> participants) {
        return Observable.fromIterable(participants.entrySet())
                .flatMap(entry -> fetchParticipant(convId, chatType, entry))
                .toList(Math.max(1, participants.size()))
                .map(participantList -> {
                    Map<String, Participant> map = new HashMap<>();
                    for(Participant p: participantList) {
                        map.put(p.getParticipantId(), p);
                    }
                    return map;
                })
                .toObservable();
    }

    /**
     * ADMIN maps to the local admin user. In ATE chats any USER entry maps to the current user.
     * Outside ATE, a USER whose key equals the current mask id maps to the current user. Every
     * other entry is fetched from Firebase.
     */
    private Observable<Participant> fetchParticipant(String convId, ChatType chatType, Map.Entry<String, ParticipantType> entry) {
        String p = entry.getKey();
        ParticipantType pType = entry.getValue();

        if(pType.equals(ParticipantType.ADMIN)) {
            return Observable.just(ChatUtil.getAdminUser());
        } else if(chatType.equals(ChatType.ATE) && pType.equals(ParticipantType.USER)) {
            // Existing ATE conversations get their anonymous id recorded here, so later outgoing
            // messages in them use it as fromUser.
            chatDataHandler.getConvIdAnonymousIdMap().put(convId, p);
            return Observable.just(ChatUtil.getCurrentUser());
        } else if(pType.equals(ParticipantType.USER) && ChatUtil.getCurrentUserMaskId().equals(p)) {
            return Observable.just(ChatUtil.getCurrentUser());
        }

        return fbConvAPI.fetchParticipant(p, pType);
    }

    /**
     * A known anonymous id resolves to the current user without a network call. Otherwise Firebase
     * supplies the masked id, which is cached when it is the current user's and is otherwise
     * fetched as a USER participant.
     */
    private Observable<Participant> fetchParticipantForChatTypeATE(String anonymousId) {
        if(chatDataHandler.getAnonymousIdsSet().contains(anonymousId)) {
            return Observable.just(ChatUtil.getCurrentUser());
        }

        return fbConvAPI.resolveAnonymousId(anonymousId)
                .flatMap(maskedId -> {
                    if(maskedId.equals(ChatUtil.getCurrentUserMaskId())) {
                        chatDataHandler.getAnonymousIdsSet().add(anonymousId);
                        return Observable.just(ChatUtil.getCurrentUser());
                    }
                    return fbConvAPI.fetchParticipant(maskedId, ParticipantType.USER);
                });
    }

    /**
     * An empty map and a null map both give 0.
     */
    private int getNumOfUnreadMsg(ConvMappedObject object) {
        return (object.getUnReadMessageMap() == null) ? 0 : object.getUnReadMessageMap().size();
    }

    /**
     * Delegates to Firebase with the current user's masked id and the given conversation.
     */
    public void updateUnreadMessageMap(String convId) {
        fbConvAPI.updateUnreadMessageMap(ChatUtil.getCurrentUserMaskId(), convId);
    }

    public void destroyListeners() {
        fbConvAPI.destroyListeners();
    }
}
