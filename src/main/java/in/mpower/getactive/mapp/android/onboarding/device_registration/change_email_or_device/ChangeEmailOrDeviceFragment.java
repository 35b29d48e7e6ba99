/*
 * Shows a screen where the user types a different email to retry registering a device, or goes
 * back to pick another device. Data travels through the fragment arguments: getInstance stores
 * UserData as a Parcelable and DeviceDetails as Gson JSON, and onCreate reads them back along with
 * an optional reason string. The proceed button sends the email to ChangeEmailOrDeviceViewModel.
 * Its LiveData results, observed from onCreate, either show an error, re-enable input, or go to
 * one of the two listeners. The listeners are plain fields, so when they are absent onCreate takes
 * both from the activity's DeviceRegistrationViewModel.
 */
package in.mpower.getactive.mapp.android.onboarding.device_registration.change_email_or_device;

import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;

import in.mpower.getactive.mapp.android.common.utils.Triplet;
import in.mpower.getactive.mapp.android.common.views.FloatingActionButtonWithProgressBar;
import in.mpower.getactive.mapp.android.onboarding.R;
import in.mpower.getactive.mapp.android.onboarding.device_registration.DeviceRegistrationViewModel;
import in.mpower.getactive.mapp.android.onboarding.device_registration.data.DeviceDetails;
import in.mpower.getactive.mapp.android.onboarding.device_registration.listeners.DeviceAlreadyInUseListener;
import in.mpower.getactive.mapp.android.onboarding.device_registration.listeners.RegistrationSuccessListener;
import in.mpower.getactive.mapp.android.onboarding.registration.data.UserData;

import javax.annotation.Nonnull;

/**
 * Lets the user retry registration with another email or go back and pick another device. getInstance
 * puts its data in the arguments and its listeners, always the host's DeviceRegistrationViewModel,
 * in the new fragment; a fragment the system recreates takes that view model again in onCreate.
 */
public class ChangeEmailOrDeviceFragment extends Fragment {
    /**
     * Shared by every error path: showErrorMessage fills and shows it, and each tap on proceed
     * hides it before the new request.
     */
    private TextView errorTv;
    private EditText emailEt;
    private FloatingActionButtonWithProgressBar proceedFabp;
    private TextView chooseAnotherDeviceTv;
    private ChangeEmailOrDeviceViewModel changeEmailOrDeviceViewModel;
    /**
     * These three are read from the arguments in onCreate, so they survive recreation; the reason
     * is null when the Pair overload of getInstance was used.
     */
    private UserData userData;
    private DeviceDetails deviceDetails;
    private String reasonWhyDeviceCannotBeUsedWithTheEmail;
    /**
     * Set by getInstance, or in onCreate from the host view model when a recreated fragment has
     * none.
     */
    private RegistrationSuccessListener registrationSuccessListener;
    private DeviceAlreadyInUseListener deviceAlreadyInUseListener;

    /**
     * The framework needs this public no-argument constructor to recreate the fragment. A
     * recreated instance reads its data from the arguments.
     */
    public ChangeEmailOrDeviceFragment() {

    }

    /**
     * Used when the email is already registered. No reason goes in the arguments, so none is shown
     * when the view is built.
     */
    public static ChangeEmailOrDeviceFragment getInstance(@NonNull Pair<UserData, DeviceDetails> userDataDeviceDetailsPair,
                                                       @NonNull RegistrationSuccessListener registrationSuccessListener,
                                                       @Nonnull DeviceAlreadyInUseListener deviceAlreadyInUseListener) {
        // Listeners are fields rather than arguments, so they live only on this instance and are
        // lost if the system recreates it.
        ChangeEmailOrDeviceFragment fragment = new ChangeEmailOrDeviceFragment();
        fragment.initializeListeners(registrationSuccessListener, deviceAlreadyInUseListener);
        fragment.handleDataWhenEmailIsAlreadyRegistered(userDataDeviceDetailsPair);
        return fragment;
    }

