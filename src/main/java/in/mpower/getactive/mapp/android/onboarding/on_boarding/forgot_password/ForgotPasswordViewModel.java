/*
 * Checks an email address for a password reset, then asks the reset-password repository to start
 * the reset and turns the reply into LiveData signals for the screen. handleData first tests the
 * address against a pattern, then checks connectivity, and only then subscribes to the repository
 * call on the main thread. A success packs the request, now holding the returned token, together
 * with the password settings into RPData for the OTP screen. Every other outcome ends in one
 * Boolean or message signal. Subscriptions are collected so that the owner can cancel in-flight
 * calls through clearDisposable.
 */
package in.mpower.getactive.mapp.android.onboarding.on_boarding.forgot_password;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.support.annotation.NonNull;

import in.mpower.getactive.mapp.android.common.data.BaseAPIResponse;
import in.mpower.getactive.mapp.android.common.utils.AndroidUtils;
import in.mpower.getactive.mapp.android.common.utils.Assert;
import in.mpower.getactive.mapp.android.onboarding.on_boarding.dataModel.RPData;
import in.mpower.getactive.mapp.android.onboarding.on_boarding.dataModel.RPWReq;
import in.mpower.getactive.mapp.android.onboarding.on_boarding.dataModel.RPWResp;
import in.mpower.getactive.mapp.android.onboarding.repository.ChangePasswordRepository;
import in.mpower.getactive.mapp.android.onboarding.util.Constants;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

public class ForgotPasswordViewModel extends AndroidViewModel {

    private MutableLiveData<Boolean> noInternetLiveData = new MutableLiveData<>();
    private MutableLiveData<Boolean> invalidEmailLiveData = new MutableLiveData<>();
    private MutableLiveData<Boolean> emailNotRegisteredLiveData = new MutableLiveData<>();
    /**
     * Holds the server's own error text, set only when the response reports an access error.
     */
    private MutableLiveData<String> errorMessage = new MutableLiveData<>();
    /**
     * Emits once per successful reset request and carries what the OTP screen needs to continue.
     */
    private MutableLiveData<RPData> moveToOTPScreenLiveData = new MutableLiveData<>();
    private MutableLiveData<String> firstTimePasswordResetSuccessLiveData = new MutableLiveData<>();
    private MutableLiveData<Boolean> subsequentTimePasswordResetSuccessLiveData = new MutableLiveData<>();
    private MutableLiveData<Boolean> internalErrorLiveData = new MutableLiveData<>();
    private boolean alreadyCalledPasswordResetOnce = false;
    /**
     * Holds each subscription made by handleData so that clearDisposable can cancel requests that
     * are still in flight.
     */
    private CompositeDisposable compositeDisposable;
    /**
     * Compared against the response code after it is parsed from its string form.
     */
    private static final int SUCCESS = 200;

    public ForgotPasswordViewModel(@NonNull Application application) {
        super(application);
        compositeDisposable = new CompositeDisposable();
    }

    public LiveData<Boolean> getNoInternetLiveData() {
        return noInternetLiveData;
    }

    public LiveData<Boolean> getInvalidEmailLiveData() {
        return invalidEmailLiveData;
    }

    public MutableLiveData<String> getErrorMessage() {
        return errorMessage;
    }

    public LiveData<Boolean> getEmailNotRegisteredLiveData() {
        return emailNotRegisteredLiveData;
    }

    public LiveData<String> getFirstTimePasswordResetSuccessLiveData() {
        return firstTimePasswordResetSuccessLiveData;
    }

    public MutableLiveData<RPData> getMoveToOTPScreenLiveData() {
        return moveToOTPScreenLiveData;
    }

    public LiveData<Boolean> getSubsequentTimePasswordResetSuccessLiveData() {
        return subsequentTimePasswordResetSuccessLiveData;
    }

    public LiveData<Boolean> getInternalErrorLiveData() {
        return internalErrorLiveData;
    }

    /**
     * Only one LiveData is set per call, chosen by local validation, connectivity or the server's
     * response code.
     */
    public void handleData(@NonNull String emailID) {

        // Built before validation so the success handler can add the token to this same object and
        // pass it on.
        final RPWReq request = new RPWReq(emailID);
        // validate emailID data
        if (Assert.isValid(emailID)
                && emailID.matches("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$")) {
            // When offline no request is made and only noInternetLiveData fires.
            if (!AndroidUtils.isOnline(getApplication().getApplicationContext())) {
                noInternetLiveData.setValue(true);
            } else {
                // observeOn moves delivery to the main thread, which LiveData.setValue requires.
                ChangePasswordRepository.resetPassword(request)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Observer<BaseAPIResponse<RPWResp>>() {
                            @Override
                            public void onSubscribe(Disposable d) {
                                // Registered at once so that a clear issued before the reply
                                // arrives cancels this call.
                                compositeDisposable.add(d);
                            }

                            @Override
                            public void onNext(BaseAPIResponse<RPWResp> baseResponse) {
                                // Replies are dropped if the composite itself has been disposed.
                                if (!compositeDisposable.isDisposed()) {
                                    // An access error wins over the code: its message is shown and
                                    // the code is never parsed.
                                    if(baseResponse.isAccessError()){
                                        errorMessage.setValue(baseResponse.getErrorMessage());
                                    } else {
                                        // The code arrives as a string; for example "200" parses
                                        // to 200 and takes the success branch.
                                        int respCode = Integer.valueOf(baseResponse.getCode());
                                        switch (respCode) {
                                            case SUCCESS:
                                                RPWResp data = baseResponse.getData();
                                                // set api token to request as well
                                                request.setAccessToken(data.getToken());
                                                // RPData pairs the tokenised request with the
                                                // password settings returned by the server.
                                                moveToOTPScreenLiveData.setValue(new RPData(request, data.getPasswordSetttings()));
                                                break;
                                            case Constants.INVALID_PARAMETER_STATUS:
                                                invalidEmailLiveData.setValue(true);
                                                break;
                                            // The code 606 is handled separately so the screen can
                                            // say the address is not registered.
                                            case 606: // email not registered
                                                emailNotRegisteredLiveData.setValue(true);
                                                break;
                                            // Codes not listed above show the same invalid-email
                                            // state as a bad-parameter reply.
                                            default: // any other return code
                                                invalidEmailLiveData.setValue(true);
                                                break;
                                        }
                                    }

                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                // Network and stream failures are also shown to the user as an
                                // invalid email, not as a separate error.
                                invalidEmailLiveData.setValue(true);
                            }

                            @Override
                            public void onComplete() {
                            }
                        });
            }
        } else { // if invalid email
            invalidEmailLiveData.setValue(true);
        }
    }

    /**
     * clear cancels the held subscriptions but leaves the composite usable, so later handleData
     * calls can still register new ones.
     */
    public void clearDisposable() {
        compositeDisposable.clear();
    }

}
