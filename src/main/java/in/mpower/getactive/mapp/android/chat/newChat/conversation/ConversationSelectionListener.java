/*
 * Callback that receives the non-null metadata of a conversation the user selects.
 */
package in.mpower.getactive.mapp.android.chat.newChat.conversation;

import android.support.annotation.NonNull;

import in.mpower.getactive.mapp.android.chat.newChat.models.ConversationMeta;

public interface ConversationSelectionListener {
    void onConversationSelected(@NonNull ConversationMeta conversationMeta);
}