    /**
     * Used when the device cannot be used with the email; the triplet's third value is the reason,
     * stored in the arguments and shown as soon as the view is built.
     */
    public static ChangeEmailOrDeviceFragment getInstance(@NonNull Triplet<UserData, DeviceDetails, String> userDataDeviceDetailsPair,
                                                       @NonNull RegistrationSuccessListener registrationSuccessListener,
                                                       @Nonnull DeviceAlreadyInUseListener deviceAlreadyInUseListener) {
        ChangeEmailOrDeviceFragment fragment = new ChangeEmailOrDeviceFragment();
        fragment.initializeListeners(registrationSuccessListener, deviceAlreadyInUseListener);
        fragment.handleDataWhenDeviceCannotBeUsedWithEmail(userDataDeviceDetailsPair);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only registrationSuccessListener is checked, because initializeListeners always sets
        // both listeners together.
        if (null == registrationSuccessListener) {
            // Activity scope returns the same DeviceRegistrationViewModel the host uses, and it is
            // passed as both listeners, so it implements both interfaces.
            DeviceRegistrationViewModel host = ViewModelProviders.of(getActivity()).get(DeviceRegistrationViewModel.class);
            initializeListeners(host, host);
        }
        // Precondition: arguments are set, which both getInstance overloads do before returning.
        userData = getArguments().getParcelable("user_data");
        // Rebuilds DeviceDetails from the JSON written by the handleData methods, giving a fresh
        // object rather than the instance passed to getInstance.
        deviceDetails = new Gson().fromJson(getArguments().getString("device_details"), DeviceDetails.class);
        // Null for the Pair overload, which never writes this key.
        reasonWhyDeviceCannotBeUsedWithTheEmail = getArguments().getString("reason");
        // Observers are registered once per fragment and deliver only once the view exists.
        initializeViewModel();
    }

