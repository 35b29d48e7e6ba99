/*
 * Callback through which a host receives a completed UserData to carry out sign-up.
 */
package in.mpower.getactive.mapp.android.onboarding.on_boarding.sign_up;

import android.support.annotation.NonNull;

import in.mpower.getactive.mapp.android.onboarding.registration.data.UserData;

public interface SignUpActionListener {

    void signUp(@NonNull UserData userData);

}
