package in.mpower.getactive.mapp.android.events;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import in.mpower.getactive.mapp.android.Peer;
import in.mpower.getactive.mapp.android.SignedIn;
import in.mpower.getactive.mapp.android.activity.Act;
import in.mpower.getactive.mapp.android.events.bountyhunter.BountyHunterActivity;
import in.mpower.getactive.mapp.android.events.contest.QuizContestActivity;
import in.mpower.getactive.mapp.android.events.contest.StoryContestActivity;
import in.mpower.getactive.mapp.android.events.selfieContest.selfieContestActivity.SelfieContestActivityV2;
import in.mpower.getactive.mapp.android.events.stepsCountdown.StepsCountdownMainActivity;
import in.mpower.getactive.mapp.android.events.walkathon.WalkathonDisplayActivity;
import in.mpower.getactive.mapp.android.events.walkathon.walkathon_cards.my_card.MyCardFragment;
import in.mpower.getactive.mapp.android.leaderboard.data.PinnedListView;
import in.mpower.getactive.mapp.android.notification.PromoDialogActivity;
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

    /** EV-15: the story tile opens the contest page with its prizes and winners; Participate opens its promo page. */
    @Test
    public void storyTileOpensContestPage() {
        Activity contest = open("STORY OF MY WALK", QuizContestActivity.class);
        assertTrue(texts(contest.getWindow().getDecorView()).toString(), texts(contest.getWindow().getDecorView()).contains("Asha"));
        ArrayList<View> participate = new ArrayList<>();
        contest.getWindow().getDecorView().findViewsWithText(participate, "Participate", View.FIND_VIEWS_WITH_TEXT);
        SignedIn.tap(participate.get(0));
        Intent promo = shadowOf(contest).getNextStartedActivity();
        assertEquals(PromoDialogActivity.class.getName(), promo.getComponent().getClassName());
        assertEquals("https://www.appserver.example/contest/41", promo.getStringExtra("KEY_PROMO_URL"));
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

    /** EV-04: the walkathon tile shows the route in km, my progress from my uploaded steps (14.4 km to go) and the leaders. */
    @Test
    public void walkathonTileShowsProgressAndLeaderboard() {
        walkedToday(7400);
        WalkathonDisplayActivity a = open("CITY WALKATHON", WalkathonDisplayActivity.class);
        List<String> shown = texts(a.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains("Demo User"));
        assertTrue(shown.toString(), shown.contains("20") && shown.contains("14.4") && shown.contains("27%"));
    }

    /** EV-04: my details, left open while the system closes the walkathon screen in the background, take the stealth switch back to my card. */
    @Test
    public void restoredMyDetailsTakeTheStealthSwitchToMyCard() {
        user.ext.remove("ev.stealth.walkathon");
        Intent walkathon = tap("CITY WALKATHON", WalkathonDisplayActivity.class);
        ActivityController<WalkathonDisplayActivity> c = Robolectric.buildActivity(WalkathonDisplayActivity.class, walkathon).setup();
        await(() -> false);
        View card = c.get().findViewById(R.id.team_name_and_rank_tv);
        while (!card.hasOnClickListeners()) card = (View) card.getParent();
        SignedIn.tap(card);
        await(() -> c.get().findViewById(R.id.stealth_mode_switch) != null);
        Bundle saved = new Bundle();
        c.pause().saveInstanceState(saved).stop().destroy();
        WalkathonDisplayActivity a = Robolectric.buildActivity(WalkathonDisplayActivity.class, walkathon).setup(saved).get();
        await(() -> a.findViewById(R.id.stealth_mode_switch) != null);
        SignedIn.tap(a.findViewById(R.id.stealth_mode_switch));
        ShadowLooper.idleMainLooper();
        SignedIn.tap(ShadowDialog.getLatestDialog().findViewById(R.id.stealth_toggle_tv));
        View mark = null;
        for (android.support.v4.app.Fragment f : a.getSupportFragmentManager().getFragments())
            if (f instanceof MyCardFragment && f.getView() != null) mark = f.getView().findViewById(R.id.stealth_watermark_iv);
        View shown = mark;
        await(() -> shown.getVisibility() == View.VISIBLE);
        assertEquals(Boolean.TRUE, user.ext.get("ev.stealth.walkathon"));
        assertEquals(View.VISIBLE, shown.getVisibility());
    }

    /** EV-12: the steps countdown tile shows my and everyone's steps since the start, and the top 3. */
    @Test
    public void stepsCountdownTileOpensProgress() {
        walkedToday(7400);
        StepsCountdownMainActivity a = open("Million steps countdown", StepsCountdownMainActivity.class);
        await(() -> texts(a.getWindow().getDecorView()).contains("Trek Tester"));
        List<String> shown = texts(a.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains("Million steps countdown") && shown.contains("Trek Tester"));
        assertEquals("7,400", ((TextView) a.findViewById(R.id.steps_by_you_value_tv)).getText().toString());
    }

    /** EV-12: turning the phone keeps the steps countdown open, with my steps and the top 3. */
    @Test
    public void stepsCountdownSurvivesRotation() {
        walkedToday(7400);
        ActivityController<StepsCountdownMainActivity> c = Robolectric.buildActivity(StepsCountdownMainActivity.class, tap("Million steps countdown", StepsCountdownMainActivity.class)).setup();
        await(() -> texts(c.get().getWindow().getDecorView()).contains("Trek Tester"));
        c.recreate();
        await(() -> texts(c.get().getWindow().getDecorView()).contains("Trek Tester"));
        assertEquals("7,400", ((TextView) c.get().findViewById(R.id.steps_by_you_value_tv)).getText().toString());
    }

    /** EV-13: the bounty hunter tile opens the game; each clue is worth 50, less its own misses; the board ranks the org's players by total. */
    @Test
    public void bountyTileOpensGame() {
        user.ext.remove("ev.bounty");
        Peer rival = new Peer("bounty-rival@acme.example", "Ann Rival"); // her app reaches the first clue and answers it right: 50
        rival.call("POST", "/api/m1/user/data/games/bh/d", "{\"segid\":\"711\",\"lat\":12.972,\"lng\":77.595}");
        rival.call("POST", "/api/m1/user/data/games/bh/a", "{\"soln\":\"banyan\"}");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        BountyHunterActivity a = open("Treasure trail", BountyHunterActivity.class);
        TextView scored = a.findViewById(R.id.bountyScored);
        await(() -> "0".contentEquals(scored.getText()));
        assertEquals("0", scored.getText().toString());
        clue(a, 12.9720, 77.5950, "Which tree shades the gate?", "oak", "banyan");
        await(() -> "45".contentEquals(scored.getText()));
        clue(a, 12.9760, 77.6010, "How many boats are moored?", "10", "12");
        await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.viewLeaderboard) != null);
        assertEquals("90", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.totalBounty)).getText().toString());
        SignedIn.tap(ShadowDialog.getLatestDialog().findViewById(R.id.viewLeaderboard));
        View board = a.findViewById(R.id.leaderboardView);
        await(() -> texts(board).contains("Ann Rival"));
        String rows = texts(board).toString();
        assertTrue(rows, rows.contains("1, You, 90, , 2, Ann Rival, 50,"));
    }

    /** EV-13: the game's countdown shows every hour left: the seed's game ends 3 days from now, 71 hours and some minutes away. */
    @Test
    public void bountyCountdownShowsAllHoursLeft() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        BountyHunterActivity a = open("Treasure trail", BountyHunterActivity.class);
        TextView hours = a.findViewById(R.id.bountyTimerHours);
        await(() -> hours.length() > 0);
        assertEquals("71", SignedIn.reachable(hours).getText().toString());
    }

    /** A fix at the clue: the server answers with its challenge; a wrong answer takes the penalty (5) off the clue's 50, the right one then awards the 45 left. */
    private static void clue(BountyHunterActivity a, double lat, double lng, String question, String wrong, String right) {
        Location at = new Location("fused");
        at.setLatitude(lat);
        at.setLongitude(lng);
        a.onLocationChanged(at);
        await(() -> ShadowDialog.getLatestDialog() != null && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(question));
        answer(wrong);
        await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.retry_button) != null);
        SignedIn.tap(ShadowDialog.getLatestDialog().findViewById(R.id.retry_button));
        await(() -> texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(question));
        answer(right);
        await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.collectNextBountyButton) != null);
        assertEquals("45", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.bountyAdded)).getText().toString());
        SignedIn.tap(ShadowDialog.getLatestDialog().findViewById(R.id.collectNextBountyButton));
    }

    /** Types the answer into the open challenge and submits it. */
    private static void answer(String text) {
        View challenge = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ArrayList<View> submit = new ArrayList<>();
        challenge.findViewsWithText(submit, "SUBMIT", View.FIND_VIEWS_WITH_TEXT);
        ViewGroup box = (ViewGroup) submit.get(0).getParent();
        for (int i = 0; i < box.getChildCount(); i++)
            if (box.getChildAt(i) instanceof EditText) SignedIn.type((EditText) box.getChildAt(i), text);
        SignedIn.tap(submit.get(0));
    }

    /** EV-10: the selfie tile opens the selfie contest. */
    @Test
    public void selfieTileOpensContest() {
        SelfieContestActivityV2 a = open("SUNRISE SELFIE", SelfieContestActivityV2.class);
        assertEquals(42L, a.getIntent().getLongExtra("CONTEST_ID", -1));
        assertTrue(texts(a.getWindow().getDecorView()).contains("Upload your best selfie"));
    }

    /** Steps the user's phone counted today, uploaded through the app's sync (3/4 m a step). */
    private void walkedToday(int steps) {
        Act.upload(user, Act.today(), steps);
    }

    /** Opens the Challenges tab, taps the tile that shows the text and starts the screen it opens. */
    static <A extends Activity> A open(String tileText, Class<A> screen) {
        A a = Robolectric.buildActivity(screen, tap(tileText, screen)).setup().get();
        await(() -> false);
        return a;
    }

    /** Taps the event screen's leaderboard card and answers the board's list. */
    static PinnedListView board(Activity a) {
        View card = a.findViewById(R.id.first_row_team_name_tv);
        while (!card.hasOnClickListeners()) card = (View) card.getParent();
        SignedIn.tap(card);
        ShadowLooper.idleMainLooper();
        return a.findViewById(R.id.leaderboard_container_ll).findViewById(R.id.pinnedListView);
    }

    /** Opens the Challenges tab, taps the tile that shows the text and returns the intent of the screen it starts. */
    static Intent tap(String tileText, Class<? extends Activity> screen) {
        TreksActivity tab = Robolectric.buildActivity(TreksActivity.class).setup().get();
        ViewGroup tiles = tab.findViewById(R.id.treks_container);
        await(() -> tab.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE && texts(tiles).contains(tileText));
        View tile = clickable(tiles, tileText);
        assertTrue(texts(tiles).toString(), tile != null);
        SignedIn.tap(tile);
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
