/*
 * Callback through which a screen passes UserData onward, tagged with its screen name.
 */
package in.mpower.getactive.mapp.android.onboarding.on_boarding;

import android.support.annotation.NonNull;

import in.mpower.getactive.mapp.android.onboarding.registration.data.UserData;

public interface ProceedActionListener {
    void proceedWithData(@NonNull String screenName, UserData data);
}
