/*
 * Lets a user link a third-party fitness account instead of a BLE device: tapping an image starts
 * that provider's web authorisation, and the redirect comes back as the activity's intent data.
 * onCreate or onNewIntent store that data in callbackURL. onResume then pulls out the token or
 * code, builds non-BLE DeviceDetails and runs a registration status check. That check's callback
 * runs on the main thread and either reports an error, hands the details to the shared device
 * service, or opens user registration. When the reauthorisation flag is set, the code goes instead
 * to a background POST that, on success, clears the flag and opens the data screen.
 */
package in.mpower.getactive.mapp.android.activity.device.ble;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import in.mpower.getactive.mapp.android.activity.CommonUtils;
import in.mpower.getactive.mapp.android.activity.DataActivity;
import in.mpower.getactive.mapp.android.activity.R;
import in.mpower.getactive.mapp.android.activity.device.DeviceServiceInterface;
import in.mpower.getactive.mapp.android.activity.device.FetchGarminURLAsyncTask;
import in.mpower.getactive.mapp.android.activity.device.NewUserNoGADeviceActivity;
import in.mpower.getactive.mapp.android.activity.device.nonble.fitbit.DeviceTypeFitbit;
import in.mpower.getactive.mapp.android.activity.device.nonble.fitbit.FitbitAuth;
import in.mpower.getactive.mapp.android.activity.device.nonble.fitbit.FitbitReauth;
import in.mpower.getactive.mapp.android.activity.device.nonble.garmin.DeviceTypeGarmin;
import in.mpower.getactive.mapp.android.activity.device.nonble.garmin.GarminAuth;
import in.mpower.getactive.mapp.android.common.data.DataDownloadManager;
import in.mpower.getactive.mapp.android.common.data.DataStoreManager;
import in.mpower.getactive.mapp.android.common.data.HTTP_METHOD;
import in.mpower.getactive.mapp.android.common.data.RefreshPolicy;
import in.mpower.getactive.mapp.android.common.profile.JDeviceInfo;
import in.mpower.getactive.mapp.android.common.profile.ProfileDataManager;
import in.mpower.getactive.mapp.android.common.profile.UserProfile;
import in.mpower.getactive.mapp.android.common.utils.AndroidUtils;
import in.mpower.getactive.mapp.android.common.utils.Assert;
import in.mpower.getactive.mapp.android.common.utils.GALogger;

import java.io.UnsupportedEncodingException;

public class ThirdPartyDeviceActivity extends DeviceScreenActivity {

