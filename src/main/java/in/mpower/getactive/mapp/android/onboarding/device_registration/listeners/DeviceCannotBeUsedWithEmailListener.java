/*
 * Single-method callback that takes a non-null Triplet of UserData, DeviceDetails and a String.
 * FitbitAuthenticationFragment forwards to it each non-null value its view model emits for this
 * case.
 */
package in.mpower.getactive.mapp.android.onboarding.device_registration.listeners;

import in.mpower.getactive.mapp.android.common.utils.Triplet;
import in.mpower.getactive.mapp.android.onboarding.device_registration.data.DeviceDetails;
import in.mpower.getactive.mapp.android.onboarding.registration.data.UserData;

import javax.annotation.Nonnull;

public interface DeviceCannotBeUsedWithEmailListener {
    void onDeviceCannotBeUsedWithEmail(@Nonnull Triplet<UserData, DeviceDetails, String> tripletData);
}
