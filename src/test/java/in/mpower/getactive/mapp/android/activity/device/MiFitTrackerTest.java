/*
 * Checks that a tracker whose data reaches the user's Google Fit account becomes the user's
 * device. The test first posts a data source to the Fit REST API as the companion app would. It
 * then taps the tracker's image on the third-party device screen and answers the two
 * result-expecting screens the app starts. Two Robolectric shadows stand in for Play services: one
 * reports it available, the other returns a token built from the account name. ACCOUNT ties these
 * together, since it appears in the token, in the device account and in the expected clientToken.
 */
package in.mpower.getactive.mapp.android.activity.device;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import in.mpower.getactive.mapp.android.SignedIn;
import in.mpower.getactive.mapp.android.activity.R;
import in.mpower.getactive.mapp.android.activity.device.ble.ThirdPartyDeviceActivity;
import stub.backend.Backend;
import stub.backend.User;

import static in.mpower.getactive.mapp.android.activity.device.ThirdPartyLinkTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** DV-03: a Mi Band that syncs through Mi Fit into the user's Google Fit account becomes the user's tracker. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MiFitTrackerTest.PlayServices.class, MiFitTrackerTest.PlayServicesToken.class})
public class MiFitTrackerTest {
    // Serves as the device's Google account name, as part of the bearer token and as the expected
    // clientToken, so all three must stay equal.
    static final String ACCOUNT = "mia@gmail.example";

    /** Google Play services as installed on a phone: available, and handing out the account's OAuth token. */
    @Implements(GoogleApiAvailability.class)
    public static class PlayServices {
        /**
         * Replaces the availability check so it returns SUCCESS for any context.
         */
        @Implementation
        public int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }
    }

    @Implements(GoogleAuthUtil.class)
    public static class PlayServicesToken {
        /**
         * Ignores the scope and builds the token from the account name alone, in the same form
         * miFitWritesToGoogleFit puts in its Authorization header.
         */
        @Implementation
        public static String getToken(Context context, String accountName, String scope) {
            return "ya29." + accountName;
        }
    }

    @Before
    public void setUp() {
        // Starts the stub Backend before each test, ahead of signIn and the Fit request.
        Backend.start();
    }

    /** What the Mi Fit app does once linked to Google Fit: it creates its data source in the account. */
    private static void miFitWritesToGoogleFit() throws Exception {
        // Runs before the app's screen is built, so the data source already exists when the app
        // goes through the account.
        HttpURLConnection c = (HttpURLConnection) new URL("https://www.googleapis.com/fitness/v1/users/me/dataSources").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        // Matches what PlayServicesToken returns for ACCOUNT, so the request and the app present
        // the same token.
        c.setRequestProperty("Authorization", "Bearer ya29." + ACCOUNT);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("{\"dataStreamName\":\"mifit_steps\",\"type\":\"derived\",\"application\":{\"packageName\":\"com.xiaomi.hm.health\"},"
                    + "\"dataType\":{\"name\":\"com.google.step_count.delta\"}}").getBytes(StandardCharsets.UTF_8));
        }
        // Anything other than 200 fails the test here, before any screen is opened.
        assertEquals(200, c.getResponseCode());
    }

    @Test
    public void miBandSyncingThroughMiFitIsLinkedAfterTheGoogleAccountIsChosen() throws Exception {
        User u = ThirdPartyLinkTest.signIn("mifit@acme.example", "Mia");
        miFitWritesToGoogleFit();
        // GET_ACCOUNTS is granted and an account of type com.google is added, so the app can find
        // ACCOUNT among the device's accounts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(ACCOUNT, "com.google"));
        ResidualDataHandler.getInstance().setContext(RuntimeEnvironment.getApplication()); // see SyncRulesTest
        ThirdPartyDeviceActivity act = Robolectric.buildActivity(ThirdPartyDeviceActivity.class).setup().get();
        SignedIn.tap(act.findViewById(R.id.mifit_image));
        // Waits until a receiver for the rdh.end action is registered. Only then is the
        // connectivity broadcast below sent, so it has a listener.
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .anyMatch(w -> w.intentFilter.hasAction("in.mpower.ga.action.rdh.end")));
        // Reports a network change, which the residual-data step waits for before the flow goes
        // on.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Google's account picker, then its sign-in screen, answer.
        ShadowActivity host = shadowOf(act);
        await(() -> host.peekNextStartedActivityForResult() != null);
        // The first result-expecting launch is the account picker. Answering RESULT_OK with
        // KEY_ACCOUNT_NAME set to ACCOUNT selects that account.
        ShadowActivity.IntentForResult picker = host.getNextStartedActivityForResult();
        host.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT));
        await(() -> host.peekNextStartedActivityForResult() != null);
        // The second launch is the sign-in screen. It only needs RESULT_OK, so an empty intent is
        // enough.
        host.receiveResult(host.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        // The device record is written asynchronously, so the test waits until the user has one
        // before reading it.
        await(() -> u.device != null);
        assertEquals("GMIB", Backend.str(u.device, "dtype"));
        assertTrue(Backend.str(u.device, "devid").startsWith("GMIB_"));
        // clientToken holds the account name itself, not the token that PlayServicesToken built
        // from it.
        assertEquals(ACCOUNT, Backend.str(u.device, "clientToken"));
    }
}
