/*
 * Fragment that starts a Fitbit authorization and receives the resulting redirect URL through
 * onSuccessfulAuthentication. It passes the extracted code, together with the UserData from its
 * arguments, to FitbitAuthenticationViewModel. Results come back through seven LiveData streams
 * observed in onCreate. Three of them show an error and re-enable the controls, and four forward
 * their value to listeners that getInstance stores in static fields. While a code is being
 * processed, the back and proceed controls are disabled, and only an error enables them again.
 */
package in.mpower.getactive.mapp.android.onboarding.device_registration.third_party_device_selection.fitbit;

import android.arch.lifecycle.ViewModelProviders;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import in.mpower.getactive.mapp.android.activity.device.nonble.fitbit.FitbitAuth;
import in.mpower.getactive.mapp.android.common.data.DataStoreManager;
import in.mpower.getactive.mapp.android.common.views.FloatingActionButtonWithProgressBar;
import in.mpower.getactive.mapp.android.onboarding.R;
import in.mpower.getactive.mapp.android.onboarding.device_registration.listeners.DeviceAlreadyInUseListener;
import in.mpower.getactive.mapp.android.onboarding.device_registration.listeners.DeviceCannotBeUsedWithEmailListener;
import in.mpower.getactive.mapp.android.onboarding.device_registration.listeners.EmailAlreadyRegisteredListener;
import in.mpower.getactive.mapp.android.onboarding.device_registration.listeners.RegistrationSuccessListener;
import in.mpower.getactive.mapp.android.onboarding.device_registration.listeners.ThirdPartyDeviceAuthenticationCallback;
import in.mpower.getactive.mapp.android.onboarding.registration.data.UserData;

import javax.annotation.Nonnull;

/**
 * Acts as its own ThirdPartyDeviceAuthenticationCallback. onSuccessfulAuthentication is the entry
 * point for the redirect URL and relies on proceedFabp and backIv, which onCreateView binds.
 */
public class FitbitAuthenticationFragment extends Fragment implements ThirdPartyDeviceAuthenticationCallback {

    private ImageView backIv;
    private TextView errorTv;
    private FloatingActionButtonWithProgressBar proceedFabp;
    /**
     * Static listener fields are shared by every instance and replaced by each getInstance call.
     * The forwarding observers call them without a null check, so getInstance must have run before
     * any result arrives.
     */
    private static DeviceAlreadyInUseListener deviceAlreadyInUseListener;
    private static EmailAlreadyRegisteredListener emailAlreadyRegisteredListener;
    private static RegistrationSuccessListener registrationSuccessListener;
    private static DeviceCannotBeUsedWithEmailListener deviceCannotBeUsedWithEmailListener;
    private FitbitAuthenticationViewModel fitbitAuthenticationViewModel;
    /**
     * Read from the "user_data" argument each time the view is created. It stays null when the
     * fragment has no arguments.
     */
    private UserData userData;

    /**
     * Stores the four listeners statically, then returns a fresh instance. No arguments are set
     * here; handleArguments reads whatever bundle the caller attaches.
     */
    public static FitbitAuthenticationFragment getInstance(@NonNull RegistrationSuccessListener registrationSuccessListener,
                                                           @Nonnull EmailAlreadyRegisteredListener emailAlreadyRegisteredListener,
                                                           @Nonnull DeviceAlreadyInUseListener deviceAlreadyInUseListener,
                                                           @Nonnull DeviceCannotBeUsedWithEmailListener deviceCannotBeUsedWithEmailListener) {
        FitbitAuthenticationFragment.registrationSuccessListener = registrationSuccessListener;
        FitbitAuthenticationFragment.emailAlreadyRegisteredListener = emailAlreadyRegisteredListener;
        FitbitAuthenticationFragment.deviceAlreadyInUseListener = deviceAlreadyInUseListener;
        FitbitAuthenticationFragment.deviceCannotBeUsedWithEmailListener = deviceCannotBeUsedWithEmailListener;
        return new FitbitAuthenticationFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view model and its observers are set up once per fragment instance here, not in
        // onCreateView. Recreating only the view therefore does not register duplicate observers.
        initializeViewModel();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.layout_fitbit_authentication, null, false);

        // Observers are attached once in onCreate and only deliver once the fragment is started,
        // so errorTv and proceedFabp are bound here before any held value reaches them.
        initializeViews(rootView);
        handleArguments();

