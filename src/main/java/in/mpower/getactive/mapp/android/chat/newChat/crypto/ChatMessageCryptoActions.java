/*
 * Encrypts and decrypts chat messages, turning a Message into an FBEncodedMessage that holds a
 * crypto header and an encrypted string, and back again. Both directions derive the key material
 * from the message id in the header and the conversation id in ChatCryptoParameters, so both ids
 * must match at each end. Decryption also accepts messages with no crypto header and reads their
 * content as a plain map. Most failures come back as GACryptoResult codes, but cast errors and
 * runtime exceptions from the cipher layer are thrown.
 */
package in.mpower.getactive.mapp.android.chat.newChat.crypto;

import in.mpower.getactive.mapp.android.chat.newChat.models.CryptoHeader;
import in.mpower.getactive.mapp.android.chat.newChat.models.FBEncodedMessage;
import in.mpower.getactive.mapp.android.chat.newChat.models.Message;
import in.mpower.getactive.mapp.android.common.utils.GALogger;

import io.reactivex.Single;

import java.util.Map;

public class ChatMessageCryptoActions implements GAObjectCrypto<FBEncodedMessage, Message> {

    /**
     * Each instance holds its own cipher from the factory method, which currently creates a new
     * CryptoActionsImpl on each call.
     */
    private final CryptoActions cryptoActions = CryptoActions.getCurrentCipherImpl();

    @Override
    public GACryptoResult<FBEncodedMessage> encrypt(Message message, CryptoParameters cryptoParameters) {
        Long start = System.currentTimeMillis();
        try {
            // Throws ClassCastException if the caller passes any other CryptoParameters subtype.
            ChatCryptoParameters chatCryptoParameters = ((ChatCryptoParameters) cryptoParameters);
            CryptoHeader cryptoHeader = new CryptoHeader();
            // The header records the minimum version a reader needs (msv) and the writer's
            // version; decrypt checks msv against its own version.
            cryptoHeader.setMsv(CryptoConstants.CRYPTO_VESION_SUPPORTED);
            cryptoHeader.setVer(CryptoConstants.CRYPTO_VESION);
            RNEncryptorSettings encryptorSettings = RNEncryptorSettings.forChat(message.getHeader().getMessageId(),
                                                                                chatCryptoParameters.getConvId());
            // A null result means the cipher caught a CryptorException, which is reported below as
            // INVALID_DATA.
            String encryptedMessageContent = cryptoActions.encrypt(message.getContent(), encryptorSettings);
            if (encryptedMessageContent == null) {
                return new GACryptoResult<>(GACryptoResult.Status.FAILURE, GACryptoResult.INVALID_DATA);
            }
            FBEncodedMessage fbEncodedMessage = new FBEncodedMessage(message.getHeader(), cryptoHeader,
                                                                     encryptedMessageContent);
            return new GACryptoResult<>(fbEncodedMessage);
        } finally {
            // Runs on every return and on exceptions, and logs the elapsed time only when at least
            // one millisecond has passed.
            Long timeTaken = System.currentTimeMillis() - start;
            if (timeTaken > 0) {
                GALogger.info("CHAT_ENCRYPTION",
                              String.format("encryption time  in ms ::  %d, threadId %s", (System.currentTimeMillis() - start), Thread.currentThread().getName()));
            }
        }
    }

    @Override
    public Single<GACryptoResult<FBEncodedMessage>> encryptAsync(Message message, CryptoParameters cryptoParameters) {
        // Nothing runs until subscription, and the work happens on the subscribing thread unless a
        // scheduler is applied.
        return Single.create(emitter -> emitter.onSuccess(encrypt(message, cryptoParameters)));
    }

    @Override
    public GACryptoResult<Message> decrypt(FBEncodedMessage fbEncodedMessage, CryptoParameters cryptoParameters) {
        Long start = System.currentTimeMillis();
        ChatCryptoParameters chatCryptoParameters = ((ChatCryptoParameters) cryptoParameters);
        CryptoHeader cryptoHeader = fbEncodedMessage.getCrypto();
        // With no crypto header, the content was stored unencrypted as a map, and any missing key
        // just leaves that field null.
        if (cryptoHeader == null) {
            Map content = (Map) fbEncodedMessage.getContent();
            Message.Content msgContent = new Message.Content((String) content.get("text"),
                                                             (String) content.get("preview"),
                                                             (String) content.get("url"),
                                                             (String) content.get("linkTitle"),
                                                             (String) content.get("linkDesc"));
            Message message = new Message(fbEncodedMessage.getHeader(), msgContent, null);
            return new GACryptoResult<>(message);
        }
        // Example: a header with msv 2 against local version 1 fails with code 101, while msv 1 or
        // lower goes on.
        if (CryptoConstants.CRYPTO_VESION < cryptoHeader.getMsv()) {
            return new GACryptoResult<>(GACryptoResult.Status.FAILURE, GACryptoResult.VERSION_NOT_SUPPORTED_ERROR_CODE);
        }
        // The header supplies the message id needed to rebuild the key, so nothing can be
        // decrypted without it.
        if (fbEncodedMessage.getHeader() == null) {
            return new GACryptoResult<>(GACryptoResult.Status.FAILURE, GACryptoResult.INVALID_DATA);
        }
        RNEncryptorSettings encryptorSettings = RNEncryptorSettings.forChat(fbEncodedMessage.getHeader().getMessageId(),
                                                                            chatCryptoParameters.getConvId());
        Message.Content decryptedMsgContent = cryptoActions.decrypt(((String) fbEncodedMessage.getContent()), Message.Content.class, encryptorSettings);
        // Null covers both a failed decryption and text that did not parse into Message.Content.
        if (decryptedMsgContent == null) {
            return new GACryptoResult<>(GACryptoResult.Status.FAILURE, GACryptoResult.JSON_PARSE_ERROR);
        }
        Message message = new Message(fbEncodedMessage.getHeader(), decryptedMsgContent, null);
        return new GACryptoResult<>(message);
    }

    @Override
    public Single<GACryptoResult<Message>> decryptAsync(FBEncodedMessage fbEncodedMessage, CryptoParameters cryptoParameters) {
        // Like encryptAsync, this is deferred until subscription, so exceptions such as a bad cast
        // reach the subscriber as an error.
        return Single.create(emitter -> emitter.onSuccess(decrypt(fbEncodedMessage, cryptoParameters)));
    }
}
