package in.mpower.getactive.mapp.android.events;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import in.mpower.getactive.mapp.android.activity.Act;
import in.mpower.getactive.mapp.android.events.badge.AvgBadgeChallenge.AvgBadgeChallengeActivity;
import in.mpower.getactive.mapp.android.events.badge.BadgeChallengeDisplayActivity;
import in.mpower.getactive.mapp.android.events.badge.DailyBadgeChallenge.DailyBadgeChallengeActivity;
import stub.backend.User;

import static in.mpower.getactive.mapp.android.events.TreksActivityTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** EV-14: the badge challenge tiles and their daily or average progress. */
@RunWith(RobolectricTestRunner.class)
public class BadgeChallengeTest {
    @Test
    public void dailyBadgeTileShowsTodaysProgress() {
        User u = TreksActivityTest.signIn(TreksActivityTest.USER);
        Act.upload(u, Act.today(), 6000); // through the app's sync
        Activity daily = open("Daily 8K", DailyBadgeChallengeActivity.class);
        assertTrue(texts(daily.getWindow().getDecorView()).toString(), texts(daily.getWindow().getDecorView()).contains("2000 steps"));
    }

    /** EV-14: Band Co's average challenge, started 2 days ago: 21000 steps uploaded are a 7000 a day average. */
    @Test
    public void averageBadgeTileShowsTheAverageSinceTheStart() {
        User u = TreksActivityTest.signIn(TreksActivityTest.USER, "BANDCO"); // a Band Co employee, who takes part in its challenge
        Act.upload(u, Act.today(), 21000);
        Activity avg = open("Average 10K", AvgBadgeChallengeActivity.class);
        assertEquals("7,000", ((TextView) avg.findViewById(R.id.current_avg_value)).getText().toString());
    }

    /** Taps the tile; the display screen only forwards (it finishes in onCreate, so it is not resumed) to the screen it opens. */
    private static Activity open(String tile, Class<? extends Activity> screen) {
        BadgeChallengeDisplayActivity shown = Robolectric.buildActivity(BadgeChallengeDisplayActivity.class, EventTilesTest.tap(tile, BadgeChallengeDisplayActivity.class)).create().get();
        Intent next = shadowOf(shown).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        Activity a = Robolectric.buildActivity(screen, next).setup().get();
        TreksActivityTest.await(() -> false);
        return a;
    }
}
