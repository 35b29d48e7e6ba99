/*
 * Base for request authentication: a subclass supplies header names and values through
 * getAuthParams, and writeTo copies each one onto an HttpURLConnection that is not yet connected.
 */
package in.mpower.getactive.mapp.android.common.auth;

import in.mpower.getactive.mapp.android.common.utils.Assert;

import java.net.HttpURLConnection;
import java.util.Map;

public abstract class AuthOptions
{
    protected AuthScheme authScheme = null;

    protected AuthOptions() {}

    protected AuthOptions(AuthScheme authScheme) {
        this.authScheme = authScheme;
    }

    public abstract Map<String,Object> getAuthParams();

    /**
     * A null or empty map adds nothing; each value is turned into text with toString, so no value
     * may be null.
     */
    public void writeTo(HttpURLConnection conn) {
        Map<String,Object> authParams = getAuthParams();
        if(!Assert.isNonEmpty(authParams)) return;

        for(String insertion :  authParams.keySet()) {
            conn.setRequestProperty(insertion,authParams.get(insertion).toString());
        }
    }

    public AuthScheme getAuthScheme() {
        return authScheme;
    }
}
