/*
 * Holds the app's single login session. A lazily created singleton keeps the current AuthState in
 * memory and mirrors it as JSON to a file named by the authPref string resource through
 * DataStoreManager. setContext must run first: it hands the Context to DataStoreManager and then
 * runs the one-time init that reloads the saved state. doLogin posts credentials to the token
 * endpoint and only builds a state, while setAuthState keeps and saves one and markAsLoggedOut
 * clears both memory and file. The getters read the in-memory state and return null when no state
 * is held.
 */
package in.mpower.getactive.mapp.android.common.auth;

import android.content.Context;
import android.support.annotation.NonNull;

import in.mpower.getactive.mapp.android.common.R;
import in.mpower.getactive.mapp.android.common.data.DataDownloadManager;
import in.mpower.getactive.mapp.android.common.data.DataStoreManager;
import in.mpower.getactive.mapp.android.common.data.HTTP_METHOD;
import in.mpower.getactive.mapp.android.common.utils.Assert;
import in.mpower.getactive.mapp.android.common.utils.GALogger;
import in.mpower.getactive.mapp.android.common.utils.json.DataAdapterException;
import in.mpower.getactive.mapp.android.common.utils.json.JSONAdapter;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

public final class AuthManager
{
    /**
     * These constant names, lowercased, are the purpose values sent in the token request, and
     * ADMINAPI marks the admin flow.
     */
    private enum PURPOSE {USERAPI,ADMINAPI};

    private static final String LOG_TAG = "AuthManager";
    /**
     * Static, so the saved state is loaded at most once per process; the flag is set before the
     * load, so a failed load is not retried.
     */
    private static boolean isInitialised = false;
	private Map<String,AuthListener> _authListenerMap = new HashMap<String,AuthListener>();
	private AuthState _currentLoggedInAuthState = null;
	private Context context;

	/**
	 * Holder class: the JVM creates INSTANCE only when getInstance first touches Loader, which
	 * gives lazy, thread-safe creation without locking.
	 */
	private static class Loader {
		static volatile AuthManager INSTANCE = new AuthManager();
	}

	public static AuthManager getInstance() {
		return Loader.INSTANCE;
	}

	/**
	 * Must run before anything reads or writes the saved state, because the file name is resolved
	 * through this Context; a later call replaces the Context but does not reload the state.
	 */
	public void setContext(Context context) {
        this.context = context;
        //Initialize DataStoreMaganer for AuthManager
        DataStoreManager.setContext(context);
        init();
    }

	private AuthManager() { }

	/**
	 * Takes effect once only; if it runs before setContext, the load fails on the null Context,
	 * the failure is logged, and no state is held.
	 */
	public void init() {
        if(!isInitialised) {
            //perform all one time init here
            isInitialised = true;
            _currentLoggedInAuthState = getCachedAuthState();
        }
    }

    /**
     * Reads the string stored under the authPref name, used as both file and key, and parses it
     * into an AuthState. A string that fails Assert.isValid, or any exception, yields null, so a
     * missing or unreadable file counts as logged out.
     */
    private AuthState getCachedAuthState() {
	    GALogger.info(LOG_TAG,"Loading auth from persistence");
        AuthState authState = null;
        try {
            final String authPref = context.getString(R.string.authPref);
            String serializedAuth = (String)DataStoreManager.getFromFile(authPref, authPref).getData();
            if (Assert.isValid(serializedAuth)) {
                authState = JSONAdapter.toObject(serializedAuth, AuthState.class);
            }
        } catch(Exception ex) {
            GALogger.warning(LOG_TAG,"Failed to load authstate from persistence",ex);
        }
        return authState;
    }

	/**
	 * Never returns null. On failure the AuthState is logged out and carries the response code, or
	 * 501 when the body cannot be encoded or parsed or no status is returned. The result is not stored; pass it to
	 * setAuthState to keep it.
	 */
	public AuthState doLogin(String user, String password)
	{
		long start = System.currentTimeMillis();
		try
		{
            // Strips any admin prefix and picks the purpose; user is reassigned so that failure
            // results carry the stripped name.
            GenTokenReq tokenReq = createGenTokenReq(user, password);
            user = tokenReq.getUser();
			String urlString = "https://api.fitness-app.example/api/0.1/user/auth/genaccesstoken";
			// The request JSON is URL-encoded into a single POST parameter named userdata, and the
			// body is parsed into GenTokenResp, which status.data then holds.
			DataDownloadManager.DownloadRequest request = new DataDownloadManager.DownloadRequest.Builder(urlString, null)
					.method(HTTP_METHOD.POST)
					.postParameter("userdata",URLEncoder.encode(tokenReq.toJSON(),"UTF-8"))
					.asJSON(GenTokenResp.class)
					.build();
			DataDownloadManager.DownloadStatus status = DataDownloadManager.getInstance().download(request);
			// Only a 2xx status counts as success; a null status falls through to the 501 result
			// below.
			if(status != null && status.isSuccess())
			{
			    if (user.startsWith(".xx.") || user.startsWith(".xxx.")) {
                    user = user.substring(user.indexOf(".",1)+1);
                }
				GenTokenResp resp = (GenTokenResp) status.data;
				// On success the user name comes from the server response, the current time
				// becomes both last login and last check, and the admin flag is set when the
				// request purpose was adminapi (case ignored).
				return new AuthState(resp.getUser(),true,status.responseCode,
				                        new Date().getTime(), resp.getToken(),
                                        PURPOSE.ADMINAPI.name().equalsIgnoreCase(tokenReq.getPurpose()));
			}
			return new AuthState(user,false,status != null ? status.responseCode : 501);
		}
		catch(UnsupportedEncodingException ex) { return new AuthState(user, false, 501); }
		catch(DataAdapterException ex) { return new AuthState(user, false, 501); }
		finally {
			long end = System.currentTimeMillis();
		}
	}

