/*
 * Checks the points screens against the stub backend's user. The first test awards points, waits
 * for the dashboard to show them as both the total and today's points, then opens the details
 * screen through the card and waits for the same total there. The second test taps the info icon
 * on the details screen and checks both the address its dialog's web view loads and the text of
 * the page behind that address.
 */
package in.mpower.getactive.mapp.android.activity.points;

import static in.mpower.getactive.mapp.android.activity.Act.text;
import static in.mpower.getactive.mapp.android.activity.Act.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import in.mpower.getactive.mapp.android.SignedIn;
import in.mpower.getactive.mapp.android.activity.Act;
import in.mpower.getactive.mapp.android.activity.DataActivity;
import in.mpower.getactive.mapp.android.activity.R;
import stub.backend.User;

/** PT-01, PT-02: the dashboard's points card, the points details by month, and "how to earn points". */
@RunWith(RobolectricTestRunner.class)
public class PointsTest {

    @Test
    public void pointsCardShowsTotalAndOpensMonth() {
        User u = Act.user("pts-month@acme.example", null);
        // Both awards are made today, so 20 + 10 = 30 must show as the total and as today's
        // points.
        u.award(20, "CHECKIN", "_GCODE_10GYM01");
        u.award(10, "WEIGHT_UPDATE", null);
        DataActivity data = Act.dashboard();
        // Waits because the dashboard fills in after its data loads; today's points are then read
        // straight away, as they arrive with the total.
        assertTrue(waitFor(() -> "30".equals(text(data, R.id.total_points_collected_tv))));
        assertEquals("30", text(data, R.id.points_collected_today_tv));
        Act.tapCardOf(Act.find(data.getWindow().getDecorView(), R.id.total_points_collected_tv));
        // Act.started reads the intent the card tap started, so the details screen is built the
        // way the app opened it.
        PointsDetailsActivity details = Act.started(PointsDetailsActivity.class);
        assertTrue(waitFor(() -> "30".equals(text(details, R.id.total_points_tv))));
    }

    @Test
    public void howToEarnOpensOrgPage() throws Exception {
        Act.user("pts-earn@acme.example", null);
        // Built directly with no intent, as the info icon does not depend on how the screen was
        // reached.
        PointsDetailsActivity details = org.robolectric.Robolectric.buildActivity(PointsDetailsActivity.class).setup().get();
        SignedIn.tap(details.findViewById(R.id.info_iv));
        Dialog dialog = ShadowDialog.getLatestDialog();
        String url = shadowOf((WebView) dialog.findViewById(R.id.web_view)).getLastLoadedUrl();
        assertEquals("https://www.fitness-portal.example/util/rewards/points/descr/ACME", url);
        // The "\\A" delimiter makes Scanner return the whole stream as one token, so the check
        // covers the entire page.
        try (InputStream in = new URL(url).openStream()) {
            assertTrue(new Scanner(in, "UTF-8").useDelimiter("\\A").next().contains("Check in at a partner location"));
        }
    }
}
