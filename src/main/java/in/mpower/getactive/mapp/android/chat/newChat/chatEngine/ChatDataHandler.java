/*
 * Holds chat session state in one shared instance. This covers message ids already served, the
 * buddy participant map, dummy buddy conversations, anonymous ids, a per-conversation anonymous id
 * map, and a CompositeDisposable for subscriptions. Getters hand out the live collections, so
 * callers read and change them in place. Destroying the instance disposes its subscriptions and
 * drops it. The next getInstance then builds a fresh one with empty sets and a reloaded buddy map.
 */
package in.mpower.getactive.mapp.android.chat.newChat.chatEngine;

import in.mpower.getactive.mapp.android.chat.newChat.api.ChatAPI;
import in.mpower.getactive.mapp.android.chat.newChat.models.ConversationMeta;
import in.mpower.getactive.mapp.android.chat.newChat.models.Participant;
import in.mpower.getactive.mapp.android.common.utils.GALogger;

import io.reactivex.disposables.CompositeDisposable;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ChatDataHandler {
    private static volatile ChatDataHandler chatDataHandler;

    private Set<String> fetchedMessageIdSet;

    private Map<String, Participant> participantMap;

    private Map<String, ConversationMeta> buddyDummyConvMap;

    private CompositeDisposable disposable;

    private Set<String> anonymousIdsSet;

    private Map<String, String> convIdAnonymousIdMap;

    public static ChatDataHandler getInstance(){
        // Reading the volatile field once into a local avoids locking once the instance exists.
        // The second check inside the lock keeps two racing threads from building two instances.
        ChatDataHandler instance = chatDataHandler;
        if(instance == null){
            synchronized (ChatDataHandler.class){
                instance = chatDataHandler;
                if(instance == null){
                    instance = new ChatDataHandler();
                    chatDataHandler = instance;
                }
            }
        }

        return instance;
    }

    private ChatDataHandler(){
        GALogger.info("CHATDATAHANDLER", "new ChatDataHandler()");
        fetchedMessageIdSet = new HashSet<>();
        // The buddy map is loaded once per instance, so later changes to the stored buddy list
        // appear only after destroy and recreation.
        participantMap = ChatAPI.getInstance().getBuddiesMapForCurrentUser();
        buddyDummyConvMap = new HashMap<>();
        disposable = new CompositeDisposable();
        anonymousIdsSet = new HashSet<>();
        convIdAnonymousIdMap = new HashMap<>();
    }

    public Map<String, Participant> getParticipantMap(){
        return this.participantMap;
    }

    public Map<String, ConversationMeta> getBuddyDummyConvMap(){
        return buddyDummyConvMap;
    }

    public CompositeDisposable getDisposable(){
        return disposable;
    }

    public Set<String> getAnonymousIdsSet(){
        return anonymousIdsSet;
    }

    public Map<String, String> getConvIdAnonymousIdMap(){
        return this.convIdAnonymousIdMap;
    }

    /**
     * Paired with markMessageAsServed so that a message id seen once can be skipped;
     * clearMessageServedList forgets all of them.
     */
    public boolean isMessageAlreadySearved(String messageId){
        return fetchedMessageIdSet.contains(messageId);
    }

    public void markMessageAsServed(String messageId){
        fetchedMessageIdSet.add(messageId);
    }

    public void clearMessageServedList(){
        fetchedMessageIdSet.clear();
    }

    /**
     * Locks on the class, the same lock getInstance uses while creating the instance. Disposal is
     * skipped when it has already been done.
     */
    public static synchronized void destroyChatDataHandler(){
        GALogger.info("CHATDATAHANDLER", "destroyChatDataHandler()");
        if(chatDataHandler != null && !chatDataHandler.getDisposable().isDisposed()){
            chatDataHandler.getDisposable().dispose();
        }
        chatDataHandler = null;
    }
}
