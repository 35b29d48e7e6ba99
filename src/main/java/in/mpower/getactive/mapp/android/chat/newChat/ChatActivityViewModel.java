/*
 * Survives configuration changes and turns conversation selections made through
 * ConversationDelegator into LiveData that ChatActivity observes; the activity clears both values
 * after showing one. Its other methods pass presence and cleanup calls straight to static
 * ChatManager methods.
 */
package in.mpower.getactive.mapp.android.chat.newChat;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;
import android.support.annotation.NonNull;

import in.mpower.getactive.mapp.android.chat.newChat.chatEngine.ChatManager;
import in.mpower.getactive.mapp.android.chat.newChat.conversation.ConversationDelegator;
import in.mpower.getactive.mapp.android.chat.newChat.enums.ChatType;
import in.mpower.getactive.mapp.android.chat.newChat.models.ConversationMeta;

import java.util.Map;

public class ChatActivityViewModel extends ViewModel implements ConversationDelegator {

    private MutableLiveData<ConversationMeta> nonExpertConversationSelectedLiveData = new MutableLiveData<>();

    private MutableLiveData<Map<ChatType, ConversationMeta>> expertConversationSelctedLiveData = new MutableLiveData<>();

    @Override
    public void handleDelegationForNonExpertTypeConversation(@NonNull ConversationMeta conversationMeta) {
        // LiveData.setValue must run on the main thread, so these delegation callbacks have to
        // come from it.
        nonExpertConversationSelectedLiveData.setValue(conversationMeta);
    }

    @Override
    public void handleDelegationForExpertTypeConversation(@NonNull Map<ChatType, ConversationMeta> conversations) {
        expertConversationSelctedLiveData.setValue(conversations);
    }

    LiveData<ConversationMeta> getNonExpertConversationSelectedLiveData() {
        return nonExpertConversationSelectedLiveData;
    }

    LiveData<Map<ChatType, ConversationMeta>> getExpertConversationSelectedLiveData() {
        return expertConversationSelctedLiveData;
    }

    /**
     * Called once ChatActivity has shown a selection, so the retained values are not delivered
     * again to the observers of a recreated activity.
     */
    void clearConversationSelection() {
        // Null clears both channels; ChatActivity's observers skip null values, so this causes no
        // fragment change.
        nonExpertConversationSelectedLiveData.setValue(null);
        expertConversationSelctedLiveData.setValue(null);
    }

    void goOffline() {
        ChatManager.goOffline();
    }

    void goOnline() {
        ChatManager.goOnline();
    }

    /**
     * The same ChatManager cleanup that ChatActivity runs on create, used here when the activity
     * is destroyed.
     */
    void clearDataOnExit() {
        ChatManager.clearChatDataOnLogout();
    }
}
