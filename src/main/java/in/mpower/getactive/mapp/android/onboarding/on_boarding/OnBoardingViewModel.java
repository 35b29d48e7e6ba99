/*
 * Acts as the single listener behind the onboarding fragments and turns each of their calls into a
 * LiveData event that the activity observes. Each event type has its own MutableLiveData, created
 * in the constructor. Listener methods store a value, and the activity's observer for that
 * LiveData navigates. As a ViewModel it outlives configuration changes, so each LiveData keeps its
 * latest value for re-registered observers.
 */
package in.mpower.getactive.mapp.android.onboarding.on_boarding;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import in.mpower.getactive.mapp.android.common.utils.Assert;
import in.mpower.getactive.mapp.android.onboarding.on_boarding.dataModel.OTPInputData;
import in.mpower.getactive.mapp.android.onboarding.on_boarding.dataModel.RPData;
import in.mpower.getactive.mapp.android.onboarding.on_boarding.dataModel.SignInMessageData;
import in.mpower.getactive.mapp.android.onboarding.on_boarding.get_in.OTPScreenDisplayListener;
import in.mpower.getactive.mapp.android.onboarding.on_boarding.sign_in.ForgotPasswordScreenDisplayActionListener;
import in.mpower.getactive.mapp.android.onboarding.on_boarding.sign_in.SignUpScreenDisplayActionListener;
import in.mpower.getactive.mapp.android.onboarding.on_boarding.sign_up.SignUpActionListener;
import in.mpower.getactive.mapp.android.onboarding.registration.data.UserData;

@SuppressWarnings({"WeakerAccess"})
public class OnBoardingViewModel extends ViewModel
        implements ProceedActionListener,
        SignUpActionListener,
        SignUpScreenDisplayActionListener,
        ForgotPasswordScreenDisplayActionListener, OTPScreenDisplayListener {

    // Set by handleProceedActionForSignUpScreen: an email that Assert.isValid accepts goes here;
    // otherwise "" goes to emptyEmailLiveData, which is exposed as getInvalidEmailLiveData.
    @NonNull
    private final MutableLiveData<String> existingEmailLiveData;
    @NonNull
    private final MutableLiveData<String> emptyEmailLiveData;
    @NonNull
    private final MutableLiveData<Boolean> shouldShowSignUpScreenLiveData;
    @NonNull
    private final MutableLiveData<Boolean> shouldShowForgotPasswordScreenLiveData;
    @NonNull
    private final MutableLiveData<RPData> shouldShowOTPScreenLiveData;
    @NonNull
    private final MutableLiveData<RPData> shouldShowChangePasswordScreenLiveData;
    @NonNull
    private final MutableLiveData<SignInMessageData> shouldShowSignInScreenLiveData;
    @NonNull
    private final MutableLiveData<UserData> signUpUserDataLiveData;
    // Filled only by proceedWithData for "permission_seeker". The activity reacts by starting
    // registration.
    @NonNull
    private final MutableLiveData<UserData> googleAccountSelectedLiveData;

    @NonNull
    private final MutableLiveData<OTPInputData> shouldShowOTPVerfiryScreenLiveData;

    // Returns the mutable type, so callers can also set values, unlike most getters below, which
    // expose read-only LiveData.
    public MutableLiveData<UserData> getSignUpUserDataLiveData() {
        return signUpUserDataLiveData;
    }

    public MutableLiveData<OTPInputData> getShouldShowOTPVerfiryScreenLiveData() {
        return shouldShowOTPVerfiryScreenLiveData;
    }

    public OnBoardingViewModel() {
        super();
        existingEmailLiveData = new MutableLiveData<>();
        signUpUserDataLiveData = new MutableLiveData<>();
        emptyEmailLiveData = new MutableLiveData<>();
        googleAccountSelectedLiveData = new MutableLiveData<>();
        shouldShowSignUpScreenLiveData = new MutableLiveData<>();
        shouldShowForgotPasswordScreenLiveData = new MutableLiveData<>();
        shouldShowOTPScreenLiveData = new MutableLiveData<>();
        shouldShowChangePasswordScreenLiveData = new MutableLiveData<>();
        shouldShowSignInScreenLiveData = new MutableLiveData<>();
        shouldShowOTPVerfiryScreenLiveData = new MutableLiveData<>();
    }

    // Only "permission_seeker" publishes anything. "sign_in", "sign_up" and any other name are
    // accepted and ignored; the String switch compares with equals.
    @Override
    public void proceedWithData(@Nullable String entityName, UserData userData) {
        switch (entityName) {
            case "sign_in":
                break;
            case "permission_seeker":
                googleAccountSelectedLiveData.setValue(userData);
                break;
            case "sign_up":
            default:
                break;
        }
    }

    @Override
    public void signUp(@NonNull UserData userData) {
        signUpUserDataLiveData.setValue(userData);
    }

    @Override
    public void displaySignUpScreen() {
        // setValue notifies observers on every call, even with the same value, so each call
        // reopens the sign-up screen.
        shouldShowSignUpScreenLiveData.setValue(true);
    }

    @Override
    public void displayForgotPasswordScreen() {
        shouldShowForgotPasswordScreenLiveData.setValue(true);
    }

    @Override
    public void displayOTPScreen(RPData data) {
        shouldShowOTPScreenLiveData.setValue(data);
    }

    @Override
    public void displayChangePasswordScreen(RPData data) {
        shouldShowChangePasswordScreenLiveData.setValue(data);
    }

    // Uses postValue where the other setters use setValue, so it may be called off the main
    // thread. The observer runs on a later main-thread pass, and if two values are posted before
    // then, only the last is delivered.
    @Override
    public void showOTPScreen(OTPInputData data){
        shouldShowOTPVerfiryScreenLiveData.postValue(data);
    }

    @Override
    public void displaySignInScreen(SignInMessageData data) {
        shouldShowSignInScreenLiveData.setValue(data);
    }

    @NonNull
    public LiveData<String> getExistingEmailLiveData() {
        return existingEmailLiveData;
    }

    @NonNull
    public LiveData<String> getInvalidEmailLiveData() {
        return emptyEmailLiveData;
    }

    @NonNull
    public LiveData<Boolean> getShouldShowSignUpScreenLiveData() {
        return shouldShowSignUpScreenLiveData;
    }

    @NonNull
    public MutableLiveData<SignInMessageData> getShouldShowSignInScreenLiveData() {
        return shouldShowSignInScreenLiveData;
    }

    @NonNull
    public LiveData<Boolean> getShouldShowForgotPasswordScreenLiveData() {
        return shouldShowForgotPasswordScreenLiveData;
    }

    @NonNull
    public LiveData<RPData> getShouldShowOTPScreenLiveData() {
        return shouldShowOTPScreenLiveData;
    }

    @NonNull
    public LiveData<RPData> getShouldShowChangePasswordScreenLiveData() {
        return shouldShowChangePasswordScreenLiveData;
    }

    @NonNull
    public LiveData<UserData> getSelectedGoogleAccountLiveData() {
        return googleAccountSelectedLiveData;
    }

    // Assert.isValid picks the branch. A valid email makes the activity reveal sign-in with the
    // already-registered message; otherwise "" is published, which opens sign-in without
    // arguments.
    private void handleProceedActionForSignUpScreen(@NonNull final String email) {
        if (Assert.isValid(email)) {
            existingEmailLiveData.setValue(email);
        } else {
            emptyEmailLiveData.setValue("");
        }
    }
}
