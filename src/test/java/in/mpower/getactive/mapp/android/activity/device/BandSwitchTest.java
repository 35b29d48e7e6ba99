package in.mpower.getactive.mapp.android.activity.device;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import in.mpower.getactive.mapp.android.activity.R;
import in.mpower.getactive.mapp.android.activity.device.ble.DeviceScanActivity;
import stub.backend.Backend;
import stub.backend.User;

import static in.mpower.getactive.mapp.android.activity.device.ThirdPartyLinkTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** DV-01 past the scan: "Change device" pairs a Klik band by the PIN it shows, checks it with the server and switches to it. */
@RunWith(RobolectricTestRunner.class)
public class BandSwitchTest {

    @Before
    public void setUp() {
        Backend.start();
    }

    @Test
    public void bandPairedByItsPinReplacesTheUsersDevice() throws Exception {
        User u = BandSettingsTest.signedUp("dv01@bandco.example");
        u.device = Backend.GSON.toJsonTree(Backend.obj("username", u.name, "userid", u.email, "devid", "GFIT-DV01", "dtype", "gfit",
                "devcap", Backend.obj("isBLE", false))).getAsJsonObject();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)); // as the system keeps it
        ResidualDataHandler.getInstance().setContext(app);
        SyncRulesTest.restartDeviceService(app, true);
        KlikBand band = new KlikBand("C0:FF:EE:00:01:01");

        DeviceScanActivity scan = Robolectric.buildActivity(DeviceScanActivity.class, new Intent()
                .putExtra("in.mpower.ga.USER_LOGGED_IN", true).putExtra("in.mpower.ga.ADD_DEVICE_MODE", "ADD_DEVICE_MODE_SWITCH")).setup().get();
        await(() -> !shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        band.advertise();
        ListView list = scan.findViewById(R.id.ble_device_scan_list);
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        await(() -> !band.shown.isEmpty());
        ShadowLooper.idleMainLooper();
        AlertDialog pin = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) pin.findViewById(R.id.pin)).setText(band.shown.get(0).replace(" ", ""));
        pin.findViewById(R.id.button_pin_ok).performClick();

        await(() -> "C0FFEE000101".equals(Backend.str(u.device, "devid")));
        assertEquals("GFIT-DV01", u.device.getAsJsonObject("deviceSwitchHistory").getAsJsonObject("0").get("deviceID").getAsString());
        await(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        android.support.v7.app.AlertDialog done = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(scan.getString(R.string.ble_switch_device_success), ((TextView) done.findViewById(android.R.id.message)).getText().toString());
        done.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(scan.isFinishing());
        SyncRulesTest.restartDeviceService(app, false);
    }
}
