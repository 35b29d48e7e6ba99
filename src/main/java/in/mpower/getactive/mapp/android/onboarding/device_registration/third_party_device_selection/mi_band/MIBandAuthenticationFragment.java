/*
 * Runs the Google Fit authorization step of Mi Band registration. The proceed button clears any
 * error and disables the controls. It then revokes an existing Fit grant if there is one and asks
 * for Fit read access again. When onGFitPermissionResult is called with success, a Google sign-in
 * asking for the email starts. Its result comes through googleSignInResult, and the account email
 * goes to the view model's performAction together with the user data from the arguments. View
 * model outcomes become on-screen error states or calls to the static listeners, which getInstance
 * sets, or onCreate sets from the host's DeviceRegistrationViewModel.
 */
package in.mpower.getactive.mapp.android.onboarding.device_registration.third_party_device_selection.mi_band;

import android.app.Activity;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.FitnessOptions;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.tasks.Task;

import in.mpower.getactive.mapp.android.common.auth.GenTokenResp;
import in.mpower.getactive.mapp.android.common.utils.Triplet;
import in.mpower.getactive.mapp.android.common.views.FloatingActionButtonWithProgressBar;
import in.mpower.getactive.mapp.android.onboarding.R;
import in.mpower.getactive.mapp.android.onboarding.device_registration.DeviceRegistrationViewModel;
import in.mpower.getactive.mapp.android.onboarding.device_registration.data.DeviceDetails;
import in.mpower.getactive.mapp.android.onboarding.device_registration.listeners.DeviceAlreadyInUseListener;
import in.mpower.getactive.mapp.android.onboarding.device_registration.listeners.DeviceCannotBeUsedWithEmailListener;
import in.mpower.getactive.mapp.android.onboarding.device_registration.listeners.EmailAlreadyRegisteredListener;
import in.mpower.getactive.mapp.android.onboarding.device_registration.listeners.GoogleSignInListener;
import in.mpower.getactive.mapp.android.onboarding.device_registration.listeners.RegistrationSuccessListener;
import in.mpower.getactive.mapp.android.onboarding.on_boarding.account_selection.GFitPermissionListener;
import in.mpower.getactive.mapp.android.onboarding.registration.data.UserData;
import in.mpower.getactive.mapp.android.onboarding.util.Constants;

import javax.annotation.Nonnull;

/**
 * Also acts as the target of the permission and sign-in results, so the flow can only move forward
 * when those two callbacks are invoked on this instance.
 */
public class MIBandAuthenticationFragment extends Fragment implements GFitPermissionListener, GoogleSignInListener {

    /**
     * Static, so every instance shares one set, and each getInstance call replaces all four for
     * any fragment already created.
     */
    private static RegistrationSuccessListener registrationSuccessListener;
    private static EmailAlreadyRegisteredListener emailAlreadyRegisteredListener;
    private static DeviceAlreadyInUseListener deviceAlreadyInUseListener;
    private static DeviceCannotBeUsedWithEmailListener deviceCannotBeUsedWithEmailListener;
    /**
     * Scoped to this fragment, so its LiveData values and the registration it starts belong to
     * this fragment's lifetime.
     */
    private MIBandAuthenticationViewModel miBandAuthenticationViewModel;

    private ImageView backIv;
    /**
     * Read from the "user_data" argument; stays null when the fragment has no arguments bundle.
     */
    private UserData userData;
    private TextView errorTv;

    private ImageView miBandAuthenticationIv;
    private TextView authenticationMessageTv;
    private FloatingActionButtonWithProgressBar proceedFabp;

    /**
     * All four listeners must be assigned before the fragment's onCreate runs, because the
     * observers call them without a null check.
     */
    public static MIBandAuthenticationFragment getInstance(@NonNull RegistrationSuccessListener registrationSuccessListener, @Nonnull EmailAlreadyRegisteredListener emailAlreadyRegisteredListener, @Nonnull DeviceAlreadyInUseListener deviceAlreadyInUseListener, @Nonnull DeviceCannotBeUsedWithEmailListener deviceCannotBeUsedWithEmailListener) {
        MIBandAuthenticationFragment.registrationSuccessListener = registrationSuccessListener;
        MIBandAuthenticationFragment.emailAlreadyRegisteredListener = emailAlreadyRegisteredListener;
        MIBandAuthenticationFragment.deviceAlreadyInUseListener = deviceAlreadyInUseListener;
        MIBandAuthenticationFragment.deviceCannotBeUsedWithEmailListener = deviceCannotBeUsedWithEmailListener;
        return new MIBandAuthenticationFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Checking one listener is enough because getInstance always assigns all four together.
        if (null == registrationSuccessListener) {
            // Recreated after process death: getInstance sets the host's view model as every listener.
            DeviceRegistrationViewModel host = ViewModelProviders.of(getActivity()).get(DeviceRegistrationViewModel.class);
            getInstance(host, host, host, host);
        }
        // Observers are registered once per fragment, so a recreated view gets no held result again.
        initializeViewModel();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // LiveData delivers only once this fragment is started, after onCreateView has returned,
        // so the views are assigned before any observer touches them.
        View rootView = inflater.inflate(R.layout.layout_miband_authentication, null, false);

        // Runs on every view creation, so userData is re-read from the arguments whenever the view
        // is rebuilt.
        handleArguments();

        initializeViews(rootView);

        return rootView;
    }

