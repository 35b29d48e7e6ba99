/*
 * Drives the OTP entry screen for two flows: the sign-in or sign-up OTP held in otpLoginReq and
 * getInContext, and the password-reset OTP held in rpData. The screen must call setOTPInputData or
 * setRPData before it calls handleData, resendOTP or getEmail. A non-null rpData sends every later
 * call to ChangePasswordRepository and ResetOTPObserver instead of OTPAPIHandler. Server replies
 * arrive in RxJava observers, and all their subscriptions go into one CompositeDisposable. Results
 * leave only through the LiveData fields, posted with postValue so they reach observers on the
 * main thread.
 */
package in.mpower.getactive.mapp.android.onboarding.on_boarding.forgot_password;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.MutableLiveData;
import android.support.annotation.NonNull;

import in.mpower.getactive.mapp.android.common.auth.AuthState;
import in.mpower.getactive.mapp.android.common.data.BaseAPIResponse;
import in.mpower.getactive.mapp.android.onboarding.on_boarding.dataModel.GET_IN_CONTEXT;
import in.mpower.getactive.mapp.android.onboarding.on_boarding.dataModel.OTPInputData;
import in.mpower.getactive.mapp.android.onboarding.on_boarding.dataModel.OTPLoginReq;
import in.mpower.getactive.mapp.android.onboarding.on_boarding.dataModel.RPData;
import in.mpower.getactive.mapp.android.onboarding.on_boarding.dataModel.RPWResp;
import in.mpower.getactive.mapp.android.onboarding.on_boarding.dataModel.SignInResp;
import in.mpower.getactive.mapp.android.onboarding.on_boarding.get_in.OTPAPIHandler;
import in.mpower.getactive.mapp.android.onboarding.registration.data.UserData;
import in.mpower.getactive.mapp.android.onboarding.repository.ChangePasswordRepository;
import in.mpower.getactive.mapp.android.onboarding.repository.OnboardingRepository;

import io.reactivex.Observer;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.net.HttpURLConnection;
import java.util.Date;

public class OTPVerifyViewModel extends AndroidViewModel{
    /**
     * Holds every request subscription made here and is disposed once, in onCleared.
     */
    private CompositeDisposable disposable=new CompositeDisposable();
    private OTPLoginReq otpLoginReq;
    private GET_IN_CONTEXT getInContext;
    private MutableLiveData<String> errorMessage=new MutableLiveData<>();
    /**
     * Fallback text for a 601 reply whose message is null or empty, in both the login and the
     * reset path.
     */
    private static String INVALID_OTP_MESSAGE="OTP doesn't match";
    private MutableLiveData<Boolean> otpResendLiveData=new MutableLiveData<>();
    private MutableLiveData<Boolean> moveToHomeScreen=new MutableLiveData<>();
    private MutableLiveData<UserData> proceedSignUpLiveData=new MutableLiveData<>();
    /**
     * Null unless setRPData was called; once set, it takes precedence over otpLoginReq in
     * getEmail, handleData and resendOTP.
     */
    private RPData rpData;
    /**
     * Receives the same rpData object once a reset OTP is accepted, by then carrying the server's
     * token when the reply had one.
     */
    private MutableLiveData<RPData> moveToChangePasswordLiveData=new MutableLiveData<>();

    public OTPVerifyViewModel(@NonNull Application application) {
        super(application);
    }

    public MutableLiveData<String> getErrorMessage() {
        return errorMessage;
    }

    public MutableLiveData<Boolean> getOtpResendLiveData() {
        return otpResendLiveData;
    }

    public MutableLiveData<Boolean> getMoveToHomeScreen() {
        return moveToHomeScreen;
    }

    public MutableLiveData<UserData> getProceedSignUpLiveData() {
        return proceedSignUpLiveData;
    }

    public MutableLiveData<RPData> getMoveToChangePasswordLiveData() {
        return moveToChangePasswordLiveData;
    }

    /**
     * Password-reset use, instead of setOTPInputData: the OTP is checked against the reset token.
     */
    void setRPData(@NonNull RPData rpData) {
        this.rpData = rpData;
    }

    @Override
    protected void onCleared() {
        // Drops pending subscriptions so no observer posts to this model's LiveData after it is
        // cleared.
        disposable.dispose();
        super.onCleared();
    }

    public String getEmail(){
        // Reads the reset request's email when rpData is set; otherwise otpLoginReq must already
        // have been set by setOTPInputData.
        return rpData != null ? rpData.getReq().getEmailId() : otpLoginReq.getEmailId();
    }

    void setOTPInputData(@NonNull OTPInputData otpInputData) {
        // The request keeps the access token that LoginViewModel stored on it after the OTP was
        // requested, so the later check and resend calls send it back.
        otpLoginReq=otpInputData.getReq();
        getInContext=otpInputData.getGetInContext();
    }

