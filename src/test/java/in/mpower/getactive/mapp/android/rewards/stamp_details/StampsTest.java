/*
 * Robolectric tests of the rewards stamps screens against Backend. Each test creates a user
 * through Act and uploads today's steps, then openList follows the dashboard's stamps card into
 * StampsActivity and waits for its single list row; openStamp also taps that row. With the
 * 5000-step target shown on screen, 3500 uploaded steps leave 1500 pending, and 6200 steps
 * complete the day, which lets the test claim a tile. The tests cover reopening from a push, a
 * long-press claim that works only once a day, recreation of the activity, and a second
 * StampsActivity closed while the first stays open.
 */
package in.mpower.getactive.mapp.android.rewards.stamp_details;

import static in.mpower.getactive.mapp.android.activity.Act.text;
import static in.mpower.getactive.mapp.android.activity.Act.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.GridLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;

import in.mpower.getactive.mapp.android.SignedIn;
import in.mpower.getactive.mapp.android.activity.Act;
import in.mpower.getactive.mapp.android.activity.DataActivity;
import in.mpower.getactive.mapp.android.rewards.R;
import in.mpower.getactive.mapp.android.rewards.StampsActivity;
import in.mpower.getactive.mapp.android.rewards.notification.StampNotificationHandler;
import stub.backend.User;

/** RW-01, RW-02, RW-03: the stamps card and list, one stamp challenge's progress, claiming a tile for a completed day. */
@RunWith(RobolectricTestRunner.class)
public class StampsTest {

    @Test
    public void stampCardOpensListAndChallenge() {
        User u = Act.user("stamp-list@acme.example", null);
        Act.upload(u, Act.today(), 3500);
        StampsActivity stamps = openStamp();
        // The pending text is the target minus today's steps: 5000 − 3500 = 1500.
        assertTrue(waitFor(() -> "1500 steps".equals(text(stamps, R.id.pending_value_tv))));
        assertEquals("5000 steps", text(stamps, R.id.target_tv));
        // The grid's child count is the number of tiles: rows times columns of the seed's
        // challenge, 4 here.
        assertTrue(waitFor(() -> ((GridLayout) stamps.findViewById(R.id.grids_gl)).getChildCount() == 4));
        // Opened again from its push: the stamp image now comes from the image loader's memory cache.
        Map<String, Object> push = new HashMap<>();
        // The same challenge id under which the claims in the next test are stored.
        push.put("challengeId", "501");
        StampNotificationHandler.getInstance().handleNotification(stamps, "5K a day", "Keep walking", push);
        NotificationManager nm = (NotificationManager) stamps.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification's contentIntent is a PendingIntent; the shadow returns the Intent saved
        // in it, so the activity starts exactly as a tap on the notification would start it.
        StampsActivity again = Robolectric.buildActivity(StampsActivity.class, shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent()).setup().get();
        assertTrue(waitFor(() -> ((GridLayout) again.findViewById(R.id.grids_gl)).getChildCount() == 4));
    }

