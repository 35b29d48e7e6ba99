/*
 * Signs a user in with email and password, or sends them straight home when a session already
 * exists. The email field offers a drop-down of stored past logins. attemptLogin validates the
 * form, then UserLoginTask runs the server login on a worker thread through AuthManager and waits
 * for the profile to be ready. The _authTask field marks the one login in flight: attemptLogin
 * will not start another while it is set, and pause, destroy, back and task completion all clear
 * it. On success the task records the email, syncs the chat user and calls openHomePage; a
 * separate dialog and task handle forgotten-password requests.
 */
package in.mpower.getactive.mapp.android.getactivemodulartwo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.freshchat.consumer.sdk.Freshchat;
import com.freshchat.consumer.sdk.FreshchatUser;

import in.mpower.getactive.mapp.android.activity.device.ble.SwitchUserActivity;
import in.mpower.getactive.mapp.android.common.AbstractBaseActivity;
import in.mpower.getactive.mapp.android.common.auth.AuthManager;
import in.mpower.getactive.mapp.android.common.auth.AuthState;
import in.mpower.getactive.mapp.android.common.data.DataDownloadManager;
import in.mpower.getactive.mapp.android.common.data.DataStoreManager;
import in.mpower.getactive.mapp.android.common.data.HTTP_METHOD;
import in.mpower.getactive.mapp.android.common.fcmTokenManager.FCMTokenManager;
import in.mpower.getactive.mapp.android.common.profile.ProfileDataManager;
import in.mpower.getactive.mapp.android.common.profile.UserProfile;
import in.mpower.getactive.mapp.android.common.utils.AndroidUtils;
import in.mpower.getactive.mapp.android.common.utils.Assert;
import in.mpower.getactive.mapp.android.common.utils.GALogger;
import in.mpower.getactive.mapp.android.common.utils.ServerTimeSynchronizer;
import in.mpower.getactive.mapp.android.common.utils.communication.CommunicationHandler;
import in.mpower.getactive.mapp.android.common.utils.json.DataException;
import in.mpower.getactive.mapp.android.common.utils.json.JSONAdapter;
import in.mpower.getactive.mapp.android.events.EventsRealmModule;

