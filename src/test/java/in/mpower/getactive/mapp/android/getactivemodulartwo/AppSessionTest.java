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

import in.mpower.getactive.mapp.android.R;
import in.mpower.getactive.mapp.android.common.FreshSession;
import in.mpower.getactive.mapp.android.common.auth.AuthManager;
import in.mpower.getactive.mapp.android.common.auth.AuthState;
import in.mpower.getactive.mapp.android.common.data.DataDownloadManager;
import in.mpower.getactive.mapp.android.common.data.DataStoreManager;
import in.mpower.getactive.mapp.android.common.profile.NewProfileActivity;
import in.mpower.getactive.mapp.android.onboarding.on_boarding.OnBoardingActivity;
import stub.backend.Backend;
import stub.backend.User;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** APP-01, APP-03, APP-04, APP-06: the signed-in session from cold start to sign-out. */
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

    static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
        assertTrue(done.getAsBoolean());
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

    @Test
    public void signOutFromTheProfileReturnsToLogin() throws Exception {
        FreshSession.user(user("app03@acme.example").email, "Sam Signed");
        NewProfileActivity profile = Robolectric.buildActivity(NewProfileActivity.class).setup().get();
        profile.findViewById(R.id.signout_btn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent logout = next();
        assertEquals(LogoutActivity.class.getName(), logout.getComponent().getClassName());
        Robolectric.buildActivity(LogoutActivity.class, logout).create();
        // Its "Logging out..." spinner never stops animating, so the main looper is not idled from here on:
        // the logout runs on the screen's own worker thread.
        Intent login = null;
        for (int i = 0; i < 200 && (login = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) == null; i++) Thread.sleep(50);
        assertEquals(OnBoardingActivity.class.getName(), login.getComponent().getClassName());
        for (int i = 0; i < 200 && AuthManager.getInstance().isLoggedIn(); i++) Thread.sleep(50);
        assertFalse(AuthManager.getInstance().isLoggedIn());
    }

    @Test
    public void answer603SignsTheUserOut() throws Exception {
        FreshSession.user(user("app04@acme.example").email, "Sam Signed");
        // The server no longer knows the session's token (revoked): its next answer is a 603.
        AuthManager.getInstance().setAuthState(new AuthState("app04@acme.example", true, 200,
                System.currentTimeMillis(), "revoked-token", false), RuntimeEnvironment.getApplication());
        Supplier<Integer> fetch = () -> DataDownloadManager.getInstance().download(new DataDownloadManager.DownloadRequest.Builder(
                "https://www.fitness-app.example/api/m1/user/data/profile/fetch", null).asUserMode().build()).responseCode;
        assertEquals(603, (int) fetch.get());
        // (The login screen it opens is started from DataDownloadManager's context, which in a shared test JVM may be an
        // earlier test's Application, so only the sign-out is checked here.)
        until(() -> !AuthManager.getInstance().isLoggedIn());
        // Signed out already: another 603 changes nothing.
        assertEquals(603, (int) fetch.get());
        assertFalse(AuthManager.getInstance().isLoggedIn());
    }

    @Test
    public void resumeAsksForRatingAndWeightAndStoresTheAnswers() throws Exception {
        User u = user("app06@acme.example");
        Calendar lastMonth = Calendar.getInstance();
        lastMonth.add(Calendar.MONTH, -1);
        u.lastWeightTS = lastMonth.getTimeInMillis();
        u.appRating = Backend.GSON.toJsonTree(Backend.obj("whenAsked", -1, "resp", "NONE", "serverUpdateResponse", 200)).getAsJsonObject();
        FreshSession.user(u.email, "Sam Signed");
        DataStoreManager.saveToDefault("gaweight_lastask", System.currentTimeMillis() - 2 * 86400000L, DataStoreManager.ObjectType.LONG);
        Robolectric.buildActivity(NewProfileActivity.class).setup();
        until(() -> u.lastResume > 0 && ShadowDialog.getShownDialogs().size() == 2);
        // The weight prompt comes after the rating prompt.
        Dialog weight = ShadowDialog.getLatestDialog();
        ((EditText) weight.findViewById(R.id.weight_popup_value)).setText("64.5");
        weight.findViewById(R.id.weightUpdateBtn).performClick();
        until(() -> u.weight == 64.5f);
        ((AlertDialog) ShadowDialog.getShownDialogs().get(0)).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        until(() -> "ASK_LATER".equals(u.appRating.get("resp").getAsString()));
    }
}
