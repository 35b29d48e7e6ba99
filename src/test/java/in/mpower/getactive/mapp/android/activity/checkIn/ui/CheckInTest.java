/*
 * Tests the QR check-in scanner without a camera. Helper.scan finds, by reflection, the processor
 * inside the scanner's barcode detector and hands it a detection holding one raw value. From there
 * the app's own code checks the code, asks for a GPS fix where needed, and calls the stub server.
 * The tests cover a gym code, a location code with GPS on and off, codes rejected on the phone and
 * on the server, and the check-in history with and without entries.
 */
package in.mpower.getactive.mapp.android.activity.checkIn.ui;

import static in.mpower.getactive.mapp.android.activity.checkIn.ui.CheckInTest.Helper.scan;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.util.SparseArray;
import android.view.View;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import in.mpower.getactive.mapp.android.SignedIn;
import in.mpower.getactive.mapp.android.activity.Act;
import in.mpower.getactive.mapp.android.activity.R;
import stub.backend.User;

/** CI-01, CI-02: scanning a check-in QR code (the camera's detection handed to the scanner's processor), the history. */
@RunWith(RobolectricTestRunner.class)
public class CheckInTest {

    /**
     * Package-private, so CheckInFollowUpTest can check a user in through the same path.
     */
    static final class Helper {
        /** What the camera's barcode detector hands the scanner's processor when it sees a QR code. */
        @SuppressWarnings("unchecked")
        static void scan(CheckInScannerActivity scanner, String raw) throws Exception {
            Barcode code = new Barcode();
            code.rawValue = raw;
            SparseArray<Barcode> items = new SparseArray<>();
            items.put(0, code);
            Detector.Processor<Barcode> processor = null;
            // Walks from the detector's runtime class up through its superclasses, reading every
            // declared field whose type is a Detector.Processor. The search stops after the first
            // class that has one, and within that class the last such field read wins.
            for (Class<?> c = scanner.detector.getClass(); processor == null && c != null; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if (Detector.Processor.class.isAssignableFrom(f.getType())) {
                        f.setAccessible(true);
                        processor = (Detector.Processor<Barcode>) f.get(scanner.detector);
                    }
                }
            }
            // Passing true as the detector-operational flag marks the detections as from a working
            // detector; the processor then runs the scanner's own handling of the raw value.
            processor.receiveDetections(new Detector.Detections<>(items, new Frame.Metadata(), true));
        }
    }

    /**
     * Opens the scanner through the app's NAV_CHECK_IN navigation action, the same route the
     * follow-up tests take.
     */
    private static CheckInScannerActivity scanner() {
        return Act.navigate("NAV_CHECK_IN", CheckInScannerActivity.class);
    }

    @SuppressWarnings("unchecked")
    @Test
    public void scanningGymCodeChecksInAndShowsPoints() throws Exception {
        User u = Act.user("ci-gym@acme.example", null);
        CheckInScannerActivity scanner = scanner();
        // The gym code earns 20 points, and the screen, the server's total and the single stored
        // check-in must all agree on it.
        scan(scanner, "_GCODE_10GYM01");
        CheckInSuccessActivity success = Act.awaitStarted(CheckInSuccessActivity.class);
        assertTrue(Act.waitFor(() -> "Acme Gym".equals(Act.text(success, R.id.checkin_title_tv))));
        assertEquals("20", Act.text(success, R.id.points_value_tv));
        assertEquals(20, u.totalPoints());
        assertEquals(1, ((List<Map<String, Object>>) u.ext.get("checkins")).size());
    }

    /** A code that needs a location takes one GPS fix and sends it; the server checks the distance. */
    @Test
    public void locationCodeTakesOneFix() throws Exception {
        User u = Act.user("ci-park@acme.example", null);
        // Camera and both location permissions are granted up front so that neither the scan nor
        // the fix stops on a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        CheckInScannerActivity scanner = scanner();
        scan(scanner, "_GCODE_11PARK01");
        // Waits for the app to register a GPS request before simulating a fix, since a simulated
        // location reaches only listeners already registered.
        Act.waitFor(() -> !shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        // This fix lies about 0.53 degrees of latitude (roughly 59 km) from the one accepted
        // below, so the server turns it down as too far.
        shadowOf(lm).simulateLocation(fix(13.5, 77.59));
        assertTrue(Act.waitFor(() -> Act.text(scanner, R.id.message_desc_tv).contains("too far")));
        // Scan again resets the scanner so the second scan of the same code is processed.
        SignedIn.tap(scanner.findViewById(R.id.scan_again_btn));
        scan(scanner, "_GCODE_11PARK01");
        Act.waitFor(() -> !shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        // This fix is accepted, and the total of 30 comes from this one location check-in alone,
        // since the refused attempt earned nothing.
        shadowOf(lm).simulateLocation(fix(12.9717, 77.5947));
        Act.awaitStarted(CheckInSuccessActivity.class);
        assertEquals(30, u.totalPoints());
    }

    /** With GPS off, the location settings open; once the user turns GPS on there, the fix is taken and sent. */
    @Test
    public void locationCodeWaitsForGpsTurnedOn() throws Exception {
        User u = Act.user("ci-gpsoff@acme.example", null);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        CheckInScannerActivity scanner = scanner();
        scan(scanner, "_GCODE_11PARK01");
        // Polls the started activities for the location-settings intent; getNextStartedActivity
        // consumes each intent it returns, so other intents are skipped over.
        assertTrue(Act.waitFor(() -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            return next != null && Settings.ACTION_LOCATION_SOURCE_SETTINGS.equals(next.getAction());
        }));
        // Turning the provider on, as the user would in settings, is enough: the scanner requests
        // a fix without a second scan.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        assertTrue(Act.waitFor(() -> !shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty()));
        shadowOf(lm).simulateLocation(fix(12.9717, 77.5947));
        Act.awaitStarted(CheckInSuccessActivity.class);
        assertEquals(30, u.totalPoints());
    }

    /** A code without the check-in prefix is refused on the phone; an unknown one by the server. */
    @Test
    public void invalidCodesShowErrors() throws Exception {
        Act.user("ci-bad@acme.example", null);
        CheckInScannerActivity scanner = scanner();
        // Lacks the "_GCODE_" prefix, so the phone rejects it as an invalid QR code.
        scan(scanner, "https://example.com/not-a-checkin");
        assertTrue(Act.waitFor(() -> Act.text(scanner, R.id.message_desc_tv).contains("invalid QR code")));
        SignedIn.tap(scanner.findViewById(R.id.scan_again_btn));
        // Keeps the prefix, so it passes the phone's check and reaches the server, which does not
        // know the code.
        scan(scanner, "_GCODE_10NOSUCH");
        assertTrue(Act.waitFor(() -> Act.text(scanner, R.id.message_desc_tv).contains("not registered")));
        // After a server-side refusal the scanner still offers another scan.
        assertEquals(View.VISIBLE, scanner.findViewById(R.id.scan_again_btn).getVisibility());
    }

    @Test
    public void historyListsCheckInsWithTotals() throws Exception {
        Act.user("ci-hist@acme.example", null);
        CheckInScannerActivity scanner = scanner();
        scan(scanner, "_GCODE_10GYM01");
        Act.awaitStarted(CheckInSuccessActivity.class);
        // The history button is tapped on the scanner while the success screen is the newest
        // activity; Act.started then picks up the history screen.
        SignedIn.tap(scanner.findViewById(R.id.view_all_button));
        CheckInHistoryActivity history = Act.started(CheckInHistoryActivity.class);
        // The totals reflect the single 20-point gym check-in.
        assertTrue(Act.waitFor(() -> "20".equals(Act.text(history, R.id.total_points_tv))));
        assertEquals("1", Act.text(history, R.id.total_check_ins_tv));
    }

    @Test
    public void emptyHistoryShowsNoData() {
        // No code is scanned, so the server has no check-ins to list and the history shows its
        // no-data view.
        Act.user("ci-empty@acme.example", null);
        CheckInScannerActivity scanner = scanner();
        SignedIn.tap(scanner.findViewById(R.id.view_all_button));
        CheckInHistoryActivity history = Act.started(CheckInHistoryActivity.class);
        assertTrue(Act.waitFor(() -> history.findViewById(R.id.no_data_view_container).getVisibility() == View.VISIBLE));
    }

    /**
     * Builds a GPS-provider Location with 10 m accuracy and the current time; only latitude and
     * longitude differ between tests.
     */
    private static Location fix(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(10);
        l.setTime(System.currentTimeMillis());
        return l;
    }
}
