package in.mpower.getactive.mapp.android.activity.device;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import in.mpower.getactive.mapp.android.activity.R;
import in.mpower.getactive.mapp.android.activity.device.nonble.googlefit.GFitAuth;
import stub.backend.Backend;
import stub.backend.User;

import static in.mpower.getactive.mapp.android.activity.device.ThirdPartyLinkTest.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** DV-02: "Use this phone" registers the phone (Google Fit) as the user's tracker. */
@RunWith(RobolectricTestRunner.class)
public class PhoneTrackerTest {

    @Before
    public void setUp() {
        Backend.start();
    }

    @Test
    public void phoneIsRegisteredAsGoogleFitTrackerAfterTheGoogleAccountIsChosen() {
        User u = ThirdPartyLinkTest.signIn("phone@acme.example", "Pia");
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        ResidualDataHandler.getInstance().setContext(RuntimeEnvironment.getApplication()); // see SyncRulesTest
        NewUserNoGADeviceActivity act = Robolectric.buildActivity(NewUserNoGADeviceActivity.class).setup().get();
        act.findViewById(R.id.use_mobile).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The device check answers, then the residual upload waits for the network the host reports.
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .anyMatch(w -> w.intentFilter.hasAction("in.mpower.ga.action.rdh.end")));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        // GFitAuth now shows Google's account picker; the chosen account comes back as its callback.
        Bundle account = new Bundle();
        account.putString("email", "pia@gmail.example");
        act.onGFitAuthCallback(GFitAuth.STATUS.AUTH_SUCCESS, account);
        await(() -> u.device != null);
        assertEquals("gfit", Backend.str(u.device, "dtype"));
        assertEquals("pia@gmail.example", Backend.str(u.device, "clientToken"));
        assertEquals("A1B2C3D4E5F60718", Backend.str(u.device, "devid"));
    }
}
