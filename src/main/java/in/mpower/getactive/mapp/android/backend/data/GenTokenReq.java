/*
 * Request body for a token, built with session on, purpose "dashboard" and the client's current
 * time; isValid requires a non-empty user and password.
 */
package in.mpower.getactive.mapp.android.backend.data;

import in.mpower.getactive.mapp.android.backend.data.adapter.JSONAdapter;

public class GenTokenReq extends JSONAdapter {
	private String user = null;
	private String password = null;
	private String personify = null;
	private String purpose = "dashboard";
	private boolean session = false;
	private long clientutc = 0;

	/**
	 * clientutc records the time of construction in milliseconds.
	 */
	public GenTokenReq(String userName, String password) {
		this.user = userName;
		this.password = password;
		this.session = true;
		this.clientutc = System.currentTimeMillis();
	}

	@Override
	public boolean isValid() {
		return (user != null && user.length() > 0 && password != null && password.length() > 0);
	}
}
