/*
 * Single-method callback that receives a non-null android.util.Pair of UserData and DeviceDetails.
 * FitbitAuthenticationFragment forwards non-null view model values here.
 */
package in.mpower.getactive.mapp.android.onboarding.device_registration.listeners;

import android.util.Pair;

import in.mpower.getactive.mapp.android.onboarding.device_registration.data.DeviceDetails;
import in.mpower.getactive.mapp.android.onboarding.registration.data.UserData;

import javax.annotation.Nonnull;

public interface EmailAlreadyRegisteredListener {
    void onEmailAlreadyRegistered(@Nonnull Pair<UserData, DeviceDetails> pair);
}
