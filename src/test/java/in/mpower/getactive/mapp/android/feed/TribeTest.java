/*
 * Covers joining, leaving, posting to and administering tribes by driving the real screens through
 * navigation routes and the Screens helpers. The stub backend's FeedRoutes.members(slug) map,
 * keyed by email with a status value, is both seeded directly and polled to confirm what the app
 * sent. join and openMine build on rowOf, so each test reaches a screen the way a user would.
 * Lists fill in asynchronously, so most checks poll with await instead of asserting once.
 */
package in.mpower.getactive.mapp.android.feed;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import android.support.v7.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.stream.IntStream;

import in.mpower.getactive.mapp.android.feed.ui.CreateTileActivity;
import in.mpower.getactive.mapp.android.feed.ui.FeedActivity;
import in.mpower.getactive.mapp.android.feed.ui.PostOptionsActivity;
import in.mpower.getactive.mapp.android.feed.ui.model.Tribe;
import in.mpower.getactive.mapp.android.feed.ui.model.TribeListPersistence;
import in.mpower.getactive.mapp.android.feed.ui.tribes.AllTribeMembersActivity;
import in.mpower.getactive.mapp.android.feed.ui.tribes.TribeDetailsActivity;
import in.mpower.getactive.mapp.android.feed.ui.tribes.TribeAdmin.Adapters.AddTribeUserAdapter;
import in.mpower.getactive.mapp.android.feed.ui.tribes.TribeAdmin.Adapters.InvitedTribeUserAdapter;
import in.mpower.getactive.mapp.android.feed.ui.tribes.TribeAdmin.TribeMembersActivity;
import in.mpower.getactive.mapp.android.feed.ui.tribes.adapter.PostOptionAdapter;
import in.mpower.getactive.mapp.android.feed.ui.tribes.adapter.TribeMemberAdapter;
import in.mpower.getactive.mapp.android.feed.ui.tribes.TribeAdmin.Adapters.RequestedTribeUserAdapter;
import in.mpower.getactive.mapp.android.feed.ui.tribes.TribeAdmin.AddTribeMemberActivity;
import in.mpower.getactive.mapp.android.feed.ui.tribes.TribeAdmin.TribeRequestActivity;
import in.mpower.getactive.mapp.android.feed.ui.tribes.TribesActivity;
import in.mpower.getactive.mapp.android.feed.ui.tribes.adapter.TribeAdapter;
import in.mpower.getactive.mapp.android.feed.ui.tribes.adapter.TribeFindAdapter;
import in.mpower.getactive.mapp.android.SignedIn;
import in.mpower.getactive.mapp.android.common.utils.communication.CommunicationHandler;
import stub.backend.Backend;
import stub.backend.FeedRoutes;

import static in.mpower.getactive.mapp.android.feed.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** TR-01..TR-07: tribes from More → Tribe, and their admin screens. */
@RunWith(RobolectricTestRunner.class)
public class TribeTest {

    @Before
    public void setUp() {
        Backend.start();
    }

    /** The row of the list showing the tribe's name, as the screen shows it. */
    static RecyclerView.ViewHolder rowOf(RecyclerView list, String name) {
        // Each row is bound off-screen through holder so its text can be matched even before it is
        // laid out. The matching index is then handed to shown, which scrolls and waits for the
        // displayed row, so any tap lands on a real view. The result is null when no row matches,
        // including for an empty adapter.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) if (find(holder(list, i).itemView, name)) return shown(list, i);
        return null;
    }

    /** Signs the user in, opens More → Tribe and confirms "join" on the tribe under "Find More". */
    static TribesActivity join(String email, String tribe) {
        signIn(email);
        TribesActivity tribes = nav("NAV_TRIBE", TribesActivity.class);
        // Waits for both the list and the named row, since the Find More list is filled after the
        // screen opens.
        await(() -> list(tribes.getWindow().getDecorView(), TribeFindAdapter.class) != null
                && rowOf(list(tribes.getWindow().getDecorView(), TribeFindAdapter.class), tribe) != null);
        SignedIn.tap(rowOf(list(tribes.getWindow().getDecorView(), TribeFindAdapter.class), tribe).itemView.findViewById(R.id.tvTJoin));
        // The join tap only opens a confirmation dialog; pressing its positive button sends the
        // join.
        press(DialogInterface.BUTTON_POSITIVE);
        return tribes;
    }

