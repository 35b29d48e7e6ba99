/*
 * Shows the registration form, where the user enters a name, may pick an avatar image and must
 * tick the terms box, and forwards the result once the ViewModel accepts it. onCreate gets the
 * ViewModel, loads saved password and terms settings from shared preferences into it, registers
 * the result observers and then reads the "user_data" argument. The proceed tap disables the
 * inputs, copies the name and any picked avatar path into userData and asks the ViewModel to
 * validate. An error observer shows the message and re-enables the inputs, while the success
 * observer hands the data to the static listener.
 */
package in.mpower.getactive.mapp.android.onboarding.registration.registration_form;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;

import in.mpower.getactive.mapp.android.common.utils.AndroidUtils;
import in.mpower.getactive.mapp.android.common.views.FloatingActionButtonWithProgressBar;
import in.mpower.getactive.mapp.android.events.runriot.ui.CircleImageView;
import in.mpower.getactive.mapp.android.onboarding.R;
import in.mpower.getactive.mapp.android.onboarding.on_boarding.dataModel.TnCSettings;
import in.mpower.getactive.mapp.android.onboarding.on_boarding.dataModel.UserCheckResponse;
import in.mpower.getactive.mapp.android.onboarding.registration.RegistrationProceedActionListener;
import in.mpower.getactive.mapp.android.onboarding.registration.data.UserData;

import java.io.File;

public class RegistrationFormFragment extends Fragment {

	public static final String REGISTRATION_FORM_SCREEN = "registration_form_screen";
	private static final int FILE_READ_WRITE_PERMISSION_REQUEST_CODE = 101;
	private static final int IMAGE_SELECTION_REQUEST = 201;
	private RegistrationFormViewModel registrationFormViewModel;
	/**
	 * Static and set by getInstance, so the last listener passed in is the one every instance
	 * calls on success.
	 */
	private static RegistrationProceedActionListener registrationProceedActionListener;

	public static RegistrationFormFragment getInstance(@NonNull RegistrationProceedActionListener registrationProceedActionListener) {
		RegistrationFormFragment.registrationProceedActionListener = registrationProceedActionListener;
		return new RegistrationFormFragment();
	}

	private TextView registrationFormTitleTv;
	private TextView registrationFormMessageTv;
	private TextView errorTv;
	private ImageView backIv;
	private CircleImageView avatarIv;
	private ImageView addAvatarIv;
	private EditText nameEt, passwordEt, reEnteredPasswordEt;
	private CheckBox acknowledgeCb;
	private TextView termsAndUsagePolicyTv;
	private TextView second_tnc_tv;
	private TextView third_tnc_tv;
	private FloatingActionButtonWithProgressBar proceedFabp;

	private UserData userData;

	/**
	 * Empty until an image is picked. createOrUpdateUserData writes this value on proceed only
	 * when it is non-empty, so a path the incoming userData held is kept otherwise.
	 */
	private String avatarPath = "";


