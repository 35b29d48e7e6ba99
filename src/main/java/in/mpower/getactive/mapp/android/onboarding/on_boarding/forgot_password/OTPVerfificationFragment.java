/*
 * Shows a six-box screen for entering a one-time code, used both to finish sign-up and to continue
 * a password reset. onCreate reads the arguments and builds the view model from them before
 * onCreateView binds the views. That order matters, because binding reads the email from the view
 * model. A text watcher on each box moves focus forward when a digit is typed and back when it is
 * deleted, and it recomputes whether Proceed may be pressed. Proceed sends the joined code to the
 * view model. Its LiveData outcomes are routed to the static listeners set by getInstance, to the
 * error display, to the resend state or to home navigation.
 */
package in.mpower.getactive.mapp.android.onboarding.on_boarding.forgot_password;

import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import in.mpower.getactive.mapp.android.common.analytics.api.AnalyticApi;
import in.mpower.getactive.mapp.android.common.analytics.models.UserAppAction;
import in.mpower.getactive.mapp.android.common.auth.AuthManager;
import in.mpower.getactive.mapp.android.common.profile.ProfileDataManager;
import in.mpower.getactive.mapp.android.common.utils.CrashlyticsUtil;
import in.mpower.getactive.mapp.android.common.utils.communication.CommunicationHandler;
import in.mpower.getactive.mapp.android.common.utils.json.JSONAdapter;
import in.mpower.getactive.mapp.android.common.views.FloatingActionButtonWithProgressBar;
import in.mpower.getactive.mapp.android.onboarding.R;
import in.mpower.getactive.mapp.android.onboarding.on_boarding.dataModel.OTPInputData;
import in.mpower.getactive.mapp.android.onboarding.on_boarding.dataModel.RPData;
import in.mpower.getactive.mapp.android.onboarding.on_boarding.sign_in.ForgotPasswordScreenDisplayActionListener;
import in.mpower.getactive.mapp.android.onboarding.on_boarding.sign_up.SignUpActionListener;
import in.mpower.getactive.mapp.android.onboarding.repository.OnboardingRepository;

import javax.annotation.Nonnull;

public class OTPVerfificationFragment extends Fragment {

    private TextView desc_tv, errorTv, emailTv, resendOTPTv;
    private FloatingActionButtonWithProgressBar proceedFabp;
    private OTPVerifyViewModel otpVerifyViewModel;
    /**
     * Sign-up input, parsed from a JSON argument; it is used only when rpData is absent.
     */
    private OTPInputData data;
    /**
     * Password-reset input from a parcelable argument; when present it takes precedence over data.
     */
    private RPData rpData;
    private ImageView backIv;
    private static final String OTP_SENT_TEXT = "One Time Password (OTP) has been sent to";
    /**
     * The non-breaking space keeps "the" and "One" on the same line when the text wraps.
     */
    private static final String OTP_RESENT_TEXT = "We have resent the\u00a0One Time Password (OTP) to";

    /*
    *
    *   -------------------------- Digits Auto Focus Logic Implementation ----------------------------
    * */

    private EditText digit1Et, digit2Et, digit3Et, digit4Et, digit5Et, digit6Et;

