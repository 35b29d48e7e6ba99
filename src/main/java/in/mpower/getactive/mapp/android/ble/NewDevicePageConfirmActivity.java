/*
 * Shows the sign-up values from the earlier pages for review and, on Continue, registers the
 * device with a remote service in two HTTP steps. fetchDataFromIntent unpacks the shared bundle
 * into fields, onCreate shows them as read-only rows, and the button starts
 * RegisterDeviceAsyncTask. The task first posts a status check, whose reply must mark the device
 * as not registered and supplies a session reference. It then posts a full registration request
 * that carries that reference. On success or a definite refusal it broadcasts the action that
 * closes the earlier sign-up pages, and on success it also queues the device for syncing.
 */
package in.mpower.getactive.mapp.android.ble;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import in.mpower.getactive.mapp.android.R;
import in.mpower.getactive.mapp.android.backend.data.DataStoreManager;
import in.mpower.getactive.mapp.android.backend.data.adapter.DataAdapterException;
import in.mpower.getactive.mapp.android.backend.data.adapter.JSONAdapter;
import in.mpower.getactive.mapp.android.backend.data.adapter.RegistrationRequest;
import in.mpower.getactive.mapp.android.common.utils.AndroidUtils;
import in.mpower.getactive.mapp.android.utils.CommonUtils;
import in.mpower.getactive.mapp.android.common.utils.json.DataException;
import in.mpower.getactive.mapp.android.utils.inet.HTTPStatus;
import in.mpower.getactive.mapp.android.utils.inet.InetManager;

