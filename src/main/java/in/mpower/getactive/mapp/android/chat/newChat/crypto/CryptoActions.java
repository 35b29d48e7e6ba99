/*
 * Abstract cipher layer: subclasses supply string-to-string encryption, and the public overloads
 * wrap it with JSON conversion so callers can encrypt objects and get typed objects back.
 */
package in.mpower.getactive.mapp.android.chat.newChat.crypto;

import in.mpower.getactive.mapp.android.common.utils.GALogger;
import in.mpower.getactive.mapp.android.common.utils.json.DataAdapterException;
import in.mpower.getactive.mapp.android.common.utils.json.JSONAdapter;

public abstract class CryptoActions {

    public static CryptoActions getCurrentCipherImpl() {
        return new CryptoActionsImpl();
    }

    abstract String encrypt(String string, CryptoSettings cryptoSettings);
    abstract String decrypt(String encrypt, CryptoSettings decryptorSettings);

    public String encrypt(Object jsonObj, CryptoSettings settings) {
        // The object is serialized to JSON first, so decrypt must parse the result back into a
        // matching class.
        String content = JSONAdapter.toJSONString(jsonObj);
        return encrypt(content, settings);
    }

    /**
     * Returns null and logs the error when the decrypted text cannot be parsed as the requested
     * class.
     */
    public <T> T decrypt(String encryptedContent, Class<T> decryptedResultClz, CryptoSettings decryptorSettings) {
        String decryptedContent = decrypt(encryptedContent, decryptorSettings);
        try {
            return JSONAdapter.toObject(decryptedContent, decryptedResultClz);
        } catch (DataAdapterException dataAdapterException) {
            GALogger.error("CHAT_CRYPTO", "Error while deserializing decrypted content", dataAdapterException);
        }
        return null;
    }

}
