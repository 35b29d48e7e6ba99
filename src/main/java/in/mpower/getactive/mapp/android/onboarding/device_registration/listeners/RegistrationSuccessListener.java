/*
 * Single-method callback that FitbitAuthenticationFragment calls with the non-null GenTokenResp
 * from its view model's registration-successful stream.
 */
package in.mpower.getactive.mapp.android.onboarding.device_registration.listeners;

import in.mpower.getactive.mapp.android.common.auth.GenTokenResp;

import javax.annotation.Nonnull;

public interface RegistrationSuccessListener {
    void onSuccessfulRegistration(@Nonnull GenTokenResp genTokenResp);
}
