/*
 * Shows the screen where the user types a new password twice and hands both entries to
 * ChangePasswordViewModel. onCreate reads the reset-password data from the arguments and gives it
 * to a fragment-scoped view model, then onCreateView inflates the layout and wires the clicks. A
 * click on proceed disables the inputs and hides any old error before asking the view model to
 * validate and send. The view model answers through two LiveData: an error string, shown under the
 * fields with the inputs enabled again, or sign-in data, which goes to the listener.
 */
package in.mpower.getactive.mapp.android.onboarding.on_boarding.forgot_password;

import android.arch.lifecycle.Observer;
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

import in.mpower.getactive.mapp.android.common.views.FloatingActionButtonWithProgressBar;
import in.mpower.getactive.mapp.android.onboarding.R;
import in.mpower.getactive.mapp.android.onboarding.on_boarding.OnBoardingViewModel;
import in.mpower.getactive.mapp.android.onboarding.on_boarding.dataModel.RPData;
import in.mpower.getactive.mapp.android.onboarding.on_boarding.dataModel.SignInMessageData;
import in.mpower.getactive.mapp.android.onboarding.on_boarding.sign_in.ForgotPasswordScreenDisplayActionListener;

import javax.annotation.Nonnull;

public class ChangePasswordFragment extends Fragment {

  /**
   * Reset password data handed to the view model.
   */
  private RPData data;

  /* Declarations of views */
  private EditText passwordEt;
  private EditText reEnteredPasswordEt;
  private TextView errorTv;
  private FloatingActionButtonWithProgressBar proceedFabp;
  private TextView desc_tv;
  private ImageView backIv;

  private ChangePasswordViewModel viewModel;
  /**
   * Set by getInstance, which is always given the host's OnBoardingViewModel; onCreate takes that
   * view model again when the system recreates the fragment without it.
   */
  private ForgotPasswordScreenDisplayActionListener forgotPasswordScreenDisplayActionListener;

  public ChangePasswordFragment() {
  }

  @Nullable @Override public View onCreateView(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    // The layout is inflated without a parent and not attached; the fragment manager adds the
    // returned view to the container itself.
    View view = inflater.inflate(R.layout.change_password_layout, null, false);
    initializeView(view);
    return view;
  }

  @Override public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (null == forgotPasswordScreenDisplayActionListener) {
      forgotPasswordScreenDisplayActionListener = ViewModelProviders.of(getActivity()).get(OnBoardingViewModel.class);
    }
    // handleArguments must run first, because initializeViewModel passes the field it fills to the
    // view model; in the other order the view model would get null.
    handleArguments();
    initializeViewModel();
  }

  void initializeView(View view) {
    passwordEt = view.findViewById(R.id.password_et);
    reEnteredPasswordEt = view.findViewById(R.id.confirm_password_et);
    errorTv = view.findViewById(R.id.error_tv);
    proceedFabp = view.findViewById(R.id.proceed_fabp);
    desc_tv = view.findViewById(R.id.descr_tv);
    backIv = view.findViewById(R.id.back_iv);

    // The back arrow behaves the same as the system back key.
    backIv.setOnClickListener(v -> getActivity().onBackPressed());

    proceedFabp.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // Disabling first keeps a second request from starting while one is in flight; in this
        // class only showErrorMessage enables the inputs again, so after a successful reset they
        // stay disabled.
        disableInputs();
        hideErrorMessage();
        viewModel.handleData(passwordEt.getText().toString(),
            reEnteredPasswordEt.getText().toString());
      }
    });
  }

  private void initializeViewModel() {
    // Scoped to this fragment, so the same view model, with its data and any running request,
    // survives a configuration change; setRpData simply stores the argument again.
    viewModel = ViewModelProviders.of(this).get(ChangePasswordViewModel.class);
    viewModel.setRpData(data);
    // Owned by the fragment, so LiveData delivers only once the fragment is started, after
    // onCreateView has set the views these callbacks touch.
    viewModel.getErrorMessage().observe(this, new Observer<String>() {
      @Override public void onChanged(@Nullable String errorMessage) {
        if (errorMessage != null) {
          showErrorMessage(errorMessage);
        }
      }
    });

    viewModel.getShowSignInScreenLiveData().observe(this, new Observer<SignInMessageData>() {
      @Override public void onChanged(@Nullable SignInMessageData signInMessageData) {
        if (signInMessageData != null) {
          // Navigation to the sign-in screen is left to the listener, the host's OnBoardingViewModel.
          forgotPasswordScreenDisplayActionListener.displaySignInScreen(signInMessageData);
        }
      }
    });
  }

  /**
   * Enable inputs like the edit texts and button
   */
  void enableInputs() {
    passwordEt.setEnabled(true);
    reEnteredPasswordEt.setEnabled(true);
    proceedFabp.setEnabled(true);
  }

  /**
   * Disable inputs like the edit texts and button
   */
  void disableInputs() {
    passwordEt.setEnabled(false);
    reEnteredPasswordEt.setEnabled(false);
    proceedFabp.setEnabled(false);
  }

  /**
   * Display the error message on the label.
   *
   * @param errorMessage Error message
   */
  private void showErrorMessage(@Nonnull String errorMessage) {
    errorTv.setText(errorMessage);
    errorTv.setVisibility(View.VISIBLE);
    // INVISIBLE rather than GONE keeps the description's space, while the error text takes its
    // turn on screen.
    desc_tv.setVisibility(View.INVISIBLE);
    proceedFabp.hideLoader();
    enableInputs();
  }

  /**
   * Hide error message if present.
   */
  private void hideErrorMessage() {
    errorTv.setVisibility(View.GONE);
    desc_tv.setVisibility(View.VISIBLE);
  }

  /**
   * Stores the listener in the new fragment. The constructor takes no arguments.
   */
  public static ChangePasswordFragment getInstance(
      final ForgotPasswordScreenDisplayActionListener forgotPasswordScreenDisplayActionListener) {
    ChangePasswordFragment fragment = new ChangePasswordFragment();
    fragment.forgotPasswordScreenDisplayActionListener = forgotPasswordScreenDisplayActionListener;
    return fragment;
  }

  private void handleArguments() {
    // With no arguments, or no value under "extra_rp_data", data is null and reaches the view
    // model as null.
    data = getArguments() != null ? getArguments().getParcelable("extra_rp_data") : null;
  }
}
