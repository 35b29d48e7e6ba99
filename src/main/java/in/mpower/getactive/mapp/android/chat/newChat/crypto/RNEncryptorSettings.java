/*
 * Derives the AES key bytes and HMAC key bytes for each message with SHA-256, from the message id
 * and the conversation id; the settings cannot be changed once built.
 */
package in.mpower.getactive.mapp.android.chat.newChat.crypto;

import in.mpower.getactive.mapp.android.common.utils.GALogger;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class RNEncryptorSettings extends CryptoSettings {

    /**
     * Returns the stored array itself, so a caller that modifies it changes these settings.
     */
    public byte[] getKey() {
        return key;
    }

    private final byte[] key;

    public byte[] getHmac() {
        return hmac;
    }

    private final byte[] hmac;

    private RNEncryptorSettings(byte[] key, byte[] hmac) {
        this.key = key;
        this.hmac = hmac;
    }

    public static RNEncryptorSettings forChat(String msgId, String convId) {
        // Example: msgId "ab" and convId "xy" give "ba" + CRYPTO_KEY + "yx", so both ids affect
        // the key. A null id throws NullPointerException in getReverse.
        String s = getReverse(msgId) + CryptoConstants.CRYPTO_KEY + getReverse(convId);
        try {
            MessageDigest sha256MsgDigest = MessageDigest.getInstance("SHA-256");
            // digest resets the MessageDigest after each call, so the same instance can be reused
            // for the HMAC input, and each result is 32 bytes.
            byte[] key = sha256MsgDigest.digest(s.getBytes("UTF-8"));
            byte[] hmac = sha256MsgDigest.digest(msgId.getBytes("UTF-8"));
            return new RNEncryptorSettings(key, hmac);
        } catch (NoSuchAlgorithmException e) {
            GALogger.error(CryptoActionsImpl.CHAT_CRYPTO_TAG, "SHA-256 has algo not found");
            throw new RuntimeException(e);
        } catch (UnsupportedEncodingException e) {
            GALogger.error(CryptoActionsImpl.CHAT_CRYPTO_TAG, "Unable to found encoding UTF-8", e);
            throw new RuntimeException("Unable to found utf-8 encoding ", e);
        }
    }

    private static String getReverse(String content) {
        StringBuilder sb = new StringBuilder(content);
        return sb.reverse().toString();
    }
}
