/*
 * Runs a check-in's follow-up survey end to end in Robolectric. One helper scans a gym code so the
 * stub server stores a check-in. A second helper feeds that check-in's ids into the app's push
 * handler and builds the popup activity from the posted notification's tap intent. One test
 * answers the rating sheet straight away, then checks the stored answer and the dashboard's
 * points. The other saves and restores the popup before answering, and checks that a submit
 * without a rating is refused.
 */
package in.mpower.getactive.mapp.android.activity.checkIn.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.RatingBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import in.mpower.getactive.mapp.android.SignedIn;
import in.mpower.getactive.mapp.android.activity.Act;
import in.mpower.getactive.mapp.android.activity.ActivityNotificationHandler;
import in.mpower.getactive.mapp.android.activity.DataActivity;
import in.mpower.getactive.mapp.android.activity.R;
import in.mpower.getactive.mapp.android.survey.ui.popUpQuestions.FeedbackPopupActivity;
import stub.backend.User;

/** CI-03: after a check-in, the CHECK_IN push opens its follow-up question; the answer is sent and stored, and earns its points. */
@RunWith(RobolectricTestRunner.class)
public class CheckInFollowUpTest {

    @SuppressWarnings("unchecked")
    @Test
    public void followUpPushAsksAndStoresAnswer() throws Exception {
        // checkIn reads the stored check-in back from this User's ext map, so the same object
        // later shows the answer the server saved.
        User u = Act.user("ci-followup@acme.example", null);
        Map<String, Object> checkIn = checkIn(u);
        ActivityController<FeedbackPopupActivity> opened = popup(checkIn);
        FeedbackPopupActivity popup = opened.setup().get();
        // The popup hosts the rating sheet as a support DialogFragment under the tag "tag"; it is
        // looked up only after setup() has run the activity's creation.
        DialogFragment sheet = (DialogFragment) popup.getSupportFragmentManager().findFragmentByTag("tag");
        // Polls until the sheet shows the push's message text as its question, since the sheet may
        // fill in after setup returns.
        assertTrue(Act.waitFor(() -> "How was your workout?".equals(Act.text(sheet.getDialog().getWindow().getDecorView(), R.id.question_tv))));
        // Nothing submitted yet: neither the error nor the thank-you panel shows.
        assertEquals(View.GONE, sheet.getDialog().findViewById(R.id.error_container).getVisibility());
        assertEquals(View.GONE, sheet.getDialog().findViewById(R.id.success_container).getVisibility());
        // A rating is set before submitting; the restored-sheet test shows that a submit with no
        // rating stores nothing.
        SignedIn.reachable((RatingBar) sheet.getDialog().findViewById(R.id.rbAns)).setRating(4);
        SignedIn.tap(sheet.getDialog().findViewById(R.id.submit_button));
        assertTrue(Act.waitFor(() -> "Thank you for your feedback.".equals(Act.text(sheet.getDialog().getWindow().getDecorView(), R.id.success_message_tv))));
        assertEquals(View.VISIBLE, sheet.getDialog().findViewById(R.id.success_container).getVisibility());
        // The answer's surveyId must match the check-in's followUpId, which the popup helper also
        // sent as the push's refId, so the answer is filed against the survey the push named.
        assertEquals(checkIn.get("followUpId"), String.valueOf(((com.google.gson.JsonObject) checkIn.get("answer")).get("surveyId")));
        // The dashboard's points card counts the check-in's 20 points and the follow-up's 5.
        DataActivity data = Act.dashboard();
        // The dashboard loads points asynchronously, so the total is polled; today's count is then
        // read once and must equal it, since this user earned both awards today.
        assertTrue(Act.waitFor(() -> "25".equals(Act.text(data, R.id.total_points_collected_tv))));
        assertEquals("25", Act.text(data, R.id.points_collected_today_tv));
    }

