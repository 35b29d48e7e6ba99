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
import in.mpower.getactive.mapp.android.common.utils.AndroidUtils;
import in.mpower.getactive.mapp.android.common.profile.ProfileDataManager;
import stub.backend.Backend;
import stub.backend.User;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** APP-04, in a process of its own (see AppSessionTest). */
@RunWith(RobolectricTestRunner.class)
public class ForcedLogoutTest {

    @Before
    public void setUp() throws Exception {
        FreshSession.start();
    }

    @After
    public void tearDown() throws Exception {
        FreshSession.signOut();
    }

    @Test
    public void answer603SignsTheUserOut() throws Exception {
        FreshSession.user(AppSessionTest.user("app04@acme.example").email, "Sam Signed");
        // The sign-in's own profile fetch settles first, so only this test's calls carry the revoked token.
        AppSessionTest.until(() -> ProfileDataManager.getInstance().isReady());
        // The server no longer knows the session's token (revoked): its next answer is a 603.
        AuthManager.getInstance().setAuthState(new AuthState("app04@acme.example", true, 200,
                System.currentTimeMillis(), "revoked-token", false), RuntimeEnvironment.getApplication());
        Supplier<Integer> fetch = () -> DataDownloadManager.getInstance().download(new DataDownloadManager.DownloadRequest.Builder(
                "https://www.fitness-app.example/api/m1/user/data/profile/fetch", null).asUserMode().build()).responseCode;
        assertEquals(603, (int) fetch.get());
        AppSessionTest.until(() -> !AuthManager.getInstance().isLoggedIn());
        assertEquals(OnBoardingActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        // Signed out already: another 603 opens no login page again.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        assertEquals(603, (int) fetch.get());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void secondOfTwoConcurrent603LogoutsFindsTheUserGone() {
        // Two calls answered 603 together both pass the LOGOUT route's isLoggedIn() check; the later one reads the user
        // only after the earlier one has cleared it, and signs out "whoever is logged in": nobody.
        AuthManager auth = AuthManager.getInstance();
        assertFalse(auth.isLoggedIn());
        auth.doLogout(auth.getCurrentLoggedInUser());
        assertFalse(auth.isLoggedIn());
    }
}
