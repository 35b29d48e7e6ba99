/*
 * Validates a sign-in email and password, sends them through OnboardingRepository, and reports
 * each outcome to the screen through separate LiveData fields. A failed format check posts to the
 * invalid-format field without making any request. Otherwise the response is observed on the main
 * thread, and its access-error flag or status code picks one outcome: error message, invalid
 * credentials, OTP screen or login success. On success the auth state is handed to the repository
 * and messaging is initialised before success is posted. Subscriptions go into one
 * CompositeDisposable, which onCleared clears.
 */
package in.mpower.getactive.mapp.android.onboarding.on_boarding.sign_in;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.support.annotation.NonNull;

import in.mpower.getactive.mapp.android.common.auth.AuthState;
import in.mpower.getactive.mapp.android.common.data.BaseAPIResponse;
import in.mpower.getactive.mapp.android.common.utils.Assert;
import in.mpower.getactive.mapp.android.onboarding.on_boarding.dataModel.RPData;
import in.mpower.getactive.mapp.android.onboarding.on_boarding.dataModel.RPWReq;
import in.mpower.getactive.mapp.android.onboarding.on_boarding.dataModel.SignInRequest;
import in.mpower.getactive.mapp.android.onboarding.on_boarding.dataModel.SignInResp;
import in.mpower.getactive.mapp.android.onboarding.repository.OnboardingRepository;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.net.HttpURLConnection;
import java.util.Date;

public class SignInViewModel extends AndroidViewModel {

    public SignInViewModel(@NonNull Application application) {
        super(application);
    }

    private MutableLiveData<Boolean> invalidEmailFormatLiveData = new MutableLiveData<>();
    private MutableLiveData<String> invalidEmailOrPasswordLiveData = new MutableLiveData<>();
    private MutableLiveData<Boolean> loginSuccessLiveData = new MutableLiveData<>();
    private MutableLiveData<RPData> showOTPScreenLiveData = new MutableLiveData<>();
    private MutableLiveData<String> errorMessage = new MutableLiveData<>();

    private CompositeDisposable compositeDisposable = new CompositeDisposable();

    private String emailRegex = "^[a-zA-Z0-9_.+-]+@[a-zA-Z0-9-]+\\.[a-zA-Z0-9]*[a-zA-Z0-9-.]+[a-zA-Z0-9]+$";

    private String email;

    /**
     * Reports only through the LiveData fields and returns nothing. The password is not checked
     * here and goes into the request as given.
     */
    public void handleInputData(@NonNull String email, @NonNull String password) {
        if (!(Assert.isValid(email) && email.matches(emailRegex))) {
            invalidEmailFormatLiveData.setValue(true);
        } else {

            SignInRequest signInRequest = new SignInRequest(email, password);

            // observeOn moves the callbacks to the main thread because LiveData.setValue must be
            // called there.
            OnboardingRepository.signInUser(signInRequest)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<BaseAPIResponse<SignInResp>>() {
                        @Override
                        public void onSubscribe(Disposable disposable) {
                            // Added so that onCleared can stop this request when the view model
                            // goes away.
                            compositeDisposable.add(disposable);
                        }

                        @Override
                        public void onNext(BaseAPIResponse<SignInResp> signInRespBaseAPIResponse) {

                            SignInResp data = signInRespBaseAPIResponse.getData();

                            int code = signInRespBaseAPIResponse.getCode();

                            // The access-error flag is checked before the code, so such a response
                            // shows its error message whatever its code is.
                            if (signInRespBaseAPIResponse.isAccessError()) {
                                errorMessage.setValue(signInRespBaseAPIResponse.getErrorMessage());
                            } else {
                                // Codes other than 603, 607 and 200 set no LiveData.
                                switch (code) {
                                    case 603:
                                        invalidEmailOrPasswordLiveData.setValue("");
                                        break;
                                    case 607:
                                        // The OTP request carries the email with any ".xx." or
                                        // ".xxx." prefix removed and the token from this response.
                                        // RPData adds the response's password settings.
                                        RPWReq rpData = new RPWReq(getEmail(email));
                                        rpData.setAccessToken(data.getToken());
                                        showOTPScreenLiveData.setValue(new RPData(rpData, data.getPasswordSetttings()));
                                        break;

                                    case 200:

                                        // Built from the response's user id and token, the current
                                        // time in milliseconds, HTTP_OK and two fixed flags.
                                        AuthState authState = new AuthState(data.getUserId(),
                                                true,
                                                HttpURLConnection.HTTP_OK,
                                                new Date().getTime(),
                                                data.getToken(),
                                                false);

                                        OnboardingRepository.handleUserAuthenticationState(authState, data.getUserId(), getApplication().getApplicationContext());

                                        OnboardingRepository.initializeFCMAndFreshchat(data.getUserId(),
                                                getApplication().getApplicationContext());

                                        // Posted last, so observers that react to success find the
                                        // auth state already handed to the repository.
                                        loginSuccessLiveData.setValue(true);
                                        break;

                                }
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            // Any error from the stream ends here with a fixed message.
                            errorMessage.setValue("Some error occurred. Please try again");
                        }

                        @Override
                        public void onComplete() {

                        }
                    });
        }
    }

    /**
     * Delegates to the repository and touches none of this view model's state.
     */
    public void deleteRunRiotData() {

        OnboardingRepository.deleteRunRiotRealmData();

    }

    public LiveData<Boolean> getInvalidEmailFormatLiveData() {
        return invalidEmailFormatLiveData;
    }

    public MutableLiveData<String> getErrorMessage() {
        return errorMessage;
    }

    public MutableLiveData<RPData> getShowOTPScreenLiveData() {
        return showOTPScreenLiveData;
    }

    public LiveData<String> getInvalidEmailOrPasswordLiveData() {
        return invalidEmailOrPasswordLiveData;
    }

    public LiveData<Boolean> getLoginSuccessfulLiveData() {
        return loginSuccessLiveData;
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // clear() disposes every request still running, so its callbacks no longer post to
        // LiveData after the view model ends.
        compositeDisposable.clear();
    }

    /**
     * Maps a SignInData result to the same success and invalid-credential LiveData as the main
     * request. Success initialises messaging and then posts true; failure posts the status
     * message.
     */
    private class LoginObserver implements Observer<SignInData> {

        @Override
        public void onSubscribe(Disposable d) {
            compositeDisposable.add(d);
        }

        @Override
        public void onNext(SignInData signInData) {
            if (!compositeDisposable.isDisposed()) {
                if (signInData.isSuccess()) {
                    OnboardingRepository.initializeFCMAndFreshchat(email, getApplication().getApplicationContext());
                    loginSuccessLiveData.setValue(true);
                } else {
                    invalidEmailOrPasswordLiveData.setValue(signInData.getStatusMessage());
                }
            }
        }

        @Override
        public void onError(Throwable e) {

        }

        @Override
        public void onComplete() {

        }
    }

    // Strips a leading ".xx." or ".xxx." prefix from the address.
    private String getEmail(String email) {
        if (email.startsWith(".xx.") || email.startsWith(".xxx.")) {
            int startIndex = email.indexOf(".", 1);
            return email.substring(startIndex + 1);
        } else {
            return email;
        }
    }

    /**
     * Plain holder for a sign-in result: a success flag, and the message shown when that flag is
     * false.
     */
    public static class SignInData {
        private String statusMessage;
        private boolean success;

        public void setStatusMessage(String statusMessage) {
            this.statusMessage = statusMessage;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }

        public boolean isSuccess() {
            return success;
        }

        public String getStatusMessage() {
            return statusMessage;
        }
    }

}