    @Override
    public @Nullable
    View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Both getInstance overloads use this one layout; only whether a reason is shown at start
        // differs.
        View view = inflater.inflate(R.layout.layout_email_already_in_use, null, false);
        initializeViews(view);
        return view;
    }

    private void initializeViews(@NonNull View view) {
        errorTv = view.findViewById(R.id.error_tv);
        emailEt = view.findViewById(R.id.email_et);
        proceedFabp = view.findViewById(R.id.proceed_fabp);
        chooseAnotherDeviceTv = view.findViewById(R.id.choose_another_device_tv);
        // Inputs are disabled before the request so a second tap cannot start another; error
        // results and the email-already-registered result re-enable them, while success and
        // device-in-use hand off without doing so.
        proceedFabp.setOnClickListener(clickedView -> {
            disableInputs();
            hideErrorMessage();
            // The email is sent trimmed. userData and deviceDetails are the values getInstance put
            // in the arguments.
            changeEmailOrDeviceViewModel.handleEmailInput(emailEt.getText().toString().trim(), userData, deviceDetails);
        });
        // Returns to device choice with only the user data, dropping the current device details.
        chooseAnotherDeviceTv.setOnClickListener(clickedView -> {
            deviceAlreadyInUseListener.onDeviceAlreadyInUse(userData);
        });
        // Must run after the views are found, because showErrorMessage writes to errorTv and
        // proceedFabp.
        checkAndShowUserWhyDeviceCannotBeUsedWithEmail();
    }

    private void initializeViewModel() {
        // Fragment-scoped, so the view model and the results it holds last across configuration
        // changes of this fragment.
        changeEmailOrDeviceViewModel = ViewModelProviders.of(this).get(ChangeEmailOrDeviceViewModel.class);
        changeEmailOrDeviceViewModel.getInvalidEmailLiveData().observe(this, invalidEmail -> {
            if (invalidEmail != null && invalidEmail) {
                showErrorMessage(getString(R.string.invalid_email_format_message));
            }
        });
        changeEmailOrDeviceViewModel.getUnableToProcessRequestLiveData().observe(this, unableToProcessRequest -> {
            if (unableToProcessRequest != null && unableToProcessRequest) {
                showErrorMessage("Unable to process request");
            }
        });
        changeEmailOrDeviceViewModel.getUnexpectedErrorLiveData().observe(this, errorMessage -> {
            if (errorMessage != null) {
                showErrorMessage(errorMessage);
            }
        });
        changeEmailOrDeviceViewModel.getInternetNotAvailableLiveData().observe(this, internetNotAvailable -> {
            if (internetNotAvailable != null && internetNotAvailable) {
                showErrorMessage(getString(R.string.no_internet_connection));
            }
        });
        changeEmailOrDeviceViewModel.getDeviceAlreadyInUseLiveData().observe(this, userDataDevicePair -> {
            if (userDataDevicePair != null) {
                deviceAlreadyInUseListener.onDeviceAlreadyInUse(userDataDevicePair);
            }
        });
        // Unlike on the device selection screen, this result is shown in place as an error instead
        // of opening another screen.
        changeEmailOrDeviceViewModel.getDeviceCannotBeUsedWithTheEmailLiveData().observe(this, userDataDeviceDetailsReasonWhyThumbprintCantBeUsed -> {
            if (userDataDeviceDetailsReasonWhyThumbprintCantBeUsed != null) {
                showErrorMessage(userDataDeviceDetailsReasonWhyThumbprintCantBeUsed.getThird());
            }
        });
        // The new email is also taken: the loader stops and inputs return so the user can try
        // another, with no message shown.
        changeEmailOrDeviceViewModel.getEmailAlreadyRegisteredLiveData().observe(this, userDataDevicePair -> {
            if (userDataDevicePair != null) {
                enableInputs();
                proceedFabp.hideLoader();
            }
        });
        // The token response is handed unchanged to the listener.
        changeEmailOrDeviceViewModel.getRegistrationSuccessfulLiveData().observe(this, genTokenResp -> {
            if (genTokenResp != null) {
                registrationSuccessListener.onSuccessfulRegistration(genTokenResp);
            }
        });
    }

    /**
     * Also ends a pending request by hiding the loader and re-enabling inputs, so error observers
     * need no extra cleanup.
     */
    private void showErrorMessage(@NonNull String errorMessage) {
        errorTv.setText(errorMessage);
        errorTv.setVisibility(View.VISIBLE);
        proceedFabp.hideLoader();
        enableInputs();
    }

    private void hideErrorMessage() {
        errorTv.setVisibility(View.GONE);
    }

    /**
     * errorTv is toggled along with the real inputs.
     */
    private void enableInputs() {
        errorTv.setEnabled(true);
        emailEt.setEnabled(true);
        proceedFabp.setEnabled(true);
        chooseAnotherDeviceTv.setEnabled(true);
    }

    private void disableInputs() {
        errorTv.setEnabled(false);
        emailEt.setEnabled(false);
        proceedFabp.setEnabled(false);
        chooseAnotherDeviceTv.setEnabled(false);
    }

    private void initializeListeners(@NonNull RegistrationSuccessListener registrationSuccessListener,
                                     @Nonnull DeviceAlreadyInUseListener deviceAlreadyInUseListener) {
        this.registrationSuccessListener = registrationSuccessListener;
        this.deviceAlreadyInUseListener = deviceAlreadyInUseListener;
    }

    /**
     * DeviceDetails is a plain class, not a Parcelable, so it goes into the Bundle as JSON and
     * onCreate parses it back.
     */
    private void handleDataWhenEmailIsAlreadyRegistered(@NonNull Pair<UserData, DeviceDetails> userDataDeviceDetailsPair) {
        Bundle args = new Bundle();
        args.putParcelable("user_data", userDataDeviceDetailsPair.first);
        args.putString("device_details", new Gson().toJson(userDataDeviceDetailsPair.second));
        setArguments(args);
    }

    /**
     * Same keys as the Pair version plus the reason under "reason", which
     * checkAndShowUserWhyDeviceCannotBeUsedWithEmail reads.
     */
    private void handleDataWhenDeviceCannotBeUsedWithEmail(@NonNull Triplet<UserData, DeviceDetails, String> userDataDeviceDetailsPair) {
        Bundle args = new Bundle();
        args.putParcelable("user_data", userDataDeviceDetailsPair.getFirst());
        args.putString("device_details", new Gson().toJson(userDataDeviceDetailsPair.getSecond()));
        args.putString("reason", userDataDeviceDetailsPair.getThird());
        setArguments(args);
    }

    private void checkAndShowUserWhyDeviceCannotBeUsedWithEmail() {
        // A null or empty reason shows nothing, so the error view keeps its layout state.
        if (reasonWhyDeviceCannotBeUsedWithTheEmail != null && !reasonWhyDeviceCannotBeUsedWithTheEmail.isEmpty()) {
            showErrorMessage(reasonWhyDeviceCannotBeUsedWithTheEmail);
        }
    }
}