    void handleData(@NonNull String welcomeOtpStr) {
        if (rpData != null) {
            // The typed OTP is written into the shared request object, which is then both the body
            // and the signing input of the call.
            rpData.getReq().setOtp(welcomeOtpStr);
            ChangePasswordRepository.verifyOTP(rpData.getReq()).subscribe(new ResetOTPObserver(true));
            return;
        }
        otpLoginReq.setOtp(welcomeOtpStr);
        OTPAPIHandler.checkOtp(otpLoginReq,getInContext).subscribe(new Observer<BaseAPIResponse<SignInResp>>() {
            @Override
            public void onSubscribe(Disposable d) {
                disposable.add(d);
            }

            @Override
            public void onNext(BaseAPIResponse<SignInResp> resp) {

                // Access errors are reported before the status code is looked at, so they never
                // reach the switch.
                if(resp.isAccessError()){
                    errorMessage.postValue(resp.getErrorMessage());
                    return;
                }
                switch (resp.getCode()){
                    // a wrong otp returns 601
                    case 601:
                            String message=resp.getMessage();
                        if(message==null || message.isEmpty()){
                            message=INVALID_OTP_MESSAGE;
                        }
                        errorMessage.postValue(message);
                        break;
                    case 200:
                        // The context given with the input data picks the outcome: SIGN_IN stores
                        // auth and opens home, while any other value hands the verified request on
                        // to sign-up.
                        if (getInContext==GET_IN_CONTEXT.SIGN_IN) {
                            signInUser(resp.getData());
                        }else {
                            proceedWithSignup();
                        }
                        break;
                    default:
                        errorMessage.postValue(resp.getErrorMessage());
                        break;
                }
            }

            @Override
            public void onError(Throwable e) {
                // Network or parsing failures all surface as one fixed message, and the exception
                // itself is not shown.
                errorMessage.postValue("Some error occurred. Please try again");
            }

            @Override
            public void onComplete() {
            }
        });
    }

    private void signInUser(@NonNull SignInResp resp) {
        // The auth state is built from the reply's user id and token, stamped with the current
        // time in milliseconds since the epoch.
        AuthState newAuthState = new AuthState(resp.getUserId(), true, HttpURLConnection.HTTP_OK, new Date().getTime(),
                resp.getToken(), false);
        OnboardingRepository.handleUserAuthenticationState(newAuthState,resp.getUserId(),getApplication().getApplicationContext());
        OnboardingRepository.initializeFCMAndFreshchat(resp.getUserId(),getApplication().getApplicationContext());
        // Posted only after both repository calls have returned, so the home screen opens after
        // the auth state has been handed over.
        moveToHomeScreen.postValue(true);
    }
    private void proceedWithSignup() {
        // The request passed on still carries the email, the accepted OTP and the access token for
        // the sign-up steps that follow.
        UserData userData=new UserData(otpLoginReq.getEmailId());
        userData.setOtpReq(otpLoginReq);
        proceedSignUpLiveData.postValue(userData);
    }

    void resendOTP() {
        if (rpData != null) {
            ChangePasswordRepository.resendOTP(rpData.getReq()).subscribe(new ResetOTPObserver(false));
            return;
        }
       OTPAPIHandler.resendOtp(otpLoginReq,getInContext).subscribe(new Observer<BaseAPIResponse<SignInResp>>() {
           @Override
           public void onSubscribe(Disposable d) {
               disposable.add(d);
           }

           @Override
           public void onNext(BaseAPIResponse<SignInResp> resp) {
               // A successful resend posts only true; any other reply posts false and then the
               // reply's error message.
               if(resp.isSuccess()){
                   otpResendLiveData.postValue(true);
                   return;
               }
               otpResendLiveData.postValue(false);
               errorMessage.postValue(resp.getErrorMessage());
           }

           @Override
           public void onError(Throwable e) {
            otpResendLiveData.postValue(false);
            errorMessage.postValue("Some error occurred. Please try again");
           }

           @Override
           public void onComplete() {
           }
       });
    }

    /**
     * Result of a password-reset OTP check (leads to the change password screen) or resend.
     */
    private class ResetOTPObserver implements Observer<BaseAPIResponse<RPWResp>> {
        /**
         * True for an OTP check and false for a resend; it decides which LiveData a reply may
         * update.
         */
        private final boolean isCheck;

        ResetOTPObserver(boolean isCheck) {
            this.isCheck = isCheck;
        }

        @Override
        public void onSubscribe(Disposable d) {
            disposable.add(d);
        }

        @Override
        public void onNext(BaseAPIResponse<RPWResp> resp) {
            // Resend results are posted before the error checks, so a failed resend posts false
            // here and then an error below, while a successful resend posts true and nothing else.
            if (!isCheck) {
                otpResendLiveData.postValue(resp.isSuccess());
            }
            // The checks run in this order: access error, then code 601 for a wrong OTP, then any
            // other failure, and only a successful check passes all of them. For example, a check
            // answered with 601 and an empty message posts INVALID_OTP_MESSAGE and does not
            // navigate.
            if (resp.isAccessError()) {
                errorMessage.postValue(resp.getErrorMessage());
            } else if (resp.getCode() == 601) {
                errorMessage.postValue(resp.getMessage() == null || resp.getMessage().isEmpty() ? INVALID_OTP_MESSAGE : resp.getMessage());
            } else if (!resp.isSuccess()) {
                errorMessage.postValue(resp.getErrorMessage());
            } else if (isCheck) {
                // The token is copied only when the reply has one; without it rpData is still
                // posted, with whatever access token it already held.
                if (resp.getData() != null && resp.getData().getToken() != null) {
                    rpData.getReq().setAccessToken(resp.getData().getToken());
                }
                moveToChangePasswordLiveData.postValue(rpData);
            }
        }

        @Override
        public void onError(Throwable e) {
            // A failed check posts only the error, while a failed resend also posts false to
            // otpResendLiveData.
            if (!isCheck) {
                otpResendLiveData.postValue(false);
            }
            errorMessage.postValue("Some error occurred. Please try again");
        }

        @Override
        public void onComplete() {
        }
    }
}
