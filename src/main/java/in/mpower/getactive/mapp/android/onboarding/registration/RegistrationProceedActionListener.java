/*
 * Callback that a step screen calls with its updated user data and its own screen key to advance
 * the flow.
 */
package in.mpower.getactive.mapp.android.onboarding.registration;

import android.support.annotation.NonNull;

import in.mpower.getactive.mapp.android.onboarding.registration.data.UserData;

public interface RegistrationProceedActionListener {

    void proceedWithUserData(@NonNull UserData userData,
                             @NonNull String currentScreen);
}
