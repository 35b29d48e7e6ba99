/*
 * Hands out the chat message encoder and decoder, creating a new ChatMessageCryptoActions on every
 * call.
 */
package in.mpower.getactive.mapp.android.chat.newChat.crypto;

import in.mpower.getactive.mapp.android.chat.newChat.models.FBEncodedMessage;
import in.mpower.getactive.mapp.android.chat.newChat.models.Message;

public class GAChatCryptoFactory {

    public static GAObjectCrypto<FBEncodedMessage, Message> geMsgEncoderDecoder() {
        return new ChatMessageCryptoActions();
    }
}
