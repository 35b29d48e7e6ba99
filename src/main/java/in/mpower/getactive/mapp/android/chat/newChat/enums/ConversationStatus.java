/*
 * States a conversation moves through, from initial to open to expired.
 */
package in.mpower.getactive.mapp.android.chat.newChat.enums;

public enum ConversationStatus {
    INIT, OPEN, EXPIRED
}
