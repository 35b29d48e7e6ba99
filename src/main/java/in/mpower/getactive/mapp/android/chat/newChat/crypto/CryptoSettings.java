/*
 * Abstract base for the cipher settings passed to CryptoActions; declares no members.
 */
package in.mpower.getactive.mapp.android.chat.newChat.crypto;

public abstract class CryptoSettings {

}
