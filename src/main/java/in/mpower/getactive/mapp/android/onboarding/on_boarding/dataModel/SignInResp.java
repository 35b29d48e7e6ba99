/*
 * Sign-in result carrying a token, expiry, fbtoken, user id and password rules. It is read-only,
 * with no setters or value-taking constructor.
 */
package in.mpower.getactive.mapp.android.onboarding.on_boarding.dataModel;

public class SignInResp {

    private String token;
    /**
     * tokenExpiry stays 0 and passwordSetttings null unless assigned.
     */
    private int tokenExpiry = 0;
    private String fbtoken;
    private PasswordSetttings passwordSetttings = null;
    private String userId;

    public String getUserId() {
        return userId;
    }

    public String getToken() {
        return token;
    }

    public int getTokenExpiry() {
        return tokenExpiry;
    }

    public String getFbtoken() {
        return fbtoken;
    }

    public PasswordSetttings getPasswordSetttings() {
        return passwordSetttings;
    }
}
