/*
 * Drives the device-switch flow under Robolectric with a simulated band and the stub Backend. Each
 * test signs up a user, then pickBand walks from the device settings screen through the BLE scan
 * to the band's PIN dialog, and enterPin answers that dialog. The KlikBand records the text it
 * displays, so the test can read back the PIN it was sent. The band, scan screen and PIN dialog
 * are kept in fields, so pickBand must run before enterPin and before any assertion that reads
 * them. The assertions check the user's device record on the Backend.
 */
package in.mpower.getactive.mapp.android.activity.device;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import in.mpower.getactive.mapp.android.SignedIn;
import in.mpower.getactive.mapp.android.activity.R;
import in.mpower.getactive.mapp.android.activity.device.ble.DeviceScanActivity;
import in.mpower.getactive.mapp.android.activity.device.ble.NewDeviceMgmtActivity;
import stub.backend.Backend;
import stub.backend.User;

import static in.mpower.getactive.mapp.android.activity.device.ThirdPartyLinkTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** DV-01 past the scan: "Change device" pairs a Klik band by the PIN it shows, checks it with the server and switches to it. */
@RunWith(RobolectricTestRunner.class)
public class BandSwitchTest {

    @Before
    public void setUp() {
        // Runs before each test, so the Backend is started before pickBand's signedUp registers a
        // user on it.
        Backend.start();
    }

    /**
     * Set in pickBand. The tests read shown for the PIN the band displayed and device for the GATT
     * connection the app opened.
     */
    private KlikBand band;
    /**
     * The scan screen built in pickBand. The tests read its device list, its strings and whether
     * it is finishing.
     */
    private DeviceScanActivity scan;
    /**
     * The latest dialog once the band has shown its text. enterPin types into it, so it is null
     * until pickBand has run.
     */
    private AlertDialog pin;

    /** The user with a phone-tracked device opens "Change device", picks the band the scan finds and gets its PIN dialog. */
    private User pickBand(String email, String address) throws Exception {
        // Gives the user an existing non-BLE device of type gfit, with a devid built from the
        // email. That makes "Change device" take the switch path. The failing tests later check
        // that this dtype is kept.
        User u = BandSettingsTest.signedUp(email);
        u.device = Backend.GSON.toJsonTree(Backend.obj("username", u.name, "userid", u.email, "devid", "GFIT-" + email, "dtype", "gfit",
                "devcap", Backend.obj("isBLE", false))).getAsJsonObject();
        Application app = RuntimeEnvironment.getApplication();
        // The permissions, the GPS provider and the adapter are all set before any screen is built
        // below, so the scan screen finds them granted and enabled when it starts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)); // as the system keeps it
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "dv01phone"); // as every phone has
        // Hands the residual data handler the application context before the device service is
        // restarted.
        ResidualDataHandler.getInstance().setContext(app);
        // The true passed here is paired with the false passed in tearDown.
        SyncRulesTest.restartDeviceService(app, true);
        // Built only after the adapter is enabled, because its constructor looks the address up on
        // the default adapter and hooks that device's GATT connection.
        band = new KlikBand(address);

        // setup() creates, starts and resumes the settings screen, so it is showing before its
        // button is tapped.
        ActivityController<NewDeviceMgmtActivity> settings = Robolectric.buildActivity(NewDeviceMgmtActivity.class).setup();
        SignedIn.tap(settings.get().findViewById(R.id.changeDevice));
        if (shadowOf(settings.get()).peekNextStartedActivity() == null) { // "Switch Device": the user has a device
            SignedIn.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
            ShadowLooper.idleMainLooper(); // the dialog hands the click to the main looper
        }
        settings.pause(); // as the scan screen comes to the front
        // The scan screen is built from the intent the settings screen started, so it receives
        // whatever extras that intent carries.
        scan = Robolectric.buildActivity(DeviceScanActivity.class, shadowOf(settings.get()).getNextStartedActivity()).setup().get();
        // advertise only reaches scan callbacks registered at the moment it runs, so advertising
        // before the scan registers one would be lost.
        await(() -> !shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        band.advertise();
        ListView list = scan.findViewById(R.id.ble_device_scan_list);
        // A count of exactly 1 means the single advertisement produced a single list entry.
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the scan shows its list a second after it hears the first band
        // Position 0 is the only entry counted above, so this clicks the band.
        list.performItemClick(SignedIn.reachable(list.getChildAt(0)), 0, 0);
        // Confirms the chosen band. The wait below then sees the text the app sent the band to
        // display.
        SignedIn.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        await(() -> !band.shown.isEmpty());
        // Lets the main looper show the PIN dialog before it is taken as the latest dialog.
        ShadowLooper.idleMainLooper();
        pin = (AlertDialog) ShadowDialog.getLatestDialog();
        return u;
    }

