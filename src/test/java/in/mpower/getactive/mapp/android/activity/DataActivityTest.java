package in.mpower.getactive.mapp.android.activity;

import static in.mpower.getactive.mapp.android.activity.Act.text;
import static in.mpower.getactive.mapp.android.activity.Act.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Collections;
import java.lang.reflect.Field;
import java.util.List;
import java.util.HashMap;
import java.util.Map;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;

import in.mpower.getactive.mapp.android.SignedIn;
import in.mpower.getactive.mapp.android.activity.data.ActivityDataHolder;
import in.mpower.getactive.mapp.android.activity.data.ActivityDataManager;
import in.mpower.getactive.mapp.android.activity.viewModel.ActivityVMUtils;
import in.mpower.getactive.mapp.android.common.profile.ProfileDataManager;
import in.mpower.getactive.mapp.android.activity.device.ble.ThirdPartyDeviceActivity;
import in.mpower.getactive.mapp.android.activity.newui.PhysicalDetailsActivity;
import in.mpower.getactive.mapp.android.activity.newui.SleepDetailsActivity;
import stub.backend.Backend;
import stub.backend.User;

/** ST-01, ST-02, SL-01, ST-04: the ACTIVITY tab's dashboard, its steps and sleep details, the Fitbit re-authorisation prompt. */
@RunWith(RobolectricTestRunner.class)
public class DataActivityTest {

    @Test
    public void activityTabShowsTodaysStepsAndGoalPercent() {
        User u = Act.user("act-dash@acme.example", null);
        DataActivity data = Act.dashboard();
        Act.upload(u, Act.today(), 7500);
        assertTrue(waitFor(() -> "75%".equals(text(data, R.id.tvProgressNew))));
        assertEquals("7,500", text(data, R.id.tvStepsTaken));
        // The server's answer after the upload: 3/4 m a step, 1 Cal per 25 steps.
        assertTrue(waitFor(() -> "5.6 km".equals(text(data, R.id.tvDistanceCovered))));
        assertEquals("300 Cal", text(data, R.id.tvCalories));
    }

    @Test
    public void stepsCardOpensDayDetails() throws Exception {
        User u = Act.user("act-phys@acme.example", null);
        int[] quarters = new int[96];
        for (int i = 0; i < 96; i++) quarters[i] = i + 1;
        DataActivity data = Act.dashboard();
        Act.upload(u, Act.today(), quarters);
        // The dashboard reloads the server's answer after the upload (3/4 m a step); the day's bars come from it too.
        assertTrue(waitFor(() -> "3.5 km".equals(text(data, R.id.tvDistanceCovered))));
        Act.tapCardOf(Act.find(data.getWindow().getDecorView(), R.id.tvStepsTaken));
        PhysicalDetailsActivity details = Act.started(PhysicalDetailsActivity.class);
        assertTrue(waitFor(() -> "4,656".equals(text(details, R.id.tvStepsTaken))));
        // One bar an hour, each the sum of its four quarter-hours: 1+2+3+4 first, 93+94+95+96 last.
        BarDataSet bars = (BarDataSet) ((BarChart) details.findViewById(R.id.dailyChart)).getData().getDataSetByIndex(0);
        List<?> entries = (List<?>) field(DataSet.class, "values").get(bars);
        assertEquals(24, entries.size());
        assertEquals(10f, field(Entry.class, "y").get(entries.get(0)));
        assertEquals(378f, field(Entry.class, "y").get(entries.get(23)));
    }

    @Test
    public void monthTabOpensBeforeTheMonthsFirstSteps() {
        User u = Act.user("act-month@acme.example", null);
        Act.uploaded(u, "steps").put(Act.today() - 40 * Act.DAY, new int[]{5000, 200, 3750, 50});
        ActivityDataHolder.destroy(); // as a launch does: no earlier test's parse is kept
        DataActivity data = Act.dashboard();
        assertTrue(waitFor(() -> ActivityVMUtils.getSteps(ActivityDataManager.getInstance().getData(null)) != null
                && !ActivityVMUtils.getSteps(ActivityDataManager.getInstance().getData(null)).isEmpty()));
        Act.tapCardOf(Act.find(data.getWindow().getDecorView(), R.id.tvStepsTaken));
        PhysicalDetailsActivity details = Act.started(PhysicalDetailsActivity.class);
        TabLayout tabs = details.findViewById(R.id.tabs);
        // The Month tab opens once all days are parsed; this month has no steps yet.
        assertTrue(waitFor(() -> { tabs.getTabAt(1).select(); return tabs.getSelectedTabPosition() == 1; }));
        assertEquals("0", text(details, R.id.tvMonthStepsTaken));
    }

