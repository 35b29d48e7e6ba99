/*
 * Checks that a walkathon-ended push ends in a notification whose tap opens the finishing-rank
 * screen. The test signs in, hands a push map to NotificationHandler, then reads the posted
 * notification back from Robolectric's shadow NotificationManager. It takes the intent wrapped in
 * that notification's content PendingIntent, checks which activity it names, and launches that
 * activity with it. The rank fields on the screen must then show the position sent in the push.
 */
package in.mpower.getactive.mapp.android.events;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import in.mpower.getactive.mapp.android.notification.GroupathonNotificationActivity;
import in.mpower.getactive.mapp.android.notification.fcm.NotificationHandler;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** EV-06: a walkathon-ended push shows a notification that opens my finishing rank. */
@RunWith(RobolectricTestRunner.class)
public class WalkathonEndPushTest {

    @Before
    public void signIn() {
        // The push below carries this same user as its user_id.
        TreksActivityTest.signIn(TreksActivityTest.USER);
    }

    @Test
    public void walkathonEndPushOpensRankScreen() {
        Map<String, String> push = new HashMap<>();
        push.put("message", "City walkathon has ended");
        push.put("category", "PROMOTION");
        push.put("user_id", TreksActivityTest.USER);
        // The purpose value is itself JSON, escaped inside the outer JSON string; its position 2
        // is what the screen must show as "2" and "nd".
        push.put("notifications", "{\"type\": \"PROMOTION\", \"purpose\": \"{\\\"subtype\\\": \\\"walkathon_end\\\", \\\"eventname\\\": \\\"City walkathon\\\", \\\"position\\\": 2}\"}");
        new NotificationHandler(RuntimeEnvironment.getApplication()).handleNotification(push);

        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Takes the first notification recorded; if none was posted, get(0) throws and the test
        // fails.
        Notification shown = shadowOf(nm).getAllNotifications().get(0);
        // The saved intent is what a tap would launch, so it can start the screen directly.
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(GroupathonNotificationActivity.class.getName(), open.getComponent().getClassName());
        // setup() runs the activity through create, start and resume with the push's intent.
        Activity a = Robolectric.buildActivity(GroupathonNotificationActivity.class, open).setup().get();
        assertEquals("2", ((TextView) a.findViewById(R.id.rankValue)).getText().toString());
        assertEquals("nd", ((TextView) a.findViewById(R.id.rankOrdinal)).getText().toString());
    }
}