    /** TR-01, TR-02: an open tribe found under "Find More" is joined after the confirmation, and then listed as mine. */
    @Test
    public void joinedTribeIsListedAsMine() {
        TribesActivity tribes = join("runner@tribe.example", "Runners");
        // The stub records the membership as JOINED before the tribe can move into the
        // TribeAdapter list.
        await(() -> "JOINED".equals(FeedRoutes.members("runners").get("runner@tribe.example")));
        await(() -> rowOf(list(tribes.getWindow().getDecorView(), TribeAdapter.class), "Runners") != null);
    }

    /** Opens the tribe from its row under "following" on the tribes screen. */
    static TribeDetailsActivity openMine(TribesActivity tribes, String name) {
        await(() -> list(tribes.getWindow().getDecorView(), TribeAdapter.class) != null
                && rowOf(list(tribes.getWindow().getDecorView(), TribeAdapter.class), name) != null);
        // open asserts that the tap started TribeDetailsActivity and builds that activity from the
        // started intent.
        SignedIn.tap(rowOf(list(tribes.getWindow().getDecorView(), TribeAdapter.class), name).itemView.findViewById(R.id.rowItem));
        return open(TribeDetailsActivity.class);
    }

    /**
     * TR-03, TR-04, FD-01: a member who joined the tribe sees its description and creator, posts into its feed, sees the
     * post on reopening the tribe and in the home feed, and sees the members; the tribe's owner sees the post in their home feed.
     */
    @Test
    public void memberPostsInTribeAndSeesMembers() {
        TribesActivity tribes = join("pacer@tribe.example", "Cyclists");
        TribeDetailsActivity details = openMine(tribes, "Cyclists");
        // The expected description and creator are the Cyclists values from the backend seed.
        assertEquals("Long Sunday rides out of town, at an easy pace.", SignedIn.reachable((TextView) details.findViewById(R.id.tvTribeDescription)).getText().toString());
        assertEquals("Coach", SignedIn.reachable((TextView) details.findViewById(R.id.tvCreatedBy)).getText().toString());
        SignedIn.tap(details.findViewById(R.id.rlnewPost));
        CreateTileActivity create = open(CreateTileActivity.class);
        SignedIn.type((EditText) create.findViewById(R.id.tvTileComment), "Tempo run at six");
        SignedIn.tap(create.findViewById(R.id.btnSubmit));
        // The new post is expected at row 0, the top of the tribe's post list.
        await(() -> row(details.findViewById(R.id.rvTribePost), 0, "Tempo run at six"));
        // Reopening through NAV_TRIBE checks that the post comes back from the backend and not
        // only from the screen that created it.
        TribeDetailsActivity again = openMine(nav("NAV_TRIBE", TribesActivity.class), "Cyclists");
        await(() -> row(again.findViewById(R.id.rvTribePost), 0, "Tempo run at six"));
        FeedActivity home = nav("NAV_FEED", FeedActivity.class);
        await(() -> row(home.findViewById(R.id.rvFeed), 0, "Tempo run at six"));
        // Taps the members entry on the reopened details screen.
        SignedIn.tap(again.findViewById(R.id.rlMembers));
        AllTribeMembersActivity members = open(AllTribeMembersActivity.class);
        // RecyclerView.Adapter matches any adapter, so this takes the first list on the members
        // screen.
        await(() -> list(members.getWindow().getDecorView(), RecyclerView.Adapter.class) != null
                && rowOf(list(members.getWindow().getDecorView(), RecyclerView.Adapter.class), "Pacer") != null);
        // A different user's signIn first goes through the LOGOUT route, so the owner's home feed
        // is loaded fresh.
        signIn("coach@acme.example");
        RecyclerView ownerHome = nav("NAV_FEED", FeedActivity.class).findViewById(R.id.rvFeed);
        await(() -> row(ownerHome, 0, "Tempo run at six"));
    }

