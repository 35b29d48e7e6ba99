package in.mpower.getactive.mapp.android.events;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import in.mpower.getactive.mapp.android.events.badge.BadgeChallengeDisplayActivity;
import in.mpower.getactive.mapp.android.events.badge.DailyBadgeChallenge.DailyBadgeChallengeActivity;
import stub.backend.Backend;
import stub.backend.User;

import static in.mpower.getactive.mapp.android.events.TreksActivityTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** EV-14: the badge challenge tile and its daily progress. */
@RunWith(RobolectricTestRunner.class)
public class BadgeChallengeTest {
    @Test
    @SuppressWarnings("unchecked")
    public void dailyBadgeTileShowsTodaysProgress() {
        User u = TreksActivityTest.signIn(TreksActivityTest.USER);
        Map<String, Object> steps = (Map<String, Object>) ((Map<String, Object>) u.ext.computeIfAbsent("activity", k -> new ConcurrentHashMap<>()))
                .computeIfAbsent("steps", k -> new ConcurrentHashMap<String, Object>());
        steps.put(String.valueOf(Backend.now() / 86400000L * 86400000L), Arrays.asList(6000, 200, 4500, 3600)); // as the sync route stores a day
        // The display screen only forwards: it finishes in onCreate, so it is not resumed.
        BadgeChallengeDisplayActivity shown = Robolectric.buildActivity(BadgeChallengeDisplayActivity.class, EventTilesTest.tap("Daily 8K", BadgeChallengeDisplayActivity.class)).create().get();
        Intent next = shadowOf(shown).getNextStartedActivity();
        assertEquals(DailyBadgeChallengeActivity.class.getName(), next.getComponent().getClassName());
        Activity daily = Robolectric.buildActivity(DailyBadgeChallengeActivity.class, next).setup().get();
        TreksActivityTest.await(() -> false);
        assertTrue(texts(daily.getWindow().getDecorView()).toString(), texts(daily.getWindow().getDecorView()).contains("2000 steps"));
    }
}
