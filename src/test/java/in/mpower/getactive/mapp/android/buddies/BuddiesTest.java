/*
 * Exercises buddies, invites and search between one fixed user, "me", and a new peer for each
 * test. setUp gives every test a numbered peer and then signs "me" into the app, so the screens
 * act as "me" while the peer drives the other side through its own calls. Tests set server state
 * with Peer calls (invite, acceptAll, sync, call), open screens with Robolectric, tap through rows
 * and dialogs, then check the result both on screen and in the stub server's per-user data. The
 * helpers row and onScreen find list rows by shown text; onScreen also returns the row as laid
 * out, for taps.
 */
package in.mpower.getactive.mapp.android.buddies;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Set;
import java.util.function.BooleanSupplier;

import in.mpower.getactive.mapp.android.SignedIn;
import in.mpower.getactive.mapp.android.Peer;
import in.mpower.getactive.mapp.android.common.utils.communication.CommunicationHandler;
import in.mpower.getactive.mapp.android.leaderboard.LeaderboardActivity;
import in.mpower.getactive.mapp.android.leaderboard.data.PinnedListView;
import stub.backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** BU-01..BU-07: buddies, invites and search, with a second user as the peer. */
@RunWith(RobolectricTestRunner.class)
public class BuddiesTest {
    /**
     * Static, so it keeps counting across the class's tests; each increment gives the peer a new
     * email and name.
     */
    private static int n;
    private final String me = "buddies@acme.example";
    private Peer peer;

    @Before
    public void setUp() {
        Backend.start();
        n++;
        peer = new Peer("pal" + n + "@acme.example", "Pal Number" + n);
        // Signed in after the peer is made, so the app's session belongs to "me".
        Peer.signIn(me, "Me");
    }

    static void waitFor(BooleanSupplier done) {
        SignedIn.await(done);
    }

    private NewBuddyActivity openBuddies() {
        // navigate needs an activity to start from; the intent it records is then used to build
        // the buddies screen, so that screen gets whatever extras navigate adds.
        Activity more = Robolectric.buildActivity(Activity.class).setup().get();
        CommunicationHandler.getInstance().navigate("NAV_BUDDIES", null, more);
        return Robolectric.buildActivity(NewBuddyActivity.class, shadowOf(more).getNextStartedActivity()).setup().get();
    }

    private static ListView list(Activity a, int id) {
        return (ListView) a.findViewById(id);
    }

    /** The invite list of a tab (0 received, 1 sent) of the requests screen, once its tab is tapped. */
    private static ListView tab(int i) {
        BuddyRequestActivity a = Robolectric.buildActivity(BuddyRequestActivity.class).setup().get();
        // The tab's custom view sits inside the tab's own view, so its parent is tapped to select
        // the tab as a user would.
        SignedIn.tap((View) ((android.support.design.widget.TabLayout) a.findViewById(R.id.tabs)).getTabAt(i).getCustomView().getParent());
        // Fragment i is taken to be tab i's page; its invitesList is returned only after the tab
        // is selected.
        return (ListView) a.getSupportFragmentManager().getFragments().get(i).getView().findViewById(R.id.invitesList);
    }

    /** The row of the list whose text view id shows the text, or null. */
    private static View row(ListView l, int id, String text) {
        // The adapter is checked on every pass, so a list not yet given an adapter yields null
        // rather than an exception.
        for (int i = 0; l.getAdapter() != null && i < l.getAdapter().getCount(); i++) {
            // A row made with no view to reuse can be read without layout, but it is not attached
            // to the list, so it is not used for taps.
            View v = l.getAdapter().getView(i, null, l);
            if (text.equals(((TextView) v.findViewById(id)).getText().toString())) return v;
        }
        return null;
    }

    /** The row of the list whose text view id shows the text, as laid out on the screen once scrolled to, or null. */
    private static View onScreen(ListView l, int id, String text) {
        for (int i = 0; l.getAdapter() != null && i < l.getAdapter().getCount(); i++) {
            // Scrolls to each position and idles so the list lays it out; the child index is then
            // the position minus the first visible one.
            l.setSelection(i);
            ShadowLooper.idleMainLooper();
            View v = l.getChildAt(i - l.getFirstVisiblePosition());
            if (v != null && text.equals(((TextView) v.findViewById(id)).getText().toString())) return v;
        }
        return null;
    }

