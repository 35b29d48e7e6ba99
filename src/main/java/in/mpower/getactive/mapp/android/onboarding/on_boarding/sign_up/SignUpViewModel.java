/*
 * Checks a sign-up email locally, then asks OnboardingRepository whether it is already known,
 * turning the response code into one of four LiveData events. A malformed address posts to the
 * invalid-email field without making a request. For an unused address the response data is also
 * saved as JSON in shared preferences under "password_setting_string". Callbacks run on the main
 * thread so that LiveData.setValue can be used, and onCleared clears the pending request.
 */
package in.mpower.getactive.mapp.android.onboarding.on_boarding.sign_up;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.gson.Gson;

import in.mpower.getactive.mapp.android.common.data.BaseAPIResponse;
import in.mpower.getactive.mapp.android.common.utils.Assert;
import in.mpower.getactive.mapp.android.onboarding.on_boarding.dataModel.UserCheckResponse;
import in.mpower.getactive.mapp.android.onboarding.repository.OnboardingRepository;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

public class SignUpViewModel extends AndroidViewModel {

    /**
     * Each field carries one outcome; the already-registered and not-registered fields carry the
     * checked email itself.
     */
    private MutableLiveData<Boolean> invalidEmailLiveData = new MutableLiveData<>();
    private MutableLiveData<String> emailAlreadyRegisteredLiveData = new MutableLiveData<>();
    private MutableLiveData<String> emailNotWhiteListedLiveData = new MutableLiveData<>();
    private MutableLiveData<String> emailNotRegisteredLiveData = new MutableLiveData<>();

     /**
      * Status codes from the user-check response. Any other code (a failed request too) posts the
      * response's error message as the not-whitelisted one is posted, which the screen shows.
      */
     private final int INVALID_EMAIL_FORMAT_STATUS_CODE = 655;
     private final int EMAIL_ALREADY_REGISTERED_STATUS_CODE = 602;
     private final int EMAIL_ID_NOT_WHITE_LISTED_STATUS_CODE = 605;
     private final int UNUSED_EMAIL_ID_STATUS_CODE = 606;

    /**
     * Holds the running request so that onCleared can stop it.
     */
    private CompositeDisposable compositeDisposable;

    public SignUpViewModel(@NonNull Application application) {
        super(application);

        compositeDisposable = new CompositeDisposable();
    }

    /**
     * Protected, so callers in this package such as SignUpFragment can start the check.
     */
    protected void handleInputData(@NonNull String emailAddress) {

        String regexPattern = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";

        if (!Assert.isValid(emailAddress) || !emailAddress.matches(regexPattern)) {
            invalidEmailLiveData.setValue(true);
        }
        else {

            // The check goes to the server only after the local format check passes.
            OnboardingRepository.checkWhetherUserAlreadyExisted(emailAddress)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<BaseAPIResponse<UserCheckResponse>>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                            compositeDisposable.add(d);
                        }

                        @Override
                        public void onNext(BaseAPIResponse<UserCheckResponse> baseAPIResponse) {

                            if (!compositeDisposable.isDisposed()) {

                                int code = baseAPIResponse.getCode();

                                // The server may also return 655, so an address it rejects ends
                                // the same way as one rejected by the regex above.
                                switch (code) {
                                    case INVALID_EMAIL_FORMAT_STATUS_CODE:
                                        invalidEmailLiveData.setValue(true);
                                        break;
                                    case EMAIL_ALREADY_REGISTERED_STATUS_CODE:
                                        emailAlreadyRegisteredLiveData.setValue(emailAddress);
                                        break;
                                    case EMAIL_ID_NOT_WHITE_LISTED_STATUS_CODE:
                                        emailNotWhiteListedLiveData.setValue(baseAPIResponse.getMessage());
                                        break;
                                    case UNUSED_EMAIL_ID_STATUS_CODE:
                                        emailNotRegisteredLiveData.setValue(emailAddress);
                                        // The email is posted before the response data is stored;
                                        // apply writes the data to disk in the background.
                                        setShouldUseGetActiveDeviceDuringRegistrationProcessPreference(baseAPIResponse.getData());
                                        break;
                                    default:
                                        emailNotWhiteListedLiveData.setValue(baseAPIResponse.getErrorMessage());
                                        break;
                                }
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            // String.valueOf logs the text "null" when the throwable has no
                            // message.
                            Log.e("Error", String.valueOf(e.getMessage()));
                            // Uses the not-whitelisted field so the screen shows the text and
                            // re-enables its inputs.
                            emailNotWhiteListedLiveData.setValue("Some error occurred. Please try again");
                        }

                        @Override
                        public void onComplete() {

                        }
                    });
        }
    }

    public LiveData<Boolean> getInvalidEmailLiveData() {
        return invalidEmailLiveData;
    }

    public LiveData<String> getEmailAlreadyRegisteredLiveData() {
        return emailAlreadyRegisteredLiveData;
    }

    public LiveData<String> getEmailNotWhiteListedLiveData() {
        return emailNotWhiteListedLiveData;
    }

    public LiveData<String> getEmailNotRegisteredLiveData() {
        return emailNotRegisteredLiveData;
    }

    /**
     * Serialises the whole response object with Gson and overwrites any earlier value under the
     * same key in the private "onboarding_preference" file.
     */
    private void setShouldUseGetActiveDeviceDuringRegistrationProcessPreference(UserCheckResponse userCheckResponse) {
        SharedPreferences.Editor passwordSettingSpEditor = getApplication().getSharedPreferences("onboarding_preference", Context.MODE_PRIVATE).edit();

        Gson gson = new Gson();
        String jsonObject = gson.toJson(userCheckResponse);
        passwordSettingSpEditor.putString("password_setting_string", jsonObject);
        passwordSettingSpEditor.apply();
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // clear() disposes the request so no callback sets LiveData after the view model is gone.
        compositeDisposable.clear();
    }

}
