/*
 * Carries the conversation id that chat encryption mixes into each message's key derivation.
 */
package in.mpower.getactive.mapp.android.chat.newChat.crypto;

public class ChatCryptoParameters extends CryptoParameters {

    public String getConvId() {
        return convId;
    }

    public ChatCryptoParameters(String convId) {
        this.convId = convId;
    }

    private String convId;
}
