/*
 * Drives a check-up from booking to lab report through the app's screens against the stub backend,
 * then checks the report download (HC-04) and the feedback dialog (HC-05). The setup books,
 * cancels and rebooks the free check-up and has the lab send a PDF for the second order. Each test
 * then reaches the report screen through reportScreen(), which goes from the Challenges tile to
 * the status screen and then to the results. Robolectric records started activities without
 * launching them, so every next screen is built from the intent the previous one started.
 */
package in.mpower.getactive.mapp.android.events;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import in.mpower.getactive.mapp.android.events.healthCheckUp.activity.CheckupReportActivity;
import in.mpower.getactive.mapp.android.events.healthCheckUp.activity.CheckupStatusActivity;
import in.mpower.getactive.mapp.android.events.healthCheckUp.activity.HealthCheckupActivity;
import stub.backend.EventsRoutes;
import stub.backend.User;

import static in.mpower.getactive.mapp.android.SignedIn.reachable;
import static in.mpower.getactive.mapp.android.SignedIn.tap;
import static in.mpower.getactive.mapp.android.SignedIn.type;
import static in.mpower.getactive.mapp.android.events.CheckupOrderTest.fromTile;
import static in.mpower.getactive.mapp.android.events.TreksActivityTest.await;
import static in.mpower.getactive.mapp.android.events.TreksActivityTest.texts;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** HC-04 report and HC-05 feedback, for a check-up whose report the lab has sent, opened from its Challenges tile. */
@RunWith(RobolectricTestRunner.class)
public class CheckupReportTest {
    /**
     * A small PDF-shaped payload. It is sent as the lab report and later compared byte for byte
     * with the saved file.
     */
    private static final byte[] PDF = "%PDF-1.4\n% Haemoglobin 13.5 g/dL\n%%EOF\n".getBytes();
    private User user;
    private JsonObject order;

    @Before
    public void signIn() {
        // Clears the check-up cached on the device, so the tile shows what the backend holds and
        // not what an earlier test left.
        EventsRealmModule.clearData();
        user = TreksActivityTest.signIn("checkup-reports@acme.example");
        // The booking runs only when the backend has no orders for this user. Otherwise the orders
        // that already exist are reused, and index 1 must then be the rebooked order.
        if (EventsRoutes.ordersOf(user).isEmpty()) { // the user books the free check-up, cancels it and books it again; the lab then sends the report
            CheckupStatusActivity first = CheckupOrderTest.book(201);
            await(() -> first.findViewById(R.id.cancel_button).hasOnClickListeners());
            tap(first.findViewById(R.id.cancel_button));
            tap(ShadowDialog.getLatestDialog().findViewById(R.id.cancel_yes_button));
            // Waits for the cancellation to reach the backend before rebooking, so the new order
            // is appended after the cancelled one at index 0.
            await(() -> "CANCELED".equals(EventsRoutes.ordersOf(user).get(0).get("status").getAsString()));
            CheckupOrderTest.book(202);
            EventsRoutes.labReport(EventsRoutes.ordersOf(user).get(1).get("orderId").getAsString(), "LAB", "Complete blood count", PDF);
        }
        // Index 1 is the rebooked order that carries the report. Index 0 is the cancelled one.
        order = EventsRoutes.ordersOf(user).get(1);
    }

    /** HC-04: once the lab's report arrives, the results screen lists it and saves it as a PDF that opens in a viewer. */
    @Test
    public void reportIsShownAndSavedAsPdf() {
        CheckupReportActivity report = reportScreen();
        RecyclerView list = report.findViewById(R.id.test_result_recycler_view);
        assertTrue(texts(list).contains("Lab reports"));
        // The report is saved under shared external storage (checked below), so the write
        // permission is granted before the download tap.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The outer list has one row per category, and each row has its own inner list. This takes
        // the first report of the first category.
        ViewGroup row = (ViewGroup) ((RecyclerView) list.getChildAt(0).findViewById(R.id.category_report_rv)).getChildAt(0);
        tap(row.findViewById(R.id.download_container));
        // The app opens a chooser, and the intent that views the PDF travels inside it as
        // EXTRA_INTENT.
        Intent chooser = shadowOf(report).getNextStartedActivity();
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", view.getType());
        // Reads the saved file back from the intent's path. Matching PDF exactly shows the lab's
        // bytes were written unchanged.
        assertArrayEquals(PDF, read(new File(view.getData().getPath())));
        assertTrue(view.getData().getPath().startsWith(Environment.getExternalStoragePublicDirectory("Getactive").getPath()));
    }

    /** HC-05: the report screen's feedback dialog sends the rating and comment, and the feedback button goes. */
    @Test
    public void feedbackIsSentFromTheReportScreen() {
        CheckupReportActivity report = reportScreen();
        View button = report.findViewById(R.id.feedback_button);
        // The button must show before feedback exists, so that its later GONE state proves the
        // submit took effect.
        assertEquals(View.VISIBLE, button.getVisibility());
        tap(button);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        await(() -> texts(dialog).contains("How was your check-up?"));
        ((RatingBar) reachable(dialog.findViewById(R.id.rating_container))).setRating(4);
        type(dialog.findViewById(R.id.comment_et), "Quick and painless");
        tap(dialog.findViewById(R.id.feedback_submit_button));
        // Waits for both effects of the submit: the held order gains a feedback entry and the
        // button hides.
        await(() -> order.has("feedback") && button.getVisibility() == View.GONE);
        assertEquals("Thanks for the feedback.", ShadowToast.getTextOfLatestToast());
        // The rating of 4 set on the bar arrives on the order as the string "4" in the first
        // answer under that response key.
        assertEquals("4", order.getAsJsonObject("feedback").getAsJsonObject("responseData").getAsJsonArray("4011").get(0).getAsJsonObject().get("value").getAsString());
        assertTrue(order.getAsJsonObject("feedback").toString().contains("Quick and painless"));
    }

    /** The user opens the check-up from its tile, which shows the newest order's status and goes to its status screen, and taps View results. */
    private CheckupReportActivity reportScreen() {
        // The tile is found by its exact status text, so this string must match what the app shows
        // character for character.
        HealthCheckupActivity a = fromTile("Report Recieved", HealthCheckupActivity.class);
        // Opening the check-up forwards straight to another screen, so the test waits for that
        // start instead of using this activity's views.
        await(() -> shadowOf(a).peekNextStartedActivity() != null);
        CheckupStatusActivity status = Robolectric.buildActivity(CheckupStatusActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        // A click listener on View results shows the status screen has loaded the order.
        await(() -> status.findViewById(R.id.view_results_tv).hasOnClickListeners());
        assertEquals("Trek Tester", ((TextView) status.findViewById(R.id.employ_name_tv)).getText().toString());
        assertEquals("Ravi Kumar", ((TextView) reachable(status.findViewById(R.id.phlobotomist_name_tv))).getText().toString()); // HC-03: the technician the lab assigned
        tap(status.findViewById(R.id.view_results_tv));
        CheckupReportActivity report = Robolectric.buildActivity(CheckupReportActivity.class, shadowOf(status).getNextStartedActivity()).setup().get();
        await(() -> texts(report.findViewById(R.id.test_result_recycler_view)).contains("Complete blood count"));
        return report;
    }

    /**
     * Wraps the checked IOException in an AssertionError, so a read failure fails the test where
     * it happens.
     */
    private static byte[] read(File f) {
        try {
            return Files.readAllBytes(f.toPath());
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
