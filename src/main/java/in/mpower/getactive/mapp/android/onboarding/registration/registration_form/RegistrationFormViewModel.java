/*
 * Validates the registration form and reports each outcome through its own LiveData, which the
 * form fragment observes. validateUserData checks the name and then the terms flag, and it posts
 * true to the LiveData of the first check that fails or posts the UserData itself on success.
 * setUserCheckResponse stores the password rules and the terms list from a server response and
 * publishes up to three terms entries. getUserName reads a suggested name from the same response.
 */
package in.mpower.getactive.mapp.android.onboarding.registration.registration_form;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;
import android.support.annotation.NonNull;

import in.mpower.getactive.mapp.android.onboarding.on_boarding.dataModel.PasswordSetttings;
import in.mpower.getactive.mapp.android.onboarding.on_boarding.dataModel.RegFieldSuggestions;
import in.mpower.getactive.mapp.android.onboarding.on_boarding.dataModel.TnCSettings;
import in.mpower.getactive.mapp.android.onboarding.on_boarding.dataModel.UserCheckResponse;
import in.mpower.getactive.mapp.android.onboarding.registration.data.UserData;

import java.util.List;

public class RegistrationFormViewModel extends ViewModel {

	private final static int MINIMUM_REQUIRED_LENGTH_FOR_PHONE_NUMBER = 7;
	private final static int MINIMUM_LENGTH_FOR_PASSWORD = 6;
	private final static String MINIMUM_PASSWORD_LENGTH_MESSAGE = "Password is too small (Minimum length should be 6)";

	private MutableLiveData<Boolean> invalidUserNameLiveData = new MutableLiveData<>();
	private MutableLiveData<Boolean> invalidMobileNumberLiveData = new MutableLiveData<>();
	private MutableLiveData<String> invalidPasswordLiveData = new MutableLiveData<>();
	private MutableLiveData<Boolean> invalidReEnteredPasswordLiveData = new MutableLiveData<>();
	private MutableLiveData<Boolean> termNotAcceptedLiveData = new MutableLiveData<>();
	private MutableLiveData<UserData> validUserInputLiveData = new MutableLiveData<>();

	private UserCheckResponse userCheckResponse;

	private MutableLiveData<TnCSettings.TnC> firstTnCData = new MutableLiveData<>();
	private MutableLiveData<TnCSettings.TnC> secondTnCData = new MutableLiveData<>();
	private MutableLiveData<TnCSettings.TnC> thirdTnCData = new MutableLiveData<>();

	private PasswordSetttings passwordSettings = null;
	private TnCSettings tnc = null;


	/**
	 * An empty name is reported before the terms flag is looked at, so only one error is posted
	 * per call; the user name must be non-null here.
	 */
	void validateUserData(@NonNull UserData userData, @NonNull String confirmPassword, boolean isTermsAccepted) {
		if (userData.getUserName().isEmpty()) {
			invalidUserNameLiveData.setValue(true);
			return;
		}
		if (!isTermsAccepted) {
			termNotAcceptedLiveData.setValue(true);
			return;
		}
		validUserInputLiveData.setValue(userData);
	}

	/**
	 * A password is invalid when it is empty, shorter than the minimum (6, or minLength from the
	 * settings), or, when the settings give a pattern, not matching it as a whole string; e.g.
	 * abc12 fails on length when no settings are loaded.
	 */
	private Boolean checkIfInvalidPasswordFormat(String password) {
		if (password.isEmpty() ) return true;
		int passwordLength = MINIMUM_LENGTH_FOR_PASSWORD;
		if (null != passwordSettings) {
			passwordLength = passwordSettings.getMinLength();
		}

		if (password.length() < passwordLength) return true;

		if (null != passwordSettings && null != passwordSettings.getRegExp() && (!password.matches(passwordSettings.getRegExp())))
			return true;

		return false;
	}

	private String getInvalidPasswordErrorMessage() {
		// Falls back to the fixed six-character message when no settings were loaded.
		if (passwordSettings == null) return MINIMUM_PASSWORD_LENGTH_MESSAGE;
		return passwordSettings.getErrorMsg();
	}

	/**
	 * Expects a non-null response, since its getters are called directly.
	 */
	void setUserCheckResponse(UserCheckResponse userCheckResponse) {
		this.userCheckResponse = userCheckResponse;
		this.passwordSettings = userCheckResponse.getPasswordSetttings();
		this.tnc = userCheckResponse.getTnc();
		updateTnC();
	}


	LiveData<Boolean> getInvalidUserNameLiveData() {
		return invalidUserNameLiveData;
	}

	LiveData<String> getInvalidPasswordLiveData() {
		return invalidPasswordLiveData;
	}

	LiveData<Boolean> getInvalidReEnteredPasswordLiveData() {
		return invalidReEnteredPasswordLiveData;
	}

	LiveData<Boolean> getTermsNotAcceptedLiveData() {
		return termNotAcceptedLiveData;
	}

	LiveData<UserData> getValidUserInputLiveData() {
		return validUserInputLiveData;
	}

	LiveData<TnCSettings.TnC> getFirstTnc() {
		return firstTnCData;
	}

	LiveData<TnCSettings.TnC> getSecondTnc() {
		return secondTnCData;
	}

	LiveData<TnCSettings.TnC> getThirdTnc() {
		return thirdTnCData;
	}

	/**
	 * Fills the three slots in list order: a two-entry list sets the first and second slots and
	 * leaves the third without a value, and any entries past the third are dropped. An empty list
	 * sets nothing.
	 */
	void updateTnC() {
		if (null == tnc) return;
		List<TnCSettings.TnC> tnCList = tnc.getList();
		if (tnCList.isEmpty()) return;
		firstTnCData.setValue(tnCList.get(0));
		if (tnCList.size() > 1)
			secondTnCData.setValue(tnCList.get(1));

		if (tnCList.size() > 2)
			thirdTnCData.setValue(tnCList.get(2));
	}

	/**
	 * Returns null as soon as the response, its suggestions or their data is missing; the fragment
	 * uses this only when the incoming name is null.
	 */
	String getUserName() {
		if (null == userCheckResponse) {
			return null;
		}
		RegFieldSuggestions regFieldSuggestions = userCheckResponse.getRegFieldSuggestions();
		if (null == regFieldSuggestions) {
			return null;
		}
		RegFieldSuggestions.Data data = regFieldSuggestions.getData();
		if (null == data) {
			return null;
		}
		return data.getName();
	}
}