    private final String TAG = ThirdPartyDeviceActivity.class.getSimpleName();
    /**
     * Because orgID is static, a value stored by an earlier instance is still present when a later
     * instance is launched with the redirect data and skips reading the extra.
     */
    private static String orgID;
    private String callbackURL;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_third_party_devices);
        AndroidUtils.changeFontsWithTags(this, (ViewGroup) findViewById(android.R.id.content),
                AndroidUtils.Font.CABIN);

        // The intent data is the redirect URL when the activity is opened by the auth callback. On
        // a plain launch it is absent and the org ID extra is read instead.
        callbackURL = getIntent().getDataString();
        // If the activity is recreated from saved state, the callback is dropped so that the same
        // redirect is not processed a second time.
        if (!Assert.isValid(callbackURL))
            orgID = getIntent().getStringExtra("in.mpower.ga.ORGID");
        else if (savedInstanceState != null)
            callbackURL = null;

        ImageView fitbit = (ImageView) findViewById(R.id.fitbit_image);
        fitbit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startFitbitAuth(null);
            }
        });
        ImageView garmin = (ImageView) findViewById(R.id.garmin_image);
        garmin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startGarminAuth();
            }
        });
        ImageView mifitImg = (ImageView) findViewById(R.id.mifit_image);
        mifitImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startMifitAuth();
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The auth redirect reaching this open screen; onResume handles it.
        callbackURL = intent.getDataString();
    }

    private void startGarminAuth() {
        showProgress("Loading...");
        new FetchGarminURLAsyncTask(this, new FetchGarminURLAsyncTask.Callback() {
            @Override
            public void done(DataDownloadManager.DownloadStatus status) {
                hideProgress();
                GALogger.i("GARMIN_AUTH", String.valueOf(status.responseCode));
                // 400, 655, any code of 500 or above, and any unlisted code all show the same
                // generic error. Only 417 has its own timestamp message.
                if (status.responseCode == 400) {
                    showErrorMessage(R.string.ble_device_unexpected_error);
                } else if (status.responseCode == 417) {
                    showErrorMessage(R.string.error_timestamp_mismatch);
                } else if (status.responseCode == 655) {
                    showErrorMessage(R.string.ble_device_unexpected_error);
                } else if (status.responseCode >= 500) {
                    showErrorMessage(R.string.ble_device_unexpected_error);
                } else if (status.responseCode == 200) {
                    // A 200 response with no body is treated as an error. With a body, the body is
                    // decoded as UTF-8 and passed as a string to GarminAuth.
                    if (status.dataAsBytes != null)
                        try {
                            GALogger.i("GARMIN_AUTH", new String(status.dataAsBytes, "UTF-8"));
                            new GarminAuth(ThirdPartyDeviceActivity.this, new String(status.dataAsBytes, "UTF-8")).start();
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    else
                        showErrorMessage(R.string.ble_device_unexpected_error);
                } else {
                    showErrorMessage(R.string.ble_device_unexpected_error);
                }
            }
        }).execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (Assert.isValid(callbackURL)) {
            // The callback URL carries the auth token/code, so it is not logged
            GALogger.i("TPD_AUTH", "Auth callback received");
            // The "garmin" check comes first, so a URL that contains both substrings takes this
            // branch. A URL that contains neither is ignored and just cleared below.
            if (callbackURL.contains("garmin")) {
                String token = extractGarminTokenFromCallbackURL();
                if (Assert.isValid(token)) {
                    _deviceDetails = new DeviceDetails();
                    // The ID has a "GARMIN_" prefix, and the device is marked non-BLE, so no BLE
                    // scan or connection details are set on it.
                    _deviceDetails.setDeviceId(generateDeviceUUID("GARMIN"));
                    _deviceDetails.setDeviceName("garmin");
                    _deviceDetails.setDeviceType(new DeviceTypeGarmin());
                    _deviceDetails.setBLE(false);
                    _deviceDetails.orgCode = orgID;
                    _deviceDetails.setClientToken(token);
                    _deviceDetails.setDeviceCapabilities(new DeviceCapabilities(true, false, true, false, false, false, false));
                    checkIfDeviceIsValid(new DeviceWrapper(null, -120, new DeviceTypeGarmin(), _deviceDetails));
                } else {
                    // A missing token reuses the same failure message as the other branch.
                    _errorMessageId = R.string.fitbit_auth_failed_msg;
                    showErrorMessage(_errorMessageId);
                }
            } else if (callbackURL.contains("fitbitauth")) {
                String code = extractCodeFromCallbackURL();
                // The reauth flag is set before a reauthorisation starts elsewhere, while
                // startFitbitAuth clears it. This decides whether the code renews an existing
                // device or registers a new one.
                if (DataStoreManager.getReauth()) {
                    JDeviceInfo info = checkDeviceInfo();
                    if (info == null) {
                        _errorMessageId = R.string.fitbit_auth_failed_msg;
                        showErrorMessage(_errorMessageId);
                    } else if (AndroidUtils.isOnline(this)) {
                        // The stored device ID is sent with the new code. Offline, only a toast is
                        // shown, and the callback is still cleared below.
                        new ReauthAsync(info.getDevid(), code).execute();
                    } else {
                        Toast.makeText(this, "Please connect to internet and try again.", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    if (Assert.isValid(code)) {
                        _deviceDetails = new DeviceDetails();
                        _deviceDetails.setDeviceId(generateDeviceUUID("FITBIT"));
                        _deviceDetails.setDeviceName("fitbit");
                        _deviceDetails.setDeviceType(new DeviceTypeFitbit());
                        _deviceDetails.setBLE(false);
                        _deviceDetails.orgCode = orgID;
                        _deviceDetails.setClientToken(code);
                        _deviceDetails.setDeviceCapabilities(new DeviceCapabilities(true, false, true, false, false, false, false));
                        checkIfDeviceIsValid(new DeviceWrapper(null, -120, new DeviceTypeFitbit(), _deviceDetails));
                    } else {
                        _errorMessageId = R.string.fitbit_auth_failed_msg;
                        showErrorMessage(_errorMessageId);
                    }
                }
            }
            // The callback is cleared after handling so that a later resume does not run it again.
            callbackURL = null;
        }
    }

    private JDeviceInfo checkDeviceInfo() {
        // This returns the profile's device info, or null when there is no profile or no device
        // info.
        UserProfile container = ProfileDataManager.getInstance().getData(null);
        if (container != null && container.getDeviceInfo() != null) {
            return container.getDeviceInfo();
        }
        return null;
    }

    private String extractGarminTokenFromCallbackURL() {
        // This returns everything after the first "?". For "abc?t=1" the result is "t=1". With no
        // "?", indexOf gives -1, so the whole URL is returned.
        return callbackURL.substring(callbackURL.indexOf("?") + 1);
    }

    private String extractCodeFromCallbackURL() {
        Uri uri = Uri.parse(callbackURL);
        // This reads only the "code" query parameter. It is null when the URL has no such
        // parameter.
        return uri.getQueryParameter("code");
    }

    private void checkIfDeviceIsValid(DeviceWrapper deviceWrapper) {
        if (deviceWrapper != null) {
            String appVersion = AndroidUtils.getAppVersion(this);
            // The model and OS release are joined with an underscore, for example "ModelX_10".
            String deviceModel = Build.MODEL + "_" + Build.VERSION.RELEASE;
            DeviceStatusCheckAsyncTask checkDevRegTask = new DeviceStatusCheckAsyncTask(deviceWrapper, appVersion, deviceModel, _deviceStausCheckCallback, emailID);
            checkDevRegTask.execute();
            // The progress dialog shown here is hidden by the status-check callback when it
            // handles the result.
            showProgress("Processing...");
        }
    }

    protected DeviceStatusCheckAsyncTask.DeviceStatusCheckCallback _deviceStausCheckCallback = new DeviceStatusCheckAsyncTask.DeviceStatusCheckCallback() {
        @Override
        public void handleDeviceStatusCheckResult(final int statusCode,
                                                  final CheckDevRegResponse checkDevRegResponseObj) {
            // runOnUiThread posts to the main thread when it is called from another thread, so the
            // toasts, dialogs and activity starts below are created there.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    handleDeviceStatusCheckResultImpl(statusCode, checkDevRegResponseObj);
                }
            });
        }

        private void handleDeviceStatusCheckResultImpl(int statusCode,
                                                       CheckDevRegResponse checkDevRegResponseObj) {
            hideProgress();
            switch (statusCode) {
                case DeviceStatusCheckAsyncTask.STATUS_REGISTERED:
                    Toast.makeText(ThirdPartyDeviceActivity.this, "Sorry.This third party account is already registered." +
                            "Please login to continue.", Toast.LENGTH_LONG).show();
                    break;
                case DeviceStatusCheckAsyncTask.STATUS_NOT_REGISTERED:
                    // For an account that is not registered, the response and the device details
                    // are stored on the shared device service so the next step can read them.
                    DeviceServiceInterface deviceServiceInterface = CommonUtils.getDeviceServiceInterface();
                    deviceServiceInterface.setIntermediateCheckDevRegResponse(checkDevRegResponseObj);
                    deviceServiceInterface.setIntermediateDeviceDetailsObject(_deviceDetails);

                    // A logged-in user adds or switches the device directly. Otherwise,
                    // registration continues in NewUserDetailsActivity with the email, add-device
                    // mode and login state.
                    if (_isUserLoggedIn)
                        switchOrAddDevice();
                    else {
                        Intent intent = new Intent(ThirdPartyDeviceActivity.this, NewUserDetailsActivity.class);
                        intent.putExtra("in.mpower.ga.registeredEmailId", emailID);
                        intent.putExtra("in.mpower.ga.ADD_DEVICE_MODE", _addDeviceMode);
                        intent.putExtra("in.mpower.ga.USER_LOGGED_IN", _isUserLoggedIn);
                        callbackURL = null;
                        startActivity(intent);
                    }
                    break;
                // Server errors and unknown errors show the same connection message. An internet
                // error and any unlisted status show the generic message.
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
                case DeviceStatusCheckAsyncTask.STATUS_INET_ERROR:
                    _errorMessageId = R.string.ble_new_device_confirm_inet_error_generic;
                    showErrorMessage(_errorMessageId);
                    break;
                default:
                    _errorMessageId = R.string.ble_new_device_confirm_inet_error_generic;
                    showErrorMessage(_errorMessageId);
                    break;
            }
        }
    };

    public static String generateDeviceUUID(String fitbit) {
        StringBuilder sb = new StringBuilder();
        sb.append(fitbit);
        sb.append("_");
        sb.append(System.currentTimeMillis());
        sb.append("_");
        // (int)(Math.random() * 9000) is 0 to 8999, so the suffix is 1000 to 9999. For example,
        // prefix "GARMIN", time 12345 and draw 3821 give "GARMIN_12345_4821".
        sb.append((int) (Math.random() * 9000) + 1000);
        return sb.toString();
    }

    @Override
    protected void handleDataRefresh() {

    }

    public void startFitbitAuth(View v) {
        // The reauth flag is cleared so that the callback from this auth is handled as a new
        // device registration, not a reauthorisation.
        DataStoreManager.setReauth(false);
        new FitbitAuth(this).start();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Intent intent = new Intent(this, NewUserNoGADeviceActivity.class);
        // With CLEAR_TOP and REORDER_TO_FRONT, the device-choice screen is reused if it is already
        // in the task. The extras, including the hide flag (false by default), are passed back to
        // it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("in.mpower.ga.registeredEmailId", emailID);
        intent.putExtra("in.mpower.ga.ADD_DEVICE_MODE", _addDeviceMode);
        intent.putExtra("in.mpower.ga.USER_LOGGED_IN", _isUserLoggedIn);
        intent.putExtra("HIDE_GA_DEVICE_OPTION",this.getIntent().getBooleanExtra("HIDE_GA_DEVICE_OPTION", false));
        startActivity(intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This dismisses any progress dialog still showing so it does not outlive the activity.
        hideProgress();
    }

    private void showErrorMessage(int messageId) {
        // The dialog cannot be cancelled by tapping outside it or pressing back. The OK button
        // only closes it.
        AlertDialog alertDialogBuilder = new AlertDialog.Builder(this).setTitle("Error")
                .setMessage(messageId).setCancelable(false).
                        setNeutralButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).create();
        alertDialogBuilder.show();
    }

    private class ReauthAsync extends AsyncTask<Object, Object, DataDownloadManager.DownloadStatus> {
        String deviceId;
        String clientToken;

        public ReauthAsync(String deviceId, String clientToken) {
            this.clientToken = clientToken;
            this.deviceId = deviceId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected DataDownloadManager.DownloadStatus doInBackground(Object... params) {
            FitbitReauth fR = new FitbitReauth(deviceId, clientToken);
            // The device ID and the new code are sent in a POST made in user mode.
            return DataDownloadManager.getInstance().download(new DataDownloadManager.DownloadRequest.Builder("https://www.fitness-service.example/dr/rau", null)
                    .method(HTTP_METHOD.POST)
                    .asUserMode()
                    .postUserDataParameter(fR)
                    .build());
        }

        @Override
        protected void onPostExecute(DataDownloadManager.DownloadStatus downloadStatus) {
            super.onPostExecute(downloadStatus);
            // A null or failed result returns silently, so the reauth flag stays set and no
            // message is shown.
            if (downloadStatus == null)
                return;
            if (!downloadStatus.isSuccess()) {
                return;
            }
            DataStoreManager.setReauth(false);
            onFitbitreauthSuccess();
        }
    }

    private void onFitbitreauthSuccess() {
        // The profile is fetched with a refresh triggered. The device is marked reauthorised and
        // the data screen is opened with isReauth set only when both the profile and its device
        // info exist.
        UserProfile container = ProfileDataManager.getInstance().getData(RefreshPolicy.TRIGGER_REFRESH);
        if (container != null && container.getDeviceInfo() != null) {
            JDeviceInfo deviceInfo = container.getDeviceInfo();
            deviceInfo.setReauthorize(true);
            startActivity(new Intent(this, DataActivity.class).putExtra("isReauth", true));
        }
    }
}