	/**
	 * Shared by the avatar and the add-avatar icon, so either one starts the same pick flow.
	 */
	private View.OnClickListener chooseImageListener = v -> launchImageSelection();

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The observers registered here touch views that exist only after onCreateView; LiveData
		// delivers to them only once the fragment is started, and by then the views are set.
		initializeViewModel();
		handleIntentData();
	}

	@Override
	@Nullable
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.layout_registration_form, null, false);
		initializeViews(view);
		return view;
	}

	void checkIfPasswordSettingAvailable() {
		// Settings come as JSON in the "onboarding_preference" file; when the key is missing or
		// empty the ViewModel keeps no settings, so no terms entries appear and no name is
		// suggested.
		SharedPreferences sharedPreferences = getActivity().getSharedPreferences("onboarding_preference", Context.MODE_PRIVATE);
		String passwordSettingsStr = sharedPreferences.getString("password_setting_string", null);
		if (passwordSettingsStr == null || passwordSettingsStr.isEmpty()) {
			return;
		}
		UserCheckResponse userCheckResponse = new Gson().fromJson(passwordSettingsStr, UserCheckResponse.class);
		registrationFormViewModel.setUserCheckResponse(userCheckResponse);
	}

	private void initializeViewModel() {
		registrationFormViewModel = ViewModelProviders.of(this).get(RegistrationFormViewModel.class);
		checkIfPasswordSettingAvailable();

		registrationFormViewModel.getInvalidUserNameLiveData().observe(this, value -> {
			// Only a true value shows the error; LiveData may hold null before any check has run.
			if (null != value && value) {
				showErrorMessage(getString(R.string.invalid_user_name));
			}
		});

		registrationFormViewModel.getTermsNotAcceptedLiveData().observe(this, value -> {
			if (null != value && value) {
				showErrorMessage(getString(R.string.accept_terms_and_conditions_warning));
			}
		});

		registrationFormViewModel.getValidUserInputLiveData().observe(this, value -> {
			// Success leaves the inputs disabled from the proceed tap and only hides the loader
			// before handing the data on.
			if (null != value) {
				proceedFabp.hideLoader();
				removeFocusFromInputs();
				registrationProceedActionListener.proceedWithUserData(value, REGISTRATION_FORM_SCREEN);
			}
		});
	}

	@SuppressLint("ClickableViewAccessibility")
	private void initializeViews(@NonNull View view) {
		registrationFormTitleTv = view.findViewById(R.id.registration_form_title_tv);
		registrationFormMessageTv = view.findViewById(R.id.registration_form_message_tv);
		errorTv = view.findViewById(R.id.error_tv);
		backIv = view.findViewById(R.id.back_iv);
		avatarIv = view.findViewById(R.id.avatar_iv);
		addAvatarIv = view.findViewById(R.id.add_avatar_iv);
		nameEt = view.findViewById(R.id.name_et);
		acknowledgeCb = view.findViewById(R.id.acknowledge_cb);
		termsAndUsagePolicyTv = view.findViewById(R.id.terms_and_usage_policy_tv);
		second_tnc_tv = view.findViewById(R.id.second_terms_and_usage_policy_tv);
		third_tnc_tv = view.findViewById(R.id.third_terms_and_usage_policy_tv);
		proceedFabp = view.findViewById(R.id.proceed_fabp);


		backIv.setOnClickListener(v -> getActivity().onBackPressed());

		avatarIv.setOnClickListener(chooseImageListener);
		addAvatarIv.setOnClickListener(chooseImageListener);

		proceedFabp.setOnClickListener(v -> {
			// Inputs are disabled before validating so a second tap cannot start another pass;
			// validation posts with setValue, so an error observer runs before this handler
			// returns and re-enables them.
			hideErrorMessage();
			disableInputs();
			removeFocusFromInputs();

			createOrUpdateUserData();

			registrationFormViewModel.validateUserData(userData, "", acknowledgeCb.isChecked());

		});

		// Returning true consumes the touch, so on a press the focus and the soft keyboard are
		// handled here by hand.
		nameEt.setOnTouchListener((v, event) -> {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				removeFocusFromInputsExceptGivenOne(nameEt);
			}
			return true;
		});
		// Prefill runs after all views are found, since it writes to the name field and the
		// avatar.
		populateViewsIfUserDataExist();
		checkForTermsAndConditions();
	}

	private void checkForTermsAndConditions() {
		// Each of the three slots is tied to the view lifecycle and shows its text only when the
		// ViewModel has an entry for it; tapping the text opens that entry's page.
		registrationFormViewModel.getFirstTnc().observe(getViewLifecycleOwner(), tnc -> {
			if (null != tnc) {
				termsAndUsagePolicyTv.setVisibility(View.VISIBLE);
				termsAndUsagePolicyTv.setText(tnc.getName());
				termsAndUsagePolicyTv.setOnClickListener(v -> {
					displayTermsAndPrivacyPolicyDialog(tnc);
				});
			}
		});
		registrationFormViewModel.getSecondTnc().observe(getViewLifecycleOwner(), tnc -> {
			if (null != tnc) {
				second_tnc_tv.setVisibility(View.VISIBLE);
				second_tnc_tv.setText(tnc.getName());
				second_tnc_tv.setOnClickListener(v -> {
					displayTermsAndPrivacyPolicyDialog(tnc);
				});

			}
		});
		registrationFormViewModel.getThirdTnc().observe(getViewLifecycleOwner(), tnc -> {
			if (null != tnc) {

				third_tnc_tv.setVisibility(View.VISIBLE);
				third_tnc_tv.setText(tnc.getName());
				third_tnc_tv.setOnClickListener(v -> {
					displayTermsAndPrivacyPolicyDialog(tnc);
				});

			}
		});
	}


	private void populateViewsIfUserDataExist() {
		if (userData != null) {
			// The avatar is loaded from the stored file path only when that path is non-empty.
			if (userData.getUserAvatarPath() != null && !userData.getUserAvatarPath().isEmpty()) {
				avatarIv.setImageURI(Uri.fromFile(new File(userData.getUserAvatarPath())));
			}
			// A null name is replaced by the suggestion from the saved settings, which may itself
			// be null.
			if (userData.getUserName() == null) {
				userData.setUserName(registrationFormViewModel.getUserName());
			}

			nameEt.setText(userData.getUserName());
			// Puts the cursor after the prefilled text.
			nameEt.setSelection(nameEt.getText().length());
		}
	}

	private void handleIntentData() {
		Bundle bundle = getArguments();
		if (bundle != null) {
			userData = bundle.getParcelable("user_data");
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful pick for this request that has a result intent updates the image; the
		// URI is also turned into a file path so it can be stored in userData on proceed.
		if (Activity.RESULT_OK == resultCode && IMAGE_SELECTION_REQUEST == requestCode && null != data) {
			Uri uri = data.getData();
			avatarIv.setImageURI(uri);
			avatarPath = AndroidUtils.getRealPathFromURI(getActivity(), uri);
		}
	}

	/**
	 * Mirrors enableInputs; both methods touch the same seven views.
	 */
	private void disableInputs() {
		backIv.setEnabled(false);
		avatarIv.setEnabled(false);
		addAvatarIv.setEnabled(false);
		nameEt.setEnabled(false);
		acknowledgeCb.setEnabled(false);
		termsAndUsagePolicyTv.setEnabled(false);
		proceedFabp.setEnabled(false);
	}

	private void removeFocusFromInputs() {
		nameEt.clearFocus();

	}

	/**
	 * Gives the touched field focus and shows the keyboard; the name field loses focus only when a
	 * different field is passed in, compared by hash code.
	 */
	private void removeFocusFromInputsExceptGivenOne(@NonNull EditText editTextWithFocus) {
		editTextWithFocus.requestFocus();
		showKeyBoard(editTextWithFocus);
		if (nameEt.hashCode() != editTextWithFocus.hashCode()) {
			nameEt.clearFocus();
		}
	}

	private void showKeyBoard(@NonNull EditText editTextWithFocus) {
		InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.showSoftInput(editTextWithFocus, InputMethodManager.SHOW_IMPLICIT);
	}

	private void enableInputs() {
		backIv.setEnabled(true);
		avatarIv.setEnabled(true);
		addAvatarIv.setEnabled(true);
		nameEt.setEnabled(true);
		acknowledgeCb.setEnabled(true);
		termsAndUsagePolicyTv.setEnabled(true);
		proceedFabp.setEnabled(true);
	}

	/**
	 * Swaps the title and message for the error text and re-enables the form, so the user can
	 * correct it and tap proceed again; hideErrorMessage reverses the swap on that tap.
	 */
	private void showErrorMessage(@NonNull String message) {
		enableInputs();
		errorTv.setText(message);
		errorTv.setVisibility(View.VISIBLE);
		registrationFormTitleTv.setVisibility(View.INVISIBLE);
		registrationFormMessageTv.setVisibility(View.INVISIBLE);
		proceedFabp.hideLoader();
	}

	private void hideErrorMessage() {
		errorTv.setVisibility(View.GONE);
		registrationFormTitleTv.setVisibility(View.VISIBLE);
		registrationFormMessageTv.setVisibility(View.VISIBLE);
	}

	/**
	 * A missing argument leaves userData null, so a new one is made here before validation needs
	 * it. Trimming means a name of only spaces becomes empty and is rejected by the ViewModel as
	 * an invalid name.
	 */
	private void createOrUpdateUserData() {
		if (userData == null) userData = new UserData();
		userData.setUserName(nameEt.getText().toString().trim());
		if (!avatarPath.isEmpty()) userData.setUserAvatarPath(avatarPath);
	}

	private void launchImageSelection() {
		if (isFileReadWritePermissionGranted()) {
			Intent intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_PICK);
			// The chooser's result comes back in onActivityResult under IMAGE_SELECTION_REQUEST.
			startActivityForResult(Intent.createChooser(intent, "Select Picture"), IMAGE_SELECTION_REQUEST);
		} else {
			// Both permissions are requested. The result handler below calls launchImageSelection
			// again only when both are granted.
			requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, FILE_READ_WRITE_PERMISSION_REQUEST_CODE);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// An empty result array means the request was interrupted, so nothing happens; otherwise
		// both permissions are checked again rather than read from grantResults.
		if (FILE_READ_WRITE_PERMISSION_REQUEST_CODE == requestCode && grantResults.length > 0 && isFileReadWritePermissionGranted()) {
			launchImageSelection();
		}
	}


	private boolean isFileReadWritePermissionGranted() {
		return
				(PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE))
						&&
						(PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE));
	}

	private void displayTermsAndPrivacyPolicyDialog(TnCSettings.TnC tnc) {
		Context context = getContext();

		// Builds a dialog that cannot be cancelled, so only the close icon dismisses it.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		View view = LayoutInflater.from(context).inflate(R.layout.layout_getactive_terms_and_conditions, null, false);

		ImageView closeIv = view.findViewById(R.id.close_iv);
		WebView webView = view.findViewById(R.id.web_view);
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(tnc.getUrl());

		// Replaces the client set above, so every link followed inside the page loads in this same
		// WebView.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});


		builder.setView(view);

		AlertDialog alertDialog = builder.create();
		alertDialog.setCancelable(false);
		closeIv.setOnClickListener(v -> alertDialog.dismiss());

		alertDialog.show();

	}
}