    /**
     * Shared by all six boxes. It places the cursor after any existing digit, so a backspace right
     * after focusing deletes that digit.
     */
    View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                ((EditText) v).setSelection(((EditText) v).getText().length());
            }
        }
    };


    /**
     * The first box only moves forward, since there is no earlier box to return to when it is
     * cleared.
     */
    private final TextWatcher firstInputWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Focus is cleared here before it moves, while some later watchers request the next
            // focus first and then clear; both end with one focused box.
            if (!digit1Et.getText().toString().isEmpty()) {
                looseFocus(digit1Et);
                giveFocus(digit2Et);
            }
            checkAndEnableOrDisableProceedButton();
        }
    };

    /**
     * A digit typed here moves focus to box three. Deleting it, which leaves the box empty, sends
     * focus back to box one.
     */
    private final TextWatcher secondInputWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (!digit2Et.getText().toString().isEmpty()) {
                giveFocus(digit3Et);
                looseFocus(digit2Et);
            } else {
                looseFocus(digit2Et);
                giveFocus(digit1Et);
            }
            checkAndEnableOrDisableProceedButton();
        }
    };

    /**
     * Same forward-on-digit and back-on-delete pattern, linking boxes two, three and four.
     */
    private final TextWatcher thirdInputWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (!digit3Et.getText().toString().isEmpty()) {
                giveFocus(digit4Et);
                looseFocus(digit3Et);
            } else {
                looseFocus(digit3Et);
                giveFocus(digit2Et);
            }
            checkAndEnableOrDisableProceedButton();
        }
    };


    /**
     * Links boxes three, four and five in the same way.
     */
    private final TextWatcher forthInputWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (!digit4Et.getText().toString().isEmpty()) {
                looseFocus(digit4Et);
                giveFocus(digit5Et);
            } else {
                looseFocus(digit4Et);
                giveFocus(digit3Et);
            }
            checkAndEnableOrDisableProceedButton();
        }
    };


    /**
     * Links boxes four, five and six in the same way.
     */
    private final TextWatcher fifthInputWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (!digit5Et.getText().toString().isEmpty()) {
                giveFocus(digit6Et);
                looseFocus(digit5Et);
            } else {
                looseFocus(digit5Et);
                giveFocus(digit4Et);
            }
            checkAndEnableOrDisableProceedButton();
        }
    };


    /**
     * The last box has no next box, so a filled sixth digit keeps focus and only clearing it moves
     * focus back to box five.
     */
    private final TextWatcher sixthInputWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Whether filled or cleared, the Proceed state is checked again below.
            if (digit6Et.getText().toString().isEmpty()) {
                looseFocus(digit6Et);
                giveFocus(digit5Et);
            }
            checkAndEnableOrDisableProceedButton();
        }
    };


    /**
     * Static, so every instance shares the listener most recently passed to getInstance.
     */
    static SignUpActionListener signUpActionListener;

    /**
     * Sets only the sign-up listener; any reset listener set earlier stays in place.
     */
    public static OTPVerfificationFragment getInstance(SignUpActionListener signUpActionListener) {
        OTPVerfificationFragment.signUpActionListener = signUpActionListener;
        return new OTPVerfificationFragment();
    }

    /**
     * Password-reset use: a verified OTP leads to the change password screen.
     */
    static ForgotPasswordScreenDisplayActionListener forgotPasswordListener;

    /**
     * Used by the reset flow; sets the reset listener and then the sign-up listener through the
     * one-argument overload.
     */
    public static OTPVerfificationFragment getInstance(SignUpActionListener signUpActionListener,
                                                       ForgotPasswordScreenDisplayActionListener forgotPasswordListener) {
        OTPVerfificationFragment.forgotPasswordListener = forgotPasswordListener;
        return getInstance(signUpActionListener);
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.otp_verify_layout, null, false);
        // Safe to read the view model here because onCreate, which creates it, runs before
        // onCreateView.
        initialiseView(view);
        return view;
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must be read first because initializeViewModel passes data or rpData into the
        // view model.
        handleArguments();
        initializeViewModel();
    }


    void initialiseView(View view) {
        digit1Et = view.findViewById(R.id.pin_digit_1_et);
        digit2Et = view.findViewById(R.id.pin_digit_2_et);
        digit3Et = view.findViewById(R.id.pin_digit_3_et);
        digit4Et = view.findViewById(R.id.pin_digit_4_et);
        digit5Et = view.findViewById(R.id.pin_digit_5_et);
        digit6Et = view.findViewById(R.id.pin_digit_6_et);
        errorTv = view.findViewById(R.id.error_tv);
        proceedFabp = view.findViewById(R.id.proceed_fabp);
        desc_tv = view.findViewById(R.id.descr_tv);
        backIv = view.findViewById(R.id.back_iv);
        emailTv = view.findViewById(R.id.email_tv);
        resendOTPTv = view.findViewById(R.id.resend_otp_tv);

        backIv.setOnClickListener(view1 -> getActivity().onBackPressed());
        resendOTPTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hidden so that a second tap cannot start another resend; the resend observer
                // shows the link again.
                resendOTPTv.setVisibility(View.INVISIBLE);
                otpVerifyViewModel.resendOTP();
            }
        });

        proceedFabp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Inputs stay disabled while the code is checked; showErrorMessage turns them back
                // on if the check fails.
                disableInputs();
                hideErrorMessage();
                otpVerifyViewModel.handleData(getOTPEntered());
            }
        });

        desc_tv.setText(OTP_SENT_TEXT);
        emailTv.setText(otpVerifyViewModel.getEmail());

        digit1Et.addTextChangedListener(firstInputWatcher);
        digit2Et.addTextChangedListener(secondInputWatcher);
        digit3Et.addTextChangedListener(thirdInputWatcher);
        digit4Et.addTextChangedListener(forthInputWatcher);
        digit5Et.addTextChangedListener(fifthInputWatcher);
        digit6Et.addTextChangedListener(sixthInputWatcher);

        digit1Et.setOnFocusChangeListener(onFocusChangeListener);
        digit2Et.setOnFocusChangeListener(onFocusChangeListener);
        digit3Et.setOnFocusChangeListener(onFocusChangeListener);
        digit4Et.setOnFocusChangeListener(onFocusChangeListener);
        digit5Et.setOnFocusChangeListener(onFocusChangeListener);
        digit6Et.setOnFocusChangeListener(onFocusChangeListener);

        // All boxes start empty, so this leaves Proceed disabled and in the background colour.
        checkAndEnableOrDisableProceedButton();
    }


    void initializeViewModel() {
        // Scoped to this fragment, so the same view model is returned after a configuration
        // change.
        otpVerifyViewModel = ViewModelProviders.of(this).get(OTPVerifyViewModel.class);
        if (rpData != null) {
            otpVerifyViewModel.setRPData(rpData);
        } else {
            otpVerifyViewModel.setOTPInputData(data);
        }
        // Each observer uses this fragment as lifecycle owner and ignores null values.
        otpVerifyViewModel.getMoveToChangePasswordLiveData().observe(this, resetData -> {
            if (resetData != null) {
                // Relies on the static reset listener, which only the two-argument getInstance
                // sets.
                forgotPasswordListener.displayChangePasswordScreen(resetData);
            }
        });
        otpVerifyViewModel.getErrorMessage().observe(this, errorMessage -> {
            if (errorMessage != null) {
                showErrorMessage(errorMessage);
            }
        });

        otpVerifyViewModel.getMoveToHomeScreen().observe(this, moveHome -> {
            if (moveHome != null) {
                openHomePage();
            }
        });

        otpVerifyViewModel.getProceedSignUpLiveData().observe(this, signUpData -> {
            if (signUpData != null) {
                // Passes the sign-up data to the static sign-up listener to finish registration.
                signUpActionListener.signUp(signUpData);
            }
        });

        otpVerifyViewModel.getOtpResendLiveData().observe(this, resent -> {
            if (resent != null) {
                // Shows the resend link again and swaps the description to the resent wording.
                resendOTPTv.setVisibility(View.VISIBLE);
                desc_tv.setText(OTP_RESENT_TEXT);
            }
        });
    }


    private void handleArguments() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Both keys are read every time; a flow normally supplies only one of them.
            String jsonStr = bundle.getString("extra_otp_data");
            data = JSONAdapter.toObjectSafe(jsonStr, OTPInputData.class);
            rpData = bundle.getParcelable("extra_rp_data");
        }
    }


    /**
     * Joins the six trimmed boxes in order; for example boxes 4,0,2,9,1,7 give "402917". Proceed
     * is disabled unless all six are non-empty.
     */
    private String getOTPEntered() {
        return String.format("%s%s%s%s%s%s",
                digit1Et.getText().toString().trim(),
                digit2Et.getText().toString().trim(),
                digit3Et.getText().toString().trim(),
                digit4Et.getText().toString().trim(),
                digit5Et.getText().toString().trim(),
                digit6Et.getText().toString().trim()
        );

    }


    /**
     * Restores the screen after a failed check: the error replaces the description, the loader
     * stops and the inputs are re-enabled.
     */
    private void showErrorMessage(@Nonnull String errorMessage) {
        errorTv.setText(errorMessage);
        errorTv.setVisibility(View.VISIBLE);
        desc_tv.setVisibility(View.INVISIBLE);
        proceedFabp.hideLoader();
        enableInputs();
    }

    /**
     * Undoes showErrorMessage's swap so the description is visible while a new check runs.
     */
    private void hideErrorMessage() {
        errorTv.setVisibility(View.GONE);
        desc_tv.setVisibility(View.VISIBLE);
    }


    private void enableInputs() {
        backIv.setEnabled(true);
        digit1Et.setEnabled(true);
        digit2Et.setEnabled(true);
        digit3Et.setEnabled(true);
        digit4Et.setEnabled(true);
        digit5Et.setEnabled(true);
        digit6Et.setEnabled(true);
        proceedFabp.setEnabled(true);
    }

    private void disableInputs() {
        digit6Et.setEnabled(false);
        digit1Et.setEnabled(false);
        digit2Et.setEnabled(false);
        digit3Et.setEnabled(false);
        digit4Et.setEnabled(false);
        digit5Et.setEnabled(false);
        digit6Et.setEnabled(false);
        proceedFabp.setEnabled(false);
    }


    /**
     * Called after every text change and once at bind time. Proceed is enabled and yellow only
     * when all six trimmed boxes hold text; otherwise it is disabled and uses the background
     * colour.
     */
    private void checkAndEnableOrDisableProceedButton() {
        if (!digit1Et.getText().toString().trim().isEmpty()
                && !digit2Et.getText().toString().trim().isEmpty()
                && !digit3Et.getText().toString().trim().isEmpty()
                && !digit4Et.getText().toString().trim().isEmpty()
                && !digit5Et.getText().toString().trim().isEmpty()
                && !digit6Et.getText().toString().trim().isEmpty()) {
            proceedFabp.setEnabled(true);
            proceedFabp.setFloatingActionButtonBackgroundColor(getResources().getColor(R.color.on_boarding_yellow));
        } else {
            proceedFabp.setEnabled(false);
            proceedFabp.setFloatingActionButtonBackgroundColor(getResources().getColor(R.color.background_for_on_boarding_screens));
        }
    }

    private void giveFocus(@NonNull EditText editText) {
        editText.requestFocus();
    }

    private void looseFocus(@NonNull EditText editText) {
        editText.clearFocus();
    }

    /**
     * Tags the crash reports with the logged-in user and publishes an app-launch event, then
     * leaves the wait for profile data to a background thread.
     */
    private void openHomePage() {
        CrashlyticsUtil.addCrashlyticsTag("USER_STATUS", AuthManager.getInstance().getCurrentLoggedInUser());
        AnalyticApi.publishEvent(UserAppAction.APP_LAUNCH, getClass());
        new Thread(() -> {
            // Loops on the background thread until the profile manager reports ready, so the main
            // thread is not blocked.
            while (!ProfileDataManager.getInstance().isReady()) {
                // wait till profile data is ready
            }
            FragmentActivity activity = getActivity();
            // By the time the profile is ready the fragment may be detached; getActivity then
            // returns null and navigation is skipped.
            if (activity == null) {
                return;
            }
            // The app navigates home first, then deletes the onboarding realm data, and only then
            // finishes the hosting activity.
            CommunicationHandler.getInstance().navigate("NAV_HOME", null, activity);
            OnboardingRepository.deleteRunRiotRealmData();
            activity.finish();
        }).start();
    }
}
