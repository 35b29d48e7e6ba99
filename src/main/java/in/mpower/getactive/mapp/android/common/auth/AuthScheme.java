/*
 * Ways a request can be authenticated; HMACSigAuthOptions uses HMAC_SIG.
 */
package in.mpower.getactive.mapp.android.common.auth;

public enum AuthScheme
{
    NONE,
    USER_TOKEN,
    HMAC_SIG
}
