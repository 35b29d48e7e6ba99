/*
 * Sign-in screen that collects an email and password and hands them to SignInViewModel, then
 * reacts to the view model's LiveData. Each error LiveData shows text and unlocks the form. The
 * OTP LiveData is consumed once and forwarded to the forgot-password listener. Login success
 * starts a background thread that waits for the profile, then navigates home and finishes the
 * activity. The form is locked while a request is in flight and unlocked only through
 * showErrorMessage.
 */
package in.mpower.getactive.mapp.android.onboarding.on_boarding.sign_in;

import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import in.mpower.getactive.mapp.android.common.analytics.api.AnalyticApi;
import in.mpower.getactive.mapp.android.common.analytics.models.UserAppAction;
import in.mpower.getactive.mapp.android.common.profile.ProfileDataManager;
import in.mpower.getactive.mapp.android.common.utils.communication.CommunicationHandler;
import in.mpower.getactive.mapp.android.common.views.FloatingActionButtonWithProgressBar;
import in.mpower.getactive.mapp.android.onboarding.R;
import in.mpower.getactive.mapp.android.onboarding.on_boarding.dataModel.SignInMessageData;

/**
 * Email and password sign-in. Opened for an already registered email or after a password reset,
 * with that message on top; links lead to forgot password and sign-up. A password that must be
 * reset (607) leads to the OTP screen.
 */
public class SignInFragment extends Fragment {

    /**
     * Static like the other onboarding screens: the latest newInstance call's listeners serve
     * every instance.
     */
    private static SignUpScreenDisplayActionListener signUpScreenDisplayActionListener;
    private static ForgotPasswordScreenDisplayActionListener forgotPasswordScreenDisplayActionListener;

    /**
     * Created in initializeViewModel. The click lambdas read this field when clicked, not when
     * they are built.
     */
    private SignInViewModel viewModel;
    private EditText emailEt;
    private EditText passwordEt;
    private TextView messageTv;
    private TextView errorTv;
    private TextView forgotPasswordTv;
    private TextView signUpTv;
    private FloatingActionButtonWithProgressBar proceedFabp;

