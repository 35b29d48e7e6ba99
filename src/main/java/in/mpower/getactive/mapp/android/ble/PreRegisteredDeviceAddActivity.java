/*
 * Lets a user confirm the account for a Bluetooth device whose address, id, name and registered
 * e-mail arrive as intent extras. The finish button or the password field's IME action runs
 * attemptLogin, which validates the form on the UI thread and checks the typed e-mail against the
 * registered one. It then starts a UserLoginTask that logs in and resets the data manager in the
 * background. On success the task saves the e-mail, adds the device to the sync list, starts sync
 * and opens DataActivity. If only the dashboard step fails, it still adds the device and closes
 * the screen.
 */
package in.mpower.getactive.mapp.android.ble;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import in.mpower.getactive.mapp.android.R;
import in.mpower.getactive.mapp.android.backend.auth.AuthManager;
import in.mpower.getactive.mapp.android.backend.auth.AuthState;
import in.mpower.getactive.mapp.android.backend.data.DataManagerFactory;
import in.mpower.getactive.mapp.android.backend.data.DataStoreManager;
import in.mpower.getactive.mapp.android.data.DataActivity;
import in.mpower.getactive.mapp.android.utils.DataException;

import java.util.Date;

public class PreRegisteredDeviceAddActivity extends ActionBarActivity {

	private Button _finishButton = null;
	private EditText _emailView;
	private EditText _passwordView;
	
	/**
	 * Filled from intent extras in onCreate and read only when a DeviceDetails is built after
	 * login; each stays null if its extra is absent.
	 */
	private String _deviceId = null;
	private String _deviceAddress = null;
	private String _deviceName = null;
	
	/**
	 * Compared with the typed e-mail in attemptLogin; if the extra is missing this is null, so
	 * equals never matches and every attempt shows the mismatch dialog.
	 */
	private String _registeredEmailId = null;
	
	// Values for email and password at the time of the login attempt.
	private String _email;
	private String _password;
	
