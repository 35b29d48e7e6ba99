package in.mpower.getactive.mapp.android.chat.newChat.models;

/**
 * Wraps a message header, a CryptoHeader and content of any type. The fields have no setters, so
 * they come only from the three-argument constructor; the no-arg constructor leaves all three
 * null.
 */
public class FBEncodedMessage {
    private Message.Header header;

    private CryptoHeader crypto;

    private Object content;

    public FBEncodedMessage(){

    }

    public Message.Header getHeader() {
        return header;
    }

    public CryptoHeader getCrypto() {
        return crypto;
    }

    public Object getContent() {
        return content;
    }

    public FBEncodedMessage(Message.Header header, CryptoHeader crypto, Object content) {
        this.header = header;
        this.content = content;
        this.crypto = crypto;
    }
}
