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
import in.mpower.getactive.mapp.android.SignedIn;

import java.util.Calendar;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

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

/** APP-01: cold start signed in; the other session jobs each run in a JVM of their own (SignOutTest, ForcedLogoutTest, ResumePromptsTest), as each app start is a new process. */
@RunWith(RobolectricTestRunner.class)
public class AppSessionTest {

    @Before
    public void setUp() throws Exception {
        FreshSession.start();
    }

    @After
    public void tearDown() throws Exception {
        FreshSession.signOut();
    }

    static void until(BooleanSupplier done) {
        assertTrue(SignedIn.waitFor(400, done));
    }

    /** Waits for the next activity the app starts. */
    static Intent next() throws InterruptedException {
        Intent[] started = new Intent[1];
        until(() -> started[0] != null || (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return started[0];
    }

    /** A signed-in user with the profile details sign-up and the profile screens fill in. */
    static User user(String email) {
        User u = new User(email);
        u.name = "Sam Signed";
        u.orgCode = "ACME";
        u.gender = "M";
        u.dob = 631152000000L;
        u.weight = 70;
        return Backend.addUser(u);
    }

    @Test
    public void coldStartSignedInLandsOnTheOrgsHomeTab() throws Exception {
        FreshSession.user(user("app01@acme.example").email, "Sam Signed");
        Robolectric.buildActivity(LaunchActivity.class).setup();
        // ACME's defaultPage is ACTIVITY: NAV_HOME routes to NAV_ACTIVITY (the login screen the set-up's sign-out opened may come first).
        Intent home = next();
        if (home.getComponent().getClassName().equals(OnBoardingActivity.class.getName())) home = next();
        assertEquals("in.mpower.getactive.mapp.android.activity.DataActivity", home.getComponent().getClassName());
    }
}
