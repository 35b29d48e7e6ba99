package in.mpower.getactive.mapp.android.leaderboard;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import in.mpower.getactive.mapp.android.Peer;
import in.mpower.getactive.mapp.android.SignedIn;
import in.mpower.getactive.mapp.android.common.FreshSession;
import in.mpower.getactive.mapp.android.common.profile.AccountEditActivity;
import in.mpower.getactive.mapp.android.common.profile.ProfileDataManager;
import in.mpower.getactive.mapp.android.common.utils.communication.CommunicationHandler;
import in.mpower.getactive.mapp.android.leaderboard.data.PinnedListView;
import stub.backend.User;

import static in.mpower.getactive.mapp.android.SignedIn.await;
import static in.mpower.getactive.mapp.android.SignedIn.fingerTaps;
import static in.mpower.getactive.mapp.android.SignedIn.reaches;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** LB-01..LB-03: the leaderboard reached from the bottom menu, its filter sheet and its search. */
@RunWith(RobolectricTestRunner.class)
public class LeaderboardActivityTest {

    @Before
    public void setUp() throws Exception {
        FreshSession.start();
    }

    @After
    public void tearDown() throws Exception {
        FreshSession.signOut();
    }

    static User walker(String email, String name, int steps) {
        Peer walker = new Peer(email, name);
        walker.sync(steps);
        return walker.user;
    }

    private static LeaderboardActivity open() {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        CommunicationHandler.getInstance().navigate("NAV_LEADERBOARD", null, from);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LeaderboardActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(LeaderboardActivity.class, next).setup().get();
    }

    private static String name(View row) {
        return ((TextView) row.findViewById(R.id.trek_walkathon_participant_name)).getText().toString();
    }

    /** Fails unless pinned and each other view are shown and none of them meets pinned in the window. */
    private static void apart(View pinned, View... others) {
        Rect mine = new Rect();
        assertTrue(pinned.isShown() && pinned.getGlobalVisibleRect(mine));
        for (View v : others) {
            Rect r = new Rect();
            assertTrue(v + " hidden", v.isShown() && v.getGlobalVisibleRect(r));
            assertFalse(v + " at " + r + " meets the pinned own row at " + mine, Rect.intersects(mine, r));
        }
    }

