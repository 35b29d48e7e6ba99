/*
 * Runs the device step of sign-up in a single container. LiveData observers on one activity-scoped
 * view model swap the screen, and every screen also receives that view model as its listeners.
 * onCreate first checks for a sign-in redirect that belongs to the older device activity and
 * forwards it. Otherwise it shows device selection and registers the observers, and redirects
 * reaching the running instance go to the stored authentication screen. A static flag shared by
 * all instances gates the back key, and a successful registration waits for the profile before
 * leaving onboarding.
 */
package in.mpower.getactive.mapp.android.onboarding.device_registration;

import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import com.google.gson.Gson;

import in.mpower.getactive.mapp.android.activity.device.ble.ThirdPartyDeviceActivity;
import in.mpower.getactive.mapp.android.common.ActivityUtils;
import in.mpower.getactive.mapp.android.common.data.DataStoreManager;
import in.mpower.getactive.mapp.android.common.profile.ProfileDataManager;
import in.mpower.getactive.mapp.android.common.utils.IOUtils;
import in.mpower.getactive.mapp.android.common.utils.communication.CommunicationHandler;
import in.mpower.getactive.mapp.android.onboarding.R;
import in.mpower.getactive.mapp.android.onboarding.device_registration.change_email_or_device.ChangeEmailOrDeviceFragment;
import in.mpower.getactive.mapp.android.onboarding.device_registration.device_selection.DeviceSelectionFragment;
import in.mpower.getactive.mapp.android.onboarding.device_registration.getactive_device_selection.GetActiveDevicePairingFragment;
import in.mpower.getactive.mapp.android.onboarding.device_registration.getactive_device_selection.GetActiveDeviceSelectionFragment;
import in.mpower.getactive.mapp.android.onboarding.device_registration.listeners.ThirdPartyDeviceAuthenticationCallback;
import in.mpower.getactive.mapp.android.onboarding.device_registration.third_party_device_selection.ThirdPartyDeviceSelectionFragment;
import in.mpower.getactive.mapp.android.onboarding.device_registration.third_party_device_selection.fitbit.FitbitAuthenticationFragment;
import in.mpower.getactive.mapp.android.onboarding.device_registration.third_party_device_selection.garmin.GarminAuthenticationFragment;
import in.mpower.getactive.mapp.android.onboarding.device_registration.third_party_device_selection.mi_band.MIBandAuthenticationFragment;
import in.mpower.getactive.mapp.android.onboarding.on_boarding.dataModel.UserCheckResponse;
import in.mpower.getactive.mapp.android.onboarding.registration.data.UserData;
import in.mpower.getactive.mapp.android.onboarding.repository.OnboardingRepository;
import in.mpower.getactive.mapp.android.onboarding.device_registration.listeners.GoogleSignInListener;
import in.mpower.getactive.mapp.android.onboarding.on_boarding.account_selection.GFitPermissionListener;
import in.mpower.getactive.mapp.android.onboarding.util.Constants;

/**
 * Last part of sign-up: picking and pairing the activity tracker (the app's band, the phone through
 * Google Fit, Mi Band, Fitbit or Garmin), which registers the user and the device together. Hosts
 * the device screens in one container and switches them as DeviceRegistrationViewModel reports the
 * user's choices. Fitbit and Garmin sign-in redirects (getactive://...) come back here and go to the
 * open authentication screen, or to ThirdPartyDeviceActivity when the old device flow or the
 * dashboard's Fitbit re-authorisation (DataStoreManager's reauth flag) started them.
 */
public class DeviceRegistrationActivity extends AppCompatActivity {

    /**
     * Off while a registration request runs, so the user cannot leave in the middle of it.
     */
    private static volatile boolean backPressAllowed = true;

    /**
     * Obtained from ViewModelProviders for this activity, so a recreated activity gets the same
     * instance. It is passed to every screen in each listener role.
     */
    private DeviceRegistrationViewModel viewModel;
    /**
     * Copied into each screen's arguments when the screen is built, so a later replacement only
     * reaches screens built afterwards.
     */
    private UserData userData;
    /**
     * The last Fitbit or Garmin screen built; a redirect that arrives while this is null is
     * dropped.
     */
    @Nullable
    private ThirdPartyDeviceAuthenticationCallback authenticationCallback;

    public static void allowBackPress() {
        // Volatile, so a write from any thread is seen at the next back press. Being static, it
        // applies to every instance.
        backPressAllowed = true;
    }

