package in.mpower.getactive.mapp.android.events;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import org.robolectric.RuntimeEnvironment;

import in.mpower.getactive.mapp.android.events.bountyhunter.BountyHunterActivity;
import in.mpower.getactive.mapp.android.events.contest.QuizContestActivity;
import in.mpower.getactive.mapp.android.events.contest.StoryContestActivity;
import in.mpower.getactive.mapp.android.events.selfieContest.selfieContestActivity.SelfieContestActivityV2;
import in.mpower.getactive.mapp.android.events.stepsCountdown.StepsCountdownMainActivity;
import in.mpower.getactive.mapp.android.events.walkathon.WalkathonDisplayActivity;
import in.mpower.getactive.mapp.android.notification.fcm.OpenContestActivityReceiver;
import stub.backend.User;

import static in.mpower.getactive.mapp.android.events.TreksActivityTest.await;
import static in.mpower.getactive.mapp.android.events.TreksActivityTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Event screens opened from their Challenges tiles. */
@RunWith(RobolectricTestRunner.class)
public class EventTilesTest {
    private User user;

    @Before
    public void signIn() {
        user = TreksActivityTest.signIn(TreksActivityTest.USER);
    }

    /** EV-15: the story tile opens the contest page with its prizes and winners. */
    @Test
    public void storyTileOpensContestPage() {
        Activity contest = open("STORY OF MY WALK", QuizContestActivity.class);
        assertTrue(texts(contest.getWindow().getDecorView()).toString(), texts(contest.getWindow().getDecorView()).contains("Asha"));
    }

    /** EV-15: a story push broadcast opens the story contest page. */
    @Test
    public void storyBroadcastOpensStoryContest() {
        Intent push = new Intent("NAV_STORY").putExtra("KEY_TITLE", "Story of my walk").putExtra("IS_FROM_NOTIFICATION", true);
        new OpenContestActivityReceiver().onReceive(RuntimeEnvironment.getApplication(), push);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(StoryContestActivity.class.getName(), next.getComponent().getClassName());
        Activity a = Robolectric.buildActivity(StoryContestActivity.class, next).setup().get();
        assertTrue(texts(a.getWindow().getDecorView()).contains("STORY OF MY WALK"));
    }

    /** EV-04: the walkathon tile shows my progress and the leaders. */
    @Test
    public void walkathonTileShowsProgressAndLeaderboard() {
        WalkathonDisplayActivity a = open("CITY WALKATHON", WalkathonDisplayActivity.class);
        assertTrue(texts(a.getWindow().getDecorView()).toString(), texts(a.getWindow().getDecorView()).contains("Demo User"));
        assertTrue(texts(a.getWindow().getDecorView()).contains("20,000"));
    }

    /** EV-12: the steps countdown tile shows the target and the progress. */
    @Test
    public void stepsCountdownTileOpensProgress() {
        StepsCountdownMainActivity a = open("Million steps countdown", StepsCountdownMainActivity.class);
        assertTrue(texts(a.getWindow().getDecorView()).toString(), texts(a.getWindow().getDecorView()).contains("Million steps countdown"));
    }

    /** EV-13: the bounty hunter tile opens the game. */
    @Test
    public void bountyTileOpensGame() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        BountyHunterActivity a = open("Treasure trail", BountyHunterActivity.class);
        TextView scored = a.findViewById(R.id.bountyScored);
        await(() -> "100".contentEquals(scored.getText()));
        assertEquals("100", scored.getText().toString());
    }

    /** EV-10: the selfie tile opens the selfie contest. */
    @Test
    public void selfieTileOpensContest() {
        SelfieContestActivityV2 a = open("SUNRISE SELFIE", SelfieContestActivityV2.class);
        assertEquals(42L, a.getIntent().getLongExtra("CONTEST_ID", -1));
        assertTrue(texts(a.getWindow().getDecorView()).contains("Upload your best selfie"));
    }

    /** Opens the Challenges tab, taps the tile that shows the text and starts the screen it opens. */
    static <A extends Activity> A open(String tileText, Class<A> screen) {
        A a = Robolectric.buildActivity(screen, tap(tileText, screen)).setup().get();
        await(() -> false);
        return a;
    }

    /** Opens the Challenges tab, taps the tile that shows the text and returns the intent of the screen it starts. */
    static Intent tap(String tileText, Class<? extends Activity> screen) {
        TreksActivity tab = Robolectric.buildActivity(TreksActivity.class).setup().get();
        ViewGroup tiles = tab.findViewById(R.id.treks_container);
        await(() -> tab.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE && texts(tiles).contains(tileText));
        View tile = clickable(tiles, tileText);
        assertTrue(texts(tiles).toString(), tile != null);
        tile.performClick();
        await(() -> shadowOf(tab).peekNextStartedActivity() != null);
        Intent next = shadowOf(tab).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    /** The innermost clickable view that holds the text. */
    private static View clickable(View v, String text) {
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View c = clickable(((ViewGroup) v).getChildAt(i), text);
                if (c != null) return c;
            }
        return v.hasOnClickListeners() && texts(v).contains(text) ? v : null;
    }
}