	/**
	 * Created on first use in showConnectProgress and reused for later attempts.
	 */
	private ProgressDialog _progressDialog = null;
	/**
	 * Holds the running task and is set back to null in onPostExecute or onCancelled.
	 */
	private UserLoginTask _asyncTask = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pre_registered_device);
		
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayUseLogoEnabled(false);
		
		_finishButton = (Button)findViewById(R.id.ble_pre_reg_finish_button);
		
		Intent intent = this.getIntent();
		
		_deviceAddress = intent.getStringExtra("in.mpower.ga.device_address");
		_deviceId = intent.getStringExtra("in.mpower.ga.device_id");
		_deviceName = intent.getStringExtra("in.mpower.ga.device_name");
		_registeredEmailId = intent.getStringExtra("in.mpower.ga.registeredEmailId");
		
		// Set up the login form.
		_emailView = (EditText) findViewById(R.id.email);
		_passwordView = (EditText) findViewById(R.id.password);
		
		// Both fields hide the soft keyboard when they lose focus, not when they gain it.
		_emailView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus == false)
				{
					hideKeyboard(_emailView);
				}			
			}
		});
		
		_passwordView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus == false)
				{
					hideKeyboard(_passwordView);
				}			
			}
		});
		
		_passwordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
				// R.id.login is the form's custom IME action id, and IME_NULL covers the hardware
				// enter key; other actions return false and keep default handling.
				if (id == R.id.login || id == EditorInfo.IME_NULL) {
					attemptLogin(true);
					return true;
				}
				return false;
			}
        });
		
		findViewById(R.id.ble_pre_reg_finish_button).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				attemptLogin(true);
			}
		});
		
	}
	
	/**
	 * The window token of any view attached to this window is enough to close the keyboard.
	 */
	public void hideKeyboard(View view){
		InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		keyboard.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
	
	/**
	 * Attempts to sign in with the account specified by the login form.
	 * If there are form errors (invalid email, missing fields, etc.), the
	 * errors are presented and no actual login attempt is made.
	 */
	public void attemptLogin(boolean pSignInFirst) {
	    
	    // The spinner is shown before validation, so every exit path must dismiss it: validation
	    // failure and e-mail mismatch do so here, and the task does so in onPostExecute.
	    showConnectProgress();
        
		// Reset errors.
		_emailView.setError(null);
		_passwordView.setError(null);

		// Store values at the time of the login attempt.
		_email = _emailView.getText().toString();
		_password = _passwordView.getText().toString();

		boolean cancel = false;
		View focusView = null;

		// Check for a valid password.
		if (TextUtils.isEmpty(_password)) {
			_passwordView.setError(getString(R.string.error_field_required));
			focusView = _passwordView;
			cancel = true;
		}

		// Check for a valid email address.
		if (TextUtils.isEmpty(_email)) {
			_emailView.setError(getString(R.string.error_field_required));
			focusView = _emailView;
			cancel = true;
		} else if (!_email.contains("@")) {
			_emailView.setError(getString(R.string.error_invalid_email));
			focusView = _emailView;
			cancel = true;
		}

		if (cancel) {
			// There was an error; don't attempt login and focus the first
			// form field with an error.
			focusView.requestFocus();
			dismissConnectProgress();
		} else {	
			String tempEmail = _email;
			
			// Strip a ".xx." / ".xxx." prefix before comparing with the registered e-mail
			if(_email.startsWith(".xx.") || _email.startsWith(".xxx."))
			{
				tempEmail = tempEmail.substring(tempEmail.indexOf(".", 1) + 1);
			}
			
		   // Exact, case-sensitive comparison; only the typed password goes on to the server.
		   if(!tempEmail.equals(_registeredEmailId))
		   {
		       dismissConnectProgress();
		       
		       new AlertDialog.Builder(this)
		       .setTitle("E-mail mismatch")
		       .setMessage(R.string.ble_pre_reg_email_mismatch)
		       .setNeutralButton("Ok", new DialogInterface.OnClickListener() {
               
               @Override
               public void onClick(DialogInterface dialog, int which) {
                   
                   _emailView.requestFocus();
               }
           }).create().show();
		       
		   }
		   else
		   {
		       // Each accepted attempt makes a new task, because an AsyncTask instance can execute
		       // only once.
		       _asyncTask =
		             new UserLoginTask(this);
		        _asyncTask.execute(new Void[0]);
		   }
			
			
		}
	}

	
	/**
	 * Represents an asynchronous login task used to authenticate
	 * the user.
	 */
	public class UserLoginTask extends AsyncTask<Void, Void, Boolean> {

	    /**
	     * Used as the Context for the error dialog and the DataActivity intent.
	     */
	    Activity _act;
	    public UserLoginTask (Activity act) {
	        _act = act;
	    }
	    /**
	     * Stays -1 until a failure path sets it; onPostExecute reads it only when doInBackground
	     * returned false, and each false return sets it first.
	     */
	    private int _loginErrorMessage = -1;
	    private int _loginErrorState = ERROR_STATE_NO_ERROR;
	    
	    /**
	     * Of these states, only NETWORK_DASH changes what the error dialog's button does.
	     */
	    private static final int ERROR_STATE_NO_ERROR = 0;
        private static final int ERROR_STATE_NETWORK = 1;
        private static final int ERROR_STATE_NETWORK_DASH = 2;
        private static final int ERROR_STATE_ERROR_CAT1 = -1;
        private static final int ERROR_STATE_ERROR_CAT2 = -2;
			
			@Override
			protected Boolean doInBackground(Void... params) {
			    AuthState state;
			    try {
			        // Runs off the UI thread and uses _email and _password captured in
			        // attemptLogin before execute, not the live field text.
			        state = AuthManager.instance().doLogin(_email, _password);
			    }
			    catch (DataException e) {
			    	_loginErrorMessage = R.string.ble_pre_reg_network_error;
			        _loginErrorState = ERROR_STATE_NETWORK;
			        return false;
			    }
			    
			    if (!state.isLoggedIn()) {
			        _loginErrorMessage = R.string.ble_pre_reg_auth_fail;
			        _loginErrorState = ERROR_STATE_ERROR_CAT1;
			        return false;

			    }
			    else {
			        // Login succeeded, so the task's result now depends only on the dashboard
			        // reset.
			        return fetchDashboard();
			    }

			}
			
			protected Boolean fetchDashboard () {
			    try {
			        // The AuthState is built locally from the typed e-mail with logged-in set to
			        // true, not taken from doLogin's returned state.
			        DataManagerFactory.resetDataManager(new AuthState(_email, true, 200, new Date().getTime()), true);
			    }
                catch (DataException e) {
			    	_loginErrorMessage = R.string.ble_pre_reg_dashboard_fail;
			        _loginErrorState = ERROR_STATE_NETWORK_DASH;
                    return false;
                }
			    return true;
			}
			
			@Override
			protected void onPostExecute(final Boolean success) {
				
			    //if success store and start activity
				_asyncTask = null;

				// Runs on the UI thread, so views, dialogs and activity starts are allowed here.
				if (success) {
				    dismissConnectProgress();
				    storeUserDetails();
				    // The device joins the sync list before sync is started, so the sync run can
				    // include it.
				    DataStoreManager.addDeviceToSyncList(getApplicationContext(), new DeviceDetails(_deviceAddress, _deviceId, _deviceName));
	                
	                try {
	                    // A DataException from starting sync is caught and does not stop the
	                    // navigation below.
	                    BLEDeviceManagerFactory.getInstance(PreRegisteredDeviceAddActivity.this.getApplicationContext()).startSync();
	                }
	                catch (DataException e) {

	                }
	                
				    sendBroadcast(new Intent("in.mpower.ga.FINISH_LOGIN_ACTIVITY_ACTION"));
					Intent intent = new Intent(_act, DataActivity.class);
					// CLEAR_TOP removes any activities above an existing DataActivity in the task,
					// and this screen then finishes itself.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					PreRegisteredDeviceAddActivity.this.finish();
				} else {
				    dismissConnectProgress();
				    
				    new AlertDialog.Builder(_act)
				    .setMessage(_loginErrorMessage)
				    .setTitle("Error")
				    .setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A dashboard failure happens after a successful login, so the device is
                        // still registered and the screen closes; login and network failures
                        // return to the e-mail field for a retry.
                        if(_loginErrorState == ERROR_STATE_NETWORK_DASH)
                        {
                            DeviceDetails deviceDetails = new DeviceDetails(_deviceAddress, _deviceId, _deviceName);
                            DataStoreManager.addDeviceToSyncList(getApplicationContext(), deviceDetails);
                            
                            finish();
                        }
                        else
                        {
                            _emailView.requestFocus();
                        }
                    }
                    }).create().show();
				    
				}
			}
			
			/**
			 * Reads the e-mail field again rather than _email, removes any stored password entry,
			 * and writes with commit, which blocks until the write completes.
			 */
			public void storeUserDetails () {
		        long date = System.currentTimeMillis();

	          SharedPreferences settings = getSharedPreferences(
	                  getString(R.string.defaultPref), MODE_PRIVATE);
		          
	          String userKey = getString(R.string.user);
	          String passwordKey = getString(R.string.password);
			                  
	          SharedPreferences.Editor editor = settings.edit();
	          editor.putString(userKey, _emailView.getText().toString());
	          editor.remove(passwordKey);
	          editor.commit();
			    
			}

			@Override
			protected void onCancelled() {
				// Only the task reference is cleared; the progress dialog is left as it is.
				_asyncTask = null;
			}
		}
	private void showConnectProgress() {
        if(_progressDialog == null) {
        	_progressDialog = new ProgressDialog(this);
        	// Not cancellable by back press or an outside touch, so the user waits until the task
        	// or validation dismisses it.
        	_progressDialog.setCancelable(false);
        	_progressDialog.setCanceledOnTouchOutside(false);
        	_progressDialog.setIndeterminate(true);
        	_progressDialog.setMessage("Verifying registration...");
        	_progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        }
        
        _progressDialog.show();
    }

    private void dismissConnectProgress() {
    	
    	// The checks let callers dismiss unconditionally, even before the dialog is first created
    	// or after it is already hidden.
    	if(_progressDialog != null && _progressDialog.isShowing()) {
    		_progressDialog.dismiss();
    	}
    	
    }

}
