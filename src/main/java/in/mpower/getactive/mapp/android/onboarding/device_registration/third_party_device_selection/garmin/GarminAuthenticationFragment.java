/*
 * Runs the Garmin step of device registration. A tap on the proceed button asks the view model for
 * an authorization URL, and the decoded URL is handed to GarminAuth. The callback URL that later
 * arrives through onSuccessfulAuthentication goes back to the view model, together with the user
 * data read from the fragment arguments. Error LiveData values are shown in errorTv, while the
 * four outcome values are forwarded to the listeners stored by getInstance. Back navigation is
 * disabled while registration runs, and any shown error re-enables it.
 */
package in.mpower.getactive.mapp.android.onboarding.device_registration.third_party_device_selection.garmin;

import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import in.mpower.getactive.mapp.android.activity.device.nonble.garmin.GarminAuth;
import in.mpower.getactive.mapp.android.common.views.FloatingActionButtonWithProgressBar;
import in.mpower.getactive.mapp.android.onboarding.R;
import in.mpower.getactive.mapp.android.onboarding.device_registration.listeners.DeviceAlreadyInUseListener;
import in.mpower.getactive.mapp.android.onboarding.device_registration.listeners.DeviceCannotBeUsedWithEmailListener;
import in.mpower.getactive.mapp.android.onboarding.device_registration.listeners.EmailAlreadyRegisteredListener;
import in.mpower.getactive.mapp.android.onboarding.device_registration.listeners.RegistrationSuccessListener;
import in.mpower.getactive.mapp.android.onboarding.device_registration.listeners.ThirdPartyDeviceAuthenticationCallback;
import in.mpower.getactive.mapp.android.onboarding.registration.data.UserData;

import java.io.UnsupportedEncodingException;

import javax.annotation.Nonnull;

/**
 * Implements ThirdPartyDeviceAuthenticationCallback so the callback URL can be delivered to this
 * fragment through onSuccessfulAuthentication.
 */
public class GarminAuthenticationFragment extends Fragment implements ThirdPartyDeviceAuthenticationCallback {

    private TextView errorTv;

    private FloatingActionButtonWithProgressBar proceedFabp;

    private GarminAuthenticationViewModel garminAuthenticationViewModel;

    /**
     * Read from the "user_data" argument when the view is created; it stays null when the fragment
     * has no arguments bundle.
     */
    private UserData userData;

    /**
     * These four listeners are static fields set by getInstance, so every instance of this
     * fragment shares them, and each later getInstance call replaces them for all instances.
     */
    private static RegistrationSuccessListener registrationSuccessListener;

    private static EmailAlreadyRegisteredListener emailAlreadyRegisteredListener;

    private static DeviceAlreadyInUseListener deviceAlreadyInUseListener;

    private static DeviceCannotBeUsedWithEmailListener deviceCannotBeUsedWithEmailListener;

    private ImageView backIv;

    public GarminAuthenticationFragment() {
    }

    /**
     * Stores the listeners before building the fragment. The observers in initializeViewModel call
     * them without null checks, so getInstance must run before any registration outcome is
     * delivered.
     */
    public static GarminAuthenticationFragment getInstance(@NonNull RegistrationSuccessListener registrationSuccessListener, @Nonnull EmailAlreadyRegisteredListener emailAlreadyRegisteredListener,
                                                           @Nonnull DeviceAlreadyInUseListener deviceAlreadyInUseListener, @Nonnull DeviceCannotBeUsedWithEmailListener deviceCannotBeUsedWithEmailListener) {
        GarminAuthenticationFragment.registrationSuccessListener = registrationSuccessListener;
        GarminAuthenticationFragment.emailAlreadyRegisteredListener = emailAlreadyRegisteredListener;
        GarminAuthenticationFragment.deviceAlreadyInUseListener = deviceAlreadyInUseListener;
        GarminAuthenticationFragment.deviceCannotBeUsedWithEmailListener = deviceCannotBeUsedWithEmailListener;
        return new GarminAuthenticationFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Observers are added once per fragment, and deliver only once started, after the views
        // exist. showError uses errorTv, proceedFabp and backIv.
        initializeViewModel();
    }

