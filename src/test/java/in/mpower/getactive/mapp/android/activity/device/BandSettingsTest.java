/*
 * Drives the device-settings screen against a stubbed band the device service has connected to.
 * connectedBand stores a BLE device record on a newly signed-up user, creates the band, restarts
 * the device service and logs the user in. It then waits for the BLE manager's task manager, which
 * both tests need before the screen can send commands. One test flips the clock-format and alarm
 * switches and checks the preferences, the bytes the band received and the profile saved on the
 * server. The other grants the phone permissions the screen asks for and plays a ringing, then
 * idle, call through the telephony shadow.
 */
package in.mpower.getactive.mapp.android.activity.device;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

import in.mpower.getactive.mapp.android.SignedIn;
import in.mpower.getactive.mapp.android.activity.CommonUtils;
import in.mpower.getactive.mapp.android.activity.R;
import in.mpower.getactive.mapp.android.activity.device.ble.DevicePreferences;
import in.mpower.getactive.mapp.android.activity.device.ble.DeviceServiceInterfaceImpl;
import in.mpower.getactive.mapp.android.activity.device.ble.NewDeviceMgmtActivity;
import in.mpower.getactive.mapp.android.common.profile.TIME_MODE;
import stub.backend.Backend;
import stub.backend.User;

import static in.mpower.getactive.mapp.android.activity.device.ThirdPartyLinkTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** PR-06 (the band's switches) and DV-11 (call alerts) with the user's Klik band connected by the device service. */
@RunWith(RobolectricTestRunner.class)
public class BandSettingsTest {
    /**
     * The Robolectric application, shared by tearDown and the permission and telephony steps.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Backend.start();
    }

    @After
    public void tearDown() {
        // Runs after each test, even a failing one, so the next test's restart begins with the
        // device service stopped.
        SyncRulesTest.restartDeviceService(app, false);
    }

    /** Signs in a user whose registered device is a Klik band; the device service connects to it after login. */
    static KlikBand connectedBand(String email, String address) {
        User u = signedUp(email);
        // The device record's devid is the address without colons ("C0:FF:EE:00:06:01" becomes
        // "C0FFEE000601"), with type klik and a BLE capability flag.
        u.device = Backend.GSON.toJsonTree(Backend.obj("username", u.name, "userid", u.email, "devid", address.replace(":", ""),
                "dtype", "klik", "devcap", Backend.obj("isBLE", true))).getAsJsonObject();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The band is created before the device service restarts and the user logs in.
        KlikBand band = new KlikBand(address);
        DeviceServiceInterfaceImpl dsi = SyncRulesTest.restartDeviceService(RuntimeEnvironment.getApplication(), true);
        // Logging the user in to the restarted service starts the connection; the await polls
        // until the BLE device manager exists and reports a task manager.
        dsi.onUserLogin(u.email);
        await(() -> CommonUtils.getBLEDeviceManager() != null && CommonUtils.getBLEDeviceManager().hasTaskManager());
        return band;
    }

    /** A user signed in as after sign-up, with the body data the band is given. */
    static User signedUp(String email) {
        User u = new User(email);
        u.name = "Kim";
        u.orgCode = "ACME";
        u.gender = "female";
        u.dob = 631152000000L;
        u.height = 165;
        u.weight = 60;
        // The user is added to the backend before signIn, so sign-in can find the account by
        // email.
        Backend.addUser(u);
        ThirdPartyLinkTest.signIn(email, u.name);
        return u;
    }

    /** PR-06: the 24 h switch and the alarm picker set the band and the prefs; leaving the screen saves them with the profile. */
    @Test
    public void switchesSetTheBandsClockFormatAndAlarm() {
        KlikBand band = connectedBand("pr06@bandco.example", "C0:FF:EE:00:06:01");
        ActivityController<NewDeviceMgmtActivity> open = Robolectric.buildActivity(NewDeviceMgmtActivity.class).setup();
        NewDeviceMgmtActivity screen = open.get();
        assertFalse(screen.findViewById(R.id.msgNotifSwitch).isShown()); // a Klik band has no SMS alerts
        SignedIn.tap(screen.findViewById(R.id.timeFormatSwitch));
        // The preference change is awaited first and then the matching command bytes the band stub
        // recorded.
        await(() -> DevicePreferences.getTimeFormat() == TIME_MODE.H_24);
        await(() -> band.received.stream().anyMatch(b -> b[0] == 3 && b[1] == 0x11 && b[7] == 1));

        SignedIn.tap(screen.findViewById(R.id.alarmSwitch));
        // Idles the main looper so the alarm picker's fragment commit runs before the lookup by
        // tag "alarm"; it is a platform DialogFragment, found through getFragmentManager rather
        // than the support manager.
        ShadowLooper.idleMainLooper();
        android.app.DialogFragment picker = (android.app.DialogFragment) screen.getFragmentManager().findFragmentByTag("alarm");
        SignedIn.tap(picker.getDialog().findViewById(R.id.setBtn));
        await(() -> DevicePreferences.getAlarmTime() != null && DevicePreferences.getAlarmTime().isAlarmSet());
        await(() -> band.received.stream().anyMatch(b -> b[0] == 3 && b[1] == 2 && b[3] == 0x55));
        // Pausing the screen saves the settings with the profile; the server's appPreferences are
        // polled for the 24 h mode, and the saved alarm hour must match the local one.
        open.pause();
        User u = Backend.user("pr06@bandco.example");
        await(() -> u.appPreferences != null && "H_24".equals(Backend.str(u.appPreferences, "timeMode")));
        assertEquals(DevicePreferences.getAlarmTime().getHour(), u.appPreferences.getAsJsonObject("alarmTime").get("hour").getAsInt());
    }

    /** DV-11: the device screen, with call alerts on, asks for the phone permissions; once granted, a ringing call shows on the band. */
    @Test
    public void incomingCallIsShownOnTheBand() {
        KlikBand band = connectedBand("dv11@bandco.example", "C0:FF:EE:00:11:01");
        ActivityController<NewDeviceMgmtActivity> open = Robolectric.buildActivity(NewDeviceMgmtActivity.class).setup();
        NewDeviceMgmtActivity screen = open.get();
        // Idles the main looper so the screen's permission request has been made before it is
        // read.
        ShadowLooper.idleMainLooper();
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        assertTrue(Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.READ_PHONE_STATE));
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        int[] granted = new int[asked.requestedPermissions.length]; // PERMISSION_GRANTED is 0
        // Robolectric does not answer the request by itself, so the test calls
        // onRequestPermissionsResult with the screen's own request code and permissions.
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
        TelephonyManager phone = app.getSystemService(TelephonyManager.class);
        // Waits for the app's phone-state listener to be registered; a call state set before that
        // would reach no listener.
        await(() -> shadowOf(phone).getListener() != null);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "9845012345");
        // A ringing call must put the caller's number on the band; returning to idle must send the
        // command the band stub checks with got(5, 2).
        await(() -> band.shown.contains("9845012345"));
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE, "9845012345");
        await(() -> band.got(5, 2));
        // Only pauses the screen; tearDown stops the device service.
        open.pause();
    }
}
