/*
 * Sends a device add or switch request to the server off the UI thread and reports the outcome
 * through dialogs. onPreExecute shows a progress dialog and turns a NEW mode into SWITCH.
 * doInBackground picks the switch or add request by mode and returns the response code.
 * onPostExecute maps that code to a dialog. On code 200 it fills in the DeviceDetails display
 * name, email and device name, refreshes the profile and notifies the device service interface.
 * The mode field is shared state across these steps: it is rewritten before the request and
 * restored to NEW afterwards if the request did not return 200.
 */
package in.mpower.getactive.mapp.android.activity.device.ble;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;

import in.mpower.getactive.mapp.android.activity.CommonUtils;
import in.mpower.getactive.mapp.android.activity.R;
import in.mpower.getactive.mapp.android.activity.device.DeviceServiceInterface;
import in.mpower.getactive.mapp.android.common.auth.AuthManager;
import in.mpower.getactive.mapp.android.common.data.DataDownloadManager;
import in.mpower.getactive.mapp.android.common.data.HTTP_METHOD;
import in.mpower.getactive.mapp.android.common.data.RefreshPolicy;
import in.mpower.getactive.mapp.android.common.profile.DeviceSwitchInfo;
import in.mpower.getactive.mapp.android.common.profile.DeviceSwitchRequest;
import in.mpower.getactive.mapp.android.common.profile.ProfileDataManager;
import in.mpower.getactive.mapp.android.common.profile.UserProfile;
import in.mpower.getactive.mapp.android.common.utils.Assert;
import in.mpower.getactive.mapp.android.common.utils.communication.CommunicationHandler;
import in.mpower.getactive.mapp.android.common.utils.json.DataAdapterException;
import in.mpower.getactive.mapp.android.common.utils.json.DataException;
import in.mpower.getactive.mapp.android.common.utils.json.JSONAdapter;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ValidatePasswordAsyncTask extends AsyncTask<Void, Void, Integer> {
    /**
     * Compared against ADD_DEVICE_MODE_NEW, _SWITCH and _ADD below; it must not be null, since
     * onPreExecute calls equals on it.
     */
    private String _addDeviceMode;
    private DeviceDetails _deviceDetails;
    private String userEmailId;
    private String password;
    /**
     * Caller-supplied login flag; on success it decides whether the profile is read and whether
     * the device service hears about a switch or add.
     */
    private boolean _isLoggedIn;
    private Activity activity;
    private int _errorMessageId = R.string.ble_new_device_email_check_inet_error;

    /**
     * Selects between the password-failure and unexpected-error dialogs for unmatched response
     * codes; starts true.
     */
    private boolean isPasswordValid = true;

    /**
     * Optional action run when the user dismisses either fallback error dialog; may be null.
     */
    private final Runnable runnable;

    /**
     * Records that onPreExecute rewrote a NEW mode to SWITCH, so onPostExecute can undo the
     * rewrite after a failed request.
     */
    private boolean hasChanged = false;

    /**
     * Created lazily by showProgressDialog and reused; dismissProgressDialog hides it.
     */
    private ProgressDialog _progressDialog;

    public ValidatePasswordAsyncTask(String addDeviceMode, String userEmail, String password
            , DeviceDetails deviceDetails, Activity activity
            , boolean isLoggedIn, final Runnable runnable) {
        _addDeviceMode = addDeviceMode;
        this.userEmailId = userEmail;
        this.password = password;
        _deviceDetails = deviceDetails;
        this.activity = activity;
        _isLoggedIn = isLoggedIn;
        this.runnable = runnable;
    }


    @Override
    protected void onPreExecute() {
        showProgressDialog("Processing...");
        // A NEW mode is sent as a switch request; the hasChanged guard limits the rewrite to once
        // per task.
        if (!hasChanged && _addDeviceMode.equals("ADD_DEVICE_MODE_NEW")) {
            hasChanged = true;
            _addDeviceMode = "ADD_DEVICE_MODE_SWITCH";
        }
    }

    @Override
    protected Integer doInBackground(Void... args) {
        try {
            // Runs on the worker thread; any mode other than SWITCH, whether ADD or an unexpected
            // value, sends an add request.
            if ("ADD_DEVICE_MODE_SWITCH".equals(_addDeviceMode)) {
                return doSwitchDevice();
            } else {
                //should be ADD_DEVICE_MODE_ADD
                return doAddDevice();
            }
        } catch(DataException ex) {
            // 510 serves as the local code for a request that could not be built or serialized;
            // onPostExecute shows the unknown-state dialog for it.
            return 510;
        }
    }

    @NonNull
    private Integer doAddDevice() throws DataAdapterException {
        // The add payload carries only the device id and client token.
        JUserAddDeviceRequest addDeviceRequest = new JUserAddDeviceRequest(_deviceDetails.getDeviceId(), _deviceDetails.getClientToken());
        // Posts the Uri-encoded JSON as the user data parameter in user mode; the response code
        // goes straight to onPostExecute.
        DataDownloadManager.DownloadRequest request = new DataDownloadManager.DownloadRequest.Builder(
                "https://www.service.example/api/m1/user/data/profile/adddev", null)
                .asUserMode().postUserDataParameter(Uri.encode(addDeviceRequest.toJSON()))
                .method(HTTP_METHOD.POST).build();

        return DataDownloadManager.getInstance().download(request).responseCode;
    }

    @NonNull
    private Integer doSwitchDevice() {
        DeviceSwitchRequest deviceSwitchRequest = new DeviceSwitchRequest();
        // The switch asks the server not to create dashboard access, and names the new device, the
        // user email and the device's client token.
        deviceSwitchRequest.setCreateDashboardAccess(false);
        deviceSwitchRequest.setNewDeviceID(_deviceDetails.getDeviceId());
        deviceSwitchRequest.setUser(userEmailId);
        deviceSwitchRequest.setClientToken(_deviceDetails.getClientToken());
        DeviceSwitchInfo switchInfo = _deviceDetails.getDeviceSwitchInfo();
        // The last data frame and its time are sent only when the device carries switch info;
        // otherwise those fields stay unset.
        if (switchInfo != null) {
            deviceSwitchRequest.setLastDataFrameTime(switchInfo.getLastDataFrameTime());
            deviceSwitchRequest.setLastDataFrame(switchInfo.getLastDataFrame());
        }

        try {
            String jsonVal = JSONAdapter.toJSON(deviceSwitchRequest);

            DataDownloadManager.DownloadRequest downloadRequest = new DataDownloadManager
                    .DownloadRequest.Builder("https://www.service.example/dr/sd", null).postParameter("userdata",
                            URLEncoder.encode(jsonVal, "UTF-8")).method(HTTP_METHOD.POST)
                    .asUserMode().build();

            return DataDownloadManager.getInstance().download(downloadRequest).responseCode;
        } catch (DataException | UnsupportedEncodingException dex ) {
            // Serialization or encoding failures return the same local 510 code as the handler in
            // doInBackground.
            return 510;
        }
    }

    @Override
    protected void onPostExecute(Integer resultCode) {
        // Runs on the UI thread; the progress dialog is removed before any result dialog appears.
        dismissProgressDialog();

        // Undoes the NEW-to-SWITCH rewrite after a failed request. On 200 the mode stays SWITCH
        // and the switch success path runs. Because this reset comes first, a task started as NEW
        // that gets 621 is back in NEW mode here, so it skips the SWITCH-only 621 branch and falls
        // to the final else.
        if (hasChanged && resultCode != 200) {
            hasChanged = false;
            _addDeviceMode = "ADD_DEVICE_MODE_NEW";
        }

        // Codes 500, 550, 551 and 552 all show the same connectivity message, with an OK button
        // that does nothing more.
        if (500 == resultCode || 551 == resultCode || 550 == resultCode || 552 == resultCode) {
            new AlertDialog.Builder(activity)
                    .setTitle("Message")
                    .setMessage(R.string.ble_switch_device_error_inet)
                    .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).create().show();

        } else if (510 == resultCode) {
            new AlertDialog.Builder(activity)
                    .setTitle("Message")
                    .setMessage(R.string.ble_switch_device_error_switch_unknown_state)
                    .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).create().show();
        } else if (621 == resultCode && "ADD_DEVICE_MODE_SWITCH".equalsIgnoreCase(_addDeviceMode)) {
            // Code 621 gets the no-authorization message only in SWITCH mode; in any other mode it
            // drops to the final else.
            new AlertDialog.Builder(activity)
                    .setTitle("Message")
                    .setMessage(R.string.ble_switch_device_error_no_authorization)
                    .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).create().show();
        } else if (701 == resultCode) {
            new AlertDialog.Builder(activity)
                    .setTitle("Message")
                    .setMessage(R.string.ble_add_device_error_invalid_params)
                    .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // An invalid-parameter response logs the user out once the dialog is
                            // dismissed.
                            CommunicationHandler.getInstance().navigate("LOGOUT", null, activity);
                        }
                    }).create().show();
        } else if (200 == resultCode) {
            //All is good now.


            int messageId = R.string.ble_switch_user_pwd_check_success;
            // SWITCH and ADD have their own success texts; any other mode keeps the password-check
            // success text.
            if ("ADD_DEVICE_MODE_SWITCH".equalsIgnoreCase(_addDeviceMode)) {
                messageId = R.string.ble_switch_device_success;
            } else if ("ADD_DEVICE_MODE_ADD".equalsIgnoreCase(_addDeviceMode)){
                messageId = R.string.ble_add_device_success;
            }

            if (_isLoggedIn) {
                // Only a logged-in user's profile supplies the display name, and the cached data
                // is read here without forcing a refresh.
                UserProfile profile = ProfileDataManager.getInstance().getData(null);

                _deviceDetails._displayName = profile.getDisplayName();
            }

            // The device is tagged with the email this task was given, whatever the login state.
            _deviceDetails._userEmailId = this.userEmailId;
            // Display names by type: gfit becomes Phone, GMIB stays GMIB, and any other type is
            // used as is, so a null type leaves the name null.
            if ("gfit".equals(_deviceDetails.getDeviceType())) {
                _deviceDetails._deviceName = "Phone";
            } else if ("GMIB".equals(_deviceDetails.getDeviceType())) {
                _deviceDetails._deviceName = "GMIB";
            } else {
                _deviceDetails._deviceName = _deviceDetails.getDeviceType();
            }

            // tell device service interface the device is switched or added.
            DeviceServiceInterface _deviceServiceInterface = CommonUtils.getDeviceServiceInterface();
            // SWITCH and ADD notify the device service only when logged in. They first force a
            // profile refresh and mark the device as logged in. If not logged in, nothing is
            // reported.
            if ("ADD_DEVICE_MODE_SWITCH".equalsIgnoreCase(_addDeviceMode)) {
                if (_isLoggedIn) {
                    //first refresh the profile data.
                    ProfileDataManager.getInstance().getData(RefreshPolicy.TRIGGER_REFRESH);
                    _deviceDetails.setUserLoggedIn(true);
                    if (_deviceServiceInterface != null) {
                        _deviceServiceInterface.onDeviceSwitched(_deviceDetails);
                    }
                }
            } else if ("ADD_DEVICE_MODE_ADD".equalsIgnoreCase(_addDeviceMode)) {
                if (_isLoggedIn) {
                    //first refresh the profile data.
                    ProfileDataManager.getInstance().getData(RefreshPolicy.TRIGGER_REFRESH);
                    _deviceDetails.setUserLoggedIn(true);
                    if (_deviceServiceInterface != null) {
                        _deviceServiceInterface.onDeviceAdded(_deviceDetails);
                    }
                }

            } else {
                // Any other mode marks the device as not logged in and reports it as added,
                // regardless of _isLoggedIn.
                _deviceDetails.setUserLoggedIn(false);
                if (_deviceServiceInterface != null) {
                    _deviceServiceInterface.onDeviceAdded(_deviceDetails);
                }
            }
            new AlertDialog.Builder(activity)
                    .setTitle("Message")
                    .setMessage(messageId)
                    .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Navigation checks AuthManager's login state at click time rather
                            // than the _isLoggedIn flag passed in.
                            if (AuthManager.getInstance().isLoggedIn()) {
                                CommunicationHandler.getInstance().navigate("NAV_DEVICE_CLEAR", null, activity);
                            } else {
                                CommunicationHandler.getInstance().navigate("NAV_LOGIN", null, activity);
                            }

                            // Finishing after navigation closes the activity that started the
                            // task.
                            activity.finish();
                        }
                    }).create().show();
        } else {
            // Unmatched codes land here; both dialogs run the optional runnable when dismissed and
            // differ only in message.
            if (!isPasswordValid) {
                new AlertDialog.Builder(activity)
                        .setTitle("Message")
                        .setMessage(R.string.ble_switch_user_pwd_check_failed)
                        .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if(runnable != null) {
                                    runnable.run();
                                }
                            }
                        }).create().show();
            } else {
                new AlertDialog.Builder(activity)
                        .setTitle("Message")
                        .setMessage(R.string.ble_device_unexpected_error)
                        .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if(runnable != null) {
                                    runnable.run();
                                }
                            }
                        }).create().show();
            }
        }
    }

    private void showProgressDialog(String message) {
        // The dialog is created once per task, cannot be cancelled by the user, and shows no
        // progress value.
        if (_progressDialog == null) {
            _progressDialog = new ProgressDialog(activity);
            _progressDialog.setCancelable(false);
            _progressDialog.setIndeterminate(true);
        }

        // A message that fails Assert.isValid falls back to the default text.
        if (Assert.isValid(message)) {
            _progressDialog.setMessage(message);
        } else {
            _progressDialog.setMessage("Processing...");
        }

        _progressDialog.show();
    }

    private void dismissProgressDialog() {
        // Dismissing only a showing dialog makes this a no-op if the dialog was never shown or is
        // already closed.
        if (_progressDialog != null && _progressDialog.isShowing()) {
            _progressDialog.dismiss();
        }
    }
}