        return rootView;
    }

    private void initializeViews(@NonNull View rootView) {
        backIv = rootView.findViewById(R.id.back_iv);
        // disableControls turns this back action off while a code is being processed.
        backIv.setOnClickListener((clickedView) -> getActivity().onBackPressed());

        errorTv = rootView.findViewById(R.id.error_tv);

        proceedFabp = rootView.findViewById(R.id.proceed_fabp);
        proceedFabp.setOnClickListener((clickedView) -> {
            // Launches the external Fitbit flow. Its result does not come back here but later
            // through onSuccessfulAuthentication.
            startFitbitAuth();

            // Clears the loader and any earlier error so that each new attempt starts with neither
            // shown.
            proceedFabp.hideLoader();
            hideErrorMessage();
        });
    }

    private void initializeViewModel() {
        // Scoped to this fragment, so the view model survives configuration changes. After
        // recreation, the new observers receive each stream's latest held value again.
        fitbitAuthenticationViewModel = ViewModelProviders.of(this).get(FitbitAuthenticationViewModel.class);

        // Boolean streams act only on true. Null and false are ignored, so emitting false does not
        // hide an error that is already shown.
        fitbitAuthenticationViewModel.getUnableToProcessRequestLiveData().observe(this, (unableToProcessRequest) -> {
            if (null != unableToProcessRequest && unableToProcessRequest) {
                showErrorMessage("Unable to process request");
            }
        });

        fitbitAuthenticationViewModel.getUnexpectedErrorLiveData().observe(this, (errorMessage) -> {
            // The emitted message text is shown as it is.
            if (null != errorMessage) {
                showErrorMessage(errorMessage);
            }
        });

        fitbitAuthenticationViewModel.getInternetNotAvailableLiveData().observe(this, (internetNotAvailable) -> {
            if (null != internetNotAvailable && internetNotAvailable) {
                showErrorMessage(getString(R.string.no_internet_connection));
            }
        });

        // Forwarding observers pass each non-null value to their static listener. Nothing on these
        // paths calls enableControls or hideLoader, so the controls stay disabled and the loader
        // stays shown.
        fitbitAuthenticationViewModel.getDeviceAlreadyInUseLiveData().observe(this, (userData) -> {
            if (null != userData) {
                deviceAlreadyInUseListener.onDeviceAlreadyInUse(userData);
            }
        });

        fitbitAuthenticationViewModel.getDeviceCannotBeUsedWithTheEmailLiveData().observe(this, (tripletData) -> {
            if (null != tripletData) {
                deviceCannotBeUsedWithEmailListener.onDeviceCannotBeUsedWithEmail(tripletData);
            }
        });

        fitbitAuthenticationViewModel.getEmailAlreadyRegisteredLiveData().observe(this, (registeredDetails) -> {
            if (null != registeredDetails) {
                emailAlreadyRegisteredListener.onEmailAlreadyRegistered(registeredDetails);
            }
        });

        fitbitAuthenticationViewModel.getRegistrationSuccessfulLiveData().observe(this, (genTokenResp) -> {
            if (null != genTokenResp) {
                FitbitAuthenticationFragment.registrationSuccessListener.onSuccessfulRegistration(genTokenResp);
            }
        });
    }

    private void handleArguments() {
        Bundle arguments = getArguments();
        if (null != arguments) {
            // Reads the Parcelable stored under "user_data". The caller must have put it under
            // exactly this key, or userData stays null.
            userData = arguments.getParcelable("user_data");
        }
    }

    private void startFitbitAuth() {
        // Reset on every tap, before FitbitAuth is created, so a reauth flag left by an earlier
        // attempt does not carry into this one.
        DataStoreManager.setReauth(false);
        FitbitAuth myFitbitAuth = new FitbitAuth(getActivity());
        myFitbitAuth.start();
    }

    @Override
    public void onSuccessfulAuthentication(@NonNull String url) {
        // Takes the "code" query parameter from the redirect. For example, a URL ending in
        // ?code=abc123&state=x yields "abc123".
        String code = Uri.parse(url).getQueryParameter("code");
        // A URL without a code, such as one that carries only an error parameter, shows the
        // generic error and leaves the controls enabled.
        if (null == code) {
            showErrorMessage("Unable to process request");
            return;
        }
        // The controls are locked and the loader shown before the request is handed off. They stay
        // that way until an error observer calls showErrorMessage.
        disableControls();
        proceedFabp.showLoader();
        fitbitAuthenticationViewModel.handleAuthenticationToken(code, userData);
    }

    /**
     * Shared by every error path. Besides showing the text, it hides the loader and re-enables
     * back and proceed so the user can retry.
     */
    private void showErrorMessage(@Nonnull String errorMessage) {
        errorTv.setText(errorMessage);
        errorTv.setVisibility(View.VISIBLE);

        proceedFabp.hideLoader();
        enableControls();
    }

    private void hideErrorMessage() {
        errorTv.setVisibility(View.GONE);
    }

    private void enableControls() {
        backIv.setEnabled(true);
        proceedFabp.setEnabled(true);
    }

    private void disableControls() {
        backIv.setEnabled(false);
        proceedFabp.setEnabled(false);
    }

}
