/*
 * Asks for an email address, sends it through ForgotPasswordViewModel and shows a matching error
 * text for each failure LiveData it observes. When the view model supplies OTP data, the fragment
 * hands it to the listener to open the OTP screen. The listener lives in a static field set by
 * getInstance, so every instance uses the one from the latest call. Both proceed and the resend
 * link trim the email and call handleData, and the remaining helpers drive the spinning arc loader
 * and the fade-in of the sent image and text.
 */
package in.mpower.getactive.mapp.android.onboarding.on_boarding.forgot_password;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import in.mpower.getactive.mapp.android.common.views.ArcView;
import in.mpower.getactive.mapp.android.common.views.FloatingActionButtonWithProgressBar;
import in.mpower.getactive.mapp.android.onboarding.R;
import in.mpower.getactive.mapp.android.onboarding.on_boarding.sign_in.ForgotPasswordScreenDisplayActionListener;

public class ForgotPasswordFragment extends Fragment {

  /* Views for the layout */
  private FloatingActionButtonWithProgressBar proceedFabp;
  private ImageView backIv, sentIv;
  private TextView errorTv, checkEmailTv, checkEmailMessageTv, resetLinkTv, forgotPasswordTitleTv,
      sentTv;
  private ArcView resetPasswordArcView;
  private EditText emailEt;

  /**
   * ViewModel of the layout
   */
  private ForgotPasswordViewModel forgotPasswordViewModel;

  /**
   * Animators for the layout elements
   */
  private AnimatorSet sentTextAndImageAnimatorSet;
  private ObjectAnimator arcAnimator;

  /**
   * Static, so a fragment the system recreates with the no-argument constructor still finds the
   * listener from the last getInstance call while the process lives.
   */
  private static ForgotPasswordScreenDisplayActionListener forgotPasswordScreenDisplayActionListener;

  public static ForgotPasswordFragment getInstance(
      final ForgotPasswordScreenDisplayActionListener forgotPasswordScreenDisplayActionListener) {
    ForgotPasswordFragment.forgotPasswordScreenDisplayActionListener =
        forgotPasswordScreenDisplayActionListener;
    return new ForgotPasswordFragment();
  }

  public ForgotPasswordFragment() {
  }

  @Nullable @Override public View onCreateView(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    // The layout is inflated without a parent and not attached; the fragment manager adds the
    // returned view itself.
    View view = inflater.inflate(R.layout.layout_forgot_password, null, false);
    initializeViews(view);
    // Views come first because the observers registered here call showErrorMessage, which uses
    // them.
    initializeViewModel();
    return view;
  }

  @Override public void onDestroy() {
    super.onDestroy();
    // forgotPasswordViewModel is only assigned in onCreateView, which a fragment restored on the
    // back stack (after the phone is turned) never reaches; such a fragment has nothing to clear.
    if (forgotPasswordViewModel != null) {
      forgotPasswordViewModel.clearDisposable();
    }
  }

  /**
   * View initialisations of views
   */
  private void initializeViews(@NonNull View view) {
    backIv = view.findViewById(R.id.back_iv);
    sentIv = view.findViewById(R.id.sent_iv);
    emailEt = view.findViewById(R.id.email_et);
    forgotPasswordTitleTv = view.findViewById(R.id.forgot_password_title_tv);
    errorTv = view.findViewById(R.id.error_tv);
    sentTv = view.findViewById(R.id.sent_tv);
    checkEmailTv = view.findViewById(R.id.check_email_tv);
    checkEmailMessageTv = view.findViewById(R.id.check_email_message_tv);
    resetLinkTv = view.findViewById(R.id.reset_link_tv);
    resetPasswordArcView = view.findViewById(R.id.reset_password_av);
    proceedFabp = view.findViewById(R.id.proceed_fabp);

    /* Add listeners to the views */
    backIv.setOnClickListener(v -> getActivity().onBackPressed());
    // hideErrorMessage also disables the inputs, so the request cannot be repeated while it runs;
    // showErrorMessage enables them again.
    proceedFabp.setOnClickListener(v -> {
      hideErrorMessage();
      forgotPasswordViewModel.handleData(emailEt.getText().toString().trim());
    });

    // Resending restarts the arc spinner and sets the sent image and text to transparent so they
    // can fade in again; unlike proceed, it leaves the inputs enabled and any error shown.
    resetLinkTv.setOnClickListener(v -> {
      startArcAnimation();
      setSentImageAndTextAlphaToZero();
      forgotPasswordViewModel.handleData(emailEt.getText().toString().trim());
    });
  }