    /** A long press on a blurred tile of the stamp's grid claims it, for a completed day, once a day. */
    @Test
    public void completedDayUnlocksOneTile() {
        User u = Act.user("stamp-claim@acme.example", null);
        Act.upload(u, Act.today(), 6200);
        StampsActivity stamps = openStamp();
        assertTrue(waitFor(() -> stamps.findViewById(R.id.grids_gl) != null && ((GridLayout) stamps.findViewById(R.id.grids_gl)).getChildCount() == 4));
        GridLayout grid = stamps.findViewById(R.id.grids_gl);
        // With the day already complete, opening the stamp shows a dialog, and its message quotes
        // the formatted target.
        assertEquals("You completed the target of 5,000 steps.", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.dialog_message_tv));
        SignedIn.reachable(grid.getChildAt(2)).performLongClick();
        assertTrue(waitFor(() -> stamps.getString(R.string.tile_unlocking_success_message).equals(text(stamps, R.id.congratulations_content_tv))));
        // The claims map for challenge "501" is keyed by tile index, so the key 2 shows that the
        // index of the pressed tile is the one sent.
        assertEquals(2, ((Map<?, ?>) ((Map<?, ?>) u.ext.get("stampClaims")).get("501")).keySet().iterator().next());
        // A single claim credits the challenge's points once.
        assertEquals(25, u.totalPoints());
        // A second long press on the same day must be refused: the claim count stays 1 and the
        // points stay 25.
        SignedIn.reachable(grid.getChildAt(3)).performLongClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, ((Map<?, ?>) ((Map<?, ?>) u.ext.get("stampClaims")).get("501")).size());
        assertEquals(25, u.totalPoints());
    }

    /** Turning the phone keeps the stamp shown, and, once back at the list, the list. */
    @Test
    public void turningThePhoneKeepsTheScreen() {
        User u = Act.user("stamp-turn@acme.example", null);
        Act.upload(u, Act.today(), 3500);
        ActivityController<StampsActivity> stamps = openList();
        SignedIn.tap(((RecyclerView) stamps.get().findViewById(R.id.stamps_rv)).getChildAt(0));
        assertTrue(waitFor(() -> "1500 steps".equals(text(stamps.get(), R.id.pending_value_tv))));
        // recreate() acts as a rotation, and the stamp's pending value has to come back on the new
        // instance.
        stamps.recreate();
        assertTrue(waitFor(() -> "1500 steps".equals(text(stamps.get(), R.id.pending_value_tv))));
        shadowOf(stamps.get()).setIsTaskRoot(false); // opened from the dashboard
        SignedIn.tap(stamps.get().findViewById(R.id.back_iv));
        assertTrue(waitFor(() -> stamps.get().findViewById(R.id.stamps_rv) != null));
        // The second recreate, done after returning to the list, must restore the list and not the
        // stamp grid, as the null check below shows.
        stamps.recreate();
        ShadowLooper.idleMainLooper();
        assertNull(stamps.get().findViewById(R.id.grids_gl));
        RecyclerView list = stamps.get().findViewById(R.id.stamps_rv);
        assertTrue(waitFor(() -> list.getChildCount() == 1));
        SignedIn.reachable(list.getChildAt(0));
    }

    /** The stamps card tapped twice opens two stamp screens: with the second one closed, the first still opens a stamp picked again from its list. */
    @Test
    public void stampPickedAgainAfterASecondStampsScreenClosedOpens() {
        User u = Act.user("stamp-twice@acme.example", null);
        Act.upload(u, Act.today(), 3500);
        StampsActivity stamps = openList().get();
        // A second StampsActivity is built and fully destroyed; the rest of the test checks that
        // its teardown leaves the first instance able to open a stamp.
        openList().pause().stop().destroy();
        SignedIn.tap(((RecyclerView) stamps.findViewById(R.id.stamps_rv)).getChildAt(0));
        assertTrue(waitFor(() -> "1500 steps".equals(text(stamps, R.id.pending_value_tv))));
        shadowOf(stamps).setIsTaskRoot(false); // opened from the dashboard
        SignedIn.tap(stamps.findViewById(R.id.back_iv));
        // The list showing and the pending value missing together prove that the stamp screen has
        // been replaced.
        assertTrue(waitFor(() -> stamps.findViewById(R.id.stamps_rv) != null && stamps.findViewById(R.id.pending_value_tv) == null));
        RecyclerView list = stamps.findViewById(R.id.stamps_rv);
        assertTrue(waitFor(() -> list.getChildCount() == 1));
        SignedIn.tap(list.getChildAt(0));
        assertTrue(waitFor(() -> "1500 steps".equals(text(stamps, R.id.pending_value_tv))));
    }

    /** The dashboard's stamps card, then the one stamp in the list. */
    private static StampsActivity openStamp() {
        StampsActivity stamps = openList().get();
        SignedIn.tap(((RecyclerView) stamps.findViewById(R.id.stamps_rv)).getChildAt(0));
        return stamps;
    }

    /** The dashboard's stamps card, which lists the one stamp. */
    private static ActivityController<StampsActivity> openList() {
        DataActivity data = Act.dashboard();
        assertTrue(waitFor(() -> "1".equals(text(data, R.id.stamps_in_progress_count_tv))));
        Act.tapCardOf(Act.find(data.getWindow().getDecorView(), R.id.stamps_in_progress_count_tv));
        // The card's launch intent is used as it stands to build the activity, so it keeps
        // whatever extras the dashboard put in it.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(StampsActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<StampsActivity> stamps = Robolectric.buildActivity(StampsActivity.class, next).setup();
        RecyclerView list = stamps.get().findViewById(R.id.stamps_rv);
        assertTrue(waitFor(() -> list.getChildCount() == 1));
        return stamps;
    }
}