    /** A finger drags the list by dy px through the window, slowly enough not to fling; waits till it settles. */
    private static void drag(Activity lb, RecyclerView list, float dy) {
        int[] at = new int[2];
        list.getLocationInWindow(at);
        float x = at[0] + list.getWidth() / 2f, y = at[1] + list.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        View window = lb.getWindow().getDecorView();
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) window.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, MotionEvent.ACTION_MOVE, x, y + dy * i / 10, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x, y + dy, 0));
        await(() -> {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return list.getScrollState() == RecyclerView.SCROLL_STATE_IDLE;
        });
        list.draw(new Canvas()); // builds the pinned own row
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS); // the toolbar's snap and the layout that follow
    }

    /** Scrolls the list to its last row and waits till that row shows. */
    private static void toEnd(RecyclerView list) {
        int last = list.getAdapter().getItemCount() - 1;
        list.smoothScrollToPosition(last); // it settles there, which loads the last page
        await(() -> {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            View row = list.getLayoutManager().findViewByPosition(last);
            return list.getScrollState() == RecyclerView.SCROLL_STATE_IDLE && row != null && row.findViewById(R.id.listItemLayout).isShown();
        });
    }

    @Test
    public void boardRanksByStepsAndShowsTheHomeUserOutsideTheFirstPage() throws Exception {
        for (int i = 0; i < 24; i++) walker("lb01-" + i + "@acme.example", "Walker " + i, i < 12 ? 100000 + i * 1000 : i);
        FreshSession.user(walker("lb01-me@acme.example", "Lb Me", 50).email, "Lb Me");
        LeaderboardActivity lb = open();
        PinnedListView list = lb.findViewById(R.id.monthlyLayout).findViewById(R.id.pinnedListView);
        View board = lb.findViewById(R.id.monthlyLayout), pinned = board.findViewById(R.id.parentView);
        await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() >= 25 && list.getLayoutManager().findViewByPosition(0) != null);
        assertEquals("Walker 11", name(list.getLayoutManager().findViewByPosition(0)));
        // A finger drags the board on by two rows: the user's row, pinned at the bottom, meets neither the filter button nor the arrow.
        drag(lb, list, -100);
        apart(pinned, lb.findViewById(R.id.fabFilter), board.findViewById(R.id.fabTop));
        list.scrollToPosition(12);
        await(() -> list.getLayoutManager().findViewByPosition(12) != null && "You".equals(name(list.getLayoutManager().findViewByPosition(12))));
        assertEquals("13", ((TextView) list.getLayoutManager().findViewByPosition(12).findViewById(R.id.trek_walkathon_participant_rank)).getText().toString());
        assertFalse("Updating... stays over the loaded board", board.findViewById(R.id.gaspinner_overlay_msg).isShown());
        // At the end of the board the last row's steps can be read; dragged back up, the user's row pinned at the top lies
        // below the toolbar; the arrow, tapped by a finger, goes back to the top.
        toEnd(list);
        list.draw(new Canvas()); // builds the pinned own row
        ShadowLooper.idleMainLooper();
        reaches(list.getLayoutManager().findViewByPosition(list.getAdapter().getItemCount() - 1).findViewById(R.id.trek_walkathon_participant_distance_covered));
        drag(lb, list, 100);
        apart(pinned, lb.findViewById(R.id.toolbar), lb.findViewById(R.id.fabFilter), board.findViewById(R.id.fabTop));
        fingerTaps(board.findViewById(R.id.fabTop));
        await(() -> { // its smooth scroll runs after a pause, frame by frame
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition() == 0;
        });
    }

    @Test
    public void filterSheetSwitchesToThePointsBoard() throws Exception {
        walker("lb02-top@acme.example", "Point Hoarder", 0).award(100000, "TEST", null);
        User me = walker("lb02-me@acme.example", "Lb Two", 0);
        me.award(3, "TEST", null);
        FreshSession.user(me.email, "Lb Two");
        LeaderboardActivity lb = open();
        SignedIn.tap(lb.findViewById(R.id.fabFilter));
        ShadowLooper.idleMainLooper();
        BottomSheetFilter sheet = (BottomSheetFilter) lb.getSupportFragmentManager().findFragmentByTag("BottomSheet Fragment");
        SignedIn.tap(sheet.getDialog().findViewById(R.id.rbPoints));
        PinnedListView list = lb.findViewById(R.id.globalPointsLayout).findViewById(R.id.pinnedListView);
        await(() -> lb.findViewById(R.id.globalPointsLayout).getVisibility() == View.VISIBLE && list.getAdapter() != null
                && list.getLayoutManager().findViewByPosition(0) != null && "Point Hoarder".equals(name(list.getLayoutManager().findViewByPosition(0))));
    }

    @Test
    public void genderBoardStillListsTheOthersAfterAProfileSave() throws Exception {
        // LB-02: the seed user, stored "F" as sign-up sends it, changes only her weight (the edit screen sends "Female"): her
        // Gender board still lists the other women and not the men.
        walker("lb02-fern@acme.example", "Fern Walker", 40).gender = "F"; // below LB-01's user
        walker("lb02-max@acme.example", "Max Walker", 30).gender = "M";
        User me = FreshSession.user("demo@acme.example", "Demo User");
        await(() -> ProfileDataManager.getInstance().isReady());
        AccountEditActivity edit = Robolectric.buildActivity(AccountEditActivity.class).setup().get();
        SignedIn.type(edit.findViewById(R.id.etWeight), "63");
        SignedIn.tap(edit.findViewById(R.id.btnUpdate));
        await(() -> me.weight == 63);
        LeaderboardActivity lb = open();
        PinnedListView list = lb.findViewById(R.id.monthlyLayout).findViewById(R.id.pinnedListView);
        await(() -> !names(list).isEmpty());
        SignedIn.tap(lb.findViewById(R.id.fabFilter));
        ShadowLooper.idleMainLooper();
        RecyclerView filters = ((BottomSheetFilter) lb.getSupportFragmentManager().findFragmentByTag("BottomSheet Fragment")).getDialog().findViewById(R.id.filter_rv);
        View gender = filters.getLayoutManager().findViewByPosition(0);
        assertEquals("Gender", ((TextView) gender.findViewById(R.id.title_tv)).getText().toString());
        SignedIn.tap(gender.findViewById(R.id.switch_iv));
        SignedIn.waitFor(600, () -> !names(list).isEmpty() && names(list).stream().allMatch(n -> n.equals("You") || n.equals("Fern Walker")));
        assertTrue("the Gender board lists " + names(list), names(list).contains("Fern Walker"));
    }

    @Test
    public void buddyButtonShowsTheBuddyBoard() throws Exception {
        // The buddy button under the toolbar swaps the org's board for the user's buddies: a buddy, not a faster stranger.
        walker("lb06-far@acme.example", "Stray Strider", 300000);
        walker("lb06-pal@acme.example", "Bea Buddy", 90000);
        User me = walker("lb06-me@acme.example", "Lb Six", 60);
        new Peer("lb06-pal@acme.example", null).invite(me.email);
        new Peer(me.email, null).acceptAll();
        FreshSession.user(me.email, "Lb Six");
        LeaderboardActivity lb = open();
        SignedIn.tap(lb.findViewById(R.id.buddyIconButton));
        PinnedListView list = lb.findViewById(R.id.monthlyBuddyLayout).findViewById(R.id.pinnedListView);
        await(() -> lb.findViewById(R.id.monthlyBuddyLayout).isShown() && names(list).equals(Arrays.asList("Bea Buddy", "You")));
        assertFalse(lb.findViewById(R.id.monthlyLayout).isShown());
    }

    /** The names on the board's laid-out rows. */
    private static List<String> names(RecyclerView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) if (list.getChildAt(i).findViewById(R.id.trek_walkathon_participant_name) != null) out.add(name(list.getChildAt(i)));
        return out;
    }

    @Test
    @Config(qualifiers = "w360dp-h740dp-xxhdpi")
    public void searchFindsAPersonByName() throws Exception {
        // She ranks 19th (lower after the other tests' walkers), over 20 places above the user, whose row is pinned at the
        // list's bottom, over its bottom padding, while it shows her: neither the top ranks nor the user's flanks load her page.
        for (int i = 0; i < 45; i++) walker("lb03-" + i + "@acme.example", "Strider " + i, (i < 36 ? 1000 : 201000) + i * 200);
        walker("lb03-z@acme.example", "Zelda Quickstep", 6500);
        walker("lb03-top@acme.example", "Yuki Topstride", 112000); // ranks 10th, below Striders 36-44, above LB-01's walkers (if run)
        FreshSession.user(walker("lb03-me@acme.example", "Lb Three", 900).email, "Lb Three");
        // Off line the board gets no answer and has no row: closing the search leaves it so.
        ConnectivityManager net = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkInfo online = net.getActiveNetworkInfo();
        shadowOf(net).setActiveNetworkInfo(null);
        LeaderboardActivity off = open();
        SignedIn.tap(off.findViewById(R.id.ivSearch));
        SignedIn.tap(off.findViewById(R.id.ivClose));
        shadowOf(net).setActiveNetworkInfo(online);
        finds(open(), "Zelda Quickstep");
        // A searcher ranked above her, at the board's end, finds her row below his own row, now pinned at the top.
        FreshSession.signOut();
        FreshSession.user(walker("lb03-up@acme.example", "Lb Up", 9500).email, "Lb Up");
        LeaderboardActivity lb = open();
        PinnedListView list = lb.findViewById(R.id.monthlyLayout).findViewById(R.id.pinnedListView);
        await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 45);
        toEnd(list);
        drag(lb, list, 300); // the toolbar, slid away at the board's end, comes back
        finds(lb, "Zelda Quickstep");
        // At 320x470 dp, from the board's end, a person of the first page: no home answer resets the list away from her row.
        RuntimeEnvironment.setQualifiers("w320dp-h470dp-mdpi");
        LeaderboardActivity small = open();
        PinnedListView smallList = small.findViewById(R.id.monthlyLayout).findViewById(R.id.pinnedListView);
        await(() -> smallList.getAdapter() != null && smallList.getAdapter().getItemCount() > 45);
        toEnd(smallList);
        drag(small, smallList, 100); // a finger drags the board down a little: the toolbar, slid away at its end, comes back
        finds(small, "Yuki Topstride");
    }

    @Test
    public void pastedWholeNameFindsThePerson() throws Exception {
        // LB-03: a whole name pasted into the empty search field is searched for, as three typed letters are.
        walker("lb04-q@acme.example", "Quilla Pastewood", 4200);
        FreshSession.user(walker("lb04-me@acme.example", "Lb Four", 300).email, "Lb Four");
        LeaderboardActivity lb = open();
        fingerTaps(lb.findViewById(R.id.ivSearch));
        SignedIn.type(lb.findViewById(R.id.etSearch), "Quilla Pastewood");
        RecyclerView found = lb.findViewById(R.id.rvSearched);
        await(() -> found.getVisibility() == View.VISIBLE && found.getChildCount() == 1);
        assertEquals("Quilla Pastewood", ((TextView) found.getChildAt(0).findViewById(R.id.tvUserName)).getText().toString());
    }

    @Test
    public void searchScrollsTheBoardShownAfterARotation() throws Exception {
        // LB-03 once the screen is turned: the board the user sees scrolls to the person found.
        for (int i = 0; i < 12; i++) walker("lb05-" + i + "@acme.example", "Spinner " + i, 150000 + i * 100);
        walker("lb05-r@acme.example", "Rota Turnwell", 250);
        FreshSession.user(walker("lb05-me@acme.example", "Lb Five", 200).email, "Lb Five");
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        CommunicationHandler.getInstance().navigate("NAV_LEADERBOARD", null, from);
        ActivityController<LeaderboardActivity> turned = Robolectric.buildActivity(LeaderboardActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        ShadowLooper.idleMainLooper();
        turned.recreate();
        finds(turned.get(), "Rota Turnwell");
    }

    /** A finger taps the search icon, whole below the window's top, searches who and taps the result: the board scrolls to that row, whole in the window once its page fills in, and a finger reaches it. */
    private static void finds(LeaderboardActivity lb, String who) {
        View search = SignedIn.reachable(lb.findViewById(R.id.ivSearch));
        int[] icon = new int[2];
        search.getLocationInWindow(icon);
        assertTrue("the search icon lies " + -icon[1] + " px above the window's top", icon[1] >= 0);
        fingerTaps(search);
        SignedIn.type(lb.findViewById(R.id.etSearch), who.substring(0, 3));
        RecyclerView found = lb.findViewById(R.id.rvSearched);
        await(() -> found.getVisibility() == View.VISIBLE && found.getAdapter().getItemCount() == 1 && found.getChildCount() == 1);
        assertEquals(who, ((TextView) found.getChildAt(0).findViewById(R.id.tvUserName)).getText().toString());
        SignedIn.tap(found.getChildAt(0).findViewById(R.id.rowItem));
        PinnedListView list = lb.findViewById(R.id.monthlyLayout).findViewById(R.id.pinnedListView);
        LinearLayoutManager rows = (LinearLayoutManager) list.getLayoutManager();
        await(() -> rows.findFirstVisibleItemPosition() > 0
                && rows.findViewByPosition(rows.findFirstVisibleItemPosition()).findViewById(R.id.listItemLayout).isShown());
        View row = null;
        for (int i = 0; i < list.getChildCount(); i++) if (who.equals(name(list.getChildAt(i)))) row = list.getChildAt(i);
        Rect seen = new Rect();
        boolean whole = row != null && row.findViewById(R.id.listItemLayout).isShown() && row.getGlobalVisibleRect(seen) && seen.height() == row.getHeight();
        assertTrue("the row shows " + seen + (row == null ? ", not laid out" : " of " + row.getHeight() + " px"), whole);
        list.draw(new Canvas()); // builds the pinned own row
        ShadowLooper.idleMainLooper();
        reaches(row);
    }
}
