/*
 * Checks that "Change device" scans for bands and lists one the radio hears. The test grants
 * location and Bluetooth permissions, turns on GPS and Bluetooth, and restarts the device service.
 * It then taps the button and builds the scan activity from the intent the settings screen
 * started. It hands the registered LE scan callback a single hand-made advertisement and expects
 * one DeviceWrapper in the list with the right type and address. The device service is stopped
 * again at the end.
 */
package in.mpower.getactive.mapp.android.activity.device;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.location.LocationManager;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

import in.mpower.getactive.mapp.android.SignedIn;
import in.mpower.getactive.mapp.android.activity.R;
import in.mpower.getactive.mapp.android.activity.device.ble.DeviceScanActivity;
import in.mpower.getactive.mapp.android.activity.device.ble.DeviceWrapper;
import in.mpower.getactive.mapp.android.activity.device.ble.NewDeviceMgmtActivity;
import stub.backend.Backend;

import static in.mpower.getactive.mapp.android.activity.device.ThirdPartyLinkTest.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** DV-01, first steps: "Change device" scans for the app's bands and lists the one the radio hears (here a Nxt band). */
@RunWith(RobolectricTestRunner.class)
public class BandScanTest {

    @Before
    public void setUp() {
        // Starts the stub backend before each test so sign-in has a server to talk to.
        Backend.start();
    }

    @Test
    public void scanListsAnNxtBandAdvertisingItsService() throws Exception {
        ThirdPartyLinkTest.signIn("bandscan@acme.example", "Ben");
        Application app = RuntimeEnvironment.getApplication();
        // A phone with Bluetooth LE, switched on, with location on and granted.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Bluetooth is switched on before the device service restarts, so the service starts with
        // an enabled adapter.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        SyncRulesTest.restartDeviceService(app, true);

        // The device settings' "Change device": with no device yet it opens the scan at once.
        NewDeviceMgmtActivity settings = Robolectric.buildActivity(NewDeviceMgmtActivity.class).setup().get();
        SignedIn.tap(settings.findViewById(R.id.changeDevice));
        DeviceScanActivity act = Robolectric.buildActivity(DeviceScanActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        // Waits until the scan has registered a callback, because the iterator().next() below
        // needs at least one.
        await(() -> !shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());

        BluetoothDevice band = adapter.getRemoteDevice("C0:FF:EE:00:00:01");
        shadowOf(band).setName("NXT-0001");
        // Advertising data: flags, then the complete list of 16-bit services (0xff20).
        Method parse = ScanRecord.class.getDeclaredMethod("parseFromBytes", byte[].class);
        ScanRecord record = (ScanRecord) parse.invoke(null, (Object) new byte[]{2, 1, 6, 3, 3, 0x20, (byte) 0xff});
        ScanCallback radio = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        // Delivers the advertisement as an all-matches result at -60 dBm, stamped with
        // System.nanoTime().
        radio.onScanResult(ScanSettingsCallbackType.ALL, new ScanResult(band, record, -60, System.nanoTime()));

        ListView list = act.findViewById(R.id.ble_device_scan_list);
        // The list's adapter is filled asynchronously after the callback, so the test polls for
        // exactly one entry.
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        DeviceWrapper found = (DeviceWrapper) list.getAdapter().getItem(0);
        // The single entry must be classified as device type "next" and carry the address given to
        // getRemoteDevice.
        assertEquals("next", found.getDeviceDetails().getDeviceType());
        assertEquals("C0:FF:EE:00:00:01", found.getDeviceDetails().getDeviceAddress());
        act.finish();
        // Stops the device service so later tests start without it.
        SyncRulesTest.restartDeviceService(app, false);
    }

    /**
     * Gives the scan-settings callback type a short name for the onScanResult call.
     */
    private static final class ScanSettingsCallbackType {
        static final int ALL = android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES;
    }
}
