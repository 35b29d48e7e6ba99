/*
 * Single-method callback that FitbitAuthenticationFragment calls with each non-null UserData its
 * view model emits for this case.
 */
package in.mpower.getactive.mapp.android.onboarding.device_registration.listeners;

import in.mpower.getactive.mapp.android.onboarding.registration.data.UserData;

import javax.annotation.Nonnull;

public interface DeviceAlreadyInUseListener {
    void onDeviceAlreadyInUse(@Nonnull UserData userData);
}
