/*
 * Shows the sign-up email screen and forwards the trimmed email to SignUpViewModel when proceed is
 * tapped. newInstance stores both listeners in static fields before the fragment is built.
 * onCreateView then wires the views, and only afterwards the view model. The view model's
 * invalid-email and not-whitelisted results show an error text, hide the button's loader and
 * re-enable the inputs. The inputs stay disabled between the tap and one of those results.
 */
package in.mpower.getactive.mapp.android.onboarding.on_boarding.sign_up;

import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import in.mpower.getactive.mapp.android.common.views.FloatingActionButtonWithProgressBar;
import in.mpower.getactive.mapp.android.onboarding.R;
import in.mpower.getactive.mapp.android.onboarding.on_boarding.ProceedActionListener;

public class SignUpFragment extends Fragment {

    public static final String SIGN_UP_SCREEN = "sign_up";

    private SignUpViewModel signUpViewModel;

    private EditText emailEt;
    private TextView emailAlreadyRegisteredTv;
    private TextView invalidEmailMessageTv;
    private TextView welcomeMessageTv;
    private FloatingActionButtonWithProgressBar proceedFabp;

    private static ProceedActionListener proceedActionListener;
    private static SignUpActionListener signUpActionListener;

    /**
     * Sets the static listeners shared by every instance and returns a new fragment with no
     * arguments.
     */
    public static SignUpFragment newInstance(@NonNull ProceedActionListener proceedActionListener, @NonNull SignUpActionListener signUpActionListener) {
        SignUpFragment.proceedActionListener = proceedActionListener;
        SignUpFragment.signUpActionListener = signUpActionListener;
        return new SignUpFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_sign_up, container, false);
        initializeViews(view);
        // Runs after initializeViews because the observers write to the views found there.
        initializeViewModel();
        return view;
    }

    private void initializeViews(@NonNull View view) {

        emailEt = view.findViewById(R.id.email_et);
        welcomeMessageTv = view.findViewById(R.id.welcome_message_tv);
        invalidEmailMessageTv = view.findViewById(R.id.invalid_email_message_tv);
        proceedFabp = view.findViewById(R.id.proceed_fabp);

        emailAlreadyRegisteredTv = view.findViewById(R.id.already_registered_tv);
        emailAlreadyRegisteredTv.setOnClickListener(v -> onLoginMessageClick());
        // Focus is cleared and inputs are disabled before the request, so the email cannot be
        // edited or proceed tapped again while the request runs.
        proceedFabp.setOnClickListener(v -> {
            emailEt.clearFocus();
            disableInputs();
            onProceedClick();
        });
    }

    private void initializeViewModel() {
        // Scoped to this fragment, so the same view model and its LiveData survive a configuration
        // change.
        signUpViewModel = ViewModelProviders.of(this).get(SignUpViewModel.class);

        // Observing with the view lifecycle removes these observers when the view is destroyed and
        // avoids duplicates when it is recreated. The null check guards the unboxing of the
        // Boolean.
        signUpViewModel.getInvalidEmailLiveData().observe(getViewLifecycleOwner(), invalidEmail -> {
            if (invalidEmail != null && invalidEmail) {
                showInvalidEmailErrorMessage(getString(R.string.invalid_email_format_message));
                stopLoaderAndEnableInputs();
            }
        });

        signUpViewModel.getEmailAlreadyRegisteredLiveData().observe(getViewLifecycleOwner(), emailAddress -> {
        });

        signUpViewModel.getEmailNotWhiteListedLiveData().observe(getViewLifecycleOwner(), message -> {
            if (message != null) {
                showInvalidEmailErrorMessage(message);
                stopLoaderAndEnableInputs();
            }
        });
    }

    private void onLoginMessageClick(){
    }

    private void onProceedClick() {
        disableInputs();
        hideInvalidEmailErrorMessage();
        // Trimmed so that surrounding spaces do not fail the format check in the view model.
        String email = emailEt.getText().toString().trim();

        signUpViewModel.handleInputData(email);
    }

    private void disableInputs() {
        emailEt.setEnabled(false);
        emailAlreadyRegisteredTv.setEnabled(false);
        proceedFabp.setEnabled(false);
    }

    private void enableInputs() {
        emailEt.setEnabled(true);
        emailAlreadyRegisteredTv.setEnabled(true);
        proceedFabp.setEnabled(true);
    }

    /**
     * The error replaces the welcome text in the same place; hideInvalidEmailErrorMessage swaps
     * them back.
     */
    private void showInvalidEmailErrorMessage(@NonNull String invalidEmailErrorMessage) {
        welcomeMessageTv.setVisibility(View.GONE);
        invalidEmailMessageTv.setText(invalidEmailErrorMessage);
        invalidEmailMessageTv.setVisibility(View.VISIBLE);
    }

    private void hideInvalidEmailErrorMessage() {
        welcomeMessageTv.setVisibility(View.VISIBLE);
        invalidEmailMessageTv.setVisibility(View.GONE);
    }

    /**
     * Called when a result ends the request, restoring the state changed on proceed.
     */
    private void stopLoaderAndEnableInputs() {
        proceedFabp.hideLoader();
        enableInputs();
    }

}
