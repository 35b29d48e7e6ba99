package in.mpower.getactive.mapp.android.onboarding.repository;

import android.support.annotation.NonNull;

import com.google.gson.reflect.TypeToken;

import in.mpower.getactive.mapp.android.common.data.BaseAPIResponse;
import in.mpower.getactive.mapp.android.common.utils.Constants;
import in.mpower.getactive.mapp.android.onboarding.on_boarding.dataModel.RPWReq;
import in.mpower.getactive.mapp.android.onboarding.on_boarding.dataModel.RPWResp;

import java.lang.reflect.Type;

import io.reactivex.Observable;

/**
 * The password reset calls: init (sends an OTP to the email and returns the reset token and the
 * password rules), OTP check and resend, and commit of the new password. Each posts the RPWReq.
 */
public class ChangePasswordRepository {

    private static final Type RESPONSE_TYPE = new TypeToken<BaseAPIResponse<RPWResp>>() {}.getType();

    private ChangePasswordRepository() {
    }

    /**
     * 200 with token and password settings, 606 email not registered, 701 invalid email.
     */
    public static Observable<BaseAPIResponse<RPWResp>> resetPassword(@NonNull RPWReq request) {
        return OnboardingRepository.postSigned(Constants.INIT_RESET_PASSWORD_URL, request, RESPONSE_TYPE);
    }

    /**
     * 200 when the OTP matches the reset token, 601 when it does not.
     */
    public static Observable<BaseAPIResponse<RPWResp>> verifyOTP(@NonNull RPWReq request) {
        return OnboardingRepository.postSigned(Constants.OTP_VERIFY_URL, request, RESPONSE_TYPE);
    }

    public static Observable<BaseAPIResponse<RPWResp>> resendOTP(@NonNull RPWReq request) {
        return OnboardingRepository.postSigned(Constants.RESEND_OTP_URL, request, RESPONSE_TYPE);
    }

    /**
     * Sets the new password; 200 done, 604 invalid or expired token, 606 user does not exist.
     */
    public static Observable<BaseAPIResponse<RPWResp>> changePassword(@NonNull RPWReq request) {
        return OnboardingRepository.postSigned(Constants.COMMIT_PASSWORD_URL, request, RESPONSE_TYPE);
    }
}
