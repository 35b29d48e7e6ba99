/*
 * Collects an e-mail address, asks a server whether an account already exists for it, and routes
 * the user on that answer: a known address leads to the login prompt, and an unknown one leads on
 * to device setup. In switch or add mode the logged-in user's address is filled in, locked and
 * checked at once. In the default mode the check runs only when Continue is pressed with an
 * address matching emailRegex. CheckUserAsyncTask shows the shared progress dialog, runs the
 * request off the UI thread and returns an integer code, which onPostExecute turns into an error
 * dialog, the login prompt or navigation to the next screen.
 */
package in.mpower.getactive.mapp.android.activity.device.ble;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatEditText;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import in.mpower.getactive.mapp.android.activity.R;
import in.mpower.getactive.mapp.android.activity.device.NewUserNoGADeviceActivity;
import in.mpower.getactive.mapp.android.common.AbstractBaseActivity;
import in.mpower.getactive.mapp.android.common.auth.AuthManager;
import in.mpower.getactive.mapp.android.common.data.DataDownloadManager;
import in.mpower.getactive.mapp.android.common.data.DataStoreManager;
import in.mpower.getactive.mapp.android.common.utils.AndroidUtils;
import in.mpower.getactive.mapp.android.common.utils.Assert;
import in.mpower.getactive.mapp.android.common.utils.communication.CommunicationHandler;
import in.mpower.getactive.mapp.android.common.utils.json.JSONAdapter;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class SwitchUserActivity extends AbstractBaseActivity {
    private static final String LOG_TAG = "TRACE";
    EditText _pwdTextBox;
    AppCompatEditText _emailTextBox;
    Button _continueButton;
    Intent _callingIntent;
    String _password;
    boolean _isLoggedIn;
    ProgressDialog _progressDialog = null;
    private String _addDeviceMode;
    /**
     * Used only in the default mode by the Continue button, through String.matches, so the whole
     * text must match and not just part of it.
     */
    private String emailRegex = "^[a-zA-Z0-9_.+-]+@[a-zA-Z0-9-]+\\.[a-zA-Z0-9]*[a-zA-Z0-9-.]+[a-zA-Z0-9]+$";
    /**
     * Holds the most recently started check so onDestroy can cancel it; each press of Continue
     * replaces the reference with a new task.
     */
    private CheckUserAsyncTask checkUserAsyncTask = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.switch_user_layout);
        AndroidUtils.changeFontsWithTags(SwitchUserActivity.this, (ViewGroup) findViewById(android.R.id.content), AndroidUtils.Font.CABIN);


        _callingIntent = getIntent();
        _isLoggedIn = _callingIntent.getBooleanExtra("in.mpower.ga.USER_LOGGED_IN", false);
        // A missing extra falls back to the new mode below; the mode checks are case-insensitive,
        // and any other string behaves like the new mode.
        _addDeviceMode = _callingIntent.getStringExtra("in.mpower.ga.ADD_DEVICE_MODE");

        if (_addDeviceMode == null) {
            _addDeviceMode = "ADD_DEVICE_MODE_NEW";
        }

        _emailTextBox = (AppCompatEditText) findViewById(R.id.email);
        _continueButton = (Button) findViewById(R.id.button_continue);


        // In switch or add mode the current user's address is shown read-only and verified right
        // away, without waiting for a button press.
        if ("ADD_DEVICE_MODE_SWITCH".equalsIgnoreCase(_addDeviceMode) ||
                "ADD_DEVICE_MODE_ADD".equalsIgnoreCase(_addDeviceMode)) {
            String user = AuthManager.getInstance().getCurrentLoggedInUser();
            _emailTextBox.setText(user);
            _emailTextBox.setEnabled(false);
            ((TextView) findViewById(R.id.switch_device_cap_initial)).setText("");
            this.checkUserAsyncTask = new CheckUserAsyncTask();
            this.checkUserAsyncTask.execute();
        } else {
            _emailTextBox.requestFocus();
        }


        _continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In switch or add mode Continue skips the server check and goes straight to the
                // login prompt.
                if ("ADD_DEVICE_MODE_SWITCH".equalsIgnoreCase(_addDeviceMode) ||
                        "ADD_DEVICE_MODE_ADD".equalsIgnoreCase(_addDeviceMode)) {
                    showEmailExistsPopup();
                } else if (_emailTextBox.getText().toString().matches(emailRegex)) {

                    // A fresh task is created for each press because an AsyncTask instance can be
                    // executed only once.
                    checkUserAsyncTask = new CheckUserAsyncTask();
                    checkUserAsyncTask.execute();

                } else {
                    Toast.makeText(SwitchUserActivity.this, "Invalid Email Id", Toast.LENGTH_SHORT).show();

                }
            }
        });
    }

    /**
     * Hands the normalized address from getEmailText to the login screen under KEY_EMAIL.
     */
    private void goToLogin() {
        Intent signInIntent = new Intent();
        signInIntent.putExtra("KEY_EMAIL", getEmailText());
        CommunicationHandler.getInstance().navigate("NAV_LOGIN", signInIntent, this);

    }


    /**
     * The dialog is not cancelable, so only its two buttons close it; the negative button also
     * clears the field so the user can type a new address.
     */
    private void showEmailExistsPopup() {
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setMessage(getString(R.string.email_exists_login))
                .setPositiveButton("LOGIN", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        goToLogin();
                    }
                })
                .setNegativeButton("TRY DIFFERENT EMAIL", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        _emailTextBox.setText("");
                    }
                })
                .create().show();


    }

    /**
     * A looser check than emailRegex: it needs only non-empty text containing '@', so "a@" passes
     * here. It is called from doInBackground, so in switch and add mode it is the only format
     * check.
     */
    private boolean isEmailValid() {
        String email = _emailTextBox.getText().toString();

        if (TextUtils.isEmpty(email)) {
            return false;
        }

        if (!email.contains("@")) {
            return false;
        }

        return true;
    }

    /**
     * Creates one dialog lazily and reuses it for later calls; when Assert.isValid rejects msg,
     * the text "Processing..." is shown instead.
     */
    private void showProgressDialog(String msg) {

        if (_progressDialog == null) {
            _progressDialog = new ProgressDialog(this);
            _progressDialog.setCancelable(false);
            _progressDialog.setIndeterminate(true);
        }
        if (Assert.isValid(msg)) {
            _progressDialog.setMessage(msg);
        } else {
            _progressDialog.setMessage("Processing...");
        }
        _progressDialog.show();

    }

    /**
     * Does nothing when the dialog was never created or is already hidden, so both onPostExecute
     * and onDestroy can call it.
     */
    private void dismissProgressDialog() {

        if (_progressDialog != null && _progressDialog.isShowing()) {
            _progressDialog.dismiss();
        }
    }

    private String getEmailText() {
        return _emailTextBox.getText().toString().trim().toLowerCase();
    }

    /**
     * doInBackground returns 1 for HTTP 200, 2 for response code 606, 3 for code 650, and 0 for an
     * invalid address, any other code, a null status or an exception.
     */
    private class CheckUserAsyncTask extends AsyncTask<Void, Void, Integer> {


        /**
         * Shown for result 0; it stays the network-error string unless the address fails
         * isEmailValid.
         */
        private int _errorMessageId = R.string.ble_new_device_email_check_inet_error;
        /**
         * Filled from the "msg" field of a 650 response body; it is reset in onPreExecute.
         */
        private String errorMsg = null;


        private static final String REQUEST_URL_PARAM_USERDATA = "userdata";

        private static final String REQUEST_MAP_KEY_USER = "user";
        private static final String REQUEST_MAP_KEY_DEVICE_ID = "deviceid";


        @Override
        protected void onPreExecute() {
            errorMsg = null;
            showProgressDialog("Verifying e-mail ...");
        }

        @Override
        protected Integer doInBackground(Void... args) {

            if (!SwitchUserActivity.this.isEmailValid()) {
                _errorMessageId = R.string.ble_new_device_invalid_email;

                return 0;
            }

            // The request is the map {"user": address}, serialized to JSON and URL-encoded into
            // the userdata query parameter.
            Map<String, String> userRequest = new HashMap<String, String>();
            userRequest.put(REQUEST_MAP_KEY_USER, getEmailText());

            try {
                String json = JSONAdapter.toJSON(userRequest);
                String userdata = REQUEST_URL_PARAM_USERDATA + "=" + URLEncoder.encode(json);

                String urlFull = "https://www.fitness-app.example/api/0.1/user/auth/checkuser?" + userdata;
                DataDownloadManager.DownloadStatus status = DataDownloadManager.getInstance().download
                        (new DataDownloadManager.DownloadRequest.Builder(urlFull, null).build());

                if (status != null && status.responseCode == HttpURLConnection.HTTP_OK) { // user exist

                    return 1;
                } else if (status != null && status.responseCode == 650) {     // bad request

                    // With no body, or a body that does not parse to a map, errorMsg stays null
                    // and onPostExecute falls back to the invalid_email string.
                    if (status.dataAsBytes != null) {
                        Map<String, Object> map = JSONAdapter.toMap(new String(status.dataAsBytes));
                        if (map != null) {
                            errorMsg = (String) map.get("msg");

                        }
                    }

                    return 3;

                } else if (status != null && status.responseCode == 606) {      // user doesn't exist

                    return 2;
                }

                // Any other response code, or a null status, lands here and shows the default
                // network-error message.
                return 0;
            } catch (Exception e) {
                // Failures in JSON conversion, the download, or the cast of "msg" to String are
                // all reported as result 0.
                return 0;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            SwitchUserActivity.this.dismissProgressDialog();
            // Each error dialog refocuses the e-mail field on OK so the user can correct it.
            if (result == 0) {
                new android.app.AlertDialog.Builder(SwitchUserActivity.this)
                        .setTitle("Message")
                        .setMessage(_errorMessageId)
                        .setNeutralButton("OK", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                _emailTextBox.requestFocus();
                            }
                        })

                        .create().show();
            } else if (result == 3) {
                // Prefers the server's own message; an empty or missing one is replaced by the
                // invalid_email string.
                if (Assert.isValid(errorMsg)) {
                    new android.app.AlertDialog.Builder(SwitchUserActivity.this)
                            .setTitle("Message")
                            .setMessage(errorMsg)
                            .setNeutralButton("OK", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    _emailTextBox.requestFocus();
                                }
                            })

                            .create().show();

                } else {

                    _errorMessageId = R.string.invalid_email;
                    new android.app.AlertDialog.Builder(SwitchUserActivity.this)
                            .setTitle("Message")
                            .setMessage(_errorMessageId)
                            .setNeutralButton("OK", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    _emailTextBox.requestFocus();
                                }
                            })

                            .create().show();
                }

            } else if (result == 1) {

                // The account exists, so the user is offered login or a different address.
                showEmailExistsPopup();
            } else {

                // Result 2: getOrgEmailCheckRegExp returns null, so every address passes and the
                // flow moves on to device setup.
                String regExpr = getOrgEmailCheckRegExp();
                if (regExpr == null || (getEmailText().matches(regExpr))) {
                    Intent intent;
                    // Phones without Bluetooth LE go to the screen without the device option, with
                    // HIDE_GA_DEVICE_OPTION set and a long toast explaining why.
                    if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                        intent = new Intent(getApplicationContext(), DeviceScanActivity.class);
                    } else {
                        intent = new Intent(getApplicationContext(), NewUserNoGADeviceActivity.class);
                        intent.putExtra("HIDE_GA_DEVICE_OPTION", true);
                        Toast.makeText(SwitchUserActivity.this, "Low Energy Bluetooth is not supported by your phone or this android version.But you can use your smartphone or third party devices and track your activity.", Toast.LENGTH_LONG).show();
                    }

                    intent.putExtra("in.mpower.ga.registeredEmailId", SwitchUserActivity.this.getEmailText());
                    // The normalized address is passed in the intent and also saved under the
                    // device-registration store key.
                    DataStoreManager.saveToFile("in.mpower.ga.data.device.registration", "in.mpower.ga.registeredEmailId", SwitchUserActivity.this.getEmailText());
                    startActivity(intent);
                    // finish removes this screen, so Back from the next screen does not return
                    // here.
                    finish();
                }

            }
        }


        /**
         * Returning null turns off the domain check in onPostExecute; returning a pattern would
         * send only matching addresses on.
         */
        private String getOrgEmailCheckRegExp() {
            // no restriction on the e-mail domain
            return null;
        }

    }

    /**
     * Base-class hook left empty; nothing on this screen reacts to a data refresh.
     */
    @Override
    protected void handleDataRefresh() {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // cancel(true) may interrupt the background request, and a cancelled AsyncTask does not
        // call onPostExecute, so no dialog or navigation follows after destruction.
        if (this.checkUserAsyncTask != null) {
            this.checkUserAsyncTask.cancel(true);
            this.checkUserAsyncTask = null;
        }
        dismissProgressDialog();
    }
}
