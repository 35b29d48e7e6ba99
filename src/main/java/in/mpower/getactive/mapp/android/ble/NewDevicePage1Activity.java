/*
 * First page of setting up a user account for a new device: it collects display name, full name,
 * e-mail and a password typed twice, and forwards them with the device id, address and name from
 * its launching intent to NewDevicePage2Activity. The e-mail is checked against the server on a
 * background task when its field loses focus, or when Continue is pressed before a check has
 * passed, and a passed check holds until the e-mail text changes. Continue validates the fields in
 * order and stops at the first failure. A broadcast receiver finishes this page on a finish
 * action, and it stays registered while page 2 is on top so it can close this page too.
 */
package in.mpower.getactive.mapp.android.ble;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import in.mpower.getactive.mapp.android.R;
import in.mpower.getactive.mapp.android.backend.data.adapter.JSONAdapter;
import in.mpower.getactive.mapp.android.common.utils.AndroidUtils;
import in.mpower.getactive.mapp.android.utils.inet.HTTPStatus;
import in.mpower.getactive.mapp.android.utils.inet.InetManager;

import java.util.HashMap;
import java.util.Map;

public class NewDevicePage1Activity extends ActionBarActivity {

	/**
	 * Read from the launching intent's extras in onCreate and passed unchanged to page 2; a
	 * missing extra stays null.
	 */
	private String _deviceId;
	private String _deviceAddress;
	private String _deviceName;
	LinearLayout _listView;
	
	/**
	 * Initial texts for the rows, null at creation so the rows start empty; Continue stores the
	 * entered values here.
	 */
	String _displayNameText;
	String _fullNameText;
	String _emailText;
	EditText _displayNameView;
	EditText _fullNameView;
	EditText _emailView;
	EditText _passwordView;
	EditText _confirmPasswordView;
	Button _buttonContinue;

	/**
	 * True only after a check reported the e-mail available; any edit resets it, and while it is
	 * true the background check returns at once without a request.
	 */
	private boolean _isEmailValidated 	= false;
	
	/**
	 * Set just before page 2 starts, so onPause keeps the receiver registered and the next
	 * onResume neither registers it twice nor leaves the flag set.
	 */
	private boolean _exitViaContinue	= false;
	
