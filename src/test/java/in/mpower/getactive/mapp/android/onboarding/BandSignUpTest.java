/*
 * Robolectric tests that drive sign-up through the app's own band. Both tests call
 * pairDuringSignUp, which runs the onboarding e-mail, OTP and registration steps from SignUpTest,
 * opens DeviceRegistrationActivity, lets a KlikBand advertise to the shadow Bluetooth LE scanner
 * and types the PIN the band records in its shown list. Each test then waits on Backend,
 * AuthManager or the shown fragment for the outcome. setUp must run first: it starts the backend,
 * signs out any earlier user and turns on Bluetooth, location and their permissions. signOut
 * clears the sign-in after each test.
 */
package in.mpower.getactive.mapp.android.onboarding;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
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

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import in.mpower.getactive.mapp.android.SignedIn;
import in.mpower.getactive.mapp.android.activity.device.KlikBand;
import in.mpower.getactive.mapp.android.activity.device.SyncRulesTest;
import in.mpower.getactive.mapp.android.common.auth.AuthManager;
import in.mpower.getactive.mapp.android.common.profile.ProfileDataManager;
import in.mpower.getactive.mapp.android.onboarding.device_registration.DeviceRegistrationActivity;
import in.mpower.getactive.mapp.android.onboarding.device_registration.device_selection.DeviceSelectionFragment;
import in.mpower.getactive.mapp.android.onboarding.device_registration.getactive_device_selection.GetActiveDevicePairingFragment;
import in.mpower.getactive.mapp.android.onboarding.on_boarding.OnBoardingActivity;
import stub.backend.Backend;
import stub.backend.User;

import static in.mpower.getactive.mapp.android.onboarding.SignInTest.await;
import static in.mpower.getactive.mapp.android.onboarding.SignInTest.shown;
import static in.mpower.getactive.mapp.android.onboarding.SignUpTest.fillRegistration;
import static in.mpower.getactive.mapp.android.onboarding.SignUpTest.find;
import static in.mpower.getactive.mapp.android.onboarding.SignUpTest.verifyEmailAndPickAccount;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** SU-04: signing up with the app's own band, past the scan: the PIN the band shows, then user and device registration. */
@RunWith(RobolectricTestRunner.class)
public class BandSignUpTest {

