package in.mpower.getactive.mapp.android.feed;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.support.v7.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.Map;
import java.util.function.BooleanSupplier;

import in.mpower.getactive.mapp.android.SignedIn;
import in.mpower.getactive.mapp.android.common.utils.communication.CommunicationHandler;
import in.mpower.getactive.mapp.android.feed.ui.CreateTileActivity;
import in.mpower.getactive.mapp.android.feed.ui.FeedActivity;
import in.mpower.getactive.mapp.android.feed.ui.TileDetailsActivity;
import in.mpower.getactive.mapp.android.feed.ui.UsersDialogActivity;
import stub.backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** FD-01..FD-13: the feed as a user reaches it from the bottom menu. */
@RunWith(RobolectricTestRunner.class)
public class FeedTest {
    /** One user for the class: the app keeps the signed-in profile between tests, as it does between screens. */
    static final String ME = "member@feed.example";


    @Before
    public void setUp() {
        Backend.start();
    }

    /** Follows a NAV_* route from a screen, as the menus do, and opens the activity it starts. */
    static <T extends Activity> T nav(String key, Class<T> type) {
        CommunicationHandler.getInstance().navigate(key, null, Robolectric.buildActivity(Activity.class).setup().get());
        return open(type);
    }

    static <T extends Activity> T open(Class<T> type) {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    static void await(BooleanSupplier done) {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            try { Thread.sleep(50); } catch (InterruptedException e) { throw new IllegalStateException(e); }
        }
        ShadowLooper.idleMainLooper();
        assertTrue(done.getAsBoolean());
    }

    /** Lays the screen out (as a frame would) and looks for a text view showing the text. */
    static boolean shows(Activity a, String text) {
        android.view.View root = a.getWindow().getDecorView();
        root.measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY), android.view.View.MeasureSpec.makeMeasureSpec(1920, android.view.View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        return find(root, text);
    }

    /** The text shown in row n of a list, bound as the list binds its rows. */
    static boolean row(RecyclerView list, int n, String text) {
        RecyclerView.Adapter a = list.getAdapter();
        if (a == null || a.getItemCount() <= n) return false;
        RecyclerView.ViewHolder h = a.createViewHolder(list, a.getItemViewType(n));
        a.bindViewHolder(h, n);
        return find(h.itemView, text);
    }

    static boolean find(android.view.View v, String text) {
        if (v instanceof android.widget.TextView && ((android.widget.TextView) v).getText().toString().contains(text)) return true;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) if (find(((android.view.ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    /** FD-01, FD-02: a text posted from the feed's composer appears first in the feed, above older tiles. */
    @Test
    public void postedTileAppearsFirstInFeed() {
        FeedActivity feed = feedWithPost("First run of the week");
        post(feed, "Second run of the week");
        assertTrue(row(feed.findViewById(R.id.rvFeed), 1, "First run of the week"));
    }

    /** The value at a path of the feed database, as the app's listeners would read it. */
    static Object fb(String path) {
        Object[] value = {null};
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(DataSnapshot s) { value[0] = s.getValue(); }
            public void onCancelled(DatabaseError e) { }
        });
        ShadowLooper.idleMainLooper();
        return value[0];
    }

    /** Opens the feed of a new user and posts a text through the composer; returns the feed once it shows it. */
    static FeedActivity feedWithPost(String text) {
        SignedIn.user(ME, "Member");
        FeedActivity feed = nav("NAV_FEED", FeedActivity.class);
        await(() -> shows(feed, "No more posts") || row(feed.findViewById(R.id.rvFeed), 0, ""));
        post(feed, text);
        return feed;
    }

    static void post(FeedActivity feed, String text) {
        feed.findViewById(R.id.rlnewPost).performClick();
        CreateTileActivity create = open(CreateTileActivity.class);
        ((EditText) create.findViewById(R.id.tvTileComment)).setText(text);
        create.findViewById(R.id.btnSubmit).performClick();
        await(() -> row(feed.findViewById(R.id.rvFeed), 0, text));
    }

    static RecyclerView.ViewHolder row0(FeedActivity feed) {
        RecyclerView list = feed.findViewById(R.id.rvFeed);
        RecyclerView.ViewHolder h = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(0));
        list.getAdapter().bindViewHolder(h, 0);
        return h;
    }

    /** The newest tile of the user's feed (the feed's order holds each tile's time). */
    static String newestTile() {
        Map<String, Object> order = (Map<String, Object>) fb("feed/" + ME.replace("@", "AT_THE_RATE").replace(".", "DOT") + "/order");
        return order.entrySet().stream().max((a, b) -> Long.compare(((Number) a.getValue()).longValue(), ((Number) b.getValue()).longValue())).get().getKey();
    }

    /** FD-07: a like is stored with the liker and the count opens who reacted; liking again removes it. */
    @Test
    public void reactionToggledTwiceIsRemoved() {
        FeedActivity feed = feedWithPost("Sunrise walk");
        String tile = newestTile();
        row0(feed).itemView.findViewById(R.id.tvLike).performClick();
        await(() -> fb("tile/" + tile + "/social/reactions/userReactionMap/memberAT_THE_RATEfeedDOTexample") != null);
        row0(feed).itemView.findViewById(R.id.tvReactionCount).performClick();
        open(UsersDialogActivity.class);
        row0(feed).itemView.findViewById(R.id.tvLike).performClick();
        await(() -> fb("tile/" + tile + "/social/reactions/userReactionMap/memberAT_THE_RATEfeedDOTexample") == null);
    }

    /** FD-08: a comment sent from the tile is stored under the tile and shown on its details screen. */
    @Test
    public void commentIsShownOnTileDetails() {
        FeedActivity feed = feedWithPost("Who joins on Sunday?");
        String tile = newestTile();
        RecyclerView.ViewHolder row = row0(feed);
        row.itemView.findViewById(R.id.etComment).performClick();
        ((EditText) row.itemView.findViewById(R.id.etComment)).setText("Count me in");
        row.itemView.findViewById(R.id.btnSend).performClick();
        await(() -> String.valueOf(fb("feed/" + tile + "/tiles")).contains("Count me in"));
        row0(feed).itemView.findViewById(R.id.llComment).performClick();
        TileDetailsActivity details = open(TileDetailsActivity.class);
        await(() -> row(details.findViewById(R.id.rvComment), 0, "Count me in"));
    }
}
