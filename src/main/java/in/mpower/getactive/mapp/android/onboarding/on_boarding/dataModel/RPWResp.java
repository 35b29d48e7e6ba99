/*
 * Holds a token, its expiry value and optional password rules; a plain object with setters that is
 * not Parcelable.
 */
package in.mpower.getactive.mapp.android.onboarding.on_boarding.dataModel;

public class RPWResp {

    private String token;
    /**
     * Stays 0 unless the constructor or setter gives another value; no unit is fixed here.
     */
    private int tokenExpiry = 0;
    private PasswordSetttings passwordSetttings = null;

    public RPWResp(String token, int tokenExpiry, PasswordSetttings passwordSetttings) {
        this.token = token;
        this.tokenExpiry = tokenExpiry;
        this.passwordSetttings = passwordSetttings;
    }

    public void setPasswordSetttings(PasswordSetttings passwordSetttings) {
        this.passwordSetttings = passwordSetttings;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setTokenExpiry(int tokenExpiry) {
        this.tokenExpiry = tokenExpiry;
    }

    public String getToken() {
        return token;
    }

    public int getTokenExpiry() {
        return tokenExpiry;
    }

    public PasswordSetttings getPasswordSetttings() {
        return passwordSetttings;
    }
}
