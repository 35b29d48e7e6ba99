package in.mpower.getactive.mapp.android.events;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import in.mpower.getactive.mapp.android.activity.Act;
import in.mpower.getactive.mapp.android.events.badge.BadgeChallengeDisplayActivity;
import in.mpower.getactive.mapp.android.events.badge.DailyBadgeChallenge.DailyBadgeChallengeActivity;
import stub.backend.User;

import static in.mpower.getactive.mapp.android.events.TreksActivityTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** EV-14: the badge challenge tile and its daily progress. */
@RunWith(RobolectricTestRunner.class)
public class BadgeChallengeTest {
    @Test
    public void dailyBadgeTileShowsTodaysProgress() {
        User u = TreksActivityTest.signIn(TreksActivityTest.USER);
        Act.upload(u, Act.today(), 6000); // through the app's sync
        // The display screen only forwards: it finishes in onCreate, so it is not resumed.
        BadgeChallengeDisplayActivity shown = Robolectric.buildActivity(BadgeChallengeDisplayActivity.class, EventTilesTest.tap("Daily 8K", BadgeChallengeDisplayActivity.class)).create().get();
        Intent next = shadowOf(shown).getNextStartedActivity();
        assertEquals(DailyBadgeChallengeActivity.class.getName(), next.getComponent().getClassName());
        Activity daily = Robolectric.buildActivity(DailyBadgeChallengeActivity.class, next).setup().get();
        TreksActivityTest.await(() -> false);
        assertTrue(texts(daily.getWindow().getDecorView()).toString(), texts(daily.getWindow().getDecorView()).contains("2000 steps"));
    }
}
