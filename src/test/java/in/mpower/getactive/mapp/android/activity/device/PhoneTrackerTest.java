package in.mpower.getactive.mapp.android.activity.device;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import in.mpower.getactive.mapp.android.SignedIn;
import in.mpower.getactive.mapp.android.activity.R;
import in.mpower.getactive.mapp.android.activity.device.ble.DeviceScanActivity;
import in.mpower.getactive.mapp.android.activity.device.ble.NewDeviceMgmtActivity;
import stub.backend.Backend;
import stub.backend.User;

import static in.mpower.getactive.mapp.android.activity.device.ThirdPartyLinkTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** DV-02: "Use this phone" registers the phone (Google Fit) as the user's tracker. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MiFitTrackerTest.PlayServices.class, MiFitTrackerTest.PlayServicesToken.class})
public class PhoneTrackerTest {

    @Before
    public void setUp() {
        Backend.start();
    }

    /** DV-02 as the user does it on the no-device screen, which stays open. */
    private static NewUserNoGADeviceActivity usePhone(User u, String androidId) {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
        ResidualDataHandler.getInstance().setContext(RuntimeEnvironment.getApplication()); // see SyncRulesTest
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("pia@gmail.example", "com.google"));
        NewUserNoGADeviceActivity act = noDeviceScreen();
        SignedIn.tap(act.findViewById(R.id.use_mobile));
        SignedIn.tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        // The device check answers, then the residual upload waits for the network the host reports.
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .anyMatch(w -> w.intentFilter.hasAction("in.mpower.ga.action.rdh.end")));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        // Google's account picker, then its sign-in screen, answer; Fit then finds the phone's step-count source.
        ShadowActivity host = shadowOf(act);
        await(() -> host.peekNextStartedActivityForResult() != null);
        host.receiveResult(host.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "pia@gmail.example"));
        await(() -> host.peekNextStartedActivityForResult() != null);
        host.receiveResult(host.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        await(() -> u.device != null && doneMessages() == 1);
        return act;
    }

    /** The no-device screen as a user reaches it: Settings, "Change device", then the scan screen's "I have no GetActive band". */
    static NewUserNoGADeviceActivity noDeviceScreen() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        SyncRulesTest.restartDeviceService(app, true);
        ActivityController<NewDeviceMgmtActivity> settings = Robolectric.buildActivity(NewDeviceMgmtActivity.class).setup();
        SignedIn.tap(settings.get().findViewById(R.id.changeDevice));
        if (shadowOf(settings.get()).peekNextStartedActivity() == null) { // "Switch Device": the user has a device
            SignedIn.tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
            ShadowLooper.idleMainLooper(); // the dialog hands the click to the main looper
        }
        settings.pause(); // as the scan screen comes to the front
        ActivityController<DeviceScanActivity> scan = Robolectric.buildActivity(DeviceScanActivity.class, shadowOf(settings.get()).getNextStartedActivity()).setup();
        ArrayList<View> noBand = new ArrayList<>();
        scan.get().getWindow().getDecorView().findViewsWithText(noBand, "I have no GetActive band", View.FIND_VIEWS_WITH_TEXT);
        SignedIn.tap(noBand.get(0));
        scan.pause().stop().destroy(); // it finishes as the no-device screen opens
        return Robolectric.buildActivity(NewUserNoGADeviceActivity.class, shadowOf(scan.get()).getNextStartedActivity()).setup().get();
    }

    /** The "device added" (no device yet) and "device switched" messages shown so far. */
    private static long doneMessages() {
        String added = RuntimeEnvironment.getApplication().getString(R.string.ble_add_device_success);
        String switched = RuntimeEnvironment.getApplication().getString(R.string.ble_switch_device_success);
        return ShadowAlertDialog.getShownDialogs().stream().map(d -> (TextView) d.findViewById(android.R.id.message))
                .filter(m -> m != null && (added.contentEquals(m.getText()) || switched.contentEquals(m.getText()))).count();
    }

    /** DV-02, then DV-06 in ADD mode (no device before): Release sends the add again, which takes the phone off too. */
    @Test
    public void phoneIsRegisteredAsGoogleFitTrackerAfterTheGoogleAccountIsChosen() {
        User u = ThirdPartyLinkTest.signIn("phone@acme.example", "Pia");
        NewUserNoGADeviceActivity act = usePhone(u, "a1b2c3d4e5f60718");
        assertEquals("gfit", Backend.str(u.device, "dtype"));
        assertEquals("pia@gmail.example", Backend.str(u.device, "clientToken"));
        assertEquals("A1B2C3D4E5F60718", Backend.str(u.device, "devid"));
        release(u, act);
    }

    /** DV-06: "Release device" (after confirming) sends the chosen device again, which takes it off the account. */
    @Test
    public void releaseTakesTheChosenDeviceOffTheAccountAfterConfirmation() {
        User u = ThirdPartyLinkTest.signIn("release@acme.example", "Rea");
        u.device = Backend.GSON.toJsonTree(Backend.obj("username", u.name, "userid", u.email, "devid", "GFIT-release", "dtype", "gfit",
                "devcap", Backend.obj("isBLE", false))).getAsJsonObject(); // a tracker to switch from, so "Change device" asks to switch
        release(u, usePhone(u, "0f0e0d0c0b0a0906"));
    }

    private static void release(User u, NewUserNoGADeviceActivity act) {
        SignedIn.tap(act.findViewById(R.id.release_device));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Release Device", shadowOf(confirm).getTitle().toString());
        SignedIn.tap(confirm.getButton(DialogInterface.BUTTON_POSITIVE));
        await(() -> doneMessages() == 2);
        assertNull(u.device);
    }
}