  /**
   * Initialize viewmodel of the layout.
   */
  private void initializeViewModel() {
    // Scoped to the fragment, so the view model outlives a recreated view; observing with the
    // view's lifecycle owner removes these observers with the old view, so a new view does not add
    // a second set.
    forgotPasswordViewModel = ViewModelProviders.of(this).get(ForgotPasswordViewModel.class);
    forgotPasswordViewModel.getEmailNotRegisteredLiveData()
        .observe(getViewLifecycleOwner(), isEmailNotRegistered -> {
          // The Boolean may be null, so only an explicit true shows the message; the other Boolean
          // observers below follow the same rule.
          if (isEmailNotRegistered != null && isEmailNotRegistered) {
            showErrorMessage(getString(R.string.forgot_password_submit_not_reg));
          }
        });

    forgotPasswordViewModel.getInvalidEmailLiveData().observe(getViewLifecycleOwner(), isInvalidEmail -> {
      if (isInvalidEmail != null && isInvalidEmail) {
        showErrorMessage(getString(R.string.forgot_password_submit_invalid_email));
      }
    });

    forgotPasswordViewModel.getNoInternetLiveData().observe(getViewLifecycleOwner(), hasNoInternet -> {
      if (hasNoInternet != null && hasNoInternet) {
        showErrorMessage(getString(R.string.forgot_password_submit_no_internet));
      }
    });

    forgotPasswordViewModel.getErrorMessage().observe(getViewLifecycleOwner(), errorMessage -> {
      if (errorMessage != null) {
        showErrorMessage(errorMessage);
      }
    });

    forgotPasswordViewModel.getInternalErrorLiveData().observe(getViewLifecycleOwner(), isInternalError -> {
      if (isInternalError != null && isInternalError) {
        showErrorMessage(getString(R.string.forgot_password_submit_inet_error));
      }
    });

    // Cleared once handled, so a view recreated on return from the OTP screen is not sent back.
    forgotPasswordViewModel.getMoveToOTPScreenLiveData().observe(getViewLifecycleOwner(), otpData -> {
      if (otpData != null) {
        // The null set here reaches this observer as well and is skipped by the check above.
        forgotPasswordViewModel.getMoveToOTPScreenLiveData().setValue(null);
        forgotPasswordScreenDisplayActionListener.displayOTPScreen(otpData);
      }
    });
  }

  /**
   * Disable all inputs.
   */
  private void disableInputs() {
    backIv.setEnabled(false);
    emailEt.setEnabled(false);
    proceedFabp.setEnabled(false);
  }

  /**
   * Enable all inputs.
   */
  private void enableInputs() {
    backIv.setEnabled(true);
    emailEt.setEnabled(true);
    proceedFabp.setEnabled(true);
  }

  /**
   * Set the error textview.
   */
  private void showErrorMessage(@NonNull String errorMessage) {
    errorTv.setText(errorMessage);
    errorTv.setVisibility(View.VISIBLE);
    // The title gives way to the error text; hideErrorMessage shows it again.
    forgotPasswordTitleTv.setVisibility(View.GONE);
    proceedFabp.hideLoader();
    enableInputs();
  }

  /**
   * Hide error message.
   */
  private void hideErrorMessage() {
    errorTv.setVisibility(View.GONE);
    forgotPasswordTitleTv.setVisibility(View.VISIBLE);
    disableInputs();
  }

