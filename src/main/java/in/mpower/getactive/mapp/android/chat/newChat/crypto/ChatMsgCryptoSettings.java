/*
 * Declares an empty settings class with no fields or methods.
 */
package in.mpower.getactive.mapp.android.chat.newChat.crypto;

public class ChatMsgCryptoSettings {
}
