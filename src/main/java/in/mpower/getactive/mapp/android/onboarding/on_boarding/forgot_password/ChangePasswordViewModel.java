/*
 * Checks a new password against the password settings carried in rpData, then sends it through
 * ChangePasswordRepository and turns the reply into either an error string or SignInMessageData
 * for the fragment to observe. handleData reads rpData for both steps, so setRpData has to be
 * called before it. Replies are moved to the main thread before any LiveData is set. The
 * subscription is kept so onCleared can dispose of a request still running when the view model is
 * cleared.
 */
package in.mpower.getactive.mapp.android.onboarding.on_boarding.forgot_password;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.MutableLiveData;
import android.support.annotation.NonNull;

import in.mpower.getactive.mapp.android.common.data.BaseAPIResponse;
import in.mpower.getactive.mapp.android.onboarding.on_boarding.dataModel.Password;
import in.mpower.getactive.mapp.android.onboarding.on_boarding.dataModel.PasswordSetttings;
import in.mpower.getactive.mapp.android.onboarding.on_boarding.dataModel.RPData;
import in.mpower.getactive.mapp.android.onboarding.on_boarding.dataModel.RPWResp;
import in.mpower.getactive.mapp.android.onboarding.on_boarding.dataModel.SignInMessageData;
import in.mpower.getactive.mapp.android.onboarding.repository.ChangePasswordRepository;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

public class ChangePasswordViewModel extends AndroidViewModel {

  /**
   * Reset password request data and password settings.
   */
  private RPData rpData;

  private MutableLiveData<String> errorMessage = new MutableLiveData<>();

  /**
   * Only the latest subscription is kept; each handleData call that reaches the network overwrites
   * it.
   */
  private Disposable disposable;

  private MutableLiveData<SignInMessageData> showSignInScreenLiveData = new MutableLiveData<>();

  public ChangePasswordViewModel(@NonNull Application application) {
    super(application);
  }

  public void setRpData(RPData rpData) {
    this.rpData = rpData;
  }

  public MutableLiveData<String> getErrorMessage() {
    return errorMessage;
  }

  public MutableLiveData<SignInMessageData> getShowSignInScreenLiveData() {
    return showSignInScreenLiveData;
  }

  /**
   * The possible access errors for this API
   */
  private final static String INVALID_TOKEN = "Invalid token";
  private String USER_DOESNT_EXIST = "User doesn't exist";

  /**
   * Minimum length of password.
   */
  private static final int MINIMUM_LENGTH_FOR_PASSWORD = 6;
  /**
   * Built from the constant, this reads "Password is too small (Minimum length should be 6)".
   */
  private final static String MINIMUM_PASSWORD_LENGTH_MESSAGE =
      "Password is too small (Minimum length should be " + MINIMUM_LENGTH_FOR_PASSWORD + ")";
  /**
   * Error message.
   */
  private static final String PASSWORD_DO_NOT_MATCH = "Passwords do not match";

  /**
   * Success message.
   */
  private final static String PASSWORD_RESET_SUCCESSFUL =
      "Reset password successful. Please login using the new password";

  /**
   * Generic failure message.
   */
  private final static String RESET_PASSWORD_FAILED =
      "Could not reset password. Please try again";

  /**
   * Handle the data entered
   *
   * @param enteredPassword Entered password
   * @param reenteredPassword Re-entered password
   */
  public void handleData(String enteredPassword, String reenteredPassword) {
    //Check if password confirm password not valid, then don't make network call
    if (checkIfInvalidPasswordFormat(enteredPassword)) {
      // The text is the settings' own error message if settings are present, otherwise the minimum
      // length message.
      errorMessage.setValue(getInvalidPasswordErrorMessage());
      return;
    }

    // The match check runs only after the format check passes, so a short password that also
    // differs from the second entry reports the format error.
    if (!enteredPassword.equals(reenteredPassword)) {
      errorMessage.setValue(PASSWORD_DO_NOT_MATCH);
      return;
    }

    // The password is written into the request object held by rpData, so a later attempt
    // overwrites the earlier password before sending.
    rpData.getReq().setPass(new Password(enteredPassword));
    // observeOn is needed because MutableLiveData.setValue may only be called on the main thread.
    ChangePasswordRepository.changePassword(rpData.getReq())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Observer<BaseAPIResponse<RPWResp>>() {
          @Override
          public void onSubscribe(Disposable d) {
            disposable = d;
          }

          @Override
          public void onNext(BaseAPIResponse<RPWResp> resp) {
            // An access error carries its own message from the server and is shown before the code
            // is looked at.
            if (resp.isAccessError()) {
              errorMessage.setValue(resp.getErrorMessage());
            } else {
              // Any code other than 200, 604 or 606 reports a generic failure message.
              switch (resp.getCode()) {
                case 200:
                  // The sign-in screen receives the email from the request, so the user can log in
                  // with the new password at once.
                  showSignInScreenLiveData.setValue(new SignInMessageData(rpData.getReq().getEmailId(),
                      PASSWORD_RESET_SUCCESSFUL,
                      SignInMessageData.MESSAGE_TYPE.RESET_PASSWORD_SUCCESSFUL));
                  break;
                case 604:
                  errorMessage.setValue(INVALID_TOKEN);
                  break;
                case 606:
                  errorMessage.setValue(USER_DOESNT_EXIST);
                  break;
                default:
                  errorMessage.setValue(RESET_PASSWORD_FAILED);
                  break;
              }
            }
          }

          @Override
          public void onError(Throwable e) {
            // A failed stream, such as a network failure, gives the same generic message as an
            // unknown code.
            errorMessage.setValue(RESET_PASSWORD_FAILED);
          }

          @Override
          public void onComplete() {

          }
        });
  }

  /**
   * Checks if the entered password is invalid.
   *
   * @param enteredPassword Entered password
   */
  private Boolean checkIfInvalidPasswordFormat(String enteredPassword) {
    // An empty entry is invalid whatever the settings say.
    if (enteredPassword.isEmpty()) {
      return true;
    }
    PasswordSetttings passwordSetttings = rpData.getSettings();
    // Example with no settings: "abc12" has length 5, below 6, and is invalid; "abc123" passes
    // this check.
    int minLength = passwordSetttings == null ? 6 : passwordSetttings.getMinLength();
    //! strict to minimum length
    if (enteredPassword.length() < minLength) {
      return true;
    }
    //Strict to the regex given(if any)
    if (passwordSetttings != null && passwordSetttings.getRegExp() != null) {
      // String.matches needs the whole password to match; with a regexp of "[0-9]+", "123456"
      // passes and "12a456" fails.
      if (!enteredPassword.matches(passwordSetttings.getRegExp())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Get the error message from the password settings, if present. Falls back to the minimum
   * length message otherwise.
   *
   * @return Error message relevant to the invalid password entered.
   */
  private String getInvalidPasswordErrorMessage() {
    PasswordSetttings passwordSetttings = rpData.getSettings();
    // With settings present, every format failure, including an empty password, shows the
    // settings' error message rather than a length message.
    if (passwordSetttings == null) {
      return MINIMUM_PASSWORD_LENGTH_MESSAGE;
    } else return passwordSetttings.getErrorMsg();
  }

  @Override
  protected void onCleared() {
    // disposable is null when handleData never reached the network call.
    if (disposable != null) {
      disposable.dispose();
    }
    super.onCleared();
  }
}
