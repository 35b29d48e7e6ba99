/*
 * Exercises the groupathon (team distance) event from its Challenges tile against the stub
 * backend. The setup signs in, clears the user's stored stealth flag and uploads 8000 steps. Each
 * test then opens the event through EventTilesTest.open, so it starts from the same team state.
 * The tests cover the team card, the stealth toggle (also after the pager rebuilds the card), the
 * team leaderboard with another team's members, and team chat. The chat test reads and writes the
 * chat database directly through ChatTest.
 */
package in.mpower.getactive.mapp.android.events;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Map;

import in.mpower.getactive.mapp.android.Peer;
import in.mpower.getactive.mapp.android.SignedIn;
import in.mpower.getactive.mapp.android.activity.Act;
import in.mpower.getactive.mapp.android.chat.ChatTest;
import in.mpower.getactive.mapp.android.chat.newChat.ChatActivity;
import in.mpower.getactive.mapp.android.chat.newChat.ChatUtil;
import in.mpower.getactive.mapp.android.chat.newChat.crypto.ChatCryptoParameters;
import in.mpower.getactive.mapp.android.chat.newChat.crypto.GAChatCryptoFactory;
import in.mpower.getactive.mapp.android.chat.newChat.enums.ContentType;
import in.mpower.getactive.mapp.android.chat.newChat.models.Message;
import in.mpower.getactive.mapp.android.events.groupathon.GroupathonDisplayActivity;
import in.mpower.getactive.mapp.android.leaderboard.data.PinnedListView;
import stub.backend.User;

import static in.mpower.getactive.mapp.android.events.TreksActivityTest.texts;
import static in.mpower.getactive.mapp.android.events.TreksActivityTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** EV-05: the groupathon from its Challenges tile. */
@RunWith(RobolectricTestRunner.class)
public class GroupathonTest {
    /**
     * The signed-in user. The stealth tests read its ext map to see what the app stored.
     */
    private User user;

    @Before
    public void signIn() {
        user = TreksActivityTest.signIn(TreksActivityTest.USER);
        // Removing the flag makes each test start out of stealth, so a TRUE read later can only
        // come from the toggle.
        user.ext.remove("ev.stealth.groupathon");
        // The percentages asserted below fit a 20,000 m total: 6000 m is 30% and the peer's 2000 m
        // is 10%.
        Act.upload(user, Act.today(), 8000); // through the app's sync: 6000 m
    }

    /** The team card shows my team, its rank and distance. */
    @Test
    public void groupathonTileShowsMyTeam() {
        GroupathonDisplayActivity a = EventTilesTest.open("TEAM TREK", GroupathonDisplayActivity.class);
        View root = a.getWindow().getDecorView();
        assertTrue(texts(root).toString(), texts(root).contains("Trail blazers"));
        assertTrue(texts(root).toString(), texts(root).contains("30%"));
    }

    /** Going stealth from my team's details is stored for me and shown on the team. */
    @Test
    public void stealthSwitchHidesMyProgress() {
        GroupathonDisplayActivity a = EventTilesTest.open("TEAM TREK", GroupathonDisplayActivity.class);
        // The name text is not clickable itself, so this climbs up the parents to the card that
        // holds the click listener.
        View card = a.findViewById(R.id.team_name_and_rank_tv);
        while (!card.hasOnClickListeners()) card = (View) card.getParent();
        SignedIn.tap(card);
        // Tapping the card opens my team's details, and the stealth switch exists only once that
        // panel is shown.
        await(() -> a.findViewById(R.id.stealth_mode_switch) != null);
        SignedIn.tap(a.findViewById(R.id.stealth_mode_switch));
        // Runs pending main-thread work so the confirmation dialog is up before the test reads the
        // latest dialog.
        ShadowLooper.idleMainLooper();
        SignedIn.tap(ShadowDialog.getLatestDialog().findViewById(R.id.stealth_toggle_tv));
        // Waits for both the stored flag and the watermark, since the backend write and the UI
        // update can finish in either order.
        await(() -> Boolean.TRUE.equals(user.ext.get("ev.stealth.groupathon")) && a.findViewById(R.id.stealth_watermark_iv).getVisibility() == View.VISIBLE);
        assertEquals(Boolean.TRUE, user.ext.get("ev.stealth.groupathon"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.stealth_watermark_iv).getVisibility());
    }

