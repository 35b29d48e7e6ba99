/*
 * Decides which sign-up route to offer a user who is registering a device, then hands off to
 * SwitchUserActivity. onCreate reads the add-device mode from the launching intent. It also reads
 * the organisation settings cached by the device service, and either forwards at once or hides the
 * disabled social sign-in frames. The Google path runs through GFitAuth: this activity starts it,
 * passes permission and activity results to it, and gets the outcome back in onGFitAuthCallback.
 * Every route ends in goToUserDetails, which carries the mode and login flag forward and closes
 * this screen.
 */
package in.mpower.getactive.mapp.android.activity.device;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import in.mpower.getactive.mapp.android.activity.CommonUtils;
import in.mpower.getactive.mapp.android.activity.R;
import in.mpower.getactive.mapp.android.activity.device.ble.CheckDevRegResponse;
import in.mpower.getactive.mapp.android.activity.device.ble.SwitchUserActivity;
import in.mpower.getactive.mapp.android.activity.device.nonble.googlefit.GFitAuth;
import in.mpower.getactive.mapp.android.common.AbstractBaseActivity;
import in.mpower.getactive.mapp.android.common.utils.AndroidUtils;
import in.mpower.getactive.mapp.android.common.utils.Assert;
import in.mpower.getactive.mapp.android.common.utils.GALogger;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationActivity extends AbstractBaseActivity
        implements GFitAuth.Callback {
    private static final String LOG_TAG = "REGISTRATION";

    /**
     * User details passed in by the launching intent or filled in by a successful Google auth;
     * when set, callGPSignUp skips auth and forwards them.
     */
    private Bundle _userDetails;
    private boolean _isUserLoggedIn;
    /**
     * Mode string read from the intent; it decides in onCreate whether this screen is shown at
     * all, and goToUserDetails forwards it unchanged.
     */
    private String _addDeviceMode;
    /**
     * Created only when the Google sign-up button starts auth, so the result and destroy
     * forwarders must null-check it.
     */
    private GFitAuth _gfitAuth;
    private ProgressDialog _progressDialog;
    private CheckDevRegResponse _checkDevRegResponse;

    @Override
    protected void handleDataRefresh() {
        // NO IMPLEMENTATION REQUIRED
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_register_fb_gp);
        AndroidUtils.changeFontsWithTags(
                this,
                (ViewGroup) findViewById(android.R.id.content),
                AndroidUtils.Font.CABIN
        );

        // Get the intent
        Intent intent = getIntent();
        // The same extra key is written again in goToUserDetails, so the next screen sees the same
        // mode.
        _addDeviceMode = intent.getStringExtra("in.mpower.ga.ADD_DEVICE_MODE");
        // A missing extra is treated as a new-device registration, which is the only mode that
        // shows the sign-up choices.
        if (_addDeviceMode == null) _addDeviceMode = "ADD_DEVICE_MODE_NEW";

        _isUserLoggedIn = intent.getBooleanExtra("in.mpower.ga.USER_LOGGED_IN", false);

        _userDetails = intent.getBundleExtra("USER_DETAILS");

        // Adding or switching a user needs no social sign-in, so these modes go straight to the
        // user details screen without choices.
        if ("ADD_DEVICE_MODE_ADD".equals(_addDeviceMode) ||
                "ADD_DEVICE_MODE_SWITCH".equals(_addDeviceMode)) {
            goToUserDetails(null);
        } else {
            // Organisation settings come from the registration check response that the device
            // service keeps from an earlier step.
            _checkDevRegResponse = CommonUtils.getDeviceServiceInterface().getIntermediateCheckDevRegResponse();

            final CheckDevRegResponse.OrgExtraInfo orgExtraInfo = _checkDevRegResponse.getOrgSettings();
            // With no organisation info, both sign-in options stay visible.
            if(orgExtraInfo != null) {
                final CheckDevRegResponse.OrgExtraInfo.Settings settings = orgExtraInfo.getSettings();
                // If the settings object is null, the layout is left as inflated and no callback
                // is registered.
                if(settings != null) {
                    // With both options disabled there is nothing to choose, so the screen
                    // forwards at once, the same as regular sign-up.
                    if(settings.isDisablefb() && settings.isDisablegp()) {
                        goToUserDetails(null);
                    } else if(settings.isDisablefb()){
                        final FrameLayout frameFBLayout = (FrameLayout)findViewById(R.id.frameFBLayout);
                        frameFBLayout.setVisibility(View.GONE);
                    } else if(settings.isDisablegp()) {
                        final FrameLayout framegplusLayout = (FrameLayout)findViewById(R.id.framegplusLayout);
                        framegplusLayout.setVisibility(View.GONE);
                        registerFBLoginCallbackManager();
                    } else {
                        registerFBLoginCallbackManager();
                    }
                }
            } else {
                registerFBLoginCallbackManager();
            }
        }
    }

    private void registerFBLoginCallbackManager() {
    }

    /**
     * Returns null in three cases: a null object, a missing key, or a JSONException while reading
     * the key. The exception is logged first. Otherwise it returns the raw value stored under the
     * key.
     */
    private Object getValue(final JSONObject jsonObject, final String key) {
        Object origValue = null;
        if (jsonObject != null) {
            try {
                if (jsonObject.has(key)) {
                    origValue = jsonObject.get(key);
                }
            } catch (JSONException e) {
                GALogger.e(LOG_TAG, "error parsing fb user info");
                return null;
            }
        }

        return origValue;
    }

    /**
     * Shared exit for every sign-up route. The mode and logged-in flag always go forward, but the
     * USER_DETAILS extra is added only when details is non-null.
     */
    private void goToUserDetails(final Bundle details) {
        final Intent userDetails = new Intent(RegistrationActivity.this,
                SwitchUserActivity.class);
        userDetails.putExtra("in.mpower.ga.ADD_DEVICE_MODE", _addDeviceMode);
        userDetails.putExtra("in.mpower.ga.USER_LOGGED_IN", _isUserLoggedIn);

        if(details != null) {
            userDetails.putExtra("USER_DETAILS", details);
        }

        startActivity(userDetails);
        // Finishing removes this screen from the back stack, so Back from the next screen does not
        // come here.
        finish();
    }

    public void callFBSignUp(View view) {

    }

    /**
     * Bound to the Google button. If details are already known it does not sign in again.
     * Otherwise it runs GFitAuth with setGFit(false), and the result arrives later in
     * onGFitAuthCallback.
     */
    public void callGPSignUp(View view) {
        if(_userDetails == null) {
            _gfitAuth = new GFitAuth(this, this);
            _gfitAuth.setGFit(false);
            _gfitAuth.start();
        } else {
            goToUserDetails(_userDetails);
        }
    }

    public void callRegularSignUp(View view) {
        goToUserDetails(null);
    }

    /**
     * GFitAuth asks for runtime permissions through this activity, so the results have to be
     * passed on to it here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(_gfitAuth != null) {
            _gfitAuth.onRequestPermissions(requestCode, permissions, grantResults);
        }
    }

    /**
     * Sign-in screens that GFitAuth launches report back to this activity, so their results are
     * handed on to it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(_gfitAuth != null) {
            _gfitAuth.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * A denied accounts permission shows a toast and leaves the user on this screen. On success
     * the details are stored and the user is forwarded. Any other status is ignored.
     */
    @Override
    public void onGFitAuthCallback(GFitAuth.STATUS status, Bundle gfitUserdetails) {
        if (status == GFitAuth.STATUS.NO_ACCOUNTS_PERMISSION) {
            Toast.makeText(
                    RegistrationActivity.this,
                    getString(R.string.accounts_permission_not_granted),
                    Toast.LENGTH_SHORT
            ).show();
        } else if (status == GFitAuth.STATUS.AUTH_SUCCESS) {
            _userDetails = gfitUserdetails;
            goToUserDetails(_userDetails);
        }
    }

    /**
     * Builds the dialog lazily, indeterminate and not cancelable, and reuses it on later calls.
     * When txt fails Assert.isValid, "Processing..." is shown instead.
     */
    private void showProgressDialog(final String txt) {
        if (_progressDialog == null) {
            _progressDialog = new ProgressDialog(this);
            _progressDialog.setIndeterminate(true);
            _progressDialog.setCancelable(false);
        }
        if (Assert.isValid(txt)) {
            _progressDialog.setMessage(txt);
        } else {
            _progressDialog.setMessage("Processing...");
        }
        _progressDialog.show();
    }

    private void dismissProgressDialog() {
        if (_progressDialog != null && _progressDialog.isShowing()) {
            _progressDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The dialog is dismissed and dropped so that it does not outlive the activity window, and
        // GFitAuth gets the chance to release its own resources.
        dismissProgressDialog();
        _progressDialog = null;
        if(_gfitAuth != null) {
            _gfitAuth.onDestroy();
        }
    }
}
