/*
 * Token response parsed from JSON: user, access token, a second token and an expiry; unset fields
 * stay null, or -1 for the expiry.
 */
package in.mpower.getactive.mapp.android.common.auth;

public class GenTokenResp {
    private String user = null;
    private String token = null;
    private String firebasetoken = null;
    private long tokenExpiry = -1;
    public String getUser()
    {
        return user;
    }

    public String getToken()
    {
        return token;
    }

    public String getFirebasetoken() {return firebasetoken;};

    public long getTokenExpiry()
    {
        return tokenExpiry;
    }

}
