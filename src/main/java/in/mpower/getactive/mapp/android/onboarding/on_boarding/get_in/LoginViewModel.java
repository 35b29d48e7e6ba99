/*
 * Validates the email from the login screen and starts an OTP request for it. In the SIGN_IN
 * context it asks for a login OTP directly. In the SIGN_UP context, which is the default, it first
 * asks OnboardingRepository whether the email is in use, and it requests a registration OTP only
 * for status 606, after saving the check's data to shared preferences. On success it stores the
 * server token on the request and posts an OTPInputData for the OTP screen, while every failure
 * path posts a single text to errorMessageLiveData instead. All subscriptions share one
 * CompositeDisposable, which onCleared disposes.
 */
package in.mpower.getactive.mapp.android.onboarding.on_boarding.get_in;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.MutableLiveData;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import com.google.gson.Gson;

import in.mpower.getactive.mapp.android.common.data.BaseAPIResponse;
import in.mpower.getactive.mapp.android.common.utils.Assert;
import in.mpower.getactive.mapp.android.onboarding.R;
import in.mpower.getactive.mapp.android.onboarding.on_boarding.dataModel.GET_IN_CONTEXT;
import in.mpower.getactive.mapp.android.onboarding.on_boarding.dataModel.OTPInputData;
import in.mpower.getactive.mapp.android.onboarding.on_boarding.dataModel.OTPLoginReq;
import in.mpower.getactive.mapp.android.onboarding.on_boarding.dataModel.SignInResp;
import in.mpower.getactive.mapp.android.onboarding.on_boarding.dataModel.UserCheckResponse;
import in.mpower.getactive.mapp.android.onboarding.repository.OnboardingRepository;

import io.reactivex.Observer;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

public class LoginViewModel extends AndroidViewModel {
    /**
     * Each format string takes the entered email as its single %s argument.
     */
    private static final String NOT_REGISTERED_USER = "Your provided email %s is not registered with us. Please Sign up";
    private static final String NOT_WHITELISTED_USER = "Not whitelisted user";
    private static final String ALREADY_REGISTERED = "Your provided Email %s is already registered with us. Please Sign in.";
    /**
     * Server status codes read from the user-check and OTP-init replies.
     */
    private final int INVALID_EMAIL_FORMAT_STATUS_CODE = 655;
    private final int EMAIL_ALREADY_REGISTERED_STATUS_CODE = 602;
    private final int EMAIL_ID_NOT_WHITE_LISTED_STATUS_CODE = 605;
    private final int UNUSED_EMAIL_ID_STATUS_CODE = 606;
    private CompositeDisposable disposable = new CompositeDisposable();
    private String emailRegex = "^[a-zA-Z0-9_.+-]+@[a-zA-Z0-9-]+\\.[a-zA-Z0-9]*[a-zA-Z0-9-.]+[a-zA-Z0-9]+$";
    private MutableLiveData<String> errorMessageLiveData = new MutableLiveData<>();
    private MutableLiveData<OTPInputData> moveToOTPScreenLiveData = new MutableLiveData<>();
    /**
     * Starts as SIGN_UP, so pressing Confirm before any selection runs the sign-up check.
     */
    private GET_IN_CONTEXT getInContext = GET_IN_CONTEXT.SIGN_UP;

    public LoginViewModel(@NonNull Application application) {
        super(application);
    }

    public MutableLiveData<String> getErrorMessageLiveData() {
        return errorMessageLiveData;
    }

    public MutableLiveData<OTPInputData> getMoveToOTPScreenLiveData() {
        return moveToOTPScreenLiveData;
    }

    public GET_IN_CONTEXT getGetInContext() {
        return getInContext;
    }

    @Override
    protected void onCleared() {
        disposable.dispose();
        super.onCleared();
    }

    /**
     * Read when Confirm is pressed.
     */
    void didChangeContext(@NonNull GET_IN_CONTEXT context) {
        getInContext=context;
    }

    void didPressConfirm(@NonNull String email) {
        // An invalid email has already posted its error in isValidEmail, so nothing else runs.
        if(!isValidEmail(email)){
            return;
        }
        if(getInContext==GET_IN_CONTEXT.SIGN_IN){
            processSignIn(email);
        }else {
            checkIfAlreadyExist(email);
        }
    }

    private Boolean isValidEmail(@NonNull String email) {
        // String.matches needs the whole string to fit emailRegex, so an address with trailing
        // spaces fails. Assert.isValid runs first, and the regex is not reached when that check
        // fails.
        if (!Assert.isValid(email) || !email.matches(emailRegex)) {
            errorMessageLiveData.postValue(getApplication().getString(R.string.invalid_email_format_message));
            return false;
        }
        return true;
    }

