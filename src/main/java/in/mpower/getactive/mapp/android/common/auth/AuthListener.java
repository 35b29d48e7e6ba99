/*
 * Callbacks for a user's sign-in and sign-out, each given the user and an AuthState; either may
 * throw DataException.
 */
package in.mpower.getactive.mapp.android.common.auth;

import in.mpower.getactive.mapp.android.common.utils.json.DataException;

public interface AuthListener
{
    public void handleSignIn(String user, AuthState authstate) throws DataException;
    public void handleSignOut(String user, AuthState authstate) throws DataException;
}
