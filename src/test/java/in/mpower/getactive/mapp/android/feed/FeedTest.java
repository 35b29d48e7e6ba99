package in.mpower.getactive.mapp.android.feed;

import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Map;

import in.mpower.getactive.mapp.android.feed.ui.CreateTileActivity;
import in.mpower.getactive.mapp.android.feed.ui.FeedActivity;
import in.mpower.getactive.mapp.android.feed.ui.TileDetailsActivity;
import in.mpower.getactive.mapp.android.feed.ui.bookmark.BookmarkedFeedActivity;
import in.mpower.getactive.mapp.android.feed.ui.UsersDialogActivity;
import stub.backend.Backend;

import static in.mpower.getactive.mapp.android.feed.Screens.*;
import static org.junit.Assert.assertTrue;

/** FD-01..FD-13: the feed as a user reaches it from the bottom menu. */
@RunWith(RobolectricTestRunner.class)
public class FeedTest {
    /** One user for the class: the app keeps the signed-in profile between tests, as it does between screens. */
    static final String ME = "member@feed.example";


    @Before
    public void setUp() {
        Backend.start();
    }

    /** Opens the feed of a new user and posts a text through the composer; returns the feed once it shows it. */
    static FeedActivity feedWithPost(String text) {
        signIn(ME);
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
        return holder(feed.findViewById(R.id.rvFeed), 0);
    }

    /** The newest tile of the user's feed (the feed's order holds each tile's time). */
    static String newestTile() {
        Map<String, Object> order = (Map<String, Object>) fb("feed/" + ME.replace("@", "AT_THE_RATE").replace(".", "DOT") + "/order");
        return order.entrySet().stream().max((a, b) -> Long.compare(((Number) a.getValue()).longValue(), ((Number) b.getValue()).longValue())).get().getKey();
    }

    /** FD-01, FD-02: a text posted from the feed's composer appears first in the feed, above older tiles. */
    @Test
    public void postedTileAppearsFirstInFeed() {
        FeedActivity feed = feedWithPost("First run of the week");
        post(feed, "Second run of the week");
        assertTrue(row(feed.findViewById(R.id.rvFeed), 1, "First run of the week"));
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

    /** Opens the "…" sheet of the newest tile and picks an option. */
    static void option(FeedActivity feed, int id) {
        row0(feed).itemView.findViewById(R.id.tvOptionMenu).performClick();
        ShadowLooper.idleMainLooper();
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** FD-11: a bookmarked tile is listed under More → Bookmark. */
    @Test
    public void bookmarkedTileIsListed() {
        FeedActivity feed = feedWithPost("Stretching routine");
        String tile = newestTile();
        option(feed, R.id.rl_bookmark);
        await(() -> fb("bookmarks/memberAT_THE_RATEfeedDOTexample/" + tile) != null);
        BookmarkedFeedActivity bookmarks = nav("NAV_BOOKMARK", BookmarkedFeedActivity.class);
        await(() -> list(bookmarks.getWindow().getDecorView(), RecyclerView.Adapter.class) != null
                && row(list(bookmarks.getWindow().getDecorView(), RecyclerView.Adapter.class), 0, "Stretching routine"));
    }

    /** FD-06: my tile is edited in the composer, then deleted, and the feed follows both. */
    @Test
    public void editedThenDeletedTile() {
        FeedActivity feed = feedWithPost("Typo in thsi post");
        String tile = newestTile();
        option(feed, R.id.rlEdit);
        CreateTileActivity edit = open(CreateTileActivity.class);
        ((EditText) edit.findViewById(R.id.tvTileComment)).setText("Typo in this post");
        edit.findViewById(R.id.btnSubmit).performClick();
        await(() -> "Typo in this post".equals(fb("tile/" + tile + "/tileData/text")));
        option(feed, R.id.rlDelete);
        await(() -> Boolean.TRUE.equals(fb("tile/" + tile + "/header/deleted")));
        await(() -> !row(feed.findViewById(R.id.rvFeed), 0, "Typo in th"));
    }
}