    /** The sheet, rebuilt by the system after a turn, still asks for a rating before it sends, then closes on Done. */
    @Test
    public void restoredSheetAsksForARatingThenSendsAndCloses() throws Exception {
        Map<String, Object> checkIn = checkIn(Act.user("ci-restored@acme.example", null));
        Bundle state = new Bundle();
        ActivityController<FeedbackPopupActivity> opened = popup(checkIn);
        // Walks the activity through the teardown that a configuration change causes, writing its
        // saved state into the bundle before destroy.
        opened.setup().pause().stop().saveInstanceState(state).destroy();
        // The rebuilt activity gets the same tap intent, so only the bundle carries the sheet
        // across.
        ActivityController<FeedbackPopupActivity> restored = Robolectric.buildActivity(FeedbackPopupActivity.class, opened.get().getIntent());
        shadowOf(restored.get()).setIsTaskRoot(false);
        // setup(state) hands the bundle to the activity's creation, so the support fragment
        // manager recreates the sheet under the same tag.
        FeedbackPopupActivity popup = restored.setup(state).get();
        Dialog sheet = ((DialogFragment) popup.getSupportFragmentManager().findFragmentByTag("tag")).getDialog();
        assertTrue(Act.waitFor(() -> "How was your workout?".equals(Act.text(sheet.getWindow().getDecorView(), R.id.question_tv))));
        SignedIn.tap(sheet.findViewById(R.id.submit_button));
        // A submit with no rating vibrates the phone for 100 ms and sends nothing, which the next
        // assertion confirms on the stored check-in.
        assertEquals(100, shadowOf((Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertNull(checkIn.get("answer"));
        SignedIn.reachable((RatingBar) sheet.findViewById(R.id.rbAns)).setRating(4);
        SignedIn.tap(sheet.findViewById(R.id.submit_button));
        assertTrue(Act.waitFor(() -> sheet.findViewById(R.id.success_container).isShown()));
        // Done on the thank-you panel finishes the popup; the answer had already been stored by
        // the earlier submit.
        SignedIn.tap(sheet.findViewById(R.id.dismiss_btn));
        assertTrue(popup.isFinishing());
        assertNotNull(checkIn.get("answer"));
    }

    /** Checks the user in at the seed's gym and returns the check-in the server stored. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> checkIn(User u) throws Exception {
        // Uses the same navigation action and scan helper as CheckInTest, then waits for the
        // success screen so the server has stored the check-in before it is read.
        CheckInScannerActivity scanner = Act.navigate("NAV_CHECK_IN", CheckInScannerActivity.class);
        CheckInTest.Helper.scan(scanner, "_GCODE_10GYM01");
        Act.awaitStarted(CheckInSuccessActivity.class);
        // The stub server keeps check-ins under "checkins" in the user's ext map; the first entry
        // carries the id and followUpId that the popup helper puts in the push.
        return ((List<Map<String, Object>>) u.ext.get("checkins")).get(0);
    }

    /** The popup that tapping the check-in's CHECK_IN push opens, over the app's screens. */
    private static ActivityController<FeedbackPopupActivity> popup(Map<String, Object> checkIn) {
        // refId carries the follow-up survey's id, refType is SURVEY, and checkInId ties the push
        // to the stored check-in.
        Map<String, Object> push = new HashMap<>();
        push.put("refId", checkIn.get("followUpId"));
        push.put("refType", "SURVEY");
        push.put("checkInId", checkIn.get("id"));
        Context app = RuntimeEnvironment.getApplication();
        ActivityNotificationHandler.getInstance().handleNotification(app, "Acme Gym", "How was your workout?", push);
        // Takes the first posted notification, so no other notification may be posted earlier in
        // the test.
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        // The controller is returned before setup, so each test chooses between a plain setup and
        // a save-and-restore cycle.
        ActivityController<FeedbackPopupActivity> opened = Robolectric.buildActivity(FeedbackPopupActivity.class, tap);
        shadowOf(opened.get()).setIsTaskRoot(false); // the app's screens lie below it: the user checked in a moment ago
        return opened;
    }
}
