/*
 * Robolectric tests of the onboarding sign-in paths against Backend: e-mail with OTP, password,
 * forgot-password with its OTP and new password, and their error screens. Each test drives
 * OnBoardingActivity through SignedIn's type and tap helpers, then uses await until the fragment
 * in container_frame or the error text changes. Most static helpers here (signedOut, user, await,
 * shown, view, typeOtp) are also imported by SignUpTest and BandSignUpTest, so their behaviour
 * matters beyond this class. setUp starts the backend, signs out and initialises Firebase before
 * building the activity; signOut runs signedOut again after each test.
 */
package in.mpower.getactive.mapp.android.onboarding;

import android.arch.lifecycle.ViewModelProvider;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import in.mpower.getactive.mapp.android.SignedIn;
import in.mpower.getactive.mapp.android.common.auth.AuthManager;
import in.mpower.getactive.mapp.android.getactivemodulartwo.GetActive;
import in.mpower.getactive.mapp.android.onboarding.on_boarding.OnBoardingActivity;
import in.mpower.getactive.mapp.android.onboarding.on_boarding.forgot_password.ChangePasswordFragment;
import in.mpower.getactive.mapp.android.onboarding.on_boarding.forgot_password.ForgotPasswordFragment;
import in.mpower.getactive.mapp.android.onboarding.on_boarding.forgot_password.OTPVerfificationFragment;
import in.mpower.getactive.mapp.android.onboarding.on_boarding.sign_in.SignInFragment;
import stub.backend.Backend;
import stub.backend.User;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** ON-01..ON-03: signing in from the onboarding screen, and their error paths. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * setUp builds a plain activity here, and openSignInScreen or a recreate replaces it; the
     * helpers read whatever instance the field holds at the time.
     */
    private OnBoardingActivity activity;

    /** The sign-in screen first, as NAV_LOGIN opens onboarding after a sign-out. */
    private void openSignInScreen() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OnBoardingActivity.class)
                .putExtra(OnBoardingActivity.SHOULD_SHOW_SIGN_IN_SCREEN_IN_THE_BEGINNING_KEY, true);
        // setup takes the activity through create, start and resume, so the first fragment is
        // already in place for the check below.
        activity = Robolectric.buildActivity(OnBoardingActivity.class, intent).setup().get();
        assertTrue(shown(activity) instanceof SignInFragment);
    }

    /**
     * Types both fields on the sign-in screen and taps proceed; the answer comes later, so callers
     * follow with await.
     */
    private void signIn(String email, String password) {
        SignedIn.type((EditText) view(activity, R.id.email_et), email);
        SignedIn.type((EditText) view(activity, R.id.password_et), password);
        SignedIn.tap(view(activity, R.id.proceed_fabp));
    }

    @After
    public void signOut() throws Exception {
        signedOut();
    }

    @Before
    public void setUp() throws Exception {
        Backend.start();
        // Signing out comes before the activity is built, so it opens on the signed-out first
        // screen.
        signedOut();
        // What FirebaseInitProvider does at process start on a device.
        if (FirebaseApp.getApps(RuntimeEnvironment.getApplication()).isEmpty()) FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(OnBoardingActivity.class).setup().get();
    }

    /** Onboarding is reached signed out: sign out whoever an earlier test signed in. */
    static void signedOut() throws Exception {
        // Robolectric makes a new Application per test; the view model factory keeps the first one.
        java.lang.reflect.Field factory = ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("sInstance");
        // Setting the static field to null makes the next getInstance call build a factory over
        // the current Application.
        factory.setAccessible(true);
        factory.set(null, null);
        // Nothing is done when no one is signed in; otherwise both AuthManager and GetActive are
        // told of the logout for that user.
        String who = AuthManager.getInstance().getCurrentLoggedInUser();
        if (who != null) {
            AuthManager.getInstance().doLogout(who);
            GetActive.onLogout(who);
            // Let the logout work finish within this test, with this test's Application.
            for (int i = 0; i < 4; i++) {
                // Four rounds of idling the main looper and sleeping 50 ms give about 200 ms for
                // background logout work to post back.
                ShadowLooper.idleMainLooper();
                Thread.sleep(50);
            }
        }
    }

    static User user(String email, String password) {
        // An existing user is reused, so calling this twice for one e-mail keeps one user and
        // overwrites its password; every user made here gets the same fixed name.
        User u = Backend.user(email) != null ? Backend.user(email) : Backend.addUser(new User(email));
        u.name = "Ann";
        u.password = password;
        return u;
    }

    static void await(Callable<Boolean> done) throws Exception {
        // The condition is checked before each wait, so one already true costs nothing; otherwise
        // up to 300 rounds each advance the main looper's clock by 50 ms and sleep 50 ms for other
        // threads, about 15 seconds in all.
        for (int i = 0; i < 300 && !done.call(); i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        // One last idle runs whatever the final round posted before the condition is checked for
        // the assertion.
        ShadowLooper.idleMainLooper();
        assertTrue("timed out", done.call());
    }

    static Fragment shown(android.support.v4.app.FragmentActivity a) {
        // Returns null when container_frame holds no fragment; view and find call getView on the
        // result, so they need a fragment shown.
        return a.getSupportFragmentManager().findFragmentById(R.id.container_frame);
    }

    static <T extends View> T view(OnBoardingActivity a, int id) {
        // Looks only inside the shown fragment's view, so an id from another screen comes back
        // null.
        return shown(a).getView().findViewById(id);
    }

    static void typeOtp(OnBoardingActivity a, String otp) {
        // The six one-character fields take the OTP's characters in order: "482913" puts 4 in the
        // first field and 3 in the last.
        int[] ids = {R.id.pin_digit_1_et, R.id.pin_digit_2_et, R.id.pin_digit_3_et, R.id.pin_digit_4_et, R.id.pin_digit_5_et, R.id.pin_digit_6_et};
        for (int i = 0; i < 6; i++) SignedIn.type((EditText) view(a, ids[i]), otp.substring(i, i + 1));
        SignedIn.tap(view(a, R.id.proceed_fabp));
    }

    private void confirmEmail(String email) {
        // This confirmEmail differs from SignUpTest's own only by this first tap on
        // sign_in_container.
        SignedIn.tap(view(activity, R.id.sign_in_container));
        SignedIn.type((EditText) view(activity, R.id.email_et), email);
        SignedIn.tap(view(activity, R.id.proceed_fabp));
    }

    /** From the sign-in screen, "forgot password" with this e-mail, up to the reset OTP. */
    private void requestResetOtp(String email) throws Exception {
        openSignInScreen();
        SignedIn.tap(view(activity, R.id.sign_in_forgot_password_tv));
        // The forgot-password screen's views are looked up right after, so the looper is idled to
        // carry out the fragment change first.
        ShadowLooper.idleMainLooper();
        SignedIn.type((EditText) view(activity, R.id.email_et), email);
        SignedIn.tap(view(activity, R.id.proceed_fabp));
        await(() -> shown(activity) instanceof OTPVerfificationFragment);
    }

    private String error() {
        TextView tv = view(activity, R.id.error_tv);
        // Only a visible error counts: text left in a hidden error_tv gives null, so await on
        // error() != null waits for the screen to show it.
        return tv.getVisibility() == View.VISIBLE ? tv.getText().toString() : null;
    }

    static void assertHomeOpened(OnBoardingActivity a, String email) throws Exception {
        // Waits until AuthManager reports this e-mail and onboarding is finishing;
        // getNextStartedActivity then takes the started activity off the shadow's list and it must
        // not be onboarding again.
        await(() -> email.equals(AuthManager.getInstance().getCurrentLoggedInUser()) && a.isFinishing());
        Intent home = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotEquals(OnBoardingActivity.class.getName(), home.getComponent().getClassName());
    }

    @Test
    public void signInWithEmailAndOtpOpensHome() throws Exception {
        user("on01@acme.example", "Secret#123");
        confirmEmail("on01@acme.example");
        await(() -> shown(activity) instanceof OTPVerfificationFragment);
        // The first OTP typed is always wrong: when the OTP sent is "000000" it types "111111",
        // else "000000", so the error path runs before the real attempt.
        typeOtp(activity, "000000".equals(Backend.lastOtp("on01@acme.example")) ? "111111" : "000000");
        await(() -> error() != null);
        assertTrue(error(), error().contains("OTP"));
        // Backend.lastOtp is read again for the real attempt on the same screen.
        typeOtp(activity, Backend.lastOtp("on01@acme.example"));
        assertHomeOpened(activity, "on01@acme.example");
    }

    /** Back from the sign-in OTP stays on the e-mail screen, so another address can be sent. */
    @Test
    public void backFromTheSignInOtpLetsAnotherEmailSignIn() throws Exception {
        user("on01first@acme.example", "Secret#123");
        user("on01other@acme.example", "Secret#123");
        confirmEmail("on01first@acme.example");
        await(() -> shown(activity) instanceof OTPVerfificationFragment);
        // The wait after back_iv only needs another fragment shown, since the next step types into
        // the e-mail field found on it.
        SignedIn.tap(view(activity, R.id.back_iv));
        await(() -> !(shown(activity) instanceof OTPVerfificationFragment));
        confirmEmail("on01other@acme.example");
        await(() -> shown(activity) instanceof OTPVerfificationFragment);
        typeOtp(activity, Backend.lastOtp("on01other@acme.example"));
        assertHomeOpened(activity, "on01other@acme.example");
    }

    /** With no network, confirming an e-mail on the first screen says so and frees the button. */
    @Test
    public void emailConfirmedOfflineIsToldThereIsNoInternet() throws Exception {
        // A null active network is how the connectivity shadow reports no connection.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        SignedIn.type((EditText) view(activity, R.id.email_et), "newbie@acme.example");
        SignedIn.tap(view(activity, R.id.proceed_fabp));
        await(() -> error() != null);
        assertTrue(error(), error().contains("No Internet"));
        assertTrue(view(activity, R.id.proceed_fabp).isEnabled());
    }

    @Test
    public void unknownEmailIsToldToSignUp() throws Exception {
        confirmEmail("nobody@acme.example");
        await(() -> error() != null);
        assertTrue(error(), error().contains("not registered"));
    }

    @Test
    public void signInWithPasswordOpensHomeAndWrongPasswordIsRefused() throws Exception {
        user("on02@acme.example", "Secret#123");
        openSignInScreen();
        // A wrong password must show an error mentioning "password" before the right one is tried
        // on the same screen.
        signIn("on02@acme.example", "wrong-one");
        await(() -> error() != null);
        assertTrue(error(), error().contains("password"));
        signIn("on02@acme.example", "Secret#123");
        assertHomeOpened(activity, "on02@acme.example");
    }

    @Test
    public void forgotPasswordSetsANewPasswordAfterTheOtp() throws Exception {
        user("on03@acme.example", "Secret#123");
        requestResetOtp("on03@acme.example");
        typeOtp(activity, Backend.lastOtp("on03@acme.example"));
        await(() -> shown(activity) instanceof ChangePasswordFragment);
        SignedIn.type((EditText) view(activity, R.id.password_et), "NewPass#9");
        SignedIn.type((EditText) view(activity, R.id.confirm_password_et), "NewPass#9");
        SignedIn.tap(view(activity, R.id.proceed_fabp));
        await(() -> shown(activity) instanceof SignInFragment);
        // The server stores the new password as typed, and sign_in_message_tv is visible on the
        // sign-in screen reached afterwards.
        assertEquals("NewPass#9", Backend.user("on03@acme.example").password);
        assertEquals(View.VISIBLE, view(activity, R.id.sign_in_message_tv).getVisibility());
    }

    /** The phone turned on the new-password screen: proceed still sets the password and opens sign-in on the turned screen. */
    @Test
    public void newPasswordSetAfterTurningThePhoneOpensSignIn() throws Exception {
        user("on03turn@acme.example", "Secret#123");
        // The ActivityController is kept so recreate can rebuild the screen as a configuration
        // change does.
        ActivityController<OnBoardingActivity> c = Robolectric.buildActivity(OnBoardingActivity.class, new Intent(RuntimeEnvironment.getApplication(), OnBoardingActivity.class)
                .putExtra(OnBoardingActivity.SHOULD_SHOW_SIGN_IN_SCREEN_IN_THE_BEGINNING_KEY, true)).setup();
        activity = c.get();
        SignedIn.tap(view(activity, R.id.sign_in_forgot_password_tv));
        ShadowLooper.idleMainLooper();
        SignedIn.type((EditText) view(activity, R.id.email_et), "on03turn@acme.example");
        SignedIn.tap(view(activity, R.id.proceed_fabp));
        await(() -> shown(activity) instanceof OTPVerfificationFragment);
        typeOtp(activity, Backend.lastOtp("on03turn@acme.example"));
        await(() -> shown(activity) instanceof ChangePasswordFragment);
        // recreate destroys the old activity and builds a new one, so the field is read from the
        // controller again before any view lookup.
        c.recreate();
        activity = c.get();
        await(() -> shown(activity) instanceof ChangePasswordFragment);
        SignedIn.type((EditText) view(activity, R.id.password_et), "NewPass#9");
        SignedIn.type((EditText) view(activity, R.id.confirm_password_et), "NewPass#9");
        SignedIn.tap(view(activity, R.id.proceed_fabp));
        await(() -> shown(activity) instanceof SignInFragment);
        assertEquals("NewPass#9", Backend.user("on03turn@acme.example").password);
    }

    /** Back from the reset OTP stays on the e-mail screen, whose proceed still sends the reset. */
    @Test
    public void backFromTheResetOtpReturnsToTheEmailScreen() throws Exception {
        user("on03back@acme.example", "Secret#123");
        requestResetOtp("on03back@acme.example");
        SignedIn.tap(view(activity, R.id.back_iv));
        await(() -> shown(activity) instanceof ForgotPasswordFragment);
        // Half a second of real time and another idle let any late work run; the screen must still
        // be the e-mail one afterwards, not a new OTP screen.
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertTrue(shown(activity) instanceof ForgotPasswordFragment);
        // Proceed with the e-mail still in the field sends the reset again.
        SignedIn.tap(view(activity, R.id.proceed_fabp));
        await(() -> shown(activity) instanceof OTPVerfificationFragment);
    }

    @Test
    public void mustResetPasswordLeadsToTheResetOtp() throws Exception {
        // mustResetPassword on the user turns a sign-in with the correct password into the reset
        // path: OTP first, then the new-password screen.
        user("on607@acme.example", "Secret#123").mustResetPassword = true;
        openSignInScreen();
        signIn("on607@acme.example", "Secret#123");
        await(() -> shown(activity) instanceof OTPVerfificationFragment);
        typeOtp(activity, Backend.lastOtp("on607@acme.example"));
        await(() -> shown(activity) instanceof ChangePasswordFragment);
    }
}
