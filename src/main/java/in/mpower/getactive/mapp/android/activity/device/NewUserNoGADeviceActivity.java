/*
 * First screen for a user choosing how to go without a device of this kind. An intent extra can
 * hide the option that leads to scanning. Choosing that option moves on to DeviceScanActivity and
 * closes this screen.
 */
package in.mpower.getactive.mapp.android.activity.device;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import in.mpower.getactive.mapp.android.activity.R;
import in.mpower.getactive.mapp.android.activity.device.ble.DeviceScanActivity;
import in.mpower.getactive.mapp.android.activity.device.ble.DeviceScreenActivity;
import in.mpower.getactive.mapp.android.common.utils.AndroidUtils;

public class NewUserNoGADeviceActivity extends DeviceScreenActivity {

	/**
	 * The key is read as a boolean extra; when it is true, the haveGADevice view is hidden.
	 */
	public static final String KEY_SHOW_GA_DEVICE_OPTION = "HIDE_GA_DEVICE_OPTION";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_no_ga_device_select);
		ViewGroup group = (ViewGroup) findViewById(android.R.id.content);
		AndroidUtils.changeFontsWithTags(NewUserNoGADeviceActivity.this, group, AndroidUtils.Font.CABIN);
		if(getIntent().getBooleanExtra(KEY_SHOW_GA_DEVICE_OPTION, false)) {
			View haveGADevice = findViewById(R.id.haveGADevice);
			haveGADevice.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void handleDataRefresh(){}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Reuses the intent that started this screen so its extras carry over to DeviceScanActivity;
	 * finish removes this screen from the back stack.
	 */
	public void openNewUserGADeviceActivity(final View v) {
		
		Intent intent = getIntent();
		intent.setClass(this, DeviceScanActivity.class);
		startActivity(intent);
		finish();
	}
	
}