    private void enterPin(String digits) {
        // Both ids belong to the PIN dialog's own layout, so they are looked up on the dialog
        // rather than on the activity.
        SignedIn.type((EditText) pin.findViewById(R.id.pin), digits);
        SignedIn.tap(pin.findViewById(R.id.button_pin_ok));
    }

    @After
    public void tearDown() {
        // Passes false to undo the true given in pickBand, so the next test starts from the same
        // service state.
        SyncRulesTest.restartDeviceService(RuntimeEnvironment.getApplication(), false);
    }

    @Test
    public void bandPairedByItsPinReplacesTheUsersDevice() throws Exception {
        User u = pickBand("dv01@bandco.example", "C0:FF:EE:00:01:01");
        // Spaces in the displayed text are removed before typing. For example, "12 34" would be
        // typed as "1234".
        enterPin(band.shown.get(0).replace(" ", ""));

        // The new devid is the band's address without colons: C0:FF:EE:00:01:01 becomes
        // C0FFEE000101.
        await(() -> "C0FFEE000101".equals(Backend.str(u.device, "devid")));
        // History entry "0" records the device the user switched from, which is the gfit device
        // set in pickBand.
        assertEquals("GFIT-dv01@bandco.example", u.device.getAsJsonObject("deviceSwitchHistory").getAsJsonObject("0").get("deviceID").getAsString());
        // The success message is a support-library AlertDialog, unlike the framework PIN dialog,
        // so the wait checks for that class.
        await(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        android.support.v7.app.AlertDialog done = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(scan.getString(R.string.ble_switch_device_success), ((TextView) done.findViewById(android.R.id.message)).getText().toString());
        SignedIn.tap(done.getButton(DialogInterface.BUTTON_NEUTRAL));
        ShadowLooper.idleMainLooper();
        // Dismissing the success message with its neutral button finishes the scan screen.
        assertTrue(scan.isFinishing());
    }

    /** A wrong PIN drops the link and the scan starts over; the user keeps the device they had. */
    @Test
    public void wrongPinDropsTheBand() throws Exception {
        // Each test uses a different address, so each band is a separate remote device with its
        // own devid.
        User u = pickBand("dv01pin@bandco.example", "C0:FF:EE:00:01:02");
        enterPin("000");
        assertEquals("That is an incorrect PIN. Please try again", ShadowToast.getTextOfLatestToast());
        ListView list = scan.findViewById(R.id.ble_device_scan_list);
        // The list emptying shows that the scan started over.
        await(() -> list.getAdapter().getCount() == 0);
        // The first GATT the app opened to the band is no longer connected.
        assertFalse(shadowOf(shadowOf(band.device).getBluetoothGatts().get(0)).isConnected());
        // dtype is still gfit, so the server never switched the record.
        assertEquals("gfit", Backend.str(u.device, "dtype"));
    }

    /** The server says the band belongs to another user: it is not taken, and the user is told why. */
    @Test
    public void bandOfAnotherUserIsRefused() throws Exception {
        // Another user already holds a klik device whose devid equals this test's band address
        // without colons (C0FFEE000103). The server therefore refuses the switch.
        User owner = BandSettingsTest.signedUp("dv01owner@bandco.example");
        owner.device = Backend.GSON.toJsonTree(Backend.obj("username", owner.name, "userid", owner.email, "devid", "C0FFEE000103",
                "dtype", "klik", "devcap", Backend.obj("isBLE", true))).getAsJsonObject();
        User u = pickBand("dv01taken@bandco.example", "C0:FF:EE:00:01:03");
        enterPin(band.shown.get(0).replace(" ", ""));
        String refused = scan.getString(R.string.ble_switch_user_cant_swtch_reg_dev);
        // Re-reads the latest dialog on each poll, since it may change and its message view may
        // not exist yet. The wait ends only when a showing dialog carries the refusal text.
        await(() -> {
            TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
            return ShadowDialog.getLatestDialog().isShowing() && message != null && refused.contentEquals(message.getText());
        });
        // The user keeps the gfit device set in pickBand.
        assertEquals("gfit", Backend.str(u.device, "dtype"));
    }
}
