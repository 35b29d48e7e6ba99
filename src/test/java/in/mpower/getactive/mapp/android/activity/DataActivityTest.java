package in.mpower.getactive.mapp.android.activity;

import static in.mpower.getactive.mapp.android.activity.Act.text;
import static in.mpower.getactive.mapp.android.activity.Act.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import in.mpower.getactive.mapp.android.activity.newui.PhysicalDetailsActivity;
import in.mpower.getactive.mapp.android.activity.newui.SleepDetailsActivity;
import stub.backend.User;

/** ST-01, ST-02, SL-01, ST-04: the ACTIVITY tab's dashboard, its steps and sleep details, the Fitbit re-authorisation prompt. */
@RunWith(RobolectricTestRunner.class)
public class DataActivityTest {

    private static DataActivity dashboard(User u) {
        DataActivity data = Act.navigate("NAV_ACTIVITY", DataActivity.class);
        assertTrue(waitFor(() -> data.pager != null && !text(data, R.id.tvProgressNew).isEmpty()));
        return data;
    }

    @Test
    public void activityTabShowsTodaysStepsAndGoalPercent() {
        User u = Act.user("act-dash@acme.example", null);
        Act.uploaded(u, "steps").put(Act.today(), new int[]{7500, 300, 5200, 70});
        DataActivity data = dashboard(u);
        assertTrue(waitFor(() -> "75%".equals(text(data, R.id.tvProgressNew))));
        assertEquals("7,500", text(data, R.id.tvStepsTaken));
    }

    /** The percentage is of the user's own goal (125% when over it), and 0% on a day without uploads. */
    @SuppressWarnings("unchecked")
    @Test
    public void goalPercentFollowsUsersGoal() {
        assertEquals("0%", text(dashboard(Act.user("act-goal0@acme.example", null)), R.id.tvProgressNew));
        User u = Act.user("act-goal@acme.example", null);
        Act.uploaded(u, "steps").put(Act.today(), new int[]{7500, 300, 5200, 70});
        ((Map<String, Object>) u.ext.get("activity")).put("goal", 6000);
        DataActivity data = dashboard(u);
        assertTrue(waitFor(() -> "125%".equals(text(data, R.id.tvProgressNew))));
    }

    @Test
    public void stepsCardOpensDayDetails() {
        User u = Act.user("act-phys@acme.example", null);
        Act.uploaded(u, "steps").put(Act.today(), new int[]{8200, 310, 6000, 80});
        DataActivity data = dashboard(u);
        data.findViewById(R.id.item_card).performClick();
        PhysicalDetailsActivity details = Act.started(PhysicalDetailsActivity.class);
        assertTrue(waitFor(() -> "8,200".equals(text(details, R.id.tvStepsTaken))));
    }

    @Test
    public void sleepCardOpensLastNight() {
        User u = Act.user("act-sleep@acme.example", "{\"dtype\":\"gaband\",\"devcap\":{\"sleepData\":true}}");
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
        DataActivity data = dashboard(u);
        SleepDetailsActivity sleep = null;
        for (android.view.View card : cards(data)) {
            card.performClick();
            try {
                sleep = Act.started(SleepDetailsActivity.class);
                break;
            } catch (AssertionError notSleep) {
                // the steps card
            }
        }
        SleepDetailsActivity s = sleep;
        assertTrue(waitFor(() -> "2 Hrs".equals(text(s, R.id.tvDeepSleep))));
        assertEquals("1 Hrs", text(s, R.id.tvLightSleep));
    }

    @Test
    public void fitbitReauthPromptOpensFitbitSignIn() {
        Act.user("act-fitbit@acme.example", "{\"dtype\":\"fitbit\",\"reauthorize\":true}");
        DataActivity data = Act.navigate("NAV_ACTIVITY", DataActivity.class);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent auth = shadowOf(data).getNextStartedActivity();
        assertTrue(auth.getDataString(), auth.getDataString().contains("fitbit"));
    }

    private static Map<String, Object> state(long start, int minutes, String state) {
        Map<String, Object> m = new HashMap<>();
        m.put("startTime", start);
        m.put("duration", minutes);
        m.put("state", state);
        return m;
    }

    private static java.util.List<android.view.View> cards(DataActivity data) {
        java.util.List<android.view.View> out = new java.util.ArrayList<>();
        collect(data.pager, out);
        return out;
    }

    private static void collect(android.view.View v, java.util.List<android.view.View> out) {
        if (v.getId() == R.id.item_card) out.add(v);
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) collect(((android.view.ViewGroup) v).getChildAt(i), out);
    }
}