    private void initializeViews(@NonNull View rootView) {
        backIv = rootView.findViewById(R.id.back_iv);
        // Disabled while a request is in flight, so the user cannot leave mid-authorization.
        backIv.setOnClickListener((View v) -> getActivity().onBackPressed());

        errorTv = rootView.findViewById(R.id.error_tv);

        authenticationMessageTv = rootView.findViewById(R.id.mi_band_authentication_message_tv);
        miBandAuthenticationIv = rootView.findViewById(R.id.mi_band_iv);
        proceedFabp = rootView.findViewById(R.id.proceed_fabp);
        // Messages are restored and controls disabled before the request, so repeated taps cannot
        // start a second revoke or request. Only showErrorMessage or showPermissionNotGrantedError
        // enable the controls again.
        proceedFabp.setOnClickListener((View v) -> {
            hidePermissionNotGrantedError();
            hideErrorMessage();
            disableControls();
            revokePermissionIfGrantedAndAskPermissionAgain();
        });
    }

    private void initializeViewModel() {
        miBandAuthenticationViewModel = ViewModelProviders.of(this).get(MIBandAuthenticationViewModel.class);
        // A null or false value is ignored; only true shows the generic message.
        miBandAuthenticationViewModel.getUnableToProcessRequestLiveData().observe(this, isUnableToProcessRequest -> {
            if (isUnableToProcessRequest != null && isUnableToProcessRequest) {
                showErrorMessage("Unable to process request");
            }
        });
        miBandAuthenticationViewModel.getUnexpectedErrorLiveData().observe(this, errorMessage -> {
            if (errorMessage != null) {
                showErrorMessage(errorMessage);
            }
        });
        miBandAuthenticationViewModel.getInternetNotAvailableLiveData().observe(this, isInternetNotAvailable -> {
            if (isInternetNotAvailable != null && isInternetNotAvailable) {
                showErrorMessage(getString(R.string.no_internet_connection));
            }
        });
        // This and the next three outcomes go to the host listeners with no view change, so the
        // controls stay disabled.
        miBandAuthenticationViewModel.getDeviceAlreadyInUseLiveData().observe(this, (UserData message) -> {
            if (message != null) {
                deviceAlreadyInUseListener.onDeviceAlreadyInUse(message);
            }
        });
        miBandAuthenticationViewModel.getDeviceCannotBeUsedWithTheEmailLiveData().observe(this, (Triplet<UserData, DeviceDetails, String> triplet) -> {
            if (triplet != null) {
                deviceCannotBeUsedWithEmailListener.onDeviceCannotBeUsedWithEmail(triplet);
            }
        });
        miBandAuthenticationViewModel.getEmailAlreadyRegisteredLiveData().observe(this, (Pair<UserData, DeviceDetails> message) -> {
            if (message != null) {
                emailAlreadyRegisteredListener.onEmailAlreadyRegistered(message);
            }
        });
        miBandAuthenticationViewModel.getRegistrationSuccessfulLiveData().observe(this, (GenTokenResp genTokenResp) -> {
            if (genTokenResp != null) {
                registrationSuccessListener.onSuccessfulRegistration(genTokenResp);
            }
        });
        // Any non-null value, true or false, is treated as a failed permission and restores the
        // controls.
        miBandAuthenticationViewModel.getInvalidSourceLiveData().observe(this, (Boolean b) -> {
            if(b != null) {
                showPermissionNotGrantedError();
                enableControls();
            }
        });
    }

    private void handleArguments() {
        Bundle arguments = getArguments();
        if (arguments != null) {
            userData = arguments.getParcelable("user_data");
        }
    }

