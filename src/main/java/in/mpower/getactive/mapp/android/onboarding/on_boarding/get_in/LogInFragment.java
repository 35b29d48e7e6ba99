/*
 * Shows the screen where the user picks sign-in or sign-up and enters an email, and passes the
 * choice and the email to LoginViewModel. Whenever the model posts an error, it shows the text and
 * re-enables the button. When the model posts OTP input data, it clears that value and hands it to
 * the OTPScreenDisplayListener given to newInstance.
 */
package in.mpower.getactive.mapp.android.onboarding.on_boarding.get_in;

import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import in.mpower.getactive.mapp.android.common.views.FloatingActionButtonWithProgressBar;
import in.mpower.getactive.mapp.android.onboarding.R;
import in.mpower.getactive.mapp.android.onboarding.custom_views.RegistrationEditText;
import in.mpower.getactive.mapp.android.onboarding.on_boarding.dataModel.GET_IN_CONTEXT;
import in.mpower.getactive.mapp.android.onboarding.on_boarding.sign_up.SignUpActionListener;

import javax.annotation.Nonnull;

public class LogInFragment extends Fragment {
    /**
     * Static, so every instance uses the listeners from the most recent newInstance call.
     */
    private static OTPScreenDisplayListener otpScreenDisplayListener;
    private static SignUpActionListener signUpActionListener;
    private LoginViewModel viewModel;
    private ConstraintLayout signInContainer,signUpContainer,descContainer;
    private View signInSelectionView,signUpSelectionView;
    private RegistrationEditText emailTv;
    private TextView errorTv;
     /**
      * Disabled on each confirm press and enabled again only through showErrorMessage.
      */
     FloatingActionButtonWithProgressBar buttonWithProgressBar;

    public LogInFragment() {}

    public static LogInFragment newInstance(@NonNull OTPScreenDisplayListener listener,@NonNull SignUpActionListener actionListener){
        otpScreenDisplayListener=listener;
        signUpActionListener=actionListener;
        return new LogInFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.signup_signin_fragment_layout, container, false);
        // Views are bound before the model is created; the click listeners read viewModel only
        // when clicked, and by then it is set.
        initializeViews(rootView);
        initializeViewModel();
        return rootView;
    }

    private void initializeViewModel() {
        // Scoped to this fragment, so the model and its chosen context survive a view recreation
        // for as long as the fragment lives.
        viewModel = ViewModelProviders.of(this).get(LoginViewModel.class);
        // Observers are tied to the view lifecycle, so they stop when the view is destroyed and
        // are added again on the next onCreateView.
        viewModel.getErrorMessageLiveData().observe(getViewLifecycleOwner(), errorMessage -> {
            if (errorMessage != null) {
                showErrorMessage(errorMessage);
            }
        });
        viewModel.getMoveToOTPScreenLiveData().observe(getViewLifecycleOwner(),otpInputData -> {
            if (otpInputData != null) {
                // LiveData replays its latest value to each new observer, so clearing it first
                // keeps a recreated view from opening the OTP screen a second time. The null set
                // here is then ignored by the check above.
                viewModel.getMoveToOTPScreenLiveData().setValue(null);
                otpScreenDisplayListener.showOTPScreen(otpInputData);
            }
        });
    }

    private void initializeViews(View view) {
        signInContainer=view.findViewById(R.id.sign_in_container);
        signUpContainer=view.findViewById(R.id.sign_up_container);
        signInSelectionView=view.findViewById(R.id.sign_in_selection_view);
        signUpSelectionView=view.findViewById(R.id.sign_up_selection_view);
        buttonWithProgressBar=view.findViewById(R.id.proceed_fabp);
        emailTv=view.findViewById(R.id.email_et);
        errorTv=view.findViewById(R.id.error_tv);
        descContainer=view.findViewById(R.id.desc_container);

        signInContainer.setOnClickListener(v -> didSelect(GET_IN_CONTEXT.SIGN_IN));
        signUpContainer.setOnClickListener(v -> didSelect(GET_IN_CONTEXT.SIGN_UP));

        buttonWithProgressBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button stays disabled until an error is shown, and a move to the OTP screen
                // does not re-enable it.
                disableInputs();
                hideErrorMessage();
                viewModel.didPressConfirm(emailTv.getText().toString());
            }
        });
    }

    private void didSelect(GET_IN_CONTEXT getINContext) {
        // The selected option is drawn at full opacity and the other at half; for example,
        // choosing SIGN_UP gives sign-in 0.5 and sign-up 1.0.
        signInContainer.setAlpha((getINContext==GET_IN_CONTEXT.SIGN_IN)?1.0f:0.5f);
        signUpContainer.setAlpha((getINContext==GET_IN_CONTEXT.SIGN_UP)?1.0f:0.5f);
        signInSelectionView.setBackgroundResource((getINContext==GET_IN_CONTEXT.SIGN_IN)?
                R.drawable.radio_flat_selected:R.drawable.radio_flat_regular);
        signUpSelectionView.setBackgroundResource((getINContext==GET_IN_CONTEXT.SIGN_UP)?
                R.drawable.radio_flat_selected:R.drawable.radio_flat_regular);
        // Until a container is tapped, the model keeps its own default context.
        viewModel.didChangeContext(getINContext);
    }

    private void showErrorMessage(@Nonnull String errorMessage) {
        errorTv.setText(errorMessage);
        errorTv.setVisibility(View.VISIBLE);
        // INVISIBLE rather than GONE keeps the description's space in the layout while the error
        // shows, and hideErrorMessage reverses both views.
        descContainer.setVisibility(View.INVISIBLE);
        buttonWithProgressBar.hideLoader();
        enableInputs();
    }
    private void hideErrorMessage(){
        errorTv.setVisibility(View.GONE);
        descContainer.setVisibility(View.VISIBLE);
    }
    private void enableInputs(){
        buttonWithProgressBar.setEnabled(true);
    }
    private void disableInputs(){
        buttonWithProgressBar.setEnabled(false);
    }
}
