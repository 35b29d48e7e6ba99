/*
 * Drives the third-party account link end to end under Robolectric against the stub backend: a
 * test signs in, opens the link screen through the no-device screen's prompt, taps a provider's
 * logo and checks the host of the browser intent that starts. The redirect is then fed back
 * through whichever activity the manifest resolves for it, and that activity must forward it to
 * the open link screen as a new intent. Each test ends by polling the stub server's user record
 * until it holds a device whose id prefix and client token come from the callback. The
 * package-visible helpers signIn and await are also used by SyncRulesTest.
 */
package in.mpower.getactive.mapp.android.activity.device;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import in.mpower.getactive.mapp.android.activity.R;
import in.mpower.getactive.mapp.android.SignedIn;
import in.mpower.getactive.mapp.android.activity.Act;
import in.mpower.getactive.mapp.android.activity.device.ble.ThirdPartyDeviceActivity;
import in.mpower.getactive.mapp.android.common.data.DataStoreManager;
import in.mpower.getactive.mapp.android.common.profile.ProfileDataManager;
import stub.backend.Backend;
import stub.backend.User;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** DV-04 (Fitbit) and DV-05 (Garmin): the account link from ThirdPartyDeviceActivity to the device stored on the server. */
@RunWith(RobolectricTestRunner.class)
public class ThirdPartyLinkTest {

    @Before
    public void setUp() {
        Backend.start();
    }

    @Test
    public void fitbitCallbackAddsTheFitbitAccountAsTheUsersDevice() throws Exception {
        User u = signIn("links@acme.example", "Lin");
        ActivityController<ThirdPartyDeviceActivity> screen = thirdPartyScreen();
        SignedIn.tap(screen.get().findViewById(R.id.fitbit_image));
        // getNextStartedActivity removes the intent it returns, so this reads the browser launch
        // caused by the tap before anything else is started.
        assertEquals("www.fitbit.com", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData().getHost());
        // The code passed here must come back as the stored clientToken, which shows it travelled
        // from the redirect's query to the server.
        open(screen, "getactive://fitbitauth?code=FBCODE1");
        await(() -> u.device != null && Backend.str(u.device, "devid").startsWith("FITBIT_"));
        assertEquals("FBCODE1", Backend.str(u.device, "clientToken"));
        // No device before: added (adddev), not changed.
        String added = RuntimeEnvironment.getApplication().getString(R.string.ble_add_device_success);
        // Polled because the dialog only appears once the server has answered the add.
        await(() -> added.equals(Act.text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message)));
    }

    @Test
    public void garminLinkOpensTheServersSignInUrlAndItsCallbackAddsTheAccount() throws Exception {
        User u = signIn("links@acme.example", "Lin");
        ActivityController<ThirdPartyDeviceActivity> screen = thirdPartyScreen();
        SignedIn.tap(screen.get().findViewById(R.id.garmin_image));
        // For this provider the sign-in URL comes from the server, so the browser intent starts
        // only after an asynchronous call.
        Intent tab = null;
        // Up to 100 passes of idling the main looper and sleeping 50 ms, about 5 seconds in all,
        // before the null check fails the test.
        for (int i = 0; i < 100 && tab == null; i++) {
            ShadowLooper.idleMainLooper();
            sleep();
            tab = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertNotNull(tab);
        Uri url = tab.getData();
        assertEquals("connect.garmin.example", url.getHost());

        // The oauth_token is copied from the server's own URL so the callback matches the request
        // the server issued; the verifier must then appear in the stored clientToken.
        open(screen, "getactive://garminauth?oauth_token=" + url.getQueryParameter("oauth_token") + "&oauth_verifier=V1");
        await(() -> u.device != null && Backend.str(u.device, "devid").startsWith("GARMIN_"));
        assertTrue(Backend.str(u.device, "clientToken").contains("oauth_verifier=V1"));
    }

    /** From Settings, the no-device screen's "another tracker" button, confirmed in its organisation prompt. */
    private static ActivityController<ThirdPartyDeviceActivity> thirdPartyScreen() {
        NewUserNoGADeviceActivity devices = PhoneTrackerTest.noDeviceScreen();
        SignedIn.tap(devices.findViewById(R.id.third_party));
        // Confirms the organisation prompt; the idle that follows lets the start of the link
        // screen be recorded before it is read.
        SignedIn.tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(devices).getNextStartedActivity();
        assertEquals(ThirdPartyDeviceActivity.class.getName(), next.getComponent().getClassName());
        // Building from the captured intent gives the link screen the same extras the app would
        // have passed it.
        return Robolectric.buildActivity(ThirdPartyDeviceActivity.class, next).setup();
    }

    /** The browser hands the redirect to the app's handler for it, which passes it back to the open link screen. */
    private static void open(ActivityController<ThirdPartyDeviceActivity> screen, String callback) throws Exception {
        // The browsable category makes resolution match only intent filters that accept links from
        // a browser, as a real redirect would.
        Intent redirect = new Intent(Intent.ACTION_VIEW, Uri.parse(callback)).addCategory(Intent.CATEGORY_BROWSABLE);
        // If no activity declares a filter for the scheme, resolveActivity returns null and the
        // test fails with a NullPointerException here.
        ActivityInfo handler = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(redirect, 0).activityInfo;
        // The handler class is loaded by the name the manifest gives, so the test does not depend
        // on which class handles the redirect.
        Activity receiver = Robolectric.buildActivity(Class.forName(handler.name).asSubclass(Activity.class), redirect).setup().get();
        Intent next = shadowOf(receiver).getNextStartedActivity();
        assertEquals(ThirdPartyDeviceActivity.class.getName(), next.getComponent().getClassName());
        int top = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP; // so the system hands it to the open screen
        assertEquals(top, next.getFlags() & top);
        // Pausing, delivering the intent and resuming is how Robolectric reproduces onNewIntent on
        // a screen already on top.
        screen.pause().newIntent(next).resume();
    }

    /**
     * SignedIn.user, as in a fresh process: Robolectric gives each test a new Application while the app's process-wide
     * stores keep the last one and its user's profile (which the keep-alive manager would copy into the new session).
     */
    static User signIn(String email, String name) {
        // The store is pointed at this test's Application first, then the cached profile is
        // dropped, so SignedIn.user builds its session in the new Application.
        DataStoreManager.setContext(RuntimeEnvironment.getApplication());
        ProfileDataManager.shutDown();
        return SignedIn.user(email, name);
    }

    /**
     * Delegates to SignedIn.await, so the polling and its time limit are the same everywhere.
     */
    static void await(java.util.function.BooleanSupplier done) {
        SignedIn.await(done);
    }

    /**
     * Wraps InterruptedException in an unchecked exception so polling loops need no throws clause.
     */
    static void sleep() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