    /**
     * Picks the token purpose from the user name: a name starting with .xax. is sent without that
     * prefix and with purpose adminapi, and any other name is sent unchanged with purpose userapi.
     * For example, .xax.bob becomes bob with adminapi. user must be non-null.
     */
    @NonNull
    private GenTokenReq createGenTokenReq(final String user, String password) {
        String purpose = PURPOSE.USERAPI.name().toLowerCase();
        String _userName = user;
        if(_userName.startsWith(".xax.")) {//admin flow
            _userName = _userName.substring(".xax.".length());
            purpose = PURPOSE.ADMINAPI.name().toLowerCase();
        }
        return new GenTokenReq(_userName,password,purpose);
    }

    /**
     * Writes the in-memory state to the authPref file, or removes the file when the state is null.
     * Failures are only logged, so memory and storage can disagree until the next successful save.
     */
    private void persistAuthState() {
        //persist current auth state to presistence
        try {
            if(_currentLoggedInAuthState == null) {
                final String authPref = context.getString(R.string.authPref);
                DataStoreManager.removeFromFile(authPref,authPref);
            } else {
                final String authPref = context.getString(R.string.authPref);
                String authState = JSONAdapter.toJSON(_currentLoggedInAuthState);
                DataStoreManager.saveToFile(authPref, authPref, authState);
            }

        }catch(Exception ex) {
            GALogger.warning(LOG_TAG,"Failed to persist authstate",ex);
        }
    }

	public boolean doLogout(String user)
	{
	    return markAsLoggedOut(user);
	}

	/**
	 * A null user clears any session; a non-null user must match the current user exactly
	 * (case-sensitive equals), otherwise nothing changes and false is returned. Clearing also
	 * rewrites storage.
	 */
	public boolean markAsLoggedOut(String user) {
	    if(user != null) {
            if (!isMyAuthState(user)) {
                return false;
            }
        }
		String loggedOutUser = getCurrentLoggedInUser();
		_currentLoggedInAuthState = null;

        //persist current auth state to presistence
        persistAuthState();

		GALogger.i(LOG_TAG, "user logout auth is cleared.");
		return true;
	}

	/**
	 * False both when no state is held and when the held state is marked logged out, for example a
	 * failed login result passed to setAuthState.
	 */
	public boolean isLoggedIn() {
	    return _currentLoggedInAuthState != null && _currentLoggedInAuthState.isLoggedIn();
    }

	/**
	 * The held state's user must be non-null, because equals is called on it.
	 */
	private boolean isMyAuthState(String user) {
	    return _currentLoggedInAuthState != null && _currentLoggedInAuthState.getUser().equals(user);
    }

	public String getCurrentLoggedInUser() {
	    return _currentLoggedInAuthState != null ? _currentLoggedInAuthState.getUser() : null;
    }

	/**
	 * Replaces both the held state and the Context before saving; a null state logs out and
	 * deletes the saved file.
	 */
	public void setAuthState(AuthState authState, Context context) {
		_currentLoggedInAuthState = authState;
        this.context = context;
        //persist current auth state to presistence
        persistAuthState();
	}

    public AuthState getAuthState()
	{
		return _currentLoggedInAuthState;
	}

	/**
	 * Returns the held state only when its user matches; otherwise null.
	 */
	public AuthState getAuthState(String user)
	{
		return isMyAuthState(user) ? _currentLoggedInAuthState : null;
	}

    /**
     * Null when no state is held; otherwise AuthState.getAccessToken, which is itself null unless
     * that state is logged in.
     */
    public String getAccessToken()
    {
        return (_currentLoggedInAuthState == null)?null:_currentLoggedInAuthState.getAccessToken();
    }

	/**
	 * Builds a logged-in, non-admin state from a token response obtained elsewhere, stamped with
	 * the current time; like doLogin, it does not store the result.
	 */
	public static AuthState getAuthStateForTokenResponse(@Nonnull GenTokenResp tokenResp, int responseCode) {
		return new AuthState(tokenResp.getUser(),true, responseCode, new Date().getTime(), tokenResp.getToken(),false);
	}
}
