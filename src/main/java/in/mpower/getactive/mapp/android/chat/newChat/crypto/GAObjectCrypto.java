/*
 * Generic contract that converts between a decrypted type D and an encrypted type E, either
 * synchronously or as an RxJava Single.
 */
package in.mpower.getactive.mapp.android.chat.newChat.crypto;

import io.reactivex.Single;

public interface GAObjectCrypto<E, D> {

    GACryptoResult<E> encrypt(D decrypted, CryptoParameters cryptoParameters);
    Single<GACryptoResult<E>> encryptAsync(D decrypted, CryptoParameters cryptoParameters);

    GACryptoResult<D> decrypt(E encrypted,CryptoParameters cryptoParameters);
    Single<GACryptoResult<D>> decryptAsync(E encrypted,CryptoParameters cryptoParameters);
}