import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class NewDevicePageConfirmActivity extends ActionBarActivity {

	LinearLayout  _listView;
	Button        _buttonContinue;

	/**
	 * Filled once by fetchDataFromIntent before any view is built, then read by the task from its
	 * worker thread.
	 */
	private String  _deviceId, _deviceAddress, _deviceName;		
	private String  _displayName, _fullName, _email, _password, _gender, _dob;
	private double  _height, _weight;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_device_page_confirm);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayUseLogoEnabled(false);
	
		// Must run before the rows are built, because each row shows a field that this call fills.
		fetchDataFromIntent();

		_listView = (LinearLayout) findViewById(R.id.new_device_account_details_list);

		View divider = AndroidUtils.getHorizontalDivider(this);
		_listView.addView(divider);

		View view = null;

		view = getView("Display Name", _displayName, null);
		_listView.addView(view);

		divider = AndroidUtils.getHorizontalDivider(this);
		_listView.addView(divider);

		view = getView("Full Name", _fullName, null);
		_listView.addView(view);

		divider = AndroidUtils.getHorizontalDivider(this);
		_listView.addView(divider);

		view = getView("E-Mail", _email, null);
		_listView.addView(view);

		divider = AndroidUtils.getHorizontalDivider(this);
		_listView.addView(divider);

		view = getView("Password", _password, null);
		_listView.addView(view);

		divider = AndroidUtils.getHorizontalDivider(this);
		_listView.addView(divider);


		view = getView("Gender", _gender, null);
		_listView.addView(view);

		divider = AndroidUtils.getHorizontalDivider(this);
		_listView.addView(divider);


		view = getView("Date of Birth", _dob, null);
		_listView.addView(view);

		divider = AndroidUtils.getHorizontalDivider(this);
		_listView.addView(divider);

		// _height + "" turns the double into its string form before CommonUtils formats it for
		// display. For example, 175.0 becomes "175.0".
		view = getView("Height", CommonUtils.formatNumberWithDecimal(_height + ""), "cm");
		_listView.addView(view);

		divider = AndroidUtils.getHorizontalDivider(this);
		_listView.addView(divider);

		view = getView("Weight", CommonUtils.formatNumberWithDecimal(_weight + ""), "kg");
		_listView.addView(view);

		divider = AndroidUtils.getHorizontalDivider(this);
		_listView.addView(divider);

		_buttonContinue = (Button)findViewById(R.id.new_device_button_continue);
		_buttonContinue.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Each click starts a new task, and each task repeats both network steps.
				new RegisterDeviceAsyncTask().execute();

			}
		});

	}

	/**
	 * Missing string keys come back as null and show as empty rows. Missing height or weight come
	 * back as 0.0.
	 */
	private void fetchDataFromIntent() {
		Bundle bundle =  getIntent().getBundleExtra("in.mpower.ga.newUserDataBundle");
		_deviceId         = bundle.getString("in.mpower.ga.device_id");
		_deviceAddress    = bundle.getString("in.mpower.ga.device_address");
		_deviceName       = bundle.getString("in.mpower.ga.device_name");		
		_displayName      = bundle.getString("in.mpower.ga.newUserDisplayName");
		_fullName         = bundle.getString("in.mpower.ga.newUserFullName");
		_email            = bundle.getString("in.mpower.ga.registeredEmailId");
		_password         = bundle.getString("in.mpower.ga.newUserPassword");
		_gender           = bundle.getString("in.mpower.ga.newUserGender");
		_dob              = bundle.getString("in.mpower.ga.newUserDOB");
		_height           = bundle.getDouble("in.mpower.ga.newUserHeight");
		_weight           = bundle.getDouble("in.mpower.ga.newUserWeight");
		
		StringBuilder sb = new StringBuilder();		
		sb.append(_deviceName + " , ")
		  .append(_deviceId + " , ")
		  .append(_deviceAddress + " , ")
		  .append(_displayName + " , ")
		  .append(_fullName + " , ")
		  .append(_email + " , ")
		  .append(_password + " , ")
		  .append(_gender + " , ")
		  .append(_dob + " , ")
		  .append(_height + " , ")
		  .append(_weight + "");
	}



	/**
	 * Read-only version of the input row: a label, the value text (empty for null), and a unit
	 * label shown only when p_unit is given.
	 */
	public View getView(String p_key, String p_value, String p_unit) {

		View rowView = getLayoutInflater().inflate(R.layout.new_device_page_confirm_list_item, null);

		TextView  keyView = (TextView) rowView.findViewById(R.id.new_device_key);
		keyView.setText(p_key);

		TextView  valueView = (TextView) rowView.findViewById(R.id.new_device_value);
		valueView.setText(p_value == null ? "" : p_value);

		if (p_unit != null) {

			TextView unitView = (TextView) rowView.findViewById(R.id.new_device_value_unit);
			unitView.setText(p_unit);
			unitView.setVisibility(View.VISIBLE);
		}

		return rowView;
	}


	/**
	 * Runs the two network steps off the UI thread. A blocking progress dialog opens in
	 * onPreExecute and the result dialog appears in onPostExecute. The result is 0 when
	 * registered, 1 for a failure where the user may retry, or 2 when the service reports that the
	 * device cannot be registered.
	 */
	private class RegisterDeviceAsyncTask extends AsyncTask<Void,Void,Integer> {

		private ProgressDialog _progressDialog;	

		private static final String REQUEST_PARAM_DEVICE_ID     = "deviceid";
		private static final String REQUEST_PARAM_APP_VERSION   = "appversion";
		private static final String REQUEST_PARAM_SYSTEM_VERSION= "systemversion";
		private static final String REQUEST_PARAM_TIMEZONE      = "timezone";

		private static final String RESPONSE_PARAM_USER_STATUS  = "userstatus";
		private static final String RESPONSE_PARAM_SESSION_ID   = "sessionrefid";

		/**
		 * 0 means registration succeeded. 1 covers every failure where the user stays on this
		 * screen and may try again.
		 */
		private static final int REG_STATUS_REGISTERED     = 0;
		private static final int REG_STATUS_NOT_REGISTERED = 1;

		/**
		 * Message shown in the result dialog. It stays generic unless the status check overwrites
		 * it or success replaces it.
		 */
		private int     _errorMessageId = R.string.ble_new_device_confirm_inet_error_generic;
		/**
		 * Set by the status check and sent as the access token in the registration request, so the
		 * check must run first.
		 */
		private String  _sessionRefId;


		@Override
		protected void onPreExecute() {

			_progressDialog = new ProgressDialog(NewDevicePageConfirmActivity.this);
			_progressDialog.setCancelable(false);
			_progressDialog.setCanceledOnTouchOutside(false);
			_progressDialog.setIndeterminate(true);
			_progressDialog.setMessage(" Registering Device...");
			_progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			_progressDialog.show();

		}


		@Override
		protected Integer doInBackground(Void... params) {

			// First check if device is already registered to another user
			int response = doDeviceStatusCheck();

			// Both 1 and 2 stop here. Registration is attempted only after the check returns 0.
			if (response != REG_STATUS_REGISTERED) 
				return response;

			// Now try to register the device with server
			return doDeviceRegistration();

		}

		private final int ERROR_NO_ERROR = 0;
		private final int ERROR_TEMPORARY = 1;
		/**
		 * The status check returns 2 when the service reports the device in any state other than
		 * not registered. onPostExecute handles that code through its else branch.
		 */
		private final int ERROR_PERMANENT = 2;

		/**
		 * Called when background process completed.
		 * If success or permanent error then closes the activity 
		 * every thing else stays on this screen.
		 * @param p_result
		 */
		@Override
		protected void onPostExecute(final Integer p_result) {

			_progressDialog.dismiss();

			// The Integer result is unboxed and compared to 1. Only that code keeps the user here
			// with the stored message.
			if (p_result == REG_STATUS_NOT_REGISTERED) { 

				// Show the error and stay on this screen

				new AlertDialog.Builder(NewDevicePageConfirmActivity.this)
				.setTitle("Message")
				.setMessage(_errorMessageId)
				.setNeutralButton("OK", new DialogInterface.OnClickListener() {                

					public void onClick(DialogInterface dialog, int which) { 

					}                	                                               
				})
				.create()
				.show();

			} else { // Registered or permanent error

				// Reached with 0 or 2. A 0 swaps in the success message, and a 2 keeps the
				// invalid-device-state message set by the check.
				if (p_result == REG_STATUS_REGISTERED) {

					_errorMessageId = R.string.ble_new_device_confirm_success;
				}

				new AlertDialog.Builder(NewDevicePageConfirmActivity.this)
				.setTitle("Message")
				.setMessage(_errorMessageId)
				.setNeutralButton("OK", new DialogInterface.OnClickListener() {                

					// The broadcast makes the earlier pages whose receivers are registered finish
					// themselves. Only for 0 is the device also added to the sync list before this
					// page closes.
					public void onClick(DialogInterface dialog, int which) {

						// Initiate closing of all NewDevice.. Activities
						sendBroadcast(new Intent("in.mpower.ga.FINISH_NEW_DEVICE_PAGES_ACTIVITY_ACTION"));

						// Add the device to sync queue
						if (p_result == REG_STATUS_REGISTERED) {
							DeviceDetails deviceDetails = new DeviceDetails(_deviceAddress, _deviceId, _deviceName);
							DataStoreManager.addDeviceToSyncList(getApplicationContext(), deviceDetails);
						}

						finish();
					}                	                                               
				})
				.create()
				.show();

			}	

		}

		/**
		 * Returns 1 for a missing request body, a non-success HTTP status or any exception. That
		 * includes a missing or non-Double userstatus, because the null or wrong type makes the
		 * cast or intValue throw inside the try. A userstatus of 1 leads to 0, and any other
		 * value, for example 0, yields 2.
		 */
		private int doDeviceStatusCheck() {

			String requestStr = getRequestString();
			if (requestStr == null)
				return REG_STATUS_NOT_REGISTERED;

			try {	

				HTTPStatus httpStatus = InetManager.doPost("https://www.registry.example/cr", requestStr);

				if (!httpStatus.isSuccess())
					return REG_STATUS_NOT_REGISTERED;

				// The body is decoded with the platform default charset before JSON parsing.
				String responseStr = new String(httpStatus.dataAsBytes);
				Map<String,Object> responseParams = JSONAdapter.toMap(responseStr);

				// Check if user is already Registered
				int userStatus = ((Double)responseParams.get(RESPONSE_PARAM_USER_STATUS)).intValue();
				if (userStatus != REG_STATUS_NOT_REGISTERED) {

					_errorMessageId = R.string.ble_new_device_confirm_invalid_device_state;
					return ERROR_PERMANENT;
				}

				// Check for session reference id
				_sessionRefId = (String) responseParams.get(RESPONSE_PARAM_SESSION_ID);

			} catch (Exception e) {
				return REG_STATUS_NOT_REGISTERED;
			}

			return REG_STATUS_REGISTERED;
		}

		/**
		 * Builds the form body d=<JSON> from the device id, the app version, the same version
		 * again under systemversion, and the toString text of the default time zone. Returns null
		 * if JSON conversion fails.
		 */
		private String getRequestString() {

			Map<String,String> requestParams = new HashMap<String, String>();

			requestParams.put (REQUEST_PARAM_DEVICE_ID, _deviceId); // DeviceId

			// App Current Version
			String version = "2.0";
			PackageInfo pInfo = null;
			try {
				pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			} catch (PackageManager.NameNotFoundException e) { }

			// The "2.0" default remains only when the package lookup threw.
			if (pInfo != null)
				version = pInfo.versionName;

			requestParams.put(REQUEST_PARAM_APP_VERSION, version);

			// System version field carries the app version
			requestParams.put(REQUEST_PARAM_SYSTEM_VERSION, version);

			// User's timezone
			requestParams.put(REQUEST_PARAM_TIMEZONE, TimeZone.getDefault().toString());

			String requestStr = null;
			try {
				requestStr = JSONAdapter.toJSON((Object) requestParams);

			} catch (DataAdapterException e) {
				// requestStr is still null here, and the caller reads that as a failure.
				return requestStr;
			}

			requestStr = "d=" + requestStr;
			return requestStr;
		}

		/**
		 * Here success means exactly HTTP 200, unlike the isSuccess test in the status check. A
		 * null status also counts as failure. Only DataException from building the JSON is caught.
		 */
		private int doDeviceRegistration() {

			RegistrationRequest regRequest = getRegistrationRequest();

			try {

				String requestStr = "d=" + regRequest.toJSON();

				HTTPStatus httpStatus = InetManager.doPost("https://www.registry.example/dr/api", requestStr);

				if (httpStatus == null || httpStatus.responseCode != HttpURLConnection.HTTP_OK) 
					return REG_STATUS_NOT_REGISTERED;

			} catch (DataException e) {
				Log.e("TRACE", "ERROR ", e);
				return REG_STATUS_NOT_REGISTERED;
			}

			return REG_STATUS_REGISTERED;
		}

		/**
		 * Copies the fields into the request. Gender becomes F for Female in any letter case and M
		 * for anything else, and height and weight are narrowed to float. The date string is
		 * parsed in the default time zone to epoch milliseconds, so 05-03-1990 becomes midnight of
		 * that day. If parsing fails, no date is set.
		 */
		private RegistrationRequest getRegistrationRequest() {

			RegistrationRequest regRequest = new RegistrationRequest();

			regRequest.setAccesstoken(_sessionRefId);
			regRequest.setName(_fullName);
			regRequest.setDispname(_displayName);
			regRequest.setEmail(_email);
			regRequest.setPwd(_password);
			regRequest.setGender(_gender.equalsIgnoreCase("Female") ? "F" : "M");
			regRequest.setHeight((float)_height);
			regRequest.setWeight((float)_weight);

			SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");

			try {
				Date date = sdf.parse(_dob);
				regRequest.setDob( date.getTime() );
			} catch (ParseException e) {}

			return regRequest;
		}

	}

}
