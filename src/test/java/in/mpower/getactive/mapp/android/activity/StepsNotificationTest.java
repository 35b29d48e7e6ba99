package in.mpower.getactive.mapp.android.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import in.mpower.getactive.mapp.android.common.utils.communication.CommunicationHandler;
import stub.backend.User;

/** ST-03: the info-bar notification shows today's steps and goal percentage (held at 100), and after a sync the month's rank from the server. */
@RunWith(RobolectricTestRunner.class)
public class StepsNotificationTest {

    private static boolean shows(NotificationManager nm, String steps, String percent, String rank) {
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            if (n.contentView == null) continue;
            View v = n.contentView.apply(RuntimeEnvironment.getApplication(), null);
            if (steps.equals(Act.text(v, R.id.steps_value_tv)) && percent.equals(Act.text(v, R.id.percent_lable))
                    && rank.equals(Act.text(v, R.id.lb_rank_tv))) return true;
        }
        return false;
    }

    @Test
    public void infoBarShowsTodaysStepsAndRank() {
        User u = Act.user("act-infobar@acme.example", null);
        Act.upload(u, Act.today(), 54321);
        Context app = RuntimeEnvironment.getApplication();
        // On by default at sign-in; Settings' switch (SDN_STATUS / SDN_TOGGLE) turns it on otherwise.
        CommunicationHandler ch = CommunicationHandler.getInstance();
        if (!Boolean.TRUE.equals(ch.fetchData("SDN_STATUS", null))) ch.performAction("SDN_TOGGLE");
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The rank comes with a later refresh, which may already have run.
        assertTrue(Act.waitFor(() -> shows(nm, "54,321", "100%", "") || shows(nm, "54,321", "100%", "1")));
        // What a band sync announces when new data is available (syncs repeat until the rank shows).
        assertTrue(Act.waitFor(() -> {
            app.sendBroadcast(new Intent("in.mpower.ga.action.ACTION_DEVICE_SYNC_DATA_AVLBL"));
            return shows(nm, "54,321", "100%", "1");
        }));
    }
}