    /** My team's card, swiped out of the pager's reach and back, still reads its rank and name once after I go stealth. */
    @Test
    public void teamCardSwipedAwayAndBackShowsItsNameOnce() {
        GroupathonDisplayActivity a = EventTilesTest.open("TEAM TREK", GroupathonDisplayActivity.class);
        android.support.v4.view.ViewPager cards = a.findViewById(R.id.groupathon_cards_vp);
        int mine = cards.getCurrentItem();
        // The jump is not animated, so the page change takes effect at once.
        cards.setCurrentItem(mine + 4, false); // four swipes on: the pager lets my card's view go
        cards.setCurrentItem(mine, false);
        // Lets the pager re-create and attach my card's fragment before it is looked up.
        ShadowLooper.idleMainLooper();
        // The tag has the form FragmentPagerAdapter gives its page fragments, so this finds the
        // fragment now at my position and its new view.
        View name = a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + cards.getId() + ":" + mine).getView().findViewById(R.id.team_name_and_rank_tv);
        View card = name;
        while (!card.hasOnClickListeners()) card = (View) card.getParent();
        SignedIn.tap(card);
        await(() -> a.findViewById(R.id.stealth_mode_switch) != null);
        SignedIn.tap(a.findViewById(R.id.stealth_mode_switch));
        ShadowLooper.idleMainLooper();
        SignedIn.tap(ShadowDialog.getLatestDialog().findViewById(R.id.stealth_toggle_tv));
        // The watermark is looked up inside this card, so the check applies to the rebuilt view.
        View mark = card.findViewById(R.id.stealth_watermark_iv);
        await(() -> mark.getVisibility() == View.VISIBLE); // the card has the answer
        // Rank, tabs and the upper-cased name, exactly once: the name must not be repeated after
        // the stealth change redraws the card.
        assertEquals("1 \t\tTRAIL BLAZERS", ((android.widget.TextView) name).getText().toString());
    }

    /** The leaderboard card opens the team board with my team first; tapping the other team lists its members. */
    @Test
    public void boardRanksTeamsAndListsAnotherTeamsMembers() {
        // A second user with 2667 steps, about 2000 m at 3/4 m a step, on the other team.
        new Peer("peer@acme.example", "Pia Runner").sync(2667); // 2000 m
        GroupathonDisplayActivity a = EventTilesTest.open("TEAM TREK", GroupathonDisplayActivity.class);
        PinnedListView list = EventTilesTest.board(a);
        // Waits until the second row is laid out, because the board loads before its rows bind.
        await(() -> list.getLayoutManager().findViewByPosition(1) != null);
        View mine = list.getLayoutManager().findViewByPosition(0), other = list.getLayoutManager().findViewByPosition(1);
        // The first three texts of a row are rank, team name and percent.
        assertEquals(Arrays.asList("1", "Trail blazers", "30%"), texts(mine).subList(0, 3));
        assertEquals(Arrays.asList("2", "Road runners", "10%"), texts(other).subList(0, 3));
        SignedIn.tap(other.findViewById(R.id.clickable_item));
        // The members container is filled after a load, so the test waits for it to exist and to
        // have children.
        await(() -> a.findViewById(R.id.other_team_details_container_ll) != null && ((ViewGroup) a.findViewById(R.id.other_team_details_container_ll)).getChildCount() > 0);
        View members = a.findViewById(R.id.other_team_details_container_ll);
        assertTrue(texts(members).toString(), texts(members).containsAll(Arrays.asList("1", "Pia Runner", "10% completed")));
    }

    /** The chat button opens the team's conversation: my message goes to every teammate, a teammate's shows with its name. */
    @Test
    public void teamChatReachesTheTeam() {
        GroupathonDisplayActivity g = EventTilesTest.open("TEAM TREK", GroupathonDisplayActivity.class);
        // The chat button is enabled only once the team conversation is ready, so the tap waits
        // for that.
        await(() -> g.findViewById(R.id.groupathon_image_iv).isEnabled());
        SignedIn.tap(g.findViewById(R.id.groupathon_image_iv));
        ChatActivity a = Robolectric.buildActivity(ChatActivity.class, shadowOf(g).getNextStartedActivity()).setup().get();
        await(() -> a.findViewById(R.id.chat_container_rv) != null);
        SignedIn.type((EditText) a.findViewById(R.id.message_input_et), "Go team");
        SignedIn.tap(a.findViewById(R.id.send_iv));
        // Chat entries are keyed by masked ids, so the teammate's email is masked the same way to
        // match them.
        String mate = ChatUtil.maskIt("demo@acme.example");
        // The messages map, printed as text, must hold a per-recipient entry under the teammate's
        // masked id whose first field is SENT.
        await(() -> String.valueOf(ChatTest.read("/module/chat/conversation/chat-t1/messages")).contains(mate + "={SENT="));
        // Takes the first message under the conversation, which is the one just sent.
        Map<?, ?> sent = (Map<?, ?>) ChatTest.read("/module/chat/conversation/chat-t1/messages").values().iterator().next();
        assertNull(((Map<?, ?>) sent.get("header")).get("to")); // addressed to the whole team

        Message hi = new Message.MessageBuilder().withContentType(ContentType.TEXT).withText("Hi team").withFrom(mate).build(); // the teammate's app
        // Writes the message straight into the conversation's database path under its own id. It
        // is encrypted with the parameters for chat-t1 so the app can decrypt it as a message from
        // the teammate.
        ChatTest.chatDb().child("/module/chat/conversation/chat-t1/messages/" + hi.getHeader().getMessageId())
                .setValue(GAChatCryptoFactory.geMsgEncoderDecoder().encrypt(hi, new ChatCryptoParameters("chat-t1")).getData());
        android.support.v7.widget.RecyclerView chat = a.findViewById(R.id.chat_container_rv);
        // Waits for the database listener to deliver the message into the list.
        await(() -> ChatTest.row(chat, R.id.txtMsg, "Hi team") != null);
        // The sender label shows the teammate's display name, not the masked id.
        assertEquals("Demo User", ((android.widget.TextView) ChatTest.row(chat, R.id.txtMsg, "Hi team").findViewById(R.id.sender_name)).getText().toString());
    }
}