    @Override
    public @Nullable
    View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // With a null root, the layout_ attributes on the layout's root element are not applied
        // against container.
        View view = inflater.inflate(R.layout.layout_garmin_authentication, null, false);
        initializeViews(view);
        // Runs on every onCreateView, so userData is read again whenever the view is rebuilt.
        handleArguments();
        return view;
    }

    private void initializeViews(@NonNull View view) {
        backIv = view.findViewById(R.id.back_iv);
        // Back is delegated to the hosting activity's back handling; showError and
        // onSuccessfulAuthentication toggle whether this icon is enabled.
        backIv.setOnClickListener(v -> getActivity().onBackPressed());

        errorTv = view.findViewById(R.id.error_tv);

        proceedFabp = view.findViewById(R.id.proceed_fabp);
        // Each tap starts a fresh URL request. The loader is shown only after the callback arrives
        // in onSuccessfulAuthentication.
        proceedFabp.setOnClickListener(v -> {
            proceedFabp.hideLoader();
            garminAuthenticationViewModel.performOperation();
        });
    }

    private void initializeViewModel() {
        garminAuthenticationViewModel = ViewModelProviders.of(this).get(GarminAuthenticationViewModel.class);
        // Boolean flags act only when they are true; a null or false value leaves the screen
        // unchanged.
        garminAuthenticationViewModel.getUnexpectedGarminErrorLiveData().observe(this, unexpectedErrorOccurred -> {
            if (unexpectedErrorOccurred != null && unexpectedErrorOccurred) {
                showError(getString(R.string.ble_device_unexpected_error));
            }
        });

        garminAuthenticationViewModel.getTimestampMismatchLiveData().observe(this, timestampMismatch -> {
            if (timestampMismatch != null && timestampMismatch) {
                showError(getString(R.string.error_timestamp_mismatch));
            }
        });

        garminAuthenticationViewModel.getAuthenticationFailedLiveData().observe(this, authenticationFailed -> {
            if (authenticationFailed != null && authenticationFailed) {
                showError(getString(R.string.fitbit_auth_failed_msg));
            }
        });

        // A non-null value is the raw URL from the server; startGarminAuthentication decodes it
        // and starts GarminAuth.
        garminAuthenticationViewModel.getGarminUrlLiveData().observe(this, garminUrlBytes -> {
            if (garminUrlBytes != null) {
                startGarminAuthentication(garminUrlBytes);
            }
        });

        garminAuthenticationViewModel.getUnableToProcessRequestLiveData().observe(this, unableToProcessRequestErrorOccurred -> {
            if (unableToProcessRequestErrorOccurred != null && unableToProcessRequestErrorOccurred) {
                showError("Unable to process request");
            }
        });

        // This LiveData carries the message text itself rather than a flag, so it is shown as
        // received.
        garminAuthenticationViewModel.getUnexpectedErrorLiveData().observe(this, unexpectedError -> {
            if (unexpectedError != null) {
                showError(unexpectedError);
            }
        });

        garminAuthenticationViewModel.getInternetNotAvailableLiveData().observe(this, internetNotAvailable -> {
            if (internetNotAvailable != null && internetNotAvailable) {
                showError(getString(R.string.no_internet_connection));
            }
        });

        // The remaining four outcomes are not shown on this screen. Each is passed unchanged to
        // the matching listener from getInstance.
        garminAuthenticationViewModel.getDeviceAlreadyInUseLiveData().observe(this, deviceAlreadyInUseData -> {
            if (deviceAlreadyInUseData != null) {
                deviceAlreadyInUseListener.onDeviceAlreadyInUse(deviceAlreadyInUseData);
            }
        });

        garminAuthenticationViewModel.getDeviceCannotBeUsedWithTheEmailLiveData().observe(this, deviceEmailMessage -> {
            if (deviceEmailMessage != null) {
                deviceCannotBeUsedWithEmailListener.onDeviceCannotBeUsedWithEmail(deviceEmailMessage);
            }
        });

        garminAuthenticationViewModel.getEmailAlreadyRegisteredLiveData().observe(this, emailAlreadyRegisteredMsg -> {
            if (emailAlreadyRegisteredMsg != null) {
                emailAlreadyRegisteredListener.onEmailAlreadyRegistered(emailAlreadyRegisteredMsg);
            }
        });

        garminAuthenticationViewModel.getRegistrationSuccessfulLiveData().observe(this, genTokenResp -> {
            if (genTokenResp != null) {
                registrationSuccessListener.onSuccessfulRegistration(genTokenResp);
            }
        });
    }

    private void handleArguments() {
        Bundle arguments = getArguments();
        if (arguments != null) {
            userData = arguments.getParcelable("user_data");
        }
    }

    @Override
    public void onSuccessfulAuthentication(@NonNull String callbackUrl) {
        garminAuthenticationViewModel.handleAuthenticationData(callbackUrl, userData);
        // Shows the loader and locks back navigation while the view model registers the device.
        // showError is what unlocks them again if an error is reported.
        proceedFabp.showLoader();
        backIv.setEnabled(false);
    }

    /**
     * Shows the message and restores the idle state: loader hidden, back enabled. Nothing in this
     * class hides errorTv again, so an earlier message stays visible until a new one replaces it.
     */
    private void showError(@NonNull String errorMessage) {
        errorTv.setText(errorMessage);
        errorTv.setVisibility(View.VISIBLE);
        proceedFabp.hideLoader();
        backIv.setEnabled(true);
    }

    private void startGarminAuthentication(byte[] urlBytes) {
        try {
            // The URL arrives as bytes and is decoded as UTF-8, then passed to GarminAuth along
            // with the hosting activity.
            GarminAuth garminAuth = new GarminAuth(getActivity(), new String(urlBytes, "UTF-8"));
            garminAuth.start();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // A decoding failure is reported the same way as an unexpected Garmin error.
            showError(getString(R.string.ble_device_unexpected_error));
        }
    }
}