    /**
     * Null until any alert dialog has shown, which is why several waits test for null first.
     */
    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private boolean buddies(String a, String b) {
        // Reads the stub server's set of buddies for user a; a missing entry counts as no buddies.
        Object s = Backend.user(a).ext.get("buddies");
        return s != null && ((Set<?>) s).contains(b);
    }

    @Test
    public void buddyListShowsBuddies() { // BU-01
        peer.invite(me);
        // A Peer made for the signed-in email acts as "me" on the server, so the two are buddies
        // before the screen opens.
        new Peer(me, null).acceptAll();
        NewBuddyActivity a = openBuddies();
        ListView l = list(a, R.id.buddyList);
        waitFor(() -> row(l, R.id.tvUserName, "Pal Number" + n) != null);
        // The invites panel starts hidden; each image button shows its own panel and hides the
        // other.
        assertEquals(View.GONE, a.findViewById(R.id.inviteListLayout).getVisibility());
        SignedIn.tap(a.findViewById(R.id.inviteImageButton));
        assertEquals(View.VISIBLE, a.findViewById(R.id.inviteListLayout).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.buddyListLayout).getVisibility());
        SignedIn.tap(a.findViewById(R.id.buddyImageButton));
        assertEquals(View.VISIBLE, a.findViewById(R.id.buddyListLayout).getVisibility());
    }

    @Test
    public void buddyListHidesNoBuddiesMessageOnceLoaded() { // BU-01
        peer.invite(me);
        new Peer(me, null).acceptAll();
        ListView l = list(openBuddies(), R.id.buddyList);
        waitFor(() -> row(l, R.id.tvUserName, "Pal Number" + n) != null);
        assertEquals(View.GONE, ((View) l.getParent()).findViewById(R.id.msgTextView).getVisibility());
    }

    @Test
    public void removeBuddyAfterConfirm() { // BU-02
        peer.invite(me);
        new Peer(me, null).acceptAll();
        ListView l = list(openBuddies(), R.id.buddyList);
        waitFor(() -> row(l, R.id.tvUserName, "Pal Number" + n) != null);
        // Tapped on the laid-out row so the real click listener runs and opens the confirmation.
        SignedIn.tap(onScreen(l, R.id.tvUserName, "Pal Number" + n).findViewById(R.id.ibCancel));
        SignedIn.tap(dialog().getButton(DialogInterface.BUTTON_POSITIVE));
        // Waits on the server's change first, then on the Success dialog; the check after it shows
        // the removal is mutual.
        waitFor(() -> !buddies(me, peer.user.email));
        waitFor(() -> "Success".equals(shadowOf(dialog()).getTitle().toString()));
        assertFalse(buddies(peer.user.email, me));
    }

    @Test
    public void requestsShowReceivedAndSentInvites() { // BU-03
        peer.invite(me);
        // A third user is created inline with n in its email, so the sent tab has exactly this
        // invite from this test to show.
        new Peer(me, null).invite(new Peer("third" + n + "@acme.example", "Third" + n).user.email);
        // Each tab helper builds its own requests screen, so the two lists come from separate
        // instances.
        ListView received = tab(0), sent = tab(1);
        waitFor(() -> row(received, R.id.buddy_name, "Pal Number" + n) != null && row(sent, R.id.buddy_name, "Third" + n) != null);
    }

    @Test
    public void sentTabSaysNoPendingWhenOnlyReceived() { // BU-03, for a user who has sent none
        String fresh = "received" + n + "@acme.example";
        // A new user replaces "me" in the app for this test, so it has received an invite but sent
        // none.
        Peer.signIn(fresh, "Received" + n);
        peer.invite(fresh);
        ListView sent = tab(1);
        TextView msg = ((View) sent.getParent()).findViewById(R.id.msgTextView);
        waitFor(() -> msg.getVisibility() == View.VISIBLE);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_pending), msg.getText().toString());
    }

    @Test
    public void acceptInviteMakesBothBuddies() { // BU-04
        peer.invite(me);
        NewBuddyActivity a = openBuddies();
        SignedIn.tap(a.findViewById(R.id.inviteImageButton));
        ListView l = list(a, R.id.invitesList);
        waitFor(() -> row(l, R.id.buddy_name, "Pal Number" + n) != null);
        SignedIn.tap(onScreen(l, R.id.buddy_name, "Pal Number" + n).findViewById(R.id.recd_invite_accept_button));
        waitFor(() -> buddies(me, peer.user.email) && buddies(peer.user.email, me));
        waitFor(() -> dialog() != null && dialog().isShowing());
    }

    @Test
    public void cancelSentInvite() { // BU-05
        new Peer(me, null).invite(peer.user.email);
        ListView l = tab(1);
        waitFor(() -> row(l, R.id.buddy_name, "Pal Number" + n) != null);
        SignedIn.tap(onScreen(l, R.id.buddy_name, "Pal Number" + n).findViewById(R.id.sent_invite_cancel_button));
        // Polls the peer's invite list on the server until "me" no longer appears in it.
        waitFor(() -> !peer.call("GET", "/api/m1/user/data/buddy2/fetchinvite", null).contains(me));
    }

    /** Types "pal" into the add-buddy search, then narrows to this test's peer, and taps its add button. */
    private View searchPeer() {
        SearchBuddyActivity a = Robolectric.buildActivity(SearchBuddyActivity.class).setup().get();
        // Tapping the search icon expands the SearchView so its text field can be typed into.
        SignedIn.tap(a.findViewById(R.id.searchView).findViewById(android.support.v7.appcompat.R.id.search_button));
        TextView query = a.findViewById(R.id.searchView).findViewById(android.support.v7.appcompat.R.id.search_src_text);
        SignedIn.type(query, "pal");
        ListView l = (ListView) a.findViewById(R.id.buddySearchList);
        waitFor(() -> row(l, R.id.buddy_name, "Pal Number" + n) != null);
        // With n at 3, "pal" also matches earlier peers such as pal1 and pal2, while "pal3@"
        // matches pal3@ but not pal30@, leaving one row.
        SignedIn.type(query, "pal" + n + "@");
        ShadowLooper.idleMainLooper();
        assertEquals(1, l.getAdapter().getCount());
        return onScreen(l, R.id.buddy_name, "Pal Number" + n).findViewById(R.id.addBuddyButton);
    }

    @Test
    public void searchAndInvite() { // BU-06
        SignedIn.tap(searchPeer());
        // Waits until the peer's invite answer holds a non-empty invitee array.
        waitFor(() -> peer.call("GET", "/api/m1/user/data/buddy2/fetchinvite", null).contains("\"invitee\":[{"));
        waitFor(() -> dialog() != null && "Success".equals(shadowOf(dialog()).getTitle().toString()));
    }

    @Test
    public void inviteRefusedShowsError() { // BU-06 error path: the peer became a buddy meanwhile
        // The add button is taken while the peer is still a stranger; the peer then becomes a
        // buddy, so the tap reaches a server whose state has changed.
        View add = searchPeer();
        peer.invite(me);
        new Peer(me, null).acceptAll();
        SignedIn.tap(add);
        waitFor(() -> dialog() != null && "Error".equals(shadowOf(dialog()).getTitle().toString()));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.buddy_invite_buddy_already_member),
                shadowOf(dialog()).getMessage().toString());
    }

    @Test
    public void leaderboardAddButtonLearnsOfARejection() { // BU-07: the board's add button; re-inviting one who rejected me is refused (657) and the board learns of it
        // Gives the peer steps so the wait below can find it in the board's first row.
        peer.sync(900000 + n);
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        CommunicationHandler.getInstance().navigate("NAV_LEADERBOARD", null, from);
        LeaderboardActivity lb = Robolectric.buildActivity(LeaderboardActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
        PinnedListView board = lb.findViewById(R.id.monthlyLayout).findViewById(R.id.pinnedListView);
        waitFor(() -> board.getLayoutManager() != null && board.getLayoutManager().findViewByPosition(0) != null && ("Pal Number" + n).equals(
                ((TextView) board.getLayoutManager().findViewByPosition(0).findViewById(R.id.trek_walkathon_participant_name)).getText().toString()));
        new Peer(me, null).invite(peer.user.email); // meanwhile, from my other device; the peer rejects it
        // The regex keeps only the digits after notifID; its greedy leading part means that with
        // several invites the last notifID is taken.
        String id = peer.call("GET", "/api/m1/user/data/buddy2/fetchinvite", null).replaceAll("(?s).*\"notifID\":(\\d+).*", "$1");
        peer.call("POST", "/api/m1/user/data/buddy2/respondtoinvite", "{\"notificationid\":" + id + ",\"status\":\"rejected\"}");
        // Tapping the peer's picture opens its popup, whose add button then needs a confirmation.
        SignedIn.tap(board.getLayoutManager().findViewByPosition(0).findViewById(R.id.trek_walkathon_participant_image));
        ShadowLooper.idleMainLooper();
        SignedIn.tap(org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.popupAddBuddyBtn));
        SignedIn.tap(dialog().getButton(DialogInterface.BUTTON_POSITIVE));
        waitFor(() -> "Error".equals(shadowOf(dialog()).getTitle().toString()));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.buddy_invite_buddy_already_member), shadowOf(dialog()).getMessage().toString());
        // Besides the error dialog, the app must have added the peer to its stored set of
        // rejections.
        assertTrue(((Set<?>) CommunicationHandler.getInstance().fetchData("BUDDY_LIST_REJECTIONS")).contains(peer.user.email));
    }

    @Test
    public void inviteAnsweredAfterTheBoardIsTurnedKeepsTheApp() throws Exception { // BU-07: the phone is turned while the board's invite is on its way
        peer.sync(900000 + n);
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        CommunicationHandler.getInstance().navigate("NAV_LEADERBOARD", null, from);
        ActivityController<LeaderboardActivity> lb = Robolectric.buildActivity(LeaderboardActivity.class, shadowOf(from).getNextStartedActivity()).setup();
        PinnedListView board = lb.get().findViewById(R.id.monthlyLayout).findViewById(R.id.pinnedListView);
        waitFor(() -> board.getLayoutManager() != null && board.getLayoutManager().findViewByPosition(0) != null && ("Pal Number" + n).equals(
                ((TextView) board.getLayoutManager().findViewByPosition(0).findViewById(R.id.trek_walkathon_participant_name)).getText().toString()));
        SignedIn.tap(board.getLayoutManager().findViewByPosition(0).findViewById(R.id.trek_walkathon_participant_image));
        ShadowLooper.idleMainLooper();
        SignedIn.tap(org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.popupAddBuddyBtn));
        SignedIn.tap(dialog().getButton(DialogInterface.BUTTON_POSITIVE));
        // Runs only the posted tap so the invite starts while its answer stays queued, instead of
        // draining the looper before the recreate.
        shadowOf(Looper.getMainLooper()).runOneTask(); // the dialog hands the tap on: the invite starts
        // The invite is stored and the app has noted it; its answer waits on the main thread while the phone is turned.
        for (int i = 0; i < 600 && !String.valueOf(CommunicationHandler.getInstance().fetchData("BUDDY_LIST_INVITES")).contains(peer.user.email); i++) Thread.sleep(50);
        Thread.sleep(500); // the task hands its answer to the main thread
        // The board is destroyed and rebuilt, and the idle then delivers the queued answer after
        // the old screen is gone.
        lb.recreate();
        ShadowLooper.idleMainLooper();
        // The invite must still be on the server after the answer reached the rebuilt app.
        assertTrue(peer.call("GET", "/api/m1/user/data/buddy2/fetchinvite", null).contains(me));
    }
}
