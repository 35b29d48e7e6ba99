/*
 * Computes the HMAC-SHA256 of a message under a secret key and returns it as Base64 text without
 * line breaks.
 */
package in.mpower.getactive.mapp.android.common.auth;

import android.util.Base64;

import java.nio.charset.Charset;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class AuthUtils
{
    private final static String CHARSET_NAME = "UTF-8";
    private final static String HMAC_ALGORITHM = "HmacSHA256";

    /**
     * Both strings are UTF-8 encoded before signing; a null argument throws.
     */
    public static String generateHMAC(String secretKey, String message)
    {
        return generateHMAC(secretKey.getBytes(Charset.forName(CHARSET_NAME)),
                                message.getBytes(Charset.forName(CHARSET_NAME)));
    }

    public static String generateHMAC(byte[] secretKey, byte[] message)
    {
        try
        {
            final SecretKeySpec key = new SecretKeySpec(secretKey, HMAC_ALGORITHM);
            final Mac hmac = Mac.getInstance(HMAC_ALGORITHM);
            hmac.init(key);
            // SHA-256 yields 32 bytes, which Base64 renders as 44 characters.
            final byte[] enc = hmac.doFinal(message);
            return Base64.encodeToString(enc, Base64.NO_WRAP);
        }
        catch (final Exception t)
        {
            // Any crypto failure, such as an unavailable algorithm or an unusable key, surfaces as
            // an unchecked exception.
            throw new RuntimeException("Failed to generate HMAC", t);
        }
    }
}
