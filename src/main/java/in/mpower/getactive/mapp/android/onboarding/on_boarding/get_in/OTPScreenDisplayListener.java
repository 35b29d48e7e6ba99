/*
 * Callback through which the login screen passes the OTP request and its sign-in or sign-up
 * context onward.
 */
package in.mpower.getactive.mapp.android.onboarding.on_boarding.get_in;

import android.support.annotation.NonNull;

import in.mpower.getactive.mapp.android.onboarding.on_boarding.dataModel.OTPInputData;

public interface OTPScreenDisplayListener {
    void showOTPScreen(@NonNull OTPInputData otpInputData);
}