    private void processSignIn(@NonNull String email) {
        OTPLoginReq otpLoginReq=new OTPLoginReq(email);
        OTPAPIHandler.initOtp(otpLoginReq, getInContext).subscribe(new Observer<BaseAPIResponse<SignInResp>>() {
            @Override
            public void onSubscribe(Disposable d) {
                disposable.add(d);
            }

            @Override
            public void onNext(BaseAPIResponse<SignInResp> resp) {
                // 606 is checked before isSuccess, so an unregistered email gets the formatted
                // message naming it instead of the server's error text.
                if (resp.getCode() == UNUSED_EMAIL_ID_STATUS_CODE) {
                    errorMessageLiveData.postValue(String.format(NOT_REGISTERED_USER,email));
                    return;
                }
                if (!resp.isSuccess()) {
                    errorMessageLiveData.postValue(resp.getErrorMessage());
                    return;
                }

                SignInResp signInResp=resp.getData();
                // The token goes onto the request that travels in OTPInputData, so the OTP
                // screen's check and resend calls send it back.
                otpLoginReq.setAccessToken(signInResp.getToken());
                // The context is fixed to SIGN_IN here, so OTPVerifyViewModel later takes its
                // sign-in branch.
                moveToOTPScreenLiveData.postValue(new OTPInputData(otpLoginReq,GET_IN_CONTEXT.SIGN_IN));
            }

            @Override
            public void onError(Throwable e) {
                errorMessageLiveData.postValue("Some error occurred. Please try again");
            }

            @Override
            public void onComplete() {
            }
        });
    }

    private void checkIfAlreadyExist(@NonNull String email) {
        OnboardingRepository.checkWhetherUserAlreadyExisted(email).subscribe(new Observer<BaseAPIResponse<UserCheckResponse>>() {
            @Override
            public void onSubscribe(Disposable d) {
                disposable.add(d);
            }

            @Override
            public void onNext(BaseAPIResponse<UserCheckResponse> response) {
                // Codes other than these four (a failed request too) post the response's error
                // message and start no OTP request.
                switch (response.getCode()) {
                    case EMAIL_ALREADY_REGISTERED_STATUS_CODE:
                        errorMessageLiveData.postValue(String.format(ALREADY_REGISTERED,email));
                        break;
                    case INVALID_EMAIL_FORMAT_STATUS_CODE:
                        errorMessageLiveData.postValue(getApplication().getString(R.string.invalid_email_format_message));
                        break;
                    case EMAIL_ID_NOT_WHITE_LISTED_STATUS_CODE:
                        // The server's own message is shown here, not NOT_WHITELISTED_USER.
                        errorMessageLiveData.postValue(response.getMessage());
                        break;
                    case UNUSED_EMAIL_ID_STATUS_CODE:
                        // 606 means the email is unused, and its data is saved before the
                        // registration OTP is requested.
                        setShouldUseGetActiveDeviceDuringRegistrationProcessPreference(response.getData());
                        processSignUp(email);
                        break;
                    default:
                        errorMessageLiveData.postValue(response.getErrorMessage());
                        break;
                }
            }

            @Override
            public void onError(Throwable e) {
                errorMessageLiveData.postValue("Some error occurred. Please try again");
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * Same as processSignIn without the 606 check. The OTP is always requested in the SIGN_UP
     * context.
     */
    private void processSignUp(@NonNull String s) {
        OTPLoginReq otpLoginReq=new OTPLoginReq(s);
        OTPAPIHandler.initOtp(otpLoginReq, GET_IN_CONTEXT.SIGN_UP).subscribe(new Observer<BaseAPIResponse<SignInResp>>() {
            @Override
            public void onSubscribe(Disposable d) {
                disposable.add(d);
            }

            @Override
            public void onNext(BaseAPIResponse<SignInResp> resp) {
                if (!resp.isSuccess()) {
                    errorMessageLiveData.postValue(resp.getErrorMessage());
                    return;
                }

                SignInResp signInResp=resp.getData();
                otpLoginReq.setAccessToken(signInResp.getToken());
                // SIGN_UP here makes OTPVerifyViewModel hand the verified request on to sign-up
                // instead of signing in.
                moveToOTPScreenLiveData.postValue(new OTPInputData(otpLoginReq,GET_IN_CONTEXT.SIGN_UP));
            }
            @Override
            public void onError(Throwable e) {
                errorMessageLiveData.postValue("Some error occurred. Please try again");
            }
            @Override
            public void onComplete() {
            }
        });
    }

    private void setShouldUseGetActiveDeviceDuringRegistrationProcessPreference(@NonNull UserCheckResponse data) {
        // The check data is written as a JSON string under one key in a private preference file,
        // replacing any earlier value, and apply saves it in the background.
        SharedPreferences sharedPreferences = getApplication().getSharedPreferences("onboarding_preference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        Gson gson=new Gson();
       editor.putString("password_setting_string",gson.toJson(data));
        editor.apply();
    }
}
