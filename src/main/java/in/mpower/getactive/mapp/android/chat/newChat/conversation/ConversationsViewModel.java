/*
 * Turns the user's chat conversations into one flat list for an adapter. The list alternates group
 * titles ("Expert", "Buddies") with the conversations under each title.
 * getExistingConversationList clears local state and fetches conversations from ChatManager. Each
 * batch is merged through replaceIfAlreadyExistedElseAdd, sorted, and published to
 * conversationListLiveData. Once the fetch completes or fails, a listener merges each incoming
 * conversation the same way. Expert conversations are also indexed by category and chat type, so
 * that selecting an expert entry hands the delegator every chat type of that category.
 */
package in.mpower.getactive.mapp.android.chat.newChat.conversation;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;
import android.support.annotation.NonNull;

import in.mpower.getactive.mapp.android.chat.newChat.ChatUtil;
import in.mpower.getactive.mapp.android.chat.newChat.chatEngine.ChatManager;
import in.mpower.getactive.mapp.android.chat.newChat.enums.ChatType;
import in.mpower.getactive.mapp.android.chat.newChat.enums.ExpertCategory;
import in.mpower.getactive.mapp.android.chat.newChat.models.Conversation;
import in.mpower.getactive.mapp.android.chat.newChat.models.ConversationMeta;
import in.mpower.getactive.mapp.android.common.enums.FeatureType;
import in.mpower.getactive.mapp.android.common.utils.Assert;
import in.mpower.getactive.mapp.android.common.utils.GALogger;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConversationsViewModel extends ViewModel implements ConversationSelectionListener {
    private static final String GROUP_BUDDIES = "Buddies";
    private static final String GROUP_EXPERT = "Expert";
    /**
     * Holds every fetch and listener subscription so that onCleared can stop them all at once.
     */
    private CompositeDisposable compositeDisposable;
    private ChatManager chatManager;
    /**
     * Maps a group name (GROUP_BUDDIES or GROUP_EXPERT) to its sorted conversations. The Expert
     * list holds only one entry per expert category.
     */
    private Map<String, List<ConversationMeta>> conversationsMap;
    /**
     * Latest buddy conversation per conversation id. It is written only when an already-positioned
     * buddy conversation arrives again.
     */
    private Map<String, ConversationMeta> buddyConvMap;
    private MutableLiveData<List<Object>> conversationListLiveData;
    /**
     * Conversation id to index in the matching conversationsMap list. updatePositionMap rebuilds
     * these after each sort, and replaceIfAlreadyExistedElseAdd uses them both to detect known
     * conversations and to replace them by index.
     */
    private Map<String, Integer> buddyConversationPositionMap;
    private Map<String, Integer> expertConversationPositionMap;
    /**
     * Every expert conversation, keyed by category and then by chat type (PTE or ATE). It can hold
     * several chat types per category, even though the Expert list shows one entry per category.
     */
    private Map<ExpertCategory, Map<ChatType, ConversationMeta>> expertConversationMap;
    private ConversationDelegator conversationDelegator;

    public ConversationsViewModel() {
        this.compositeDisposable = new CompositeDisposable();
        this.conversationsMap = new HashMap<>();
        this.buddyConvMap = new HashMap<>();
        this.conversationListLiveData = new MutableLiveData<>();
        this.buddyConversationPositionMap = new HashMap<>();
        this.expertConversationPositionMap = new HashMap<>();
        this.expertConversationMap = new HashMap<>();
        this.chatManager = ChatManager.getInstance();
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // Disposing first makes any late onNext from the fetch return early instead of
        // repopulating the cleared maps.
        compositeDisposable.dispose();
        clearAnyExistingData();
        GALogger.info("CHATDATAHANDLER", "ConversationsViewModel => onCleared()");
        chatManager.clearDataOnExit();
    }

    @Override
    public void onConversationSelected(@NonNull ConversationMeta conversationMeta) {
        ChatType chatType = conversationMeta.getHeader().getType();
        // A non-null delegator is required here, so setConversationDelegator must be called before
        // any selection reaches this method.
        if (isExpertChat(chatType)) {
            ExpertCategory expertCategory = conversationMeta.getHeader().getExpertCategory();
            // The delegator receives the whole chat-type map of the category, not the tapped
            // entry, so it can choose between the PTE and ATE conversations.
            Map<ChatType, ConversationMeta> expertTypeConversationMap = expertConversationMap.get(expertCategory);
            conversationDelegator.handleDelegationForExpertTypeConversation(expertTypeConversationMap);
        } else {
            conversationDelegator.handleDelegationForNonExpertTypeConversation(conversationMeta);
        }
    }

    public void setConversationDelegator(@NonNull ConversationDelegator conversationDelegator) {
        this.conversationDelegator = conversationDelegator;
    }

    /**
     * Fetch the list of existing conversations.
     */
    void getExistingConversationList(FeatureType featureType) {
		/*
		Monitor and update the user status.
		 */
        chatManager.moniterAndUpdateUserStatus();

        long startTime = System.currentTimeMillis();
        // Resets the group lists, the position maps and the published list, so a refetch starts
        // from empty. Entries in expertConversationMap and buddyConvMap are kept.
        clearAnyExistingData();
        chatManager.fetchConversations(featureType, ChatUtil.getCurrentUserId())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Observer<List<ConversationMeta>>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        compositeDisposable.add(disposable);
                    }

                    @Override
                    public void onNext(List<ConversationMeta> conversationMetas) {
                        // Skips batches that arrive after onCleared has disposed the container.
                        if (compositeDisposable.isDisposed()) {
                            return;
                        }
                        groupConversationsBasedOnType(conversationMetas);
                        setConversationData();
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        GALogger.info("CHATDATAHANDLER", "ConversationsViewModel => fetchConversations error: " + throwable);
                        // On failure, whatever was already grouped is still published. Live
                        // listening then starts anyway, so new conversations can still appear.
                        setConversationData();
                        startListeningForNewConversations();
                    }

                    @Override
                    public void onComplete() {
                        startListeningForNewConversations();
                    }
                });
    }

    /**
     * Subscribes to incoming conversation updates for FeatureType.CHAT, independent of the feature
     * type passed to the fetch. Each item is merged, re-sorted and re-published through
     * handleNewConversation.
     */
    private void startListeningForNewConversations() {
        chatManager.listenToConversationMap(FeatureType.CHAT, ChatUtil.getCurrentUserId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<ConversationMeta>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        compositeDisposable.add(disposable);
                    }

                    @Override
                    public void onNext(ConversationMeta meta) {
                        handleNewConversation(meta);
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        // Errors are only logged. The subscription ends and nothing resubscribes.
                        GALogger.info("CHATDATAHANDLER", "ConversationsViewModel => listenToConversationMap error: " + throwable);
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    LiveData<List<Object>> getConversationListLiveData() {
        return conversationListLiveData;
    }


    /**
     * Group the conversations either as {@link #GROUP_BUDDIES} or {@link #GROUP_EXPERT}
     * based on the conversation type.
     *
     * @param conversationMetas The fetched conversation list.
     */
    private void groupConversationsBasedOnType(@NonNull List<ConversationMeta> conversationMetas) {
        // The null check guards the list despite its @NonNull annotation; an empty batch leaves
        // the maps and positions untouched.
        if (conversationMetas == null || conversationMetas.isEmpty()) {
            return;
        }
        for (ConversationMeta meta : conversationMetas) {
            ChatType conversationType = meta.getHeader().getType();
            if (conversationType.equals(ChatType.ATE) || conversationType.equals(ChatType.PTE)) {
                Conversation.Header header = meta.getHeader();
                GALogger.info("EXPERT_CHAT", header.getConversationId() + ", " + header.getType() + ", " + header.getExpertCategory() + ", " + header.isConvAvailable());
            }
            // Position maps change only in sortConversationMap, after this loop. Two items with
            // the same id in one batch therefore both count as new and are both added.
            replaceIfAlreadyExistedElseAdd(meta);
        }
        //Sort the conversations.
        sortConversationMap();
    }


    /**
     * Adds the first conversation of each expert category to the visible Expert list. Every expert
     * conversation goes into expertConversationMap, while buddy conversations are appended to the
     * Buddies list without a duplicate check.
     */
    private void addToConversationMap(@NonNull ConversationMeta meta) {
        ChatType conversationType = meta.getHeader().getType();
        //If it is an Expert type
        if (isExpertChat(conversationType)) {
            if (!isCategoryAlreadyExist(meta))
                addToMap(GROUP_EXPERT, meta);
            updateExpertConversationMap(meta);
        }
        //If it is a non Expert type.
        else {
            addToMap(GROUP_BUDDIES, meta);
        }
    }

    /**
     * Linear scan of the Expert list comparing expert categories. It returns false when the group
     * does not exist yet.
     */
    private Boolean isCategoryAlreadyExist(ConversationMeta meta) {
        Boolean isCategoryAlreadyExist = false;
        if (!conversationsMap.containsKey(GROUP_EXPERT))
            return false;

        //Check for all the data in Group Expert
        for (ConversationMeta conversationMeta : conversationsMap.get(GROUP_EXPERT)) {
            if (conversationMeta.getHeader().getExpertCategory().equals(meta.getHeader().getExpertCategory())) {
                isCategoryAlreadyExist = true;
                return isCategoryAlreadyExist;
            }
        }


        return isCategoryAlreadyExist;
    }

    /**
     * Creates the group list lazily on first use, then appends the item; the put is harmless when
     * the list already existed.
     */
    private void addToMap(@NonNull String groupName, @NonNull ConversationMeta meta) {
        List<ConversationMeta> conversationMetas = conversationsMap.containsKey(groupName) ?
                conversationsMap.get(groupName) : null;
        if (conversationMetas == null) {
            conversationMetas = new ArrayList<>();
        }
        conversationMetas.add(meta);
        conversationsMap.put(groupName, conversationMetas);
    }

    /**
     * Update the {@link #expertConversationMap} with items.
     *
     * @param meta The conversation model.
     */
    private void updateExpertConversationMap(@NonNull ConversationMeta meta) {
        ChatType chatType = meta.getHeader().getType();
        ExpertCategory expertCategory = meta.getHeader().getExpertCategory();
        Map<ChatType, ConversationMeta> expertTypeMap = expertConversationMap.get(expertCategory);
        if (expertTypeMap == null) {
            expertTypeMap = new HashMap<>();
        }
        if (expertTypeMap.containsKey(chatType)) {
            if (meta.getHeader().isConvAvailable()) {
                ConversationMeta conversationMeta = expertTypeMap.get(chatType);
                updateLocalConvMeta(conversationMeta, meta);
            }
        } else {
            expertTypeMap.put(chatType, meta);
        }
        expertConversationMap.put(expertCategory, expertTypeMap);
    }

    /**
     * Counterpart of updateExpertConversationMap for conversations that are already positioned.
     * Unknown categories or chat types are ignored rather than added, and only available metas
     * overwrite the stored fields.
     */
    private void handleExpertConvUpdate(ConversationMeta meta) {
        ChatType chatType = meta.getHeader().getType();
        ExpertCategory expertCategory = meta.getHeader().getExpertCategory();

        Map<ChatType, ConversationMeta> expertTypeMap = expertConversationMap.get(expertCategory);
        if (expertTypeMap == null) {
            return;
        }
        if (expertTypeMap.containsKey(chatType) && meta.getHeader().isConvAvailable()) {
            ConversationMeta conversationMeta = expertTypeMap.get(chatType);
            updateLocalConvMeta(conversationMeta, meta);
        }
    }

    /**
     * Copies state from the incoming meta onto the existing object instead of swapping references.
     * The header's type and expert category are not copied, so the keys of expertConversationMap
     * stay valid.
     */
    private void updateLocalConvMeta(ConversationMeta localMeta, ConversationMeta metaFromDb) {
        if (localMeta == null || metaFromDb == null)
            return;
        updateLocalConv(localMeta.getHeader(), metaFromDb.getHeader());
        localMeta.setLastMessage(metaFromDb.getLastMessage());
        localMeta.setNumOfUnreadMessage(metaFromDb.getNumOfUnreadMessage());
        localMeta.setOrderingValue(metaFromDb.getOrderingValue());
        localMeta.setRemoved(metaFromDb.isRemoved());
    }

    private void updateLocalConv(Conversation.Header localConv, Conversation.Header newConv) {
        if (localConv == null || newConv == null)
            return;
        localConv.setConversationId(newConv.getConversationId());
        localConv.setParticipants(newConv.getParticipants());
        localConv.setParticipantsMap(newConv.getParticipantsMap());
        localConv.setConvAvailable(newConv.isConvAvailable());
        localConv.setOtherUserId(newConv.getOtherUserId());
        localConv.setStatus(newConv.getStatus());
        localConv.setCreatedAt(newConv.getCreatedAt());
        localConv.setGroupInfo(newConv.getGroupInfo());
        localConv.setOwner(newConv.getOwner());
        localConv.setReference(newConv.getReference());
    }

    /**
     * Each sort is followed by updatePositionMap, because the indexes stored there are only
     * correct for the current order.
     */
    private void sortConversationMap() {
        if (!conversationsMap.isEmpty()) {
            for (String key : conversationsMap.keySet()) {
                Collections.sort(conversationsMap.get(key), new ConversationMeta.ConversationComparator());
                updatePositionMap(key);
            }
        }
    }

    /**
     * Object list should be supplied for the conversation adapter as it need to show
     * conversation type between each group. To create an object list, it should
     * 1. Get the order of conversation type.
     * 2. Retrieve conversation models based on conversation type and add it to the object list.
     */
    private void setConversationData() {
        // Reuses the list object already held by the LiveData, empties it and refills it. setValue
        // then notifies observers even though the reference is unchanged.
        List<Object> objectList = conversationListLiveData.getValue();
        if (objectList == null) {
            objectList = new ArrayList<>();
        }
        if (Assert.isNonEmpty(objectList)) {
            objectList.clear();
        }
        if (!conversationsMap.isEmpty()) {
            List<String> conversationGroups = new ArrayList<>(conversationsMap.keySet());
            // Reverse alphabetical order puts "Expert" before "Buddies". For example, one expert
            // chat e1 and buddies b1, b2 yield [Expert, e1, Buddies, b1, b2].
            Collections.sort(conversationGroups, Collections.reverseOrder());
            for (String conversationGroup : conversationGroups) {
                //Add the group name to the list.Eg: Buddies, Expert
                objectList.add(conversationGroup);
                //Add the conversation model to the list.
                objectList.addAll(conversationsMap.get(conversationGroup));
            }
        }
        conversationListLiveData.setValue(objectList);
    }

    /**
     * Merges one conversation into local state. Ids absent from the matching position map go
     * through addToConversationMap. Known ids first refresh the side maps, and then, if the
     * conversation is available, replace the list entry at its recorded index.
     */
    private void replaceIfAlreadyExistedElseAdd(@NonNull ConversationMeta meta) {

        boolean isExpertConv = isExpertChat(meta.getHeader().getType());
        String conversationId = meta.getHeader().getConversationId();
        boolean isAlreadyExist;
        if (isExpertConv) {
            // For experts, only the id of the entry shown for a category is positioned. Another
            // chat type of that category with a different id is therefore treated as new on every
            // arrival.
            isAlreadyExist = expertConversationPositionMap.containsKey(conversationId);
        } else {
            isAlreadyExist = buddyConversationPositionMap.containsKey(conversationId);
        }

        //New conversation.
        if (!isAlreadyExist) {
            addToConversationMap(meta);
            return;
        }
        if (isExpertConv) {
            handleExpertConvUpdate(meta);
        } else {
            handleBuddyConvUpdate(meta);
        }

        // Always true here, since the new-conversation case returned above.
        if (isAlreadyExist) {
            List<ConversationMeta> metas = isExpertConv ? conversationsMap.get(GROUP_EXPERT) : conversationsMap.get(GROUP_BUDDIES);
            //Replace the existing data.
            if (meta.getHeader().isConvAvailable()) {
                // The new object replaces the old one at its recorded index. The index is valid
                // only because the list has not been re-sorted since the last updatePositionMap.
                metas.set(isExpertConv ? expertConversationPositionMap.get(conversationId) : buddyConversationPositionMap.get(conversationId), meta);
            }
        }
    }

    /**
     * Live updates are sorted and published one at a time, whereas a fetched batch is merged in
     * full before sorting.
     */
    private void handleNewConversation(@NonNull ConversationMeta meta) {
        replaceIfAlreadyExistedElseAdd(meta);

        sortConversationMap();
        setConversationData();
    }

    /**
     * A conversation's first arrival is stored whatever its availability. Later arrivals overwrite
     * it only when the conversation is available.
     */
    private void handleBuddyConvUpdate(ConversationMeta metaFromDb) {
        String convId = metaFromDb.getHeader().getConversationId();
        if (!buddyConvMap.containsKey(convId)) {
            buddyConvMap.put(convId, metaFromDb);
            return;
        }
        if (!metaFromDb.getHeader().isConvAvailable())
            return;
        buddyConvMap.put(convId, metaFromDb);
    }


    private boolean isExpertChat(@NonNull ChatType conversationType) {
        return ChatType.PTE.equals(conversationType) || ChatType.ATE.equals(conversationType);
    }

    private boolean isExpertChatOfTypeP2E(@NonNull ChatType conversationType) {
        return ChatType.PTE.equals(conversationType);
    }

    private void clearAnyExistingData() {
        clearConversationMap();
        clearConversationLiveData();
        clearConversationPositionMaps();
    }

    private void clearConversationMap() {
        if (!conversationsMap.isEmpty()) {
            conversationsMap.clear();
        }
    }

    private void clearConversationLiveData() {
        // Empties the current list object in place without calling setValue. Observers are not
        // notified until the next setConversationData.
        List<Object> objects = conversationListLiveData.getValue();
        if (objects != null) {
            objects.clear();
        }
    }

    private void clearConversationPositionMaps() {
        if (!expertConversationPositionMap.isEmpty())
            expertConversationPositionMap.clear();
        if (!buddyConversationPositionMap.isEmpty())
            buddyConversationPositionMap.clear();
    }

    /**
     * Records each conversation's index after a sort; for example, a sorted Buddies list [b7, b3]
     * maps b7 to 0 and b3 to 1. Any group name other than "Expert" writes to the buddy map.
     * Entries are overwritten but never removed here.
     */
    private void updatePositionMap(@NonNull String groupName) {
        List<ConversationMeta> metas;
        Map<String, Integer> positionMap;

        if ("Expert".equals(groupName)) {
            metas = conversationsMap.get(groupName);
            positionMap = expertConversationPositionMap;
        } else {
            metas = conversationsMap.get(groupName);
            positionMap = buddyConversationPositionMap;
        }

        for (int i = 0; i < metas.size(); i++) {
            ConversationMeta conversationMeta = metas.get(i);
            positionMap.put(conversationMeta.getHeader().getConversationId(), i);
        }
    }

}
