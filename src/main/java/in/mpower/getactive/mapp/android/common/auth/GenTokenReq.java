/*
 * Token request body built by AuthManager, whose toJSON output is posted as the login payload:
 * user, password, session flag, client time and purpose.
 */
package in.mpower.getactive.mapp.android.common.auth;

import in.mpower.getactive.mapp.android.common.utils.json.JSONAdapter;

public class GenTokenReq extends JSONAdapter
{
    private String user = null;
    private String password = null;
    private boolean session = false;
    private long clientutc = 0;
    /**
     * Default purpose; the three-argument constructor overwrites it, for example with adminapi in
     * the admin flow.
     */
    private String purpose = "userapi";
    public GenTokenReq(String _user, String _password, String _purpose) {user = _user; password = _password;purpose = _purpose;session = false;}

    public String getUser()
    {
        return user;
    }

    public String getPassword()
    {
        return password;
    }

    public boolean isSession()
    {
        return session;
    }

    public long getClientutc()
    {
        return clientutc;
    }

    public String getPurpose() {return purpose;}

    /**
     * Valid only when both the user and the password are non-empty.
     */
    @Override
    public boolean isValid() { return user != null && user.length() > 0 && password != null && password.length() > 0; }
    public void setSession(boolean session)
    {
        this.session = session;
    }

    /**
     * The two-argument form sends purpose userapi.
     */
    public GenTokenReq(String _user, String _password) {this(_user, _password, "userapi");}
}