    /**
     * Stores both listeners in the static fields before the fragment exists, so the click handlers
     * can reach them later.
     */
    public static SignInFragment newInstance(@NonNull SignUpScreenDisplayActionListener signUpListener,
                                             @NonNull ForgotPasswordScreenDisplayActionListener forgotPasswordListener) {
        SignInFragment.signUpScreenDisplayActionListener = signUpListener;
        SignInFragment.forgotPasswordScreenDisplayActionListener = forgotPasswordListener;
        return new SignInFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_sign_in, container, false);
        // Views come first because handleArguments writes into emailEt and messageTv. Observers go
        // last so they attach to views that already exist.
        initializeViews(view);
        handleArguments();
        initializeViewModel();
        return view;
    }

    private void initializeViews(@NonNull View view) {
        emailEt = view.findViewById(R.id.email_et);
        passwordEt = view.findViewById(R.id.password_et);
        messageTv = view.findViewById(R.id.sign_in_message_tv);
        errorTv = view.findViewById(R.id.error_tv);
        forgotPasswordTv = view.findViewById(R.id.sign_in_forgot_password_tv);
        signUpTv = view.findViewById(R.id.sign_in_sign_up_tv);
        proceedFabp = view.findViewById(R.id.proceed_fabp);

        view.findViewById(R.id.back_iv).setOnClickListener(v -> getActivity().onBackPressed());
        forgotPasswordTv.setOnClickListener(v -> forgotPasswordScreenDisplayActionListener.displayForgotPasswordScreen());
        signUpTv.setOnClickListener(v -> signUpScreenDisplayActionListener.displaySignUpScreen());
        // Locks the form and clears the old error before the request. Only the email is trimmed;
        // the password is sent exactly as typed.
        proceedFabp.setOnClickListener(v -> {
            disableInputs();
            hideErrorMessage();
            viewModel.handleInputData(emailEt.getText().toString().trim(), passwordEt.getText().toString());
        });
    }

    /**
     * "signInData" (SignInMessageData) prefills the email and shows its message.
     */
    private void handleArguments() {
        Bundle bundle = getArguments();
        // With no arguments, or no "signInData" entry, the fields stay empty and the message stays
        // hidden.
        SignInMessageData data = bundle != null ? bundle.getParcelable("signInData") : null;
        if (data != null) {
            emailEt.setText(data.getEmail());
            messageTv.setText(data.getMessage());
            messageTv.setVisibility(View.VISIBLE);
        }
    }

    private void initializeViewModel() {
        viewModel = ViewModelProviders.of(this).get(SignInViewModel.class);
        // Observers are tied to the view's lifecycle, so they stop when the view is destroyed even
        // if the fragment lives on.
        viewModel.getInvalidEmailFormatLiveData().observe(getViewLifecycleOwner(), invalid -> {
            if (invalid != null && invalid) {
                showErrorMessage(getString(R.string.invalid_email_format_message));
            }
        });
        viewModel.getInvalidEmailOrPasswordLiveData().observe(getViewLifecycleOwner(), message -> {
            if (message != null) {
                // An empty message falls back to the generic invalid-credentials string; a
                // non-empty one is shown as given.
                showErrorMessage(message.isEmpty() ? getString(R.string.sign_in_invalid_credentials) : message);
            }
        });
        viewModel.getErrorMessage().observe(getViewLifecycleOwner(), message -> {
            if (message != null) {
                showErrorMessage(message);
            }
        });
        viewModel.getShowOTPScreenLiveData().observe(getViewLifecycleOwner(), rpData -> {
            if (rpData != null) {
                // Cleared before navigating, so an observer attached later does not receive the
                // same reset data again and reopen the OTP screen.
                viewModel.getShowOTPScreenLiveData().setValue(null);
                forgotPasswordScreenDisplayActionListener.displayOTPScreen(rpData);
            }
        });
        viewModel.getLoginSuccessfulLiveData().observe(getViewLifecycleOwner(), success -> {
            if (success != null && success) {
                openHomePage();
            }
        });
    }

    /**
     * Waits off the main thread until the profile has loaded, then opens the home page and closes
     * onboarding.
     */
    private void openHomePage() {
        // The analytics event is sent on the calling thread, before the waiting thread starts.
        AnalyticApi.publishEvent(UserAppAction.APP_LAUNCH, getClass());
        new Thread(() -> {
            // Polls isReady in a loop on this new thread until the profile reports ready.
            while (!ProfileDataManager.getInstance().isReady()) {
                // wait till profile data is ready
            }
            // The fragment may have been detached while this thread waited. In that case nothing
            // is navigated or finished.
            FragmentActivity activity = getActivity();
            if (activity == null) {
                return;
            }
            CommunicationHandler.getInstance().navigate("NAV_HOME", null, activity);
            // Run data is deleted, and the activity is finished, only after navigation home has
            // been requested.
            viewModel.deleteRunRiotData();
            activity.finish();
        }).start();
    }

    /**
     * The single place that ends a request: it stops the button's loader and re-enables every
     * control that disableInputs turned off.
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

    private void enableInputs() {
        emailEt.setEnabled(true);
        passwordEt.setEnabled(true);
        forgotPasswordTv.setEnabled(true);
        signUpTv.setEnabled(true);
        proceedFabp.setEnabled(true);
    }

    /**
     * Turns off all five controls, so the user cannot submit again or leave for another screen
     * while a request is pending.
     */
    private void disableInputs() {
        emailEt.setEnabled(false);
        passwordEt.setEnabled(false);
        forgotPasswordTv.setEnabled(false);
        signUpTv.setEnabled(false);
        proceedFabp.setEnabled(false);
    }
}
