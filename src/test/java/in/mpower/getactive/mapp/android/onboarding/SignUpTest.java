package in.mpower.getactive.mapp.android.onboarding;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.google.firebase.FirebaseApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import in.mpower.getactive.mapp.android.onboarding.on_boarding.OnBoardingActivity;
import in.mpower.getactive.mapp.android.onboarding.on_boarding.account_selection.GoogleAccountPermissionSeekerFragment;
import in.mpower.getactive.mapp.android.onboarding.on_boarding.forgot_password.OTPVerfificationFragment;
import in.mpower.getactive.mapp.android.onboarding.registration.RegistrationActivity;
import stub.backend.Backend;

import static in.mpower.getactive.mapp.android.onboarding.SignInTest.await;
import static in.mpower.getactive.mapp.android.onboarding.SignInTest.shown;
import static in.mpower.getactive.mapp.android.onboarding.SignInTest.typeOtp;
import static in.mpower.getactive.mapp.android.onboarding.SignInTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** SU-01..SU-05: signing up from the onboarding screen, and the already-registered error. */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {
    private OnBoardingActivity activity;

    @Before
    public void setUp() {
        Backend.start();
        if (FirebaseApp.getApps(RuntimeEnvironment.getApplication()).isEmpty()) FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());
        SignInTest.signedOut();
        activity = Robolectric.buildActivity(OnBoardingActivity.class).setup().get();
    }

    private void confirmEmail(String email) {
        ((EditText) view(activity, R.id.email_et)).setText(email);
        view(activity, R.id.proceed_fabp).performClick();
    }

    /** SU-01 and SU-02 up to the registration form: e-mail, OTP, Fit permission and Google account. */
    static Intent verifyEmailAndPickAccount(OnBoardingActivity activity, String email) throws Exception {
        ((EditText) view(activity, R.id.email_et)).setText(email);
        view(activity, R.id.proceed_fabp).performClick();
        await(() -> shown(activity) instanceof OTPVerfificationFragment);
        typeOtp(activity, Backend.lastOtp(email));
        await(() -> shown(activity) instanceof GoogleAccountPermissionSeekerFragment);
        view(activity, R.id.proceed_fabp).performClick();
        ShadowActivity host = shadowOf(activity);
        assertEquals(123, host.getNextStartedActivityForResult().requestCode);
        activity.onActivityResult(123, Activity.RESULT_OK, null);
        int signInRequest = host.getNextStartedActivityForResult().requestCode;
        GoogleSignInAccount account = GoogleSignInAccount.zaa("{\"email\":\"ann.fit@gmail.com\",\"expirationTime\":4102444800,"
                + "\"obfuscatedIdentifier\":\"ann\",\"grantedScopes\":[]}");
        activity.onActivityResult(signInRequest, Activity.RESULT_OK, new Intent()
                .putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS));
        await(() -> host.peekNextStartedActivity() != null);
        Intent registration = host.getNextStartedActivity();
        assertEquals(RegistrationActivity.class.getName(), registration.getComponent().getClassName());
        return registration;
    }

    @Test
    public void emailVerifiedByOtpLeadsToGoogleAccountAndRegistrationForm() throws Exception {
        Intent registration = verifyEmailAndPickAccount(activity, "su01@acme.example");
        assertTrue(registration.getStringExtra("extra_reg_user_data").contains("ann.fit@gmail.com"));
    }

    @Test
    public void alreadyRegisteredEmailIsToldToSignIn() throws Exception {
        SignInTest.user("su602@acme.example", "Secret#123");
        confirmEmail("su602@acme.example");
        TextView error = view(activity, R.id.error_tv);
        await(() -> error.getText().toString().contains("already registered"));
    }
}
