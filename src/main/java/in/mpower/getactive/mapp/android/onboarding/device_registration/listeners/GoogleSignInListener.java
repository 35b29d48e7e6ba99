/*
 * Single-method callback that receives a request code, a result code and a non-null Intent, in
 * activity-result form.
 */
package in.mpower.getactive.mapp.android.onboarding.device_registration.listeners;

import android.content.Intent;
import android.support.annotation.NonNull;

public interface GoogleSignInListener {
    void googleSignInResult(int requestCode, int resultCode, @NonNull Intent data);
}