    /** TR-04: a post sent to a tribe ticked on its own and then again through "Select all" reaches that tribe once. */
    @Test
    public void tribeTickedThenSelectAllGetsPostOnce() {
        join("picker@tribe.example", "Runners");
        await(() -> "JOINED".equals(FeedRoutes.members("runners").get("picker@tribe.example")));
        SignedIn.tap(nav("NAV_FEED", FeedActivity.class).findViewById(R.id.rlnewPost));
        CreateTileActivity create = open(CreateTileActivity.class);
        SignedIn.tap(create.findViewById(R.id.tvOptionName));
        // The option picker is started for a result, so the test builds it from that intent
        // itself.
        Intent pick = shadowOf(create).getNextStartedActivity();
        PostOptionsActivity options = Robolectric.buildActivity(PostOptionsActivity.class, pick).setup().get();
        await(() -> list(options.getWindow().getDecorView(), PostOptionAdapter.class) != null
                && rowOf(list(options.getWindow().getDecorView(), PostOptionAdapter.class), "Runners") != null);
        SignedIn.tap(rowOf(list(options.getWindow().getDecorView(), PostOptionAdapter.class), "Runners").itemView.findViewById(R.id.checkbox));
        SignedIn.tap(options.findViewById(R.id.btnSelectAll));
        SignedIn.tap(options.findViewById(R.id.ibBack));
        // The picker's result code and intent are handed back to the create screen by hand, as the
        // platform would on return.
        shadowOf(create).receiveResult(pick, shadowOf(options).getResultCode(), shadowOf(options).getResultIntent());
        SignedIn.type((EditText) create.findViewById(R.id.tvTileComment), "Pace group at six");
        SignedIn.tap(create.findViewById(R.id.btnSubmit));
        // String.valueOf turns a missing path into "null", so the wait simply goes on until the
        // tile is written.
        await(() -> String.valueOf(fb("feed/tribe-runners/tiles")).contains("Pace group at six"));
        // One more idle lets any second write land before the occurrences are counted.
        ShadowLooper.idleMainLooper();
        // split with limit -1 keeps trailing empty strings, so the number of parts minus one is
        // the number of occurrences. For example, "aX" split on "X" gives ["a", ""], which counts
        // one; without -1 it would give ["a"] and count none.
        assertEquals(1, String.valueOf(fb("feed/tribe-runners/tiles")).split("Pace group at six", -1).length - 1);
    }