    @Test
    public void sleepCardOpensLastNight() {
        SleepDetailsActivity sleep = lastNight("act-sleep@acme.example");
        assertEquals("1 Hrs", text(sleep, R.id.tvLightSleep));
    }

    @Test
    public void greyedNextNightArrowKeepsTheNightsBars() throws Exception {
        SleepDetailsActivity sleep = lastNight("act-sleep-next@acme.example");
        List<?> bars = (List<?>) field(DataSet.class, "values").get(((BarChart) sleep.findViewById(R.id.sleepBarChart)).getData().getDataSetByIndex(0));
        int shown = bars.size();
        assertTrue(shown > 0);
        SignedIn.tap(sleep.findViewById(R.id.ivRightArrow)); // no later night: the arrow is grey
        assertEquals(shown, bars.size());
    }

    /** Last night's sleep, uploaded by the user's band, opened from the ACTIVITY tab's sleep card. */
    private static SleepDetailsActivity lastNight(String email) {
        User u = Act.user(email, "{\"dtype\":\"gaband\",\"devcap\":{\"sleepData\":true}}");
        long night = Act.today() - 2 * 3600000L, min = 60000L;
        Map<String, Object> states = new HashMap<>();
        states.put("0", state(night, 120, "deep"));
        states.put("1", state(night + 120 * min, 60, "dist"));
        states.put("2", state(night + 180 * min, 15, "awake"));
        Map<String, Object> session = new HashMap<>();
        session.put("timeStamp", night);
        session.put("duration", 195);
        session.put("count", 3);
        session.put("states", states);
        Act.uploaded(u, "sleep").put(Act.today() - Act.DAY, Collections.singletonList(session));
        DataActivity data = Act.dashboard();
        // Both cards' layouts hold the same views: tap every card, keep the sleep screen it opens.
        List<View> cards = new ArrayList<>();
        collect(data.getWindow().getDecorView(), cards);
        for (View card : cards) SignedIn.tap(card);
        SleepDetailsActivity s = null;
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (next.getComponent().getClassName().equals(SleepDetailsActivity.class.getName())) s = Robolectric.buildActivity(SleepDetailsActivity.class, next).setup().get();
        }
        SleepDetailsActivity sleep = s;
        assertTrue(waitFor(() -> "2 Hrs".equals(text(sleep, R.id.tvDeepSleep))));
        return sleep;
    }

    @Test
    public void fitbitReauthPromptOpensFitbitSignIn() throws Exception {
        User u = Act.user("act-fitbit@acme.example", "{\"dtype\":\"fitbit\",\"devid\":\"FITBIT_1\",\"clientToken\":\"old\",\"reauthorize\":true}");
        // The screen reads the profile from the cache, which the sign-in fills on a thread of its own (the home screen comes first).
        assertTrue(Act.waitFor(() -> ProfileDataManager.getInstance().getData(null) != null && ProfileDataManager.getInstance().getData(null).getDeviceInfo() != null));
        DataActivity data = Act.navigate("NAV_ACTIVITY", DataActivity.class);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        SignedIn.tap(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        ShadowLooper.idleMainLooper();
        Intent auth = shadowOf(data).getNextStartedActivity();
        assertTrue(auth.getDataString(), auth.getDataString().contains("fitbit"));
        // Fitbit's redirect goes to the app's handler for it, which passes it on to the screen that posts the re-authorisation.
        Intent redirect = new Intent(Intent.ACTION_VIEW, Uri.parse("getactive://fitbitauth?code=NEWCODE")).addCategory(Intent.CATEGORY_BROWSABLE);
        String handler = data.getPackageManager().resolveActivity(redirect, 0).activityInfo.name;
        Robolectric.buildActivity(Class.forName(handler).asSubclass(Activity.class), redirect).setup();
        Act.started(ThirdPartyDeviceActivity.class);
        Act.awaitStarted(DataActivity.class);
        assertEquals(data.getString(R.string.success_reauth_fitbit), ShadowToast.getTextOfLatestToast());
        assertEquals("NEWCODE", Backend.str(u.device, "clientToken"));
    }

    /** The chart stand-in keeps what the app hands it, as the real chart does, without a reader for it. */
    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static Map<String, Object> state(long start, int minutes, String state) {
        Map<String, Object> m = new HashMap<>();
        m.put("startTime", start);
        m.put("duration", minutes);
        m.put("state", state);
        return m;
    }

    private static void collect(View v, List<View> cards) {
        if (v.getId() == R.id.item_card) cards.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), cards);
    }
}