import io.realm.Realm;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class LoginActivity extends AbstractBaseActivity {
	/**
	 * Typed as both the email prefix and the password, this word turns on remote logging instead
	 * of logging in; see checkDebugOn.
	 */
	private static final String ENABLE_DBG_MAGICWORD = "dbg";

	protected static final String LOG_TAG = "LoginActivity";

	/**
	 * Non-null only while a login is running; cleared in onPostExecute, onCancelled, onPause,
	 * onDestroy and onBackPressed.
	 */
	private UserLoginTask _authTask = null;

	private InstantAutoComplete _emailView;
	private EditText _passwordView;
	private Button _loginButton;
	private TextView _newUserButton;

	/**
	 * Snapshot of the form taken in attemptLogin and read by UserLoginTask on its worker thread,
	 * so edits made during a login do not change what is sent.
	 */
	private String _emailTxt;
	private String _passwordTxt;

	private String emailRegex = "^[a-zA-Z0-9_.+-]+@[a-zA-Z0-9-]+\\.[a-zA-Z0-9]*[a-zA-Z0-9-.]+[a-zA-Z0-9]+$";

	public String appVersion() {
		PackageManager manager = getPackageManager();
		String name = "";
		try {
			name = manager.getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}

		// Falls back to a fixed version string when the package lookup fails or yields an empty
		// name.
		if(TextUtils.isEmpty(name)) {
			return "2.6.72";
		}

		return name;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (_authTask != null) {
			_authTask.cancel(true);
			_authTask = null;
		}
	}

	@Override
	protected void attachBaseContext(Context newBase)
	{
		// Wrapping the base context lets the Calligraphy library apply custom fonts to inflated
		// views.
		super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A logged-in user never sees the form; the layout is not even inflated before
		// redirecting.
		if (AuthManager.getInstance().isLoggedIn()) {
			openHomePage();
			return;
		}

		setContentView(R.layout.activity_login_g2);
		AndroidUtils.changeFonts(this, (ViewGroup)findViewById(android.R.id.content), AndroidUtils.Font.CABIN);

		String emails[] = DataStoreManager.getUserDetails();
		// A set drops repeated stored emails so each appears once in the suggestions.
		Set<String> users = new HashSet<String>();
		for (String item : emails) {
			if (Assert.isValid(item)) {
				users.add(item);
			}
		}

		InstantAutoCompleteAdapter adapter = new InstantAutoCompleteAdapter(this, R.layout.email_suggestion_item, new ArrayList<String>(users));

		// Set up the login form.
		_emailView = (InstantAutoComplete) findViewById(R.id.login_id);
		_emailView.setAdapter(adapter);

		Drawable d = ContextCompat.getDrawable(this, R.drawable.email_suggestion_bg);
		_emailView.setDropDownBackgroundDrawable(d);
		_emailView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Opens the suggestions on any touch, not only after typing; returning false lets
				// the field still handle the touch for focus and cursor placement.
				if (!_emailView.isPopupShowing()) {
					_emailView.showDropDown();
				}
				return false;
			}
		});
		String email = null;
		Bundle bundle = getIntent().getExtras();
		// Callers may prefill the email through the KEY_EMAIL extra; an absent or invalid value
		// leaves the field empty.
		if (bundle != null) email = bundle.getString("KEY_EMAIL");
		if (Assert.isValid(email)) {
			_emailView.setText(email);
		}

		_passwordView = (EditText) findViewById(R.id.login_pwd);

		_loginButton = (Button) findViewById(R.id.login_button);

		_newUserButton = (TextView) findViewById(R.id.login_new_user);

		setUpButtons();
	}

	private void openHomePage() {
		GetActive.addCrashlyticsTag("USER_STATUS", AuthManager.getInstance().getCurrentLoggedInUser());
		final AbstractBaseActivity _this = this;

		// Wait for the profile to be ready before navigating home.
		new Thread(() -> {
			// Runs off the main thread because it polls ProfileDataManager repeatedly, with no
			// pause, until the profile reports ready.
			boolean isProfileLoaded = ProfileDataManager.getInstance().isReady();
			while(!isProfileLoaded) {
				isProfileLoaded = ProfileDataManager.getInstance().isReady();
			}
			CommunicationHandler.getInstance().navigate("NAV_HOME", null, _this);
			finish();
			// Events Realm data is wiped after navigation has been requested, on this same worker
			// thread.
			deleteRunriotRealmData();
		}).start();
	}

	private void deleteRunriotRealmData() {
		// Removes every object stored under the events Realm configuration in one transaction,
		// then closes the instance opened here.
		Realm realmInstance = Realm.getInstance(EventsRealmModule.getRealmConfig());
		realmInstance.beginTransaction();
		realmInstance.deleteAll();
		realmInstance.commitTransaction();
		realmInstance.close();
	}

	private void setUpButtons() {
		// Each field hides the soft keyboard when it loses focus.
		addTextListener(_emailView);
		addTextListener(_passwordView);

		_loginButton.setOnClickListener(v -> attemptLogin());

		View button = findViewById(R.id.login_forgot_password);
		button.setOnClickListener(_forgotPasswordClick);

		// The new-user link opens SwitchUserActivity.
		_newUserButton.setOnClickListener(v -> {
			startActivity(new Intent(getApplicationContext(), SwitchUserActivity.class));
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the screen cancels any running login; onCancelled then clears the field as well.
		if (_authTask != null) {
			_authTask.cancel(true);
			_authTask = null;
		}
	}

	@Override
	protected void handleDataRefresh() {
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each resume triggers the RDH_RUN action and clears the stored file data under the device
		// registration key before onResumeImpl runs.
		CommunicationHandler.getInstance().performAction("RDH_RUN");
		DataStoreManager.clearFileData("in.mpower.ga.data.device.registration");
		onResumeImpl();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	private EditText addTextListener(final EditText view) {
		view.setOnFocusChangeListener((v, hasFocus) -> {
			if (!hasFocus) {
				hideKeyboard(view);
			}
		});

		return view;
	}

	public void hideKeyboard(View v) {
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	/**
	 * Attempts to sign in or register the account specified by the login form.
	 * If there are form errors (invalid email, missing fields, etc.), the
	 * errors are presented and no actual login attempt is made.
	 */
	public void attemptLogin() {
		// Clears any earlier error banner before validating.
		showLoginErrorMessage(null);

		// Only one login may run at a time; a second tap while a task is set is ignored.
		if (_authTask != null) {
			GALogger.d(LOG_TAG, "Didn't try login. ");
			return;
		}

		// Reset errors.
		_emailView.setError(null);
		_passwordView.setError(null);

		// Store values at the time of the login attempt.
		_emailTxt = _emailView.getText().toString().trim().toLowerCase();
		_passwordTxt = _passwordView.getText().toString();

		// The debug word combination clears both fields and never reaches the server.
		if (checkDebugOn(_emailTxt, _passwordTxt)) {
			_emailView.setText(""); //$NON-NLS-1$
			_passwordView.setText(""); //$NON-NLS-1$
			return;
		}

		boolean allOk = true;
		View focusView = null;

		// Check for a valid password.
		if (TextUtils.isEmpty(_passwordTxt)) {
			_passwordView.setError(getString(R.string.error_field_required));
			focusView = _passwordView;
			allOk = false;
		}

		// Check for a valid email address.
		if (TextUtils.isEmpty(_emailTxt)) {
			_emailView.setError(getString(R.string.error_field_required));
			focusView = _emailView;
			allOk = false;
		} else if (!_emailTxt.matches(emailRegex)) {
			_emailView.setError(getString(R.string.error_invalid_email));
			focusView = _emailView;
			allOk = false;
		}

		if (!allOk) {
			focusView.requestFocus();
			hideSpinner();
		} else {
			signInWithProgress();
		}
	}

	private boolean checkDebugOn(String usr, String passw) {
		// Empty or null input never enables debugging.
		if (usr == null || usr.length() == 0 || passw == null || passw.length() == 0) {
			return false;
		}

		if (usr.toLowerCase().startsWith(ENABLE_DBG_MAGICWORD) && passw.equalsIgnoreCase(ENABLE_DBG_MAGICWORD)) {
			// Anything after the three-letter prefix becomes the push name: dbgabc gives abc,
			// while dbg alone gives null.
			String pushName = usr.length() > 3 ? usr.substring(3) : null;
			Toast.makeText(getApplicationContext(), "Enabled remote debugging.", Toast.LENGTH_LONG).show();
			GALogger.enableRemoteLogging(true, pushName);
			return true;
		}

		return false;
	}

	private void signInWithProgress() {
		showSpinner("Logging in as " + _emailTxt + "...");
		_authTask = new UserLoginTask(this);
		// Each attempt runs on its own new single-thread executor rather than the default
		// AsyncTask queue.
		_authTask.executeOnExecutor(Executors.newSingleThreadExecutor(), (Void) null);
	}

	protected void onResumeImpl() {
		PackageManager pm = getPackageManager();
		if (pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			return;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		if (_authTask != null) {
			_authTask.cancel(true);
			_authTask = null;
		}
	}

	/**
	 * Posts the entered email to the forgot-password endpoint and maps the outcome to a dialog
	 * message. doInBackground returns -3 for a missing or malformed email, -1 when offline, -2
	 * when encoding or JSON conversion fails, and otherwise the HTTP response code.
	 */
	private class ForgotPasswordAsyncTask extends AsyncTask<Void, Void, Integer> {
		EditText _email;
		View _loading;

		public ForgotPasswordAsyncTask(EditText email, View loading) {
			_email = email;
			_loading = loading;
		}

		private String getEmailText() {
			return _email.getText().toString();
		}

		@Override
		protected void onPreExecute() {
			_loading.setVisibility(View.VISIBLE);
		}

		@Override
		protected Integer doInBackground(Void... params) {
			if (_email == null || TextUtils.isEmpty(getEmailText()) || !getEmailText().matches("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$")) {
				return -3;
			}
			if (!AndroidUtils.isOnline(getApplicationContext())) {
				return -1;
			}

			try {
				HashMap<String, String> input = new HashMap<String, String>();
				// The email is sent as a JSON object under the key user, URL-encoded as UTF-8 into
				// the userdata form parameter.
				input.put("user", getEmailText());

				try {
					DataDownloadManager.DownloadRequest request =
									new DataDownloadManager.DownloadRequest.Builder("https://www.fitness-app.example/api/0.1/user/auth/forgotpassowrd", null)
									.method(HTTP_METHOD.POST)
									.postParameter("userdata", URLEncoder.encode(JSONAdapter.toJSON((Object) input), "UTF-8")).build();

					return DataDownloadManager.getInstance().download(request).responseCode;
				} catch (UnsupportedEncodingException e) {
					return -2;
				}
			} catch (DataException e) {
				return -2;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			// No dialog is built once the activity is finishing.
			if (LoginActivity.this.isFinishing()) return;

			_loading.setVisibility(View.INVISIBLE);
			int msg = R.string.forgot_password_submit_inet_error;
			boolean close = true;

			// Only success and offline close the outer dialog on OK. An invalid email (-3 or
			// server 701), an unregistered email (606) and every other code keep it open and
			// refocus the email field. -2 and unknown codes fall through to the default
			// internet-error message.
			if(result == 200) {
				msg = R.string.forgot_password_submit_success;
			} else if (result == -3 || result == 701) {
				msg = R.string.forgot_password_submit_invalid_email;
				close = false;
			} else if (result == -1) {
				msg = R.string.forgot_password_submit_no_internet;
			} else if(result == 606) {
				msg = R.string.forgot_password_submit_not_reg;
				close = false;
			} else {
				close = false;
			}

			final boolean finClose = close;

			(new android.app.AlertDialog.Builder(LoginActivity.this))
							.setCancelable(false)
							.setMessage(msg)
							.setNeutralButton("OK", (dialog, which) -> {
												if (finClose) {
													// This reads the field set by the click listener, so
													// it closes the most recently opened forgot-password
													// dialog.
													_forgotPasswordDialog.dismiss();
												} else if (_email != null) {
													_email.requestFocus();
												}
												dialog.dismiss();
												}).create().show();
		}
	}

	/**
	 * Set each time the forgot-password link is tapped; read by ForgotPasswordAsyncTask to close
	 * the dialog.
	 */
	private AlertDialog _forgotPasswordDialog = null;

	private View.OnClickListener _forgotPasswordClick = (view) -> {
		// Builds a fresh dialog on every tap and applies fonts to its tagged views before showing
		// it.
		final View dlg_v = getLayoutInflater().inflate(R.layout.forgot_password_dialog, null);

		final android.app.Activity _this = LoginActivity.this;

		AndroidUtils.changeFontsWithTags(_this, (ViewGroup) dlg_v, AndroidUtils.Font.CABIN);

		_forgotPasswordDialog = (new AlertDialog.Builder(_this)).setCancelable(true).create();

		_forgotPasswordDialog.setView(dlg_v);

		final EditText _email = (EditText) dlg_v.findViewById(R.id.email);
		final View _loading = dlg_v.findViewById(R.id.forgot_password_loading);
		final Button _submit = (Button) dlg_v.findViewById(R.id.submit_button);
		// Each submit press starts its own task, using the dialog's email field and loading view.
		_submit.setOnClickListener(view1 -> new ForgotPasswordAsyncTask(_email, _loading).execute());

		_forgotPasswordDialog.show();
	};

	/**
	 * Runs the server login on a worker thread and, on failure, leaves a user-facing message in
	 * _loginErrorMessage.
	 */
	public class UserLoginTask extends AsyncTask<Void, Void, Boolean> {
		private String _loginErrorMessage = null;
		Activity _act;

		AuthState _myAuthState = null;

		public UserLoginTask(Activity act) {
			_act = act;
		}

		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// Attempt authentication against a server.
				_myAuthState = AuthManager.getInstance().doLogin(_emailTxt,	_passwordTxt);

				// A returned state that is not logged in carries a status code. 550-552 map to an
				// enable-internet message, 601, 603 and 605 to a credentials mismatch, other 5xx
				// codes to a generic retry, and anything else to a connectivity message; for
				// example, 604 yields the connectivity text.
				if (_myAuthState != null && !_myAuthState.isLoggedIn()) {
					int responseCode = _myAuthState.getLastLogInStatus();
					switch (responseCode) {
						case 550:
						case 551:
						case 552:
							_loginErrorMessage = "Please enable the internet and try again";
							break;
						case 603:
						case 601:
						case 605:
							_loginErrorMessage = "Username password mismatch";
							break;
						default:
							if (responseCode >= 500 && responseCode <= 599) {
								_loginErrorMessage = "An error occurred. Please try again";
							} else {
								_loginErrorMessage = "Please check your are connected to internet";
							}
							break;

					}

					GALogger.info(LOG_TAG, "Login failed code:" + responseCode);
					return false;
				} else if (_myAuthState == null) {
					if (AndroidUtils.isOnline(getApplicationContext())) {
						_loginErrorMessage = "An unknown error has occurred. Please try again";
					} else {
						_loginErrorMessage = "Please check your are connected to internet";
					}

					return false;
				}

				// After a successful login the server time is fetched and the auth state stored;
				// the loop then polls without pause until the profile is ready, and only then does
				// GetActive.onLogin run.
				ServerTimeSynchronizer.getServerTime(getApplicationContext());
				AuthManager.getInstance().setAuthState(_myAuthState, getApplicationContext());
				boolean isProfileLoaded = ProfileDataManager.getInstance().isReady();
				while(!isProfileLoaded) {
					isProfileLoaded = ProfileDataManager.getInstance().isReady();
				}
				GetActive.onLogin(_myAuthState.getUser());
			} catch (Exception e) {
				GALogger.warning(LOG_TAG, "Login failed due to error", e);
				_loginErrorMessage = "An Error occured. Please try again";
				return false;
			}

			return true;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			if (success) {
				// Records the email as typed, not lower-cased, so it appears in future
				// suggestions.
				DataStoreManager.storeUserDetails(_emailView.getText().toString());
				GetActive.addCrashlyticsTag("USER_STATUS", _myAuthState.getUser());

				FCMTokenManager.getInstance(getApplicationContext()).registerToken(true);
				FreshchatUser freshUser = Freshchat.getInstance(getApplicationContext()).getUser();

				// The chat user is reset and rebuilt from the profile only when its email is
				// missing or differs, ignoring case, from the entered one. If the profile or its
				// personal details are null, the reset user is left unfilled.
				if (freshUser.getEmail() == null || !freshUser.getEmail().equalsIgnoreCase(_emailView.getText().toString())) {
					Freshchat.resetUser(getApplicationContext());
					UserProfile userProfile = ProfileDataManager.getInstance().getData(null);
					if (userProfile != null && userProfile.getPersonalDetails() != null) {
						freshUser.setFirstName(userProfile.getDisplayName());
						freshUser.setEmail(userProfile.getPersonalDetails().getId());
						freshUser.setPhone(userProfile.getPersonalDetails().getCountry(), userProfile.getPersonalDetails().getPhone());
						Freshchat.getInstance(getApplicationContext()).setUser(freshUser);
					}
				}
				openHomePage();
			} else {
				hideSpinner();
				showLoginErrorMessage(_loginErrorMessage);
			}
			// Clearing the field last means a new attempt can start only after this result has
			// been handled.
			_authTask = null;
		}

		@Override
		protected void onCancelled() {
			// Cancellation from onPause, onDestroy or onBackPressed ends up here.
			_authTask = null;
			hideProgress();
		}
	}

	/**
	 * A null message hides the error icon and text; any other value shows both, with that text.
	 */
	public void showLoginErrorMessage(String errorMsg) {
		if (errorMsg == null) {
			findViewById(R.id.login_invalid_creds_image).setVisibility(View.GONE);
			findViewById(R.id.login_invalid_creds_msg).setVisibility(View.GONE);
		} else {
			findViewById(R.id.login_invalid_creds_image).setVisibility(View.VISIBLE);
			findViewById(R.id.login_invalid_creds_msg).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.login_invalid_creds_msg)).setText(errorMsg);
		}
	}
}
