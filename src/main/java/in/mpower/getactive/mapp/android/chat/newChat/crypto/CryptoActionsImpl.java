/*
 * Implements the string cipher with JNCryptor's AES-256 format. It uses raw key bytes from
 * RNEncryptorSettings for both encryption and MAC, and Base64 to carry the binary result as text.
 * Cipher errors are logged and returned as null, while a missing UTF-8 charset is rethrown as
 * RuntimeException.
 */
package in.mpower.getactive.mapp.android.chat.newChat.crypto;

import android.util.Base64;

import in.mpower.getactive.mapp.android.common.utils.GALogger;

import java.io.UnsupportedEncodingException;

import javax.crypto.spec.SecretKeySpec;

import org.cryptonode.jncryptor.AES256JNCryptor;
import org.cryptonode.jncryptor.CryptorException;
import org.cryptonode.jncryptor.JNCryptor;

public class CryptoActionsImpl extends CryptoActions {
    public static final String CHAT_CRYPTO_TAG = "CHAT_CRYPTO";
    private final JNCryptor jnCryptor;

    public CryptoActionsImpl() {
        this.jnCryptor = new AES256JNCryptor();
    }

    @Override
    public String encrypt(String strToEncrypt, CryptoSettings cryptoSettings) {

        // Only RNEncryptorSettings is accepted; other CryptoSettings subtypes throw
        // ClassCastException.
        RNEncryptorSettings encryptorSettings = ((RNEncryptorSettings) cryptoSettings);

        try {
            SecretKeySpec encryptSecretKeySpec = new SecretKeySpec(encryptorSettings.getKey(), "AES");
            SecretKeySpec macSecretKeySpec = new SecretKeySpec(encryptorSettings.getHmac(), "AES");
            // Plain text goes in as UTF-8 bytes, and JNCryptor's output carries its own header, IV
            // and HMAC along with the ciphertext.
            byte[] encrypted = jnCryptor.encryptData(strToEncrypt.getBytes("UTF-8"), encryptSecretKeySpec, macSecretKeySpec);
            // Base64.DEFAULT wraps long output with line breaks, and decrypt below decodes with
            // the same flag.
            return Base64.encodeToString(encrypted, Base64.DEFAULT);
        } catch (UnsupportedEncodingException e) {
            GALogger.error(CHAT_CRYPTO_TAG, "Not supported encoding UTF-8:: ", e);
            throw new RuntimeException(e);
        } catch (CryptorException e) {
            GALogger.error(CHAT_CRYPTO_TAG, "Failed to encrypt msg ", e);
        }
        return null;
    }

    @Override
    public String decrypt(String content, CryptoSettings cryptoSettings) {

        RNEncryptorSettings encryptorSettings = ((RNEncryptorSettings) cryptoSettings);

        // Malformed Base64 throws IllegalArgumentException here, outside the try, so it reaches
        // the caller.
        byte[] decodedBytes = Base64.decode(content, Base64.DEFAULT);
        SecretKeySpec decryptSecretKeySpec = new SecretKeySpec(encryptorSettings.getKey(), "AES");
        SecretKeySpec macSecretKeySpec = new SecretKeySpec(encryptorSettings.getHmac(), "AES");
        try {

            // A wrong key, altered data or an HMAC mismatch raises CryptorException, which is
            // reported as null.
            byte[] decrypted = jnCryptor.decryptData(decodedBytes, decryptSecretKeySpec, macSecretKeySpec);
            return new String(decrypted, "UTF-8");
        } catch (CryptorException e) {
            GALogger.error(CHAT_CRYPTO_TAG, "Failed to decrypt msg ", e);
            return null;
        } catch (UnsupportedEncodingException e) {
            GALogger.error(CHAT_CRYPTO_TAG, "Not supported encoding UTF-8:: ", e);
            throw new RuntimeException(e);
        }
    }
}
