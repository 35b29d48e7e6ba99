/*
 * Holds the key-derivation constant and the version numbers that chat encryption writes and
 * checks.
 */
package in.mpower.getactive.mapp.android.chat.newChat.crypto;

public class CryptoConstants {

    public static final String CRYPTO_KEY = "CRYPTO_KEY_PLACEHOLDER";
    public static final Integer CRYPTO_VESION = 1;
    public static final Integer CRYPTO_VESION_SUPPORTED = 1;
}
