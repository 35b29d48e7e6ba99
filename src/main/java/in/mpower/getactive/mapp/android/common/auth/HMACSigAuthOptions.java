/*
 * Authenticates a request by signing a fixed message. The message bytes are set at construction
 * from an object's JSON, a string or raw bytes, and getAuthParams returns one header,
 * X-GA-API-SIG, holding the Base64 HMAC-SHA256 of those bytes under the signing key. The key is a
 * built-in default unless setSigKey replaces it.
 */
package in.mpower.getactive.mapp.android.common.auth;

import in.mpower.getactive.mapp.android.common.utils.json.DataAdapterException;
import in.mpower.getactive.mapp.android.common.utils.json.JSONAdapter;

import java.nio.charset.Charset;
import java.util.Collections;
import java.util.Map;

public class HMACSigAuthOptions extends AuthOptions
{
    private static final Charset charset = Charset.forName("UTF-8");
    private static final byte[] DEFAULT_SIG_KEY = "SIG_KEY_PLACEHOLDER".getBytes(charset);

    private byte[] message;
    private byte[] sig_key = DEFAULT_SIG_KEY;

    /**
     * The object is serialized with JSONAdapter; a serialization failure becomes an unchecked
     * exception, so construction either sets a message or throws.
     */
    public HMACSigAuthOptions(Object o) {
        super(AuthScheme.HMAC_SIG);
        try {
            this.message = JSONAdapter.toJSON(o).getBytes(charset);
        } catch(DataAdapterException ex) {
            throw new RuntimeException("Cant jsonify the object",ex);
        }
    }

    public HMACSigAuthOptions(String message) {
        super(AuthScheme.HMAC_SIG);
        this.message = message.getBytes(charset);
    }

    /**
     * The array is stored as given, not copied, so later changes to it change the signature.
     */
    public HMACSigAuthOptions(byte[] message) {
        super(AuthScheme.HMAC_SIG);
        this.message = message;
    }

    public HMACSigAuthOptions setSigKey(String sig_key) {
        this.sig_key = sig_key.getBytes(Charset.forName("UTF-8"));
        return this;
    }

    /**
     * Recomputed on each call; the same key and message always give the same header value.
     */
    @Override
    public Map<String, Object> getAuthParams() {
        return Collections.singletonMap("X-GA-API-SIG",AuthUtils.generateHMAC(sig_key,message));
    }

}