	/**
	 * Unregisters itself before finishing; the later unregister in onPause then throws and is
	 * swallowed there.
	 */
	private BroadcastReceiver _endActivityBroadcastReciever = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			unregisterReceiver(_endActivityBroadcastReciever);
			finish();
		}
	};
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_device_page1);
		
		ActionBar actionBar = getSupportActionBar();
	    actionBar.setDisplayShowCustomEnabled(true);
	    actionBar.setDisplayShowHomeEnabled(false);
	    actionBar.setDisplayUseLogoEnabled(false);
	    
	    Intent intent = getIntent();
	    _deviceId = intent.getStringExtra("in.mpower.ga.device_id");
	    _deviceAddress  = intent.getStringExtra("in.mpower.ga.device_address");
	    _deviceName   = intent.getStringExtra("in.mpower.ga.device_name");
	    
		_listView = (LinearLayout)findViewById(R.id.new_device_account_details_list);
		
		// Rows are added between dividers; each EditText is looked up in its own row view because
		// every row inflates the same layout and shares the id new_device_value.
		View v = AndroidUtils.getHorizontalDivider(this);
		_listView.addView(v);
		v = getView("Display Name", _displayNameText, InputType.TYPE_CLASS_TEXT, "Your Profile Name", null);
		_displayNameView = (EditText) v.findViewById(R.id.new_device_value);
		_listView.addView(v);
		v = AndroidUtils.getHorizontalDivider(this);
		_listView.addView(v);
		v = getView("Full Name", _fullNameText, InputType.TYPE_CLASS_TEXT, "Your Name", null);
		_fullNameView = (EditText) v.findViewById(R.id.new_device_value);
		_listView.addView(v);
		v = AndroidUtils.getHorizontalDivider(this);
		_listView.addView(v);
		v = getView("E-Mail", _emailText, InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS|InputType.TYPE_CLASS_TEXT, "login id", null);
		_emailView = (EditText) v.findViewById(R.id.new_device_value);
		_listView.addView(v);
		v = AndroidUtils.getHorizontalDivider(this);
		_listView.addView(v);
		v = getView("Password", null, InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD, "Password", null);
		_passwordView = (EditText) v.findViewById(R.id.new_device_value);
		// getView sets the type with setRawInputType, which installs no transformation, so the
		// masking has to be set here.
		_passwordView.setTransformationMethod(PasswordTransformationMethod.getInstance());
		_listView.addView(v);
		v = AndroidUtils.getHorizontalDivider(this);
		_listView.addView(v);
		v = getView("Confirm Password", null, InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD, "Same As Above", null);
		_confirmPasswordView = (EditText) v.findViewById(R.id.new_device_value);
		_confirmPasswordView.setTransformationMethod(PasswordTransformationMethod.getInstance());
		_listView.addView(v);
		v = AndroidUtils.getHorizontalDivider(this);
		_listView.addView(v);
		
		_buttonContinue = (Button)findViewById(R.id.new_device_button_continue);
		_buttonContinue.setOnClickListener(new ContinueButtonClickListener());
		
		// Each loss of focus starts a check; once the e-mail is validated the check finishes
		// without a request or a toast.
		_emailView.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus == false) {
					new CheckUserAsyncTask().execute();
				}
			}
			    
		});
		
		// Any edit to the email means it has to pass the check again.
		_emailView.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				_isEmailValidated = false;
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}
	
	/**
	 * Inflates one labelled row; a null value or hint becomes empty text, and the units label is
	 * shown only when units is non-null.
	 */
	public View getView( String key, String value, int attributes, String hint, String units)
	{
		View v = getLayoutInflater().inflate(R.layout.new_device_list_item, null);
		TextView keyView = (TextView)v.findViewById(R.id.new_device_key);
		keyView.setText(key);
		
		EditText valueView = (EditText)v.findViewById(R.id.new_device_value);
		valueView.setText((value != null)? value: "");
		valueView.setRawInputType(attributes);
		valueView.setHint((hint == null)? "": hint);
		
		if(units != null) {
			TextView unitsView = (TextView)v.findViewById(R.id.new_device_value_unit);
			unitsView.setText(units);
			unitsView.setVisibility(View.VISIBLE);
		}
		
		return v;
	}
	
	/**
	 * Accepts any non-empty text containing '@', so "a@" passes and "abc" fails; the server check
	 * does the rest.
	 */
	private boolean isEmailValid() {
		String email = this._emailView.getText().toString();
	    return (!TextUtils.isEmpty(email) && email.contains("@"));
	}

	/**
	 * Checks the e-mail off the UI thread; a true result means the address may be used, and false
	 * leaves the message id to show.
	 */
	private class CheckUserAsyncTask extends AsyncTask<Void, Void, Boolean>
	{
		ProgressDialog _progressDialog = null;

		private static final String REQUEST_MAP_KEY_USER 		= "user";
		private static final String REQUEST_URL_PARAM_USERDATA 	= "userdata";
		/**
		 * Kept for exceptions from building or sending the request; the invalid and already-exists
		 * cases replace it.
		 */
		private int _errorMessageId = R.string.ble_new_device_email_check_inet_error;
		private boolean _isInitiatedViaContinueClick = false;
		
		public CheckUserAsyncTask()
		{
			_isInitiatedViaContinueClick = false;
		}
		
		public CheckUserAsyncTask(boolean p_isInitiatedViaContinueClick)
		{
			_isInitiatedViaContinueClick = p_isInitiatedViaContinueClick;
		}
		
		@Override
		protected void onPreExecute() 
		{
			// Clears any earlier error and shows a spinner the user cannot dismiss, so the form
			// waits until onPostExecute.
			_emailView.setError(null);
			_progressDialog = new ProgressDialog(NewDevicePage1Activity.this);
			_progressDialog.setCancelable(false);
			_progressDialog.setCanceledOnTouchOutside(false);
			_progressDialog.setIndeterminate(true);
			_progressDialog.setMessage(" Checking Email validity...");
			_progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	        _progressDialog.show();
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {

			if(NewDevicePage1Activity.this._isEmailValidated)
				return true;
			
			if(!NewDevicePage1Activity.this.isEmailValid()) {
				_errorMessageId = R.string.ble_new_device_invalid_email;
				return false;
			} else {
				
				// Sends the map {"user": e-mail} as JSON in a userdata query parameter of a GET
				// request.
				String requestString;
				Map<String, String> requestMap = new HashMap<String, String>();
				
				requestMap.put(REQUEST_MAP_KEY_USER, _emailView.getText().toString());

				try {
					
					requestString = JSONAdapter.toJSON((Object) requestMap);
					requestString = REQUEST_URL_PARAM_USERDATA + '=' + requestString;
					
					String url = "https://backend.example/cr";
					url += '?' + requestString;
					
					HTTPStatus status = InetManager.doGet(url);
					
					// 200 means the address is already registered; any other status counts as
					// available, while a thrown exception reports the connection error.
					if(status.responseCode == 200) { // respond code 200 means email exists
						_errorMessageId = R.string.ble_new_device_email_already_exists;
						return false;
					}
				} catch (Exception e) {
					return false;
				}
				
				return true;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) 
		{
			// The spinner is dismissed before either outcome is shown.
			_progressDialog.dismiss();
			
			if(!result) {
				
				AlertDialog alertDialog = new AlertDialog.Builder(NewDevicePage1Activity.this)
				.setTitle("Message")
	  	        .setMessage(_errorMessageId)
		  	    .setNeutralButton("OK", 
		  	    		new DialogInterface.OnClickListener(){
			  	        @Override
			  	        public void onClick(DialogInterface dialog, int which) {
							// Focus returns to the e-mail field so a corrected value is checked
							// again when it loses focus.
							NewDevicePage1Activity.this._emailView.requestFocus();
			  	        }})
			  	    .create();
				
				alertDialog.show();
				
			} else if(NewDevicePage1Activity.this._isEmailValidated == false) {
				
				// Only the first passing check shows the toast and sets the flag; later passes
				// return early in doInBackground and show nothing.
				Toast.makeText(NewDevicePage1Activity.this,
						R.string.ble_new_device_email_valid,
						Toast.LENGTH_SHORT).show();
				
				NewDevicePage1Activity.this._isEmailValidated = true;
			}
		}
	}
	
	/**
	 * Validates the form and starts page 2 only if every check passes; the finally block dismisses
	 * the spinner on every return path.
	 */
	private class ContinueButtonClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {

			ProgressDialog progressDialog = new ProgressDialog(NewDevicePage1Activity.this);
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setIndeterminate(true);
			progressDialog.setMessage(" Validating Inputs ...");
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	        progressDialog.show();
	        
	        /* Check User Inputs */
	        try
	        {
				_displayNameView.setError(null);
				_fullNameView.setError(null);
				_passwordView.setError(null);
				_confirmPasswordView.setError(null);
				_emailView.setError(null);
				
				/* Check If Email is Validated ?*/
				if(NewDevicePage1Activity.this._isEmailValidated == false) {
					// Starts the check and stops; the user has to press Continue again after it
					// passes.
					new CheckUserAsyncTask(true).execute();
					return;
				}

				/* Lets put the user entered values */
	       		_emailText = NewDevicePage1Activity.this._emailView.getText().toString();

	      		// Check for a valid Display name
	    		String displayNameText = _displayNameView.getText().toString();
	    		// Whitespace-only names are rejected as well as empty ones.
	    		if (TextUtils.isEmpty(displayNameText) || displayNameText.trim().length() == 0) { 
	    			_displayNameView.setError("Display Name Required.");
	    			_displayNameView.requestFocus();
	    			return;
	    		}
	    		_displayNameText = displayNameText;

	    		// Check for a valid full name
	    		String fullNameText = _fullNameView.getText().toString();
	    		if (TextUtils.isEmpty(fullNameText) || fullNameText.trim().length() == 0) { 
	    			_fullNameView.setError("Full Name Required.");
	    			_fullNameView.requestFocus();
	    			return;
	    		}
	    		_fullNameText = fullNameText;

	    		/* Validate password */
	    		String passwordText = _passwordView.getText().toString();
	    		// Length is counted after trimming, so six letters padded with spaces fail; both
	    		// password fields are cleared on failure. The untrimmed text is what gets compared
	    		// and forwarded.
	    		if (TextUtils.isEmpty(passwordText) || passwordText.trim().length() < 7) {
	    			_passwordView.setError("Password should be 7 characters or more.");
	    			_passwordView.setText("");
		  			_confirmPasswordView.setText("");
	    			_passwordView.requestFocus();
	    			return;
	    		}
					
	    		/* Validate Confirm passsword */
		  		String confirmPasswordText = _confirmPasswordView.getText().toString();
	    		// Compares the raw texts, so a trailing space in only one field makes them differ.
	    		if(passwordText.equals(confirmPasswordText) == false){
		  			_passwordView.setError("The passwords do not match.");
		  			_passwordView.setText("");
		  			_confirmPasswordView.setText("");
		  			_passwordView.requestFocus();
		  			return;
			  	}
	    		
	    		// Must be set before startActivity, because this activity's onPause runs as page 2
	    		// comes up.
	    		_exitViaContinue = true;
	    		
	    		/*
	    		 * Every thing is ok!!! Lets start activity 2.
	    		 */
	    		Intent newDeviceActivityIntent = new Intent(NewDevicePage1Activity.this, NewDevicePage2Activity.class);
	    		// Every value is re-read from its field and packed into one bundle under the
	    		// newUserDataBundle extra.
	    		Bundle newDeviceDataBundle = new Bundle();
	    		newDeviceDataBundle.putString("in.mpower.ga.device_address", _deviceAddress);
	    		newDeviceDataBundle.putString("in.mpower.ga.device_id", _deviceId);
	    		newDeviceDataBundle.putString("in.mpower.ga.device_name", _deviceName);
	    		newDeviceDataBundle.putString("in.mpower.ga.newUserDisplayName", _displayNameView.getText().toString());
	    		newDeviceDataBundle.putString("in.mpower.ga.newUserFullName", _fullNameView.getText().toString());
	    		newDeviceDataBundle.putString("in.mpower.ga.registeredEmailId", _emailView.getText().toString());
	    		newDeviceDataBundle.putString("in.mpower.ga.newUserPassword", _passwordView.getText().toString());
	    		newDeviceActivityIntent.putExtra("in.mpower.ga.newUserDataBundle", newDeviceDataBundle);
	    		startActivity(newDeviceActivityIntent);
	        } finally {
	        	progressDialog.dismiss();
	        }
		}
		
	}
	
	/**
	 * Registers the finish receiver on each resume except the one after returning from page 2,
	 * when it is still registered; that return only clears the flag.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		IntentFilter filter = new IntentFilter();
		filter.addAction("in.mpower.ga.FINISH_NEW_DEVICE_PAGES_ACTIVITY_ACTION");
		if(_exitViaContinue == false)
			registerReceiver(_endActivityBroadcastReciever, filter);
		else
			_exitViaContinue = false;
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		// Unregistering is skipped while page 2 is on top; an exception from unregistering a
		// receiver that is not registered, as after it unregistered itself, is ignored.
		if(_exitViaContinue == false) {
			try {
				unregisterReceiver(_endActivityBroadcastReciever);
			} catch(Exception e) {
				
			}
		}
	}
	
}