  /**
   * Hide the layout elements used for the first password reset request.
   */
  private void hideFirstTimePasswordResetLayoutElements() {
    // Hides the email form once the first request is done, leaving room for the check-email texts.
    proceedFabp.setVisibility(View.GONE);
    emailEt.setVisibility(View.GONE);
    forgotPasswordTitleTv.setVisibility(View.GONE);
  }

  /**
   * Hide the arc loader once done.
   */
  private void hideArcLoader() {
    resetPasswordArcView.setVisibility(View.GONE);
    // arcAnimator is null until startArcAnimation has run once.
    if (arcAnimator != null) {
      arcAnimator.cancel();
    }
  }

  /**
   * Show the invisible layout elements needed after the animation.
   */
  private void showSubsequentTimePasswordResetLayoutElements() {
    checkEmailTv.setVisibility(View.VISIBLE);
    checkEmailMessageTv.setVisibility(View.VISIBLE);
    resetLinkTv.setVisibility(View.VISIBLE);
    // The check-email texts and the resend link are shown first, then the sent image and text grow
    // and fade in.
    startSentTextAndImageAnimation();
  }

  /**
   * Start the animation for the sent text and image appearance.
   */
  private void startSentTextAndImageAnimation() {
    // Each animator scales or fades one view from 0 to 1 and runs once; ObjectAnimator turns
    // "ScaleX" into a call to setScaleX.
    ObjectAnimator animatorIvX = ObjectAnimator.ofFloat(sentIv, "ScaleX", 0f, 1f);
    animatorIvX.setRepeatCount(0);
    ObjectAnimator animatorIvY = ObjectAnimator.ofFloat(sentIv, "ScaleY", 0f, 1f);
    animatorIvY.setRepeatCount(0);
    ObjectAnimator animatorIvAlpha = ObjectAnimator.ofFloat(sentIv, "Alpha", 0f, 1f);
    animatorIvAlpha.setRepeatCount(0);
    ObjectAnimator animatorTvX = ObjectAnimator.ofFloat(sentTv, "ScaleX", 0f, 1f);
    animatorTvX.setRepeatCount(0);
    ObjectAnimator animatorTvY = ObjectAnimator.ofFloat(sentTv, "ScaleY", 0f, 1f);
    animatorTvY.setRepeatCount(0);
    ObjectAnimator animatorTVALpha = ObjectAnimator.ofFloat(sentTv, "Alpha", 0f, 1f);
    animatorTVALpha.setRepeatCount(0);

    sentTextAndImageAnimatorSet = new AnimatorSet();
    sentTextAndImageAnimatorSet.playTogether(animatorIvX, animatorIvY, animatorIvAlpha,
        animatorTvX, animatorTvY, animatorTVALpha);
    // All six animators run together over 1000 ms, so image and text appear as one.
    sentTextAndImageAnimatorSet.setDuration(1000);
    sentTextAndImageAnimatorSet.start();
  }

  /**
   * Set the sent image and text alpha to zero.
   */
  private void setSentImageAndTextAlphaToZero() {
    // Starting from zero alpha lets the next fade-in run from fully transparent.
    sentIv.setAlpha(0f);
    sentTv.setAlpha(0f);
  }

  /**
   * Start the animation on the arc view.
   */
  private void startArcAnimation() {
    resetPasswordArcView.setVisibility(View.VISIBLE);
    // The arc turns from 0 to 350 degrees every 500 ms and restarts with no end, until
    // hideArcLoader cancels it.
    arcAnimator = ObjectAnimator.ofFloat(resetPasswordArcView, "rotation", 0f, 350f);
    arcAnimator.setRepeatCount(ObjectAnimator.INFINITE);
    arcAnimator.setRepeatMode(ObjectAnimator.RESTART);
    arcAnimator.setDuration(500);
    arcAnimator.start();
  }
}
