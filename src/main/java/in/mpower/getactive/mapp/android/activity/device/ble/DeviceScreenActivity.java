/*
 * Lets the user register either the phone itself as a Google Fit device or a Mi Fit account, or go
 * to a separate third-party device screen. A confirm prompt (or startMifitAuth) builds a
 * DeviceDetails and DeviceWrapper, and DeviceStatusCheckAsyncTask checks the registration with the
 * server. Only an unregistered result continues: it parks the details in the device service,
 * registers DataSyncReceiver and forces a residual-data upload. When the upload ends with no data
 * left, a GFitAuth is created. Its callback captures a first data frame and then either runs
 * password validation for a logged-in user or opens the new-user screen. The flow shares
 * _deviceDetails, _progressDialog, _errorMessageId and isMifit across these steps.
 */
package in.mpower.getactive.mapp.android.activity.device.ble;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import in.mpower.getactive.mapp.android.activity.CommonUtils;
import in.mpower.getactive.mapp.android.activity.R;
import in.mpower.getactive.mapp.android.activity.device.DeviceServiceInterface;
import in.mpower.getactive.mapp.android.activity.device.ResidualDataHandler;
import in.mpower.getactive.mapp.android.activity.device.nonble.googlefit.DeviceTypeGFit;
import in.mpower.getactive.mapp.android.activity.device.nonble.googlefit.GFitAuth;
import in.mpower.getactive.mapp.android.activity.device.nonble.googlefit.GFitConstants;
import in.mpower.getactive.mapp.android.activity.device.nonble.googlefit.TaskManagerGFitImpl;
import in.mpower.getactive.mapp.android.activity.device.nonble.googlefit.miband.DeviceTypeMiBand;
import in.mpower.getactive.mapp.android.common.AbstractBaseActivity;
import in.mpower.getactive.mapp.android.common.auth.AuthManager;
import in.mpower.getactive.mapp.android.common.data.DataStoreManager;
import in.mpower.getactive.mapp.android.common.profile.DeviceSwitchInfo;
import in.mpower.getactive.mapp.android.common.utils.AndroidUtils;
import in.mpower.getactive.mapp.android.common.utils.Assert;
import in.mpower.getactive.mapp.android.common.utils.GALogger;
import in.mpower.getactive.mapp.android.common.utils.IOUtils;
import in.mpower.getactive.mapp.android.common.utils.ThreadPool;
import in.mpower.getactive.mapp.android.common.utils.communication.CommunicationHandler;

import java.util.Date;

/**
 * Implements GFitAuth.Callback so that the GFitAuth created by DataSyncReceiver reports back
 * through onGFitAuthCallback. Permission results and activity results are forwarded to that same
 * instance.
 */
public class DeviceScreenActivity extends AbstractBaseActivity implements GFitAuth.Callback {
	private static final String LOG_TAG = "DeviceScreen";

	/**
	 * Built fresh by each registration prompt and later given the client token and switch info by
	 * the auth callback. It is null until one of those prompts runs.
	 */
	protected DeviceDetails _deviceDetails;
	protected boolean _isUserLoggedIn;
	/**
	 * Taken from the launching intent, with ADD_DEVICE_MODE_NEW as the default set in onCreate. It
	 * is passed unchanged to the third-party, new-user and password-validation steps.
	 */
	protected String _addDeviceMode;
	/**
	 * Read from the stored registration file and null when nothing is stored. It is sent with the
	 * status check and forwarded to the next screens.
	 */
	protected String emailID;
	private ProgressDialog _progressDialog;
	/**
	 * The resource that showErrorMessage displays. That method reads this field rather than its
	 * argument, so every caller assigns the field first.
	 */
	protected int _errorMessageId = R.string.ble_scan_disconnect_ble_fail;
	private AlertDialog _alertDialog;
	private EditText _pwdTextBox;
	private String _userEmailId;
	/**
	 * Stays null until the password dialog's OK button stores the typed text. switchOrAddDevice
	 * passes whatever value it holds at that moment.
	 */
	private String _password;
	/**
	 * Registered only when the status check returns 1, and unregistered again on the first end
	 * broadcast, a repeated status check or destroy.
	 */
	private DataSyncReceiver _syncDataBroadcastReceiver; //The receiver which processes the status broadcasts from rdh
	/**
	 * Created only after a successful residual-data upload. Until then, the permission,
	 * activity-result and destroy forwards skip it.
	 */
	private GFitAuth _gfitAuth;