    @Before
    public void setUp() throws Exception {
        Backend.start();
        Application app = RuntimeEnvironment.getApplication();
        // Firebase may already hold a default app from an earlier test in the same process, and
        // initializing it twice would throw, hence the check.
        if (FirebaseApp.getApps(app).isEmpty()) FirebaseApp.initializeApp(app);
        SignInTest.signedOut();
        // The Bluetooth LE feature, the location and Bluetooth permissions, the GPS provider and
        // the adapter are all switched on, so the scan is not held back by a missing feature,
        // permission or switch.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @After
    public void signOut() throws Exception {
        SignInTest.signedOut();
    }

    /** SU-01..SU-03, then the app's band: the scan finds it, and the PIN it shows is typed on the pairing screen. */
    private DeviceRegistrationActivity pairDuringSignUp(String email, KlikBand band) throws Exception {
        OnBoardingActivity start = Robolectric.buildActivity(OnBoardingActivity.class).setup().get();
        Intent intent = fillRegistration(verifyEmailAndPickAccount(start, email));
        // The device service is restarted with this test's Application before the device screen is
        // built.
        SyncRulesTest.restartDeviceService(RuntimeEnvironment.getApplication(), true);
        DeviceRegistrationActivity devices = Robolectric.buildActivity(DeviceRegistrationActivity.class, intent).setup().get();
        SignedIn.tap(find(devices, R.id.getactive_device_rb));
        SignedIn.tap(find(devices, R.id.proceed_fabp));
        // Advertising before the scanner has a callback registered would go unseen, so the band
        // waits for one.
        await(() -> !shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        band.advertise();
        // A non-null tag on the found-device image is the sign that a scanned device has been
        // bound to it.
        await(() -> find(devices, R.id.first_found_device_iv).getTag() != null);
        SignedIn.tap(find(devices, R.id.first_found_device_iv));
        await(() -> shown(devices) instanceof GetActiveDevicePairingFragment);
        // band.shown stays empty until the pairing link makes the band record the PIN it displays.
        await(() -> !band.shown.isEmpty());
        // Spaces are dropped and one digit goes in each of the three fields: a shown "4 7 2"
        // becomes "472", typed as 4, 7 and 2.
        String pin = band.shown.get(0).replace(" ", "");
        int[] ids = {R.id.pin_digit_1_et, R.id.pin_digit_2_et, R.id.pin_digit_3_et};
        for (int i = 0; i < 3; i++) SignedIn.type((EditText) find(devices, ids[i]), pin.substring(i, i + 1));
        SignedIn.tap(find(devices, R.id.proceed_fabp));
        return devices;
    }

    /** Then DV-08: the device service's scan links the band, which gets the user's settings on its thread, and its sync reaches the server. */
    @Test
    public void pinShownOnTheBandRegistersUserWithTheBandAndSignsIn() throws Exception {
        KlikBand band = new KlikBand("C0:FF:EE:00:04:01");
        DeviceRegistrationActivity devices = pairDuringSignUp("su04@bandco.example", band);
        await(() -> "su04@bandco.example".equals(AuthManager.getInstance().getCurrentLoggedInUser()) && devices.isFinishing());
        User user = Backend.user("su04@bandco.example");
        // The band's address "C0:FF:EE:00:04:01" reaches the server as its device id with the
        // colons removed, "C0FFEE000401".
        assertEquals("C0FFEE000401", Backend.str(user.device, "devid"));
        await(() -> ProfileDataManager.getInstance().getData(null) != null);
        assertTrue(ProfileDataManager.getInstance().getData(null).getDeviceInfo().getDevcap().isBLE()); // as the device service reads it at login
        List<String> thrown = new CopyOnWriteArrayList<>(); // on a phone an uncaught exception on the band's thread ends the app
        // Every thread's uncaught exception is recorded instead of ending the run; the previous
        // handler is put back in finally so later tests keep it.
        Thread.UncaughtExceptionHandler was = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> thrown.add(t.getName() + ": " + e));
        try {
            await(() -> {
                if (shadowOf(band.device).getBluetoothGatts().size() < 2) band.advertise(); // until the device service connects after the PIN's link
                // The wait also ends on any recorded exception, which the assertion below then
                // reports with its thread name.
                return !thrown.isEmpty() || band.got(3, 0x10) && band.got(3, 3) && SignedIn.frames(user) > 0; // profile, daily target
            });
            // An empty list prints as "[]", so a failure message shows each recorded thread and
            // exception.
            assertEquals("[]", thrown.toString());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(was);
        }
    }

    /** A band another user has registered is refused (651): the link is dropped and another device is asked for. */
    @Test
    public void bandInUseAsksForAnotherDevice() throws Exception {
        // The owner holds this band's device id on the server before the new user pairs, so the
        // second registration of the same band is refused.
        User owner = SignInTest.user("su04owner@bandco.example", "Secret#123");
        owner.device = Backend.GSON.toJsonTree(Backend.obj("userid", owner.email, "devid", "C0FFEE000402", "dtype", "klik")).getAsJsonObject();
        KlikBand band = new KlikBand("C0:FF:EE:00:04:02");
        DeviceRegistrationActivity devices = pairDuringSignUp("su04b@bandco.example", band);
        await(() -> shown(devices) instanceof DeviceSelectionFragment && shown(devices).getView() != null
                && devices.getString(R.string.device_already_registered_message).contentEquals(((TextView) find(devices, R.id.error_tv)).getText()));
        // The first GATT the band saw is the pairing link, which must now be closed.
        assertFalse(shadowOf(shadowOf(band.device).getBluetoothGatts().get(0)).isConnected());
        // The refusal leaves the new e-mail without a user on the server.
        assertNull(Backend.user("su04b@bandco.example"));
    }
}
