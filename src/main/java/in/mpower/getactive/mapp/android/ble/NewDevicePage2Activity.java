/*
 * Collects gender, date of birth, height and weight as the second step of new-device sign-up,
 * checks them when Continue is pressed, and forwards them with the earlier pages' data to the
 * confirmation screen. onCreate builds the form row by row through getView and getGenderView and
 * keeps a reference to each input field. The Continue listener reads those fields and, if they
 * pass, copies the incoming bundle, adds four values and starts NewDevicePageConfirmActivity. The
 * date field is filled through DatePickerFragment. A broadcast receiver, registered in onResume
 * and removed in onPause, lets a later page close this one, and _exitViaContinue keeps it
 * registered while the next page is in front.
 */
package in.mpower.getactive.mapp.android.ble;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBarActivity;
import android.text.InputType;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import in.mpower.getactive.mapp.android.R;
import in.mpower.getactive.mapp.android.common.utils.AndroidUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class NewDevicePage2Activity extends ActionBarActivity {

	LinearLayout _listView;
	EditText _dobView;
	EditText _heightView;
	EditText _weightView;
	Spinner  _genderView;
	Button   _buttonContinue;
	/**
	 * Set by Continue just before the next page starts. While it is true, onPause leaves the
	 * finish receiver registered, and the next onResume skips registering it again and clears the
	 * flag.
	 */
	private boolean _exitViaContinue = false;
	private boolean _justCreated = true;
	/**
	 * Bundle from the previous page under the shared data key. It is copied rather than changed
	 * when moving on, so its entries reach the confirmation page together with this page's values.
	 */
	private Bundle _intentData;


	/**
	 * Activity GUI element setup and event handling ... 
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_device_page1);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayUseLogoEnabled(false);
	
		_intentData =  getIntent().getBundleExtra("in.mpower.ga.newUserDataBundle");
		
		// Rows are appended in order, each followed by a divider, so the form reads divider,
		// gender, divider, date, divider, height, divider, weight, divider.
		_listView = (LinearLayout) findViewById(R.id.new_device_account_details_list);

		View divider = AndroidUtils.getHorizontalDivider(this);
		_listView.addView(divider);

		View view = null;
		view = getGenderView("Gender");
		_genderView = (Spinner) view.findViewById(R.id.new_device_value);
		_listView.addView(view);

		divider = AndroidUtils.getHorizontalDivider(this);
		_listView.addView(divider);

		// TYPE_NULL keeps the soft keyboard from opening, so the value comes from the date picker
		// started by the click listener. The picker writes it as dd-MM-yyyy, the same pattern
		// Continue parses.
		view = getView("Date of Birth", null, InputType.TYPE_NULL, "dd-MM-yyyy", null);
		_dobView = (EditText) view.findViewById(R.id.new_device_value);
		_dobView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DatePickerFragment newFragment = new DatePickerFragment();
				// The field is handed to the fragment so it can write the picked date back. If the
				// fragment is rebuilt without it, onDateSet falls back to the activity's _dobView.
				newFragment.setView(_dobView);
				newFragment.show(getSupportFragmentManager(), "datePicker");

			}
		});
		
		_listView.addView(view);

		divider = AndroidUtils.getHorizontalDivider(this);
		_listView.addView(divider);

		
		
		// The numeric input class limits the keyboard to digits, and Continue parses the text as a
		// double, so a typed 175 becomes 175.0.
		view = getView("Height", null, InputType.TYPE_CLASS_NUMBER, "in cm", "cm");
		_heightView = (EditText) view.findViewById(R.id.new_device_value);
		_listView.addView(view);

		divider = AndroidUtils.getHorizontalDivider(this);
		_listView.addView(divider);

		view = getView("Weight", null, InputType.TYPE_CLASS_NUMBER, "in kg", "kg");
		_weightView = (EditText) view.findViewById(R.id.new_device_value);
		_listView.addView(view);
		
		divider = AndroidUtils.getHorizontalDivider(this);
		_listView.addView(divider);

		_buttonContinue = (Button)findViewById(R.id.new_device_button_continue);
		_buttonContinue.setOnClickListener(new ContinueButtonClickListener());


	}

	/**
	 * Checks the date, then height, then weight, and stops at the first problem with an error on
	 * that field. The data is handed to the confirmation page only when all three pass.
	 */
	private class ContinueButtonClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {

			// The dialog is shown and dismissed inside this one click handler. The finally block
			// dismisses it on every return path, including each early validation failure.
			ProgressDialog progressDialog = new ProgressDialog(NewDevicePage2Activity.this);
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setIndeterminate(true);
			progressDialog.setMessage(" Validating Inputs ...");
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.show();
			String gender, dob;
			double height, weight;
			
			try {
				// Errors from an earlier press are cleared first, so only the field that fails
				// this time shows a message.
				_dobView.setError(null);
				_heightView.setError(null);
				_weightView.setError(null);
				// The spinner holds only Male or Female with one of them selected, so gender needs
				// no check.
				gender = _genderView.getSelectedItem().toString();
				dob    = _dobView.getText().toString();

				if (dob == null || dob.trim().length() == 0) {
					_dobView.setError("Date of Birth required.");
					_dobView.requestFocus();
					return;
				}
				
				// This only checks that the text parses as dd-MM-yyyy. The parsed Date is
				// discarded and the original string is forwarded. On failure the field is emptied,
				// so the next press reports it as required.
				SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
				try {
					sdf.parse(dob);
				} catch (ParseException e) {
					_dobView.setError("Invalid format.");
					_dobView.setText(null);
					return;
				}
				
				String heightStr = _heightView.getText().toString();

				if (heightStr == null || heightStr.trim().length() == 0) {
					_heightView.setError("Height required in cm.");
					_heightView.requestFocus();
					return;
				}

				try {
					// Any text Double.parseDouble accepts will pass, so "172.5" gives 172.5.
					height = Double.parseDouble(heightStr);
				} catch (NumberFormatException e) {
					_heightView.setError("Invalid height value.");
					_heightView.requestFocus();
					return;
				}

				String weightStr = _weightView.getText().toString();

				if (weightStr == null || weightStr.trim().length() == 0) {
					_weightView.setError("Weight required in kg.");
					_weightView.requestFocus();
					return;
				}

				try {
					weight = Double.parseDouble(weightStr);
				} catch (NumberFormatException e) {
					_weightView.setError("Invalid weight value.");
					_weightView.requestFocus();
					return;
				}


			} finally {
				progressDialog.dismiss();
			}

			// Set before startActivity so that the onPause that follows keeps the finish receiver
			// registered while the confirmation page is shown.
			_exitViaContinue = true;
			Intent intent = new Intent(NewDevicePage2Activity.this, NewDevicePageConfirmActivity.class);
			// A copy of the earlier pages' bundle with gender, the date string and both numbers
			// added. The confirmation page reads all of them back under these same keys.
			Bundle bundle = new Bundle(_intentData);
			bundle.putString("in.mpower.ga.newUserGender", gender);
			bundle.putString("in.mpower.ga.newUserDOB", dob);
			bundle.putDouble("in.mpower.ga.newUserHeight", height);
			bundle.putDouble("in.mpower.ga.newUserWeight", weight);
			intent.putExtra("in.mpower.ga.newUserDataBundle", bundle);				
			startActivity(intent);



		}

	}

	/**
	 * Dialog that writes the picked date into the field given by setView. When setView was not
	 * called, as after recreation, the hosting activity's date of birth field is used.
	 */
	public static class DatePickerFragment extends DialogFragment implements  DatePickerDialog.OnDateSetListener {



		/**
		 * Target field. It is null when setView was not called.
		 */
		private EditText _dobView;




		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Use the current date as the default date in the picker
			Calendar c = Calendar.getInstance();
			// The picker opens on today's date. Calendar months are zero-based, the same as
			// DatePickerDialog, so the values pass straight through.
			int year = c.get(Calendar.YEAR);
			int month = c.get(Calendar.MONTH);
			int day = c.get(Calendar.DAY_OF_MONTH);

			// Create a new instance of DatePickerDialog and return it
			return new DatePickerDialog(getActivity(), this, year, month, day);
		}

		@Override
		public void onDateSet(DatePicker view, int year, int month, int day) {



			_returningFromDatePicker = true;

			// Starts from the current time and replaces only day, month and year, so the formatted
			// string depends only on the picked date. For example, picking 5 March 1990 arrives as
			// month 2 and formats as 05-03-1990.
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.DATE, day);
			cal.set(Calendar.MONTH, month);
			cal.set(Calendar.YEAR, year);

			SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
			String dob = sdf.format(cal.getTime());

			if (_dobView == null)
				_dobView = ((NewDevicePage2Activity) getActivity())._dobView;

			_dobView.setText(dob);	    	
		}

		public void setView(EditText p_dobView) {

			_dobView = p_dobView;
		}


	}

	/**
	 * Builds one editable row: a label, an input field limited by p_inputType with p_hint (empty
	 * when null), and a unit label that is made visible only when p_unit is given.
	 */
	public View getView(String p_key, String p_value, int p_inputType, String p_hint, String p_unit) {

		View rowView = getLayoutInflater().inflate(R.layout.new_device_list_item, null);

		TextView  keyView =   (TextView) rowView.findViewById(R.id.new_device_key);
		keyView.setText(p_key);

		EditText  valueView = (EditText) rowView.findViewById(R.id.new_device_value);
		valueView.setInputType(p_inputType);
		valueView.setHint (p_hint == null ? "" : p_hint);

		if (p_unit != null) {

			TextView unitView = (TextView) rowView.findViewById(R.id.new_device_value_unit);
			unitView.setText(p_unit);
			unitView.setVisibility(View.VISIBLE);
		}

		return rowView;
	}

	/**
	 * Builds the gender row with a fixed two-entry adapter. The spinner starts on the first entry,
	 * Male.
	 */
	public View getGenderView(String p_key) {

		View rowView = getLayoutInflater().inflate(R.layout.new_device_list_item_dropdown, null);

		TextView  keyView =  (TextView) rowView.findViewById(R.id.new_device_key);
		keyView.setText(p_key);

		Spinner dropdown = (Spinner) rowView.findViewById(R.id.new_device_value);
		String[] items = new String[]{"Male", "Female"};
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, items);
		dropdown.setAdapter(adapter);

		return rowView;
	}

	// BroadcastReceiver to receive END_ACTIVITY event
	private BroadcastReceiver _endActivityBroadcastReciever = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The receiver removes itself before finishing, so the later unregister call in
			// onPause throws and is swallowed there.
			unregisterReceiver(_endActivityBroadcastReciever);
			finish();
		}		
	};

	/**
	 * For handling events when GUI was exited via Continue Button 
	 * then re-entered via Back/Next button in Android OS.
	 */
	private static boolean _returningFromDatePicker = false;
	/**
	 * Registers the finish receiver on every resume except the one right after Continue. In that
	 * case onPause left the receiver registered, so it is not registered twice.
	 */
	@Override
	public void onResume() {
		super.onResume();

		// Register a broadcast receiver to receive END_ACTIVITY event
		IntentFilter filter = new IntentFilter();
		filter.addAction("in.mpower.ga.FINISH_NEW_DEVICE_PAGES_ACTIVITY_ACTION");
		if (!_exitViaContinue)
			this.registerReceiver(_endActivityBroadcastReciever, filter);
		else
			_exitViaContinue = false;

	}

	@Override
	public void onPause() {
		super.onPause();

		// Unregistering can throw if the receiver already removed itself in onReceive, so the
		// exception is ignored.
		_justCreated = true;
		if (!_exitViaContinue)
			try {
				unregisterReceiver(_endActivityBroadcastReciever);
			} catch (Exception e) {}
	}


}
