/*
 * Event name strings for chat analytics: opening chat, encryption and decryption errors, and
 * sending a message.
 */
package in.mpower.getactive.mapp.android.chat;

public class ChatAnalyticEventConstant {

    public static final String CHAT_OPEN = "chat_open";

    public static final String ENCRYPT_ERROR = "encrypt_error";

    public static final String DECRYPT_ERROR = "decrypt_error";

    public static final String SEND_NEW_MSG = "send_new_msg";
}