    /**
     * Also hides the loader and re-enables the controls, so the user can retry with the proceed
     * button.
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

    /**
     * Swaps in the disconnected image and message, which hidePermissionNotGrantedError reverts on
     * the next proceed tap.
     */
    private void showPermissionNotGrantedError() {
        miBandAuthenticationIv.setImageResource(R.drawable.ic_mi_band_disconnected);
        authenticationMessageTv.setText(getString(R.string.mi_band_not_connected_message));
        proceedFabp.hideLoader();
        enableControls();
    }

    private void hidePermissionNotGrantedError() {
        miBandAuthenticationIv.setImageResource(R.drawable.ic_mi_band_connected);
        authenticationMessageTv.setText(getString(R.string.mi_band_authentication_message));
    }

    @Override
    public void onGFitPermissionResult(int requestCode, int resultCode) {
        // Only RESULT_OK continues. Every other result code shows the disconnected state and
        // re-enables the controls.
        if (Activity.RESULT_OK == resultCode) {
            // The sign-in asks only for the email, which later becomes the client token in
            // performAction.
            GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder()
                    .requestEmail()
                    .build();
            GoogleSignInClient signInClient = GoogleSignIn.getClient(getContext(), signInOptions);
            Intent intent = signInClient.getSignInIntent();
            // Started from the fragment with request code 1; the outcome is handled in
            // googleSignInResult.
            startActivityForResult(intent, 1);
        } else {
            showPermissionNotGrantedError();
        }
    }

    @Override
    public void googleSignInResult(int requestCode, int resultCode, @NonNull Intent data) {
        // The data intent is only parsed when the result is RESULT_OK.
        if (Activity.RESULT_OK == resultCode) {
            handleSignInResult(data);
        } else {
            showPermissionNotGrantedError();
        }
    }

    /**
     * Revoking first makes the user grant the Fit scopes again rather than reusing an earlier
     * grant.
     */
    private void revokePermissionIfGrantedAndAskPermissionAgain() {
        Context context = getContext();
        GoogleSignInAccount signInAccount = GoogleSignIn.getLastSignedInAccount(context);
        // The check uses the same five data types that are requested later, so a grant missing any
        // one of them goes straight to the request.
        if (GoogleSignIn.hasPermissions(signInAccount, getFitnessOptions())) {
            GoogleSignInOptions signInOptions =
                    new GoogleSignInOptions.Builder()
                            .addExtension(getFitnessOptions())
                            .build();
            GoogleSignInClient signInClient = GoogleSignIn.getClient(context, signInOptions);
            signInClient
                    .revokeAccess()
                    .addOnCompleteListener(task -> {
                        // The account captured before revocation is still used here to disable Fit
                        // for it.
                        Fitness.getConfigClient(context, signInAccount).disableFit()
                                .addOnCompleteListener(t -> {
                                    // Runs whenever both tasks complete, whether they succeeded or
                                    // not, since neither listener checks its task.
                                    askForGFitPermission();
                                });
                    });
        } else {
            askForGFitPermission();
        }
    }

    /**
     * The request goes through the host activity with
     * Constants.GOOGLE_FIT_PERMISSION_REQUEST_CODE, so the result arrives at the activity rather
     * than this fragment.
     */
    private void askForGFitPermission() {
        GoogleSignIn.requestPermissions(
                getActivity(),
                Constants.GOOGLE_FIT_PERMISSION_REQUEST_CODE,
                GoogleSignIn.getLastSignedInAccount(getContext()),
                getFitnessOptions());
    }

    /**
     * Built fresh on each call, with read-only access to step counts, activity segments and
     * calories expended.
     */
    private FitnessOptions getFitnessOptions() {
        return FitnessOptions.builder()
                .addDataType(DataType.TYPE_STEP_COUNT_DELTA, FitnessOptions.ACCESS_READ)
                .addDataType(DataType.AGGREGATE_STEP_COUNT_DELTA, FitnessOptions.ACCESS_READ)
                .addDataType(DataType.TYPE_STEP_COUNT_CUMULATIVE, FitnessOptions.ACCESS_READ)
                .addDataType(DataType.TYPE_ACTIVITY_SEGMENT, FitnessOptions.ACCESS_READ)
                .addDataType(DataType.TYPE_CALORIES_EXPENDED, FitnessOptions.ACCESS_READ)
                .build();
    }

    /**
     * getResult throws ApiException when sign-in failed, which shows the disconnected state
     * instead of registering.
     */
    private void handleSignInResult(@NonNull Intent data) {
        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
        try {
            GoogleSignInAccount googleSignInAccount = task.getResult(ApiException.class);
            // The account email is passed as the clientToken argument.
            miBandAuthenticationViewModel.performAction(userData, googleSignInAccount.getEmail());
        } catch (ApiException e) {
            showPermissionNotGrantedError();
        }
    }
}
