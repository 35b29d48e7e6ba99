/*
 * Checks sign-out from the profile screen. The test taps the sign-out button, confirms the dialog,
 * and expects LogoutActivity to be started. It then creates that activity from the captured intent
 * and expects OnBoardingActivity to follow and AuthManager to report nobody logged in. The session
 * set-up and sign-out match the other session tests. After the logout screen exists, waiting is
 * done with plain sleep-and-poll loops on the test thread, so the main looper is never idled while
 * the spinner runs.
 */
package in.mpower.getactive.mapp.android.getactivemodulartwo;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import in.mpower.getactive.mapp.android.SignedIn;
import in.mpower.getactive.mapp.android.R;
import in.mpower.getactive.mapp.android.common.FreshSession;
import in.mpower.getactive.mapp.android.common.auth.AuthManager;
import in.mpower.getactive.mapp.android.common.auth.AuthState;
import in.mpower.getactive.mapp.android.common.data.DataDownloadManager;
import in.mpower.getactive.mapp.android.common.data.DataStoreManager;
import in.mpower.getactive.mapp.android.common.profile.NewProfileActivity;
import in.mpower.getactive.mapp.android.onboarding.on_boarding.OnBoardingActivity;
import in.mpower.getactive.mapp.android.common.utils.AndroidUtils;
import in.mpower.getactive.mapp.android.common.profile.ProfileDataManager;
import stub.backend.Backend;
import stub.backend.User;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** APP-03, in a process of its own (see AppSessionTest). */
@RunWith(RobolectricTestRunner.class)
public class SignOutTest {

    @Before
    public void setUp() throws Exception {
        FreshSession.start();
    }

    @After
    public void tearDown() throws Exception {
        FreshSession.signOut();
    }

    @Test
    public void signOutFromTheProfileReturnsToLogin() throws Exception {
        // The user must exist on the stub backend and be signed in before the profile screen is
        // built.
        FreshSession.user(AppSessionTest.user("app03@acme.example").email, "Sam Signed");
        NewProfileActivity profile = Robolectric.buildActivity(NewProfileActivity.class).setup().get();
        SignedIn.tap(profile.findViewById(R.id.signout_btn));
        // The latest dialog is the confirmation opened by the sign-out tap; its positive button
        // confirms.
        SignedIn.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        Intent logout = AppSessionTest.next();
        assertEquals(LogoutActivity.class.getName(), logout.getComponent().getClassName());
        // Only create() is called, so the screen goes no further through its lifecycle than being
        // created.
        Robolectric.buildActivity(LogoutActivity.class, logout).create();
        // Its "Logging out..." spinner never stops animating, so the main looper is not idled from here on:
        // the logout runs on the screen's own worker thread.
        Intent login = null;
        // Polls up to 200 times 50 ms, about 10 s; if nothing starts, login stays null and the
        // test fails on the next line.
        for (int i = 0; i < 200 && (login = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) == null; i++) Thread.sleep(50);
        assertEquals(OnBoardingActivity.class.getName(), login.getComponent().getClassName());
        // Sign-out may still be finishing after the login screen starts, so this waits on the same
        // bound before asserting.
        for (int i = 0; i < 200 && AuthManager.getInstance().isLoggedIn(); i++) Thread.sleep(50);
        assertFalse(AuthManager.getInstance().isLoggedIn());
    }
}