    public static void disallowBackPress() {
        backPressAllowed = false;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Checked before any layout is set, so a forwarded redirect inflates nothing and leaves at
        // once.
        if (isAuthenticationRedirect(getIntent()) && (IOUtils.isOldFlowForThirdPartyDeviceRegistration(this) || DataStoreManager.getReauth())) {
            forwardToOldFlow(getIntent());
            return;
        }
        setContentView(R.layout.activity_device_registration);
        userData = getIntent().getParcelableExtra("user_data");
        // Reset on each creation so a false left by an earlier instance cannot lock the back key.
        allowBackPress();
        initViewModel();
        // On recreation the fragment manager restores the shown screen, and adding selection again
        // would stack a second one.
        if (savedInstanceState == null) {
            showFragment(getDeviceSelectionFragment(shouldShowGetActiveOption(), false), false);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Intents without a data URI carry nothing to authenticate and are ignored.
        if (!isAuthenticationRedirect(intent)) {
            return;
        }
        if (IOUtils.isOldFlowForThirdPartyDeviceRegistration(this) || DataStoreManager.getReauth()) {
            forwardToOldFlow(intent);
        } else if (authenticationCallback != null) {
            // The whole redirect URI, query included, goes to the screen as a string.
            authenticationCallback.onSuccessfulAuthentication(intent.getDataString());
        }
    }

    /**
     * The Fit permission (request 123, asked for with this activity) and the Google sign-in started
     * by the shown screen (Mi Band) go to that screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.container_frame);
        // The Fit code is tested first, so a screen that is both listeners gets the Fit result
        // only through onGFitPermissionResult.
        if (requestCode == Constants.GOOGLE_FIT_PERMISSION_REQUEST_CODE && shown instanceof GFitPermissionListener) {
            ((GFitPermissionListener) shown).onGFitPermissionResult(requestCode, resultCode);
        } else if (shown instanceof GoogleSignInListener) {
            ((GoogleSignInListener) shown).googleSignInResult(requestCode, resultCode, data);
        } else {
            // Reached only when the shown screen is neither listener. With a sign-in screen shown,
            // results for every other request code go to it instead, and super is skipped, so that
            // screen must ignore codes it did not start.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // While the flag is off, the press is swallowed with no feedback.
        if (backPressAllowed) {
            super.onBackPressed();
        }
    }

    private boolean isAuthenticationRedirect(@Nullable Intent intent) {
        // Only the presence of a data URI is tested, not its scheme or host.
        return intent != null && intent.getData() != null;
    }

    private void forwardToOldFlow(@NonNull Intent intent) {
        Intent oldFlow = new Intent(this, ThirdPartyDeviceActivity.class);
        // Only the URI is carried over; extras of the redirect are not.
        oldFlow.setData(intent.getData());
        // Back to the open link screen, which keeps the mode (add or switch) the user came with.
        oldFlow.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(oldFlow);
        // Finishing keeps this screen from staying behind the old flow.
        finish();
    }

    private void initViewModel() {
        viewModel = ViewModelProviders.of(this).get(DeviceRegistrationViewModel.class);
        viewModel.getGetactiveOptionLiveData().observe(this, selected -> {
            // Each observer acts only on true or non-null values, so setting a value back to false
            // or null does not change the screen.
            if (selected != null && selected) {
                // Option screens go on the back stack, so back returns to device selection.
                showFragment(withUserData(GetActiveDeviceSelectionFragment.getInstance(viewModel, viewModel)), true);
            }
        });
        viewModel.getThirdPartyOptionLiveData().observe(this, selected -> {
            if (selected != null && selected) {
                showFragment(ThirdPartyDeviceSelectionFragment.getInstance(viewModel, viewModel, viewModel), true);
            }
        });
        viewModel.getMIBandOptionLiveData().observe(this, selected -> {
            if (selected != null && selected) {
                showFragment(withUserData(MIBandAuthenticationFragment.getInstance(viewModel, viewModel, viewModel, viewModel)), true);
            }
        });
        viewModel.getFitbitOptionLiveData().observe(this, selected -> {
            if (selected != null && selected) {
                FitbitAuthenticationFragment fragment = FitbitAuthenticationFragment.getInstance(viewModel, viewModel, viewModel, viewModel);
                // Stored before the screen is shown, so the redirect from the browser finds it.
                authenticationCallback = fragment;
                showFragment(withUserData(fragment), true);
            }
        });
        viewModel.getGarminOptionLiveData().observe(this, selected -> {
            if (selected != null && selected) {
                GarminAuthenticationFragment fragment = GarminAuthenticationFragment.getInstance(viewModel, viewModel, viewModel, viewModel);
                authenticationCallback = fragment;
                showFragment(withUserData(fragment), true);
            }
        });
        viewModel.getBleScanRecordMutableLiveData().observe(this, record -> {
            if (record != null) {
                // The scanned band record goes to the pairing screen along with the user data.
                showFragment(withUserData(GetActiveDevicePairingFragment.getInstance(record, viewModel, viewModel, viewModel, viewModel)), true);
            }
        });
        viewModel.getNoBleDeviceLiveData().observe(this, noDevice -> {
            if (noDevice != null && noDevice) {
                // When no band is found, selection is shown again without the band option, so
                // another device can be picked.
                showFragment(getDeviceSelectionFragment(false, false), true);
            }
        });
        viewModel.getDeviceAlreadyInUseLiveData().observe(this, data -> {
            if (data != null) {
                // Replaced before the new selection screen is built, so that screen carries the
                // data the view model reported.
                userData = data;
                showFragment(getDeviceSelectionFragment(shouldShowGetActiveOption(), true), true);
            }
        });
        viewModel.getDeviceCannotBeUsedWithEmailLiveData().observe(this, triplet -> {
            if (triplet != null) {
                showFragment(ChangeEmailOrDeviceFragment.getInstance(triplet, viewModel, viewModel), true);
            }
        });
        viewModel.getEmailAlreadyRegisteredLiveData().observe(this, pair -> {
            if (pair != null) {
                showFragment(ChangeEmailOrDeviceFragment.getInstance(pair, viewModel, viewModel), true);
            }
        });
        viewModel.getRegistrationSuccessfulLiveData().observe(this, success -> {
            if (success != null && success) {
                openHomePage();
            }
        });
    }

    /**
     * The app's band is offered unless the user check said the user's organisation has none.
     */
    private boolean shouldShowGetActiveOption() {
        // The user check response is kept here as JSON; missing or empty text counts as no
        // response.
        String stored = getSharedPreferences("onboarding_preference", Context.MODE_PRIVATE)
                .getString("password_setting_string", null);
        UserCheckResponse response = stored == null || stored.isEmpty() ? null : new Gson().fromJson(stored, UserCheckResponse.class);
        // Without a stored response the option is shown.
        return response == null || response.isHasGADevice();
    }

    private DeviceSelectionFragment getDeviceSelectionFragment(boolean showGetActiveOption, boolean deviceAlreadyInUse) {
        // The view model fills all six listener roles of the selection screen.
        DeviceSelectionFragment fragment = DeviceSelectionFragment.getInstance(viewModel, viewModel, viewModel, viewModel, viewModel, viewModel);
        Bundle bundle = new Bundle();
        bundle.putParcelable("user_data", userData);
        bundle.putBoolean("should_show_getactive_option", showGetActiveOption);
        bundle.putBoolean("device_already_in_use_flow", deviceAlreadyInUse);
        fragment.setArguments(bundle);
        return fragment;
    }

    private <F extends Fragment> F withUserData(@NonNull F fragment) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("user_data", userData);
        // Replaces any arguments; called on a fresh instance before the transaction adds it.
        fragment.setArguments(bundle);
        return fragment;
    }

