/*
 * Callback that takes a URL string; FitbitAuthenticationFragment implements it and reads the
 * "code" query parameter from that URL.
 */
package in.mpower.getactive.mapp.android.onboarding.device_registration.listeners;

import android.support.annotation.NonNull;

public interface ThirdPartyDeviceAuthenticationCallback {
    void onSuccessfulAuthentication(@NonNull String url);
}