    /** TR-02: a tribe left from its page is no longer listed as mine once the user is back on the tribes screen. */
    @Test
    public void leftTribeIsNoLongerMine() {
        signIn("leaver@tribe.example");
        // The membership is seeded straight in the stub instead of going through join.
        FeedRoutes.members("runners").put("leaver@tribe.example", "JOINED");
        CommunicationHandler.getInstance().navigate("NAV_TRIBE", null, Robolectric.buildActivity(Activity.class).setup().get());
        // The ActivityController is kept so the tribes screen can be paused and resumed after the
        // leave.
        ActivityController<TribesActivity> tribes = Robolectric.buildActivity(TribesActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        // The member-status view on the tribe's page opens the leave confirmation.
        SignedIn.tap(openMine(tribes.get(), "Runners").findViewById(R.id.tvMemberStatus));
        press(DialogInterface.BUTTON_POSITIVE);
        await(() -> !FeedRoutes.members("runners").containsKey("leaver@tribe.example"));
        // Pausing and resuming stands for returning from the tribe's page, which is when the list
        // is expected to reload.
        tribes.pause().resume(); // back from the tribe's page
        RecyclerView mine = list(tribes.get().getWindow().getDecorView(), TribeAdapter.class);
        // Every row is bound off-screen and none may show Runners; an empty list also passes.
        await(() -> IntStream.range(0, mine.getAdapter().getItemCount()).noneMatch(i -> find(holder(mine, i).itemView, "Runners")));
    }

    /** The seed tribe as the app gets it from the tribe list. */
    static Tribe tribe(int i) {
        // Reads entry i of the seed's tribes array; members is replaced with an empty list, so the
        // screens do not start from seeded members.
        Tribe t = new Gson().fromJson(Backend.seed().getAsJsonArray("tribes").get(i), Tribe.class);
        t.setMembers(new ArrayList<>());
        return t;
    }

    static <T extends Activity> T start(Class<T> type, Tribe tribe) {
        // The tribe travels in the intent extra named "object".
        return Robolectric.buildActivity(type, new Intent(RuntimeEnvironment.getApplication(), type).putExtra("object", tribe)).setup().get();
    }

    /**
     * TR-05: the owner cancels an invitation and removes a member from the members screen, opened from the tribe's admin
     * sheet; neither that screen nor the stored tribe's members hold him then, and the owner is told so.
     */
    @Test
    public void ownerCancelsInviteAndRemovesMember() {
        signIn("coach@acme.example");
        // The stub user's name is lowercase while the rows are looked up as "Stroller"; find uses
        // a case-sensitive contains, so the screen must show the name capitalised.
        Backend.addUser(new stub.backend.User("stroller@tribe.example")).name = "stroller";
        FeedRoutes.members("runners").put("stroller@tribe.example", "JOINED");
        // Demo is seeded with a pending invitation so it appears in the invited list.
        FeedRoutes.members("runners").put("demo@acme.example", "RECEIVED_INVITATION");
        TribeDetailsActivity details = openMine(nav("NAV_TRIBE", TribesActivity.class), "Runners");
        SignedIn.tap(details.findViewById(R.id.admin_settings));
        // The admin settings tap shows a dialog, and idling lets it appear before its members
        // entry is tapped.
        ShadowLooper.idleMainLooper();
        SignedIn.tap(ShadowDialog.getLatestDialog().findViewById(R.id.tv_members));
        View root = open(TribeMembersActivity.class).getWindow().getDecorView();
        await(() -> list(root, InvitedTribeUserAdapter.class) != null && rowOf(list(root, InvitedTribeUserAdapter.class), "Demo") != null);
        SignedIn.tap(rowOf(list(root, InvitedTribeUserAdapter.class), "Demo").itemView.findViewById(R.id.cancel_invite_iv));
        // The cancel must remove Demo from the stub map, not only from the screen.
        await(() -> !FeedRoutes.members("runners").containsKey("demo@acme.example"));
        await(() -> list(root, TribeMemberAdapter.class) != null && rowOf(list(root, TribeMemberAdapter.class), "Stroller") != null);
        SignedIn.tap(rowOf(list(root, TribeMemberAdapter.class), "Stroller").itemView.findViewById(R.id.options_iv));
        // The options tap opens a dialog whose remove entry is used next.
        ShadowLooper.idleMainLooper();
        SignedIn.tap(ShadowDialog.getLatestDialog().findViewById(R.id.tv_remove));
        await(() -> !FeedRoutes.members("runners").containsKey("stroller@tribe.example"));
        await(() -> rowOf(list(root, TribeMemberAdapter.class), "Stroller") == null);
        // The toast text is compared without regard to case.
        assertTrue("Stroller has been successfully removed from tribe".equalsIgnoreCase(ShadowToast.getTextOfLatestToast()));
        // The cached tribe list, not only the screen, must drop Stroller from every followed or
        // joined tribe.
        assertTrue(TribeListPersistence.getCachedTribeList().getFollowingOrJoined().stream()
                .noneMatch(t -> t.getMembers().stream().anyMatch(u -> u.getId().equals("stroller@tribe.example"))));
    }

    /** TR-06, TR-07: the owner accepts one join request to an owner-controlled tribe, rejects the rest, and invites another user. */
    @Test
    public void ownerAcceptsRequestAndInvites() {
        Backend.addUser(new stub.backend.User("walker@tribe.example")).name = "walker";
        Backend.addUser(new stub.backend.User("jogger@tribe.example")).name = "jogger";
        // Both users are seeded with pending requests, so one can be accepted and the other
        // rejected by Reject All.
        FeedRoutes.members("yoga").put("walker@tribe.example", "REQUEST_SENT");
        FeedRoutes.members("yoga").put("jogger@tribe.example", "REQUEST_SENT");

        signIn("coach@acme.example");
        // The requests screen is opened straight on seed tribe 2 rather than through navigation.
        TribeRequestActivity requests = start(TribeRequestActivity.class, tribe(2));
        await(() -> list(requests.getWindow().getDecorView(), RequestedTribeUserAdapter.class) != null
                && rowOf(list(requests.getWindow().getDecorView(), RequestedTribeUserAdapter.class), "Walker") != null);
        SignedIn.tap(rowOf(list(requests.getWindow().getDecorView(), RequestedTribeUserAdapter.class), "Walker").itemView.findViewById(R.id.accept_invite_iv));
        await(() -> "JOINED".equals(FeedRoutes.members("yoga").get("walker@tribe.example")));
        // After Walker is accepted, Reject All should leave only Jogger to remove.
        SignedIn.tap(requests.findViewById(R.id.reject_all_btn));
        await(() -> !FeedRoutes.members("yoga").containsKey("jogger@tribe.example"));

        AddTribeMemberActivity add = start(AddTribeMemberActivity.class, tribe(2));
        // The search box is the appcompat SearchView's inner text field, found by its library id.
        SignedIn.type((EditText) add.findViewById(android.support.v7.appcompat.R.id.search_src_text), "Demo");
        await(() -> list(add.getWindow().getDecorView(), AddTribeUserAdapter.class) != null);
        // Takes the first search result once it is laid out and taps its add button, which should
        // leave Demo with RECEIVED_INVITATION.
        SignedIn.tap(shown(list(add.getWindow().getDecorView(), AddTribeUserAdapter.class), 0).itemView.findViewById(R.id.addUser_btn));
        await(() -> "RECEIVED_INVITATION".equals(FeedRoutes.members("yoga").get("demo@acme.example")));
    }
}