    private void showFragment(@NonNull Fragment fragment, boolean addToBackStack) {
        // Replace leaves one screen in the container; with addToBackStack, back restores the
        // previous one.
        ActivityUtils.replaceFragmentInActivity(getSupportFragmentManager(), fragment, R.id.container_frame, addToBackStack);
    }

    /**
     * The new user is signed in by now; once the profile has loaded, the home page opens and the
     * onboarding screens close. The profile load starts from the main looper, once the registration's 200 branch, which
     * stores the token after the success value, has run (started at once, its first fetch could go without the token).
     */
    private void openHomePage() {
        // The wait runs on a new thread, so the UI thread is not held while the profile loads.
        new Handler(Looper.getMainLooper()).post(() -> new Thread(() -> {
            // Polls with no pause until the profile reports ready.
            while (!ProfileDataManager.getInstance().isReady()) {
                // wait till profile data is ready
            }
            CommunicationHandler.getInstance().navigate("NAV_HOME", null, this);
            // Onboarding data stored in Realm is cleared only after navigation home has been
            // requested.
            OnboardingRepository.deleteRunRiotRealmData();
            // finishAffinity runs on the UI thread and closes this activity together with the
            // activities below it in the task that share its affinity.
            runOnUiThread(this::finishAffinity);
        }).start());
    }
}
