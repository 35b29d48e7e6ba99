/*
 * Callback contract for passing a chosen conversation onward: one method takes metadata keyed by
 * ChatType for expert conversations, the other a single metadata object for all others.
 */
package in.mpower.getactive.mapp.android.chat.newChat.conversation;

import android.support.annotation.NonNull;

import in.mpower.getactive.mapp.android.chat.newChat.enums.ChatType;
import in.mpower.getactive.mapp.android.chat.newChat.models.ConversationMeta;

import java.util.Map;

public interface ConversationDelegator {
    void handleDelegationForExpertTypeConversation(@NonNull Map<ChatType, ConversationMeta> chatTypeConversationMetaMap);
    void handleDelegationForNonExpertTypeConversation(@NonNull ConversationMeta conversationMeta);
}
