/*
 * Snapshot of one user's login: the user, whether logged in, the last status code, login and check
 * times in milliseconds, the access token and the admin flag. AuthManager builds it from a token
 * request and saves it as JSON.
 */
package in.mpower.getactive.mapp.android.common.auth;

import in.mpower.getactive.mapp.android.common.data.DataDownloadManager;
import in.mpower.getactive.mapp.android.common.utils.GALogger;
import in.mpower.getactive.mapp.android.common.utils.json.DataAdapterException;
import in.mpower.getactive.mapp.android.common.utils.json.JSONAdapter;

public class AuthState
{
	private String _user = null;
	private boolean _loggedIn = false;
	/**
	 * -1 marks an unset status or time; the four-argument constructor also copies lastLoggedIn
	 * into _lastLoginCheck.
	 */
	private int _lastLogInStatus = -1;
	private long _lastLoggedIn = -1;
	private long _lastLoginCheck = -1;
	private String _accessToken = null;
	private boolean _isAdmin = false;
	/**
	 * Raw token request result; getAccessToken derives the token from it when _accessToken is
	 * null.
	 */
	private DataDownloadManager.DownloadStatus _genTokenResult;

	public AuthState(String user, boolean loggedIn, int logInStatus, long lastLoggedIn) {
		_user = user; _loggedIn = loggedIn;
		_lastLoggedIn = lastLoggedIn; _lastLoginCheck = _lastLoggedIn;  _lastLogInStatus = logInStatus;
	}

	/**
	 * Both times stay -1; used for failed logins such as (user, false, 501).
	 */
	public AuthState(String user, boolean loggedIn, int logInStatus) {
		this(user, loggedIn, logInStatus,-1L);
	}

	public AuthState(String user, boolean loggedIn, int logInStatus, long lastLoggedIn, String accessToken, boolean isAdmin) {
		this(user, loggedIn, logInStatus,lastLoggedIn);
		this._accessToken = accessToken;
		this._isAdmin = isAdmin;
	}

	public boolean isAdmin() { return _isAdmin; }
	public String getUser() {
		return _user;
	}

	public AuthState setUser(String user) {
		this._user = user;
		return this;
	}

	public boolean isLoggedIn() {
		return _loggedIn;
	}

	public AuthState setLoggedIn(boolean loggedIn) {
		this._loggedIn = loggedIn;
		return this;
	}

	public long getLastLoggedIn() {
		return _lastLoggedIn;
	}

	public AuthState setLastLoggedIn(long lastLoggedIn) {
		this._lastLoggedIn = lastLoggedIn;
		return this;
	}

	public int getLastLogInStatus() {
		return _lastLogInStatus;
	}

	public AuthState setLastLogInStatus(int lastLogInStatus) {
		this._lastLogInStatus = lastLogInStatus;
		return this;
	}

	public long getLastLoginCheck() {
		return _lastLoginCheck;
	}

	public void setLastLoginCheck(long lastLoginCheck) {
		this._lastLoginCheck = lastLoginCheck;
	}

	/**
	 * Null whenever the state is logged out, even if a token is stored. Otherwise, if no token is
	 * set yet, the stored result's data is turned into JSON and parsed as GenTokenResp to read the
	 * token, which is then cached; a parse error is logged and null is returned.
	 */
	public String getAccessToken() {
	    if(!isLoggedIn()) return null;
	    if(_accessToken == null && _genTokenResult != null) {
            GenTokenResp resp;
            try {
                resp = JSONAdapter.toObject(JSONAdapter.toJSON(_genTokenResult.data), GenTokenResp.class);
                _accessToken = resp.getToken();
            } catch (DataAdapterException ex) {
                GALogger.error("AuthState", "Error getting access token", ex);
            }
        }
		return _accessToken;
	}}