	/**
	 * Chooses the mode GFitAuth runs in when the upload ends. The phone prompt resets it to false
	 * and startMifitAuth sets it to true.
	 */
	private boolean isMifit=false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without a connection the activity finishes, but the rest of onCreate still runs, because
		// finish only schedules the close.
		if (!AndroidUtils.isOnline(getApplicationContext())) {
			Toast.makeText(this, R.string.ble_scan_no_inet, Toast.LENGTH_SHORT).show();
			finish();
		}
		_isUserLoggedIn = AuthManager.getInstance().isLoggedIn();
		_addDeviceMode = getIntent().getStringExtra("in.mpower.ga.ADD_DEVICE_MODE");

		// Looks up the email saved in the device registration store; emailID stays null when
		// nothing is stored.
		DataStoreManager.StoredItem<?> item = DataStoreManager.getFromFile(
				"in.mpower.ga.data.device.registration",
				"in.mpower.ga.registeredEmailId");

		if (item != null) {
			emailID = (String) item.getData();
		}

		if (_addDeviceMode==null){
			_addDeviceMode = "ADD_DEVICE_MODE_NEW";
		}

		if (_isUserLoggedIn){
			_userEmailId = AuthManager.getInstance().getCurrentLoggedInUser();
		}
	}

	protected  void setMifit(boolean ismifit)
	{
		isMifit = ismifit;
	}

	@Override
	protected void handleDataRefresh() {

	}

	/**
	 * Refreshed in onResume and null before the first resume. The auth callback and the new-user
	 * step read it later.
	 */
	protected DeviceServiceInterface _bleService = null;

	@Override
	protected void onResume() {
		super.onResume();
		_bleService = CommonUtils.getDeviceServiceInterface();
	}

	/**
	 * Dismisses the progress dialog and drops the receiver so that no broadcast after destroy
	 * reaches this activity, then lets GFitAuth release its own resources.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		dismissConnectProgress();
		_progressDialog=null;
		if (_syncDataBroadcastReceiver != null) {
			unregisterReceiver(_syncDataBroadcastReceiver);
			_syncDataBroadcastReceiver = null;
		}
		if (_gfitAuth != null)
			_gfitAuth.onDestroy();
	}

	public void startThirdPartyDeviceScreen(View view) {
		askOrgIdThirdParty();
	}

	/**
	 * Only Yes proceeds, and it passes a null org id, so this path never adds the ORGID extra.
	 */
	private void askOrgIdThirdParty() {
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setMessage(R.string.others_org_id_confirm)
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						openThirdPartyScreen(null);
					}
				})
				.setNegativeButton("No",  new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		AlertDialog alert = adb.create();
		alert.show();
	}

	/**
	 * Forwards the login state, stored email, add mode and the hide-option flag read from this
	 * activity's own intent. It also records that third-party registration follows the old flow
	 * before starting the screen.
	 */
	private void openThirdPartyScreen(String orgId) {
		Intent thirdPartyActivityIntent = new Intent(this,
				ThirdPartyDeviceActivity.class);
		thirdPartyActivityIntent.putExtra(
				"in.mpower.ga.registeredEmailId", emailID);
		thirdPartyActivityIntent.putExtra(
				"in.mpower.ga.USER_LOGGED_IN", _isUserLoggedIn);
		thirdPartyActivityIntent.putExtra("in.mpower.ga.ADD_DEVICE_MODE",
				_addDeviceMode);
		thirdPartyActivityIntent.putExtra("HIDE_GA_DEVICE_OPTION",
				getIntent().getBooleanExtra("HIDE_GA_DEVICE_OPTION", false));
		if (Assert.isValid(orgId)){
			thirdPartyActivityIntent.putExtra("in.mpower.ga.ORGID", orgId);
		}
		IOUtils.setIsThirdPartyDeviceRegistrationFollowiingOldFlow(true,
				this);
		startActivity(thirdPartyActivityIntent);
	}


	public void startMobileRegistration(View view) {
		showRegisterAsGFitConfirmPrompt();
	}

	/**
	 * Resets the Mi Fit flag so the later auth runs as Google Fit. On Yes, it describes the phone
	 * as a non-BLE gfit device keyed by the Android ID and sends it to the status check.
	 */
	private void showRegisterAsGFitConfirmPrompt() {
		setMifit(false);
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setMessage(R.string.phone_new_device_confirm)
		.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				showConnectProgress("Processing...");
				_deviceDetails = new DeviceDetails(); //Details would be set prior to validation
				_deviceDetails.setDeviceId(AndroidUtils.getAndroidID(DeviceScreenActivity.this));
				_deviceDetails.setDeviceName("Use Mobile");
				_deviceDetails.setDeviceType("gfit");
				_deviceDetails.setBLE(false);
				_deviceDetails.setDeviceCapabilities(new DeviceCapabilities(false, false, true, false, false, false, false));
				DeviceTypeGFit gfitdt = new DeviceTypeGFit();
				DeviceWrapper deviceWrapper = new DeviceWrapper(null, -120, gfitdt, _deviceDetails);

				checkIfDeviceIsValid(deviceWrapper);
			}
		})
		.setNegativeButton("No",  new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		AlertDialog alert = adb.create();
		alert.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults){
		super.onRequestPermissionsResult(requestCode,permissions,grantResults);
		if (_gfitAuth != null)
			_gfitAuth.onRequestPermissions(requestCode,permissions,grantResults);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode,resultCode,data);
		if (_gfitAuth != null)
			_gfitAuth.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Error statuses store and show a message. AUTH_SUCCESS moves to a pool thread, because
	 * capturing the data frame may have to wait. ACCOUNT_NOT_PRESENT offers to add a Google
	 * account.
	 */
	@Override
	public void onGFitAuthCallback(GFitAuth.STATUS result,final Bundle userDetails) {
		if (result == GFitAuth.STATUS.NO_PLAY_SERVICES) {
			_errorMessageId = R.string.play_services_unavailable;
			showErrorMessage(R.string.play_services_unavailable);
		} else if (result == GFitAuth.STATUS.NO_ACCOUNTS_PERMISSION) {
			_errorMessageId = R.string.accounts_permission_not_granted;
			showErrorMessage(R.string.accounts_permission_not_granted);
		} else if (result == GFitAuth.STATUS.AUTH_SUCCESS) {
			ThreadPool.get().postTask(new Runnable() {
				@Override
				public void run() {
					// The account email from the auth bundle becomes the device's client token;
					// without a bundle the token stays unset.
					if (userDetails != null)
						_deviceDetails.setClientToken(userDetails.getString("email"));
					// Opens a device manager only to read an initial data frame; it is closed
					// again before registration continues.
					_bleService.getDeviceManagerFactory().createDeviceManager(_deviceDetails);
					// If no manager or device could be made, nothing further runs and no screen is
					// opened.
					if (_bleService.getDeviceManagerFactory().getDeviceManager() == null || _bleService.getDeviceManagerFactory().getDeviceManager().getDevice() == null)
						return;
					// Only gfit-type devices or GMIB go on to frame capture.
					if (!(GFitConstants.isDeviceGFit(_deviceDetails.getDeviceType()) || "GMIB".equals(_deviceDetails.getDeviceType()))) {
						return;
					}
					DeviceSwitchInfo deviceSwitchInfo = new DeviceSwitchInfo();
					deviceSwitchInfo.setLastDataFrameTime(new Date());
					byte[] dataFrame = _bleService.getDeviceManagerFactory().getDeviceManager().getTaskManager().getDataFrame();
					// While the task manager has no frame, the loop keeps asking for the switch
					// frame. The cast requires the manager to be a TaskManagerGFitImpl.
					while (dataFrame == null) {
						TaskManagerGFitImpl taskManager = (TaskManagerGFitImpl) _bleService.getDeviceManagerFactory().getDeviceManager().getTaskManager();
						dataFrame = taskManager.getSwitchDataFrame();
					}
					deviceSwitchInfo.setLastDataFrame(dataFrame);
					// The captured frame and the current time travel with the device details into
					// the registration step that follows.
					_deviceDetails.setDeviceSwitchInfo(deviceSwitchInfo);
					_bleService.getDeviceManagerFactory().closeDeviceManager();
					startUserRegistrationActivityForMobile(userDetails);
				}
			});
		} else if (result == GFitAuth.STATUS.AUTH_NO_DATASOURCE) {
			Toast.makeText(this,"Sorry this device can't be used for activity tracking.",Toast.LENGTH_LONG).show();
		} else if (result == GFitAuth.STATUS.AUTH_NO_MIFIT) {
			Toast.makeText(this,"Please connect Mi Fit to your google fitness account "+(userDetails!=null?userDetails.getString("email"):"")+" and try again later.",Toast.LENGTH_LONG).show();
		} else if (result == GFitAuth.STATUS.ACCOUNT_NOT_PRESENT) {
			googleLoginPrompt(userDetails);
		}
	}

	/**
	 * Does nothing without a bundle, because the message needs the account email. LOGIN opens the
	 * system add-account screen, limited to Google accounts on API 18 and above, where that extra
	 * exists.
	 */
	private void googleLoginPrompt(final Bundle userDetails) {
		if (userDetails == null)
			return;
		new AlertDialog.Builder(this).setMessage("You're currently not logged in with " + userDetails.getString("email") + ".Do you want to login and try?")
				.setCancelable(true)
				.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).setPositiveButton("LOGIN", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(Settings.ACTION_ADD_ACCOUNT);
						if (Build.VERSION.SDK_INT >= 18) {
							intent.putExtra(Settings.EXTRA_ACCOUNT_TYPES,new String[]{"com.google"});
						}
						startActivity(intent);
					}
				}).create().show();
	}

	/**
	 * Logged-in users go straight to password validation. Others get the new-user screen, which
	 * receives the device details through the device service and the Google user bundle as an
	 * extra.
	 */
	private void startUserRegistrationActivityForMobile(final Bundle userDetails){
		if (_isUserLoggedIn) {
			switchOrAddDevice();
		} else {
			Intent newUserActivityIntent = new Intent(this,
					NewUserDetailsActivity.class);
			newUserActivityIntent.putExtra(
					"in.mpower.ga.registeredEmailId", emailID);
			_bleService
			.setIntermediateDeviceDetailsObject(_deviceDetails);
			newUserActivityIntent.putExtra(
					"in.mpower.ga.ADD_DEVICE_MODE",
					_addDeviceMode);
			newUserActivityIntent.putExtra(
					"in.mpower.ga.USER_LOGGED_IN",
					_isUserLoggedIn);
			newUserActivityIntent.putExtra("USER_DETAILS", userDetails);
			startActivity(newUserActivityIntent);
		}
	}

	/**
	 * Not cancelable, so the user must press OK to close it.
	 */
	private void showErrorMessage(int messageId){
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setTitle("Error").setMessage(_errorMessageId).setCancelable(false)
		.setNeutralButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		}).create().show();
	}
	/************************************************************************
	 * Device Registration Helpers
	 ***********************************************************************/	

	private void checkIfDeviceIsValid(DeviceWrapper deviceObj){
		// A null wrapper is ignored. The check sends the app version, the device model and OS
		// release joined by an underscore, and the stored email. Its result comes back through
		// _deviceStausCheckCallback.
		if (deviceObj != null){
			String deviceVersion = AndroidUtils.getAppVersion(this);
			String deviceName = Build.MODEL + "_" + Build.VERSION.RELEASE;
			DeviceStatusCheckAsyncTask devCheckTask = new DeviceStatusCheckAsyncTask(deviceObj, deviceVersion, deviceName, _deviceStausCheckCallback,emailID);
			devCheckTask.execute();
		}
	}

	/**
	 * Re-posts the result to the UI thread so that dialogs, toasts and receiver registration run
	 * there, whichever thread the task reports from.
	 */
	protected DeviceStatusCheckAsyncTask.DeviceStatusCheckCallback _deviceStausCheckCallback = new DeviceStatusCheckAsyncTask.DeviceStatusCheckCallback() {
		public void handleDeviceStatusCheckResult(final int statusCode, final CheckDevRegResponse devRegResponseObj) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					handleDeviceStatusCheckResultImpl(statusCode, devRegResponseObj);
				}
			});
		}

		private void handleDeviceStatusCheckResultImpl(int statusCode, CheckDevRegResponse devRegResponseObj) {
			// Both progress indicators are hidden first, since every outcome either ends the flow
			// or shows a new progress message.
			DeviceScreenActivity.this.hideProgress();
			dismissConnectProgress();
			switch (statusCode) {
			// The only path that continues. The server response and details are parked in the
			// device service for later screens, and a forced residual-data run uploads the old
			// device's data before auth starts.
			case DeviceStatusCheckAsyncTask.STATUS_NOT_REGISTERED:
				DeviceServiceInterface bleService = CommonUtils.getDeviceServiceInterface();
				bleService.setIntermediateCheckDevRegResponse(devRegResponseObj);
				bleService.setIntermediateDeviceDetailsObject(_deviceDetails);
				// Replaces a receiver left over from an earlier check so that only one is
				// registered at a time.
				if (_syncDataBroadcastReceiver != null)
					unregisterReceiver(_syncDataBroadcastReceiver);
				_syncDataBroadcastReceiver = new DataSyncReceiver();
				IntentFilter intentFilter = new IntentFilter("in.mpower.ga.acti on.rdh.start");
				intentFilter.addAction("in.mpower.ga.action.rdh.end");
				registerReceiver(_syncDataBroadcastReceiver, intentFilter);
				showConnectProgress("Uploading old device data...");
				// DataSyncReceiver takes over from here when the end broadcast arrives.
				CommunicationHandler.getInstance().performAction("RDH_RUN_FORCE");
				break;
			case DeviceStatusCheckAsyncTask.STATUS_REGISTERED:
				Toast.makeText(DeviceScreenActivity.this, "Sorry.This device is already registered.You cannot use it for activity tracking.", Toast.LENGTH_LONG).show();
				break;
			// Server errors and unknown errors both show the internet-failure message.
			case DeviceStatusCheckAsyncTask.STATUS_SERVER_ERROR:
				_errorMessageId = R.string.ble_scan_disconnect_inet_fail;
				showErrorMessage(_errorMessageId);
				break;
			case DeviceStatusCheckAsyncTask.STATUS_UNKNOWN_ERROR:
				_errorMessageId = R.string.ble_scan_disconnect_inet_fail;
				showErrorMessage(_errorMessageId);
				break;
			case DeviceStatusCheckAsyncTask.STATUS_INVALID_ORG_CODE:
				_errorMessageId = R.string.ble_scan_wrong_org_code;
				showErrorMessage(_errorMessageId);
				break;
			// Any other status code falls back to the generic error message.
			default:
				_errorMessageId = R.string.ble_new_device_confirm_inet_error_generic;
				showErrorMessage(_errorMessageId);
				break;
			}
		}
	};

	/**
	 * Same flow as the phone prompt but without a confirmation. The id is generated from GMIB, the
	 * type is GMIB, and isMifit makes the later GFitAuth run in Mi Fit mode. It uses the
	 * base-class progress, which the status-check result hides.
	 */
	protected void startMifitAuth() {
		showProgress("Processing...");
		setMifit(true);

		String deviceId = ThirdPartyDeviceActivity.generateDeviceUUID("GMIB");
		_deviceDetails = new DeviceDetails(); //Details would be set prior to validation
		_deviceDetails.setDeviceId(deviceId);
		_deviceDetails.setDeviceName("Mi Fit");
		_deviceDetails.setDeviceType("GMIB");
		_deviceDetails.setBLE(false);
		_deviceDetails.setDeviceCapabilities(new DeviceCapabilities(false, false, true, false, false, false, false));

		DeviceWrapper deviceWrapper = new DeviceWrapper(null, -120, new DeviceTypeMiBand(), _deviceDetails);

		checkIfDeviceIsValid(deviceWrapper);
	}

	public void releaseDevice(View view) {
		confirmReleaseDevice();
	}


	/**
	 * Yes runs the same password-validation path used for adding a device.
	 */
	private void confirmReleaseDevice() {
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setTitle("Release Device").setMessage(R.string.ble_device_release)
		.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switchOrAddDevice();
			}
		})
		.setNegativeButton("No",  new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		}).create().show();
	}

	/**
	 * Validates the password together with the device details and add mode. The user id is sent
	 * only when logged in, and the completion runnable does nothing, so any follow-up is left to
	 * the task.
	 */
	protected void switchOrAddDevice(){

		ValidatePasswordAsyncTask validateTask;

		validateTask = new ValidatePasswordAsyncTask(_addDeviceMode,
                _isUserLoggedIn ? AuthManager.getInstance().getCurrentLoggedInUser() : null,
                _password,_deviceDetails, this, _isUserLoggedIn, new Runnable() {
			@Override public void run()
			{

			}
		});

		validateTask.execute();

	}

	/**
	 * The text box is recreated with each dialog. OK stores its text in _password before calling
	 * switchOrAddDevice, so validation sees the new value.
	 */
	protected void showPasswordDialog(){
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setTitle("Verification").setMessage("Password");
		adb.setPositiveButton("OK", new OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				_password = _pwdTextBox.getText().toString();
				_alertDialog.dismiss();
				switchOrAddDevice();
			}
		});
		adb.setNegativeButton("Cancel", new OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				_alertDialog.dismiss();
			}
		});

		_pwdTextBox = new EditText(this);
		_pwdTextBox.setTextColor(Color.BLACK);
		_pwdTextBox.setTransformationMethod(new PasswordTransformationMethod());
		adb.setView(_pwdTextBox);

		_alertDialog = adb.create();
		_alertDialog.show();
	}

	/**
	 * Reuses one dialog and only updates its message, so consecutive steps such as Processing and
	 * the upload message appear in the same window.
	 */
	private void showConnectProgress(String loadingText){
		if(_progressDialog == null){
			_progressDialog = new ProgressDialog(this);
			_progressDialog.setCancelable(false);
			_progressDialog.setIndeterminate(true);
			_progressDialog.setMessage(loadingText);

		} else {
			_progressDialog.setMessage(loadingText);
		}
		_progressDialog.show();

	}

	/**
	 * Returns quietly when no dialog was ever made or it is already hidden.
	 */
	private void dismissConnectProgress(){
		if (_progressDialog == null)
			return;

		if (_progressDialog.isShowing()){
			_progressDialog.dismiss();
		}
	}

	/**
	 * A start broadcast is only logged. An end broadcast with residual data still left is treated
	 * as failure, and one with none left as success, which begins GFitAuth. Both end cases dismiss
	 * progress and unregister so that a second end broadcast is not handled.
	 */
	private class DataSyncReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("in.mpower.ga.acti on.rdh.start")){
				GALogger.debug(LOG_TAG, "Track Me : Got ACTION_RDH_START broadcast");
			} else if (intent.getAction().equals("in.mpower.ga.action.rdh.end") 
					&& ResidualDataHandler.hasResidualData(context)){
				GALogger.debug(LOG_TAG, "Track Me : Got ACTION_RDH_END unfinished broadcast");
				dismissConnectProgress();
				unregisterReceiver(_syncDataBroadcastReceiver);
				_syncDataBroadcastReceiver = null;
				Toast.makeText(DeviceScreenActivity.this, "Error occured.Please try again later.", Toast.LENGTH_SHORT).show();
			} else if (intent.getAction().equals("in.mpower.ga.action.rdh.end")){
				GALogger.debug(LOG_TAG, "Track Me : Got ACTION_RDH_END successful broadcast");
				dismissConnectProgress();
				unregisterReceiver(_syncDataBroadcastReceiver);
				_syncDataBroadcastReceiver = null;
				// The activity serves both as the context and as the callback.
				_gfitAuth = new GFitAuth(DeviceScreenActivity.this, DeviceScreenActivity.this);
				if (isMifit)
				{
					_gfitAuth.setGFit(false);
					_gfitAuth.setMifit(true);
				}
				_gfitAuth.start();

			}
		}

	}

}
