package in.mpower.getactive.mapp.android.feed;

import android.support.v7.widget.RecyclerView;
import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.exoplayer2.SimpleExoPlayer;

import io.reactivex.disposables.Disposable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import in.mpower.getactive.mapp.android.feed.ui.AllRepliesActivity;
import in.mpower.getactive.mapp.android.feed.ui.CreateTileActivity;
import in.mpower.getactive.mapp.android.feed.ui.ExoPlayerActivity;
import in.mpower.getactive.mapp.android.feed.ui.FeedActivity;
import in.mpower.getactive.mapp.android.feed.ui.TileDetailsActivity;
import in.mpower.getactive.mapp.android.feed.ui.bookmark.BookmarkedFeedActivity;
import in.mpower.getactive.mapp.android.feed.ui.notification.FeedNotificationHandler;
import in.mpower.getactive.mapp.android.feed.ui.single_feed.SingleFeedActivity;
import in.mpower.getactive.mapp.android.feed.ui.UsersDialogActivity;
import in.mpower.getactive.mapp.android.Peer;
import in.mpower.getactive.mapp.android.SignedIn;
import in.mpower.getactive.mapp.android.common.auth.AuthManager;
import stub.backend.Backend;

import static in.mpower.getactive.mapp.android.feed.Screens.*;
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

    /** Opens the feed of a new user and posts a text through the composer; returns the feed once it shows it. */
    static FeedActivity feedWithPost(String text) {
        return feedWithPost(ME, text);
    }

    static FeedActivity feedWithPost(String user, String text) {
        signIn(user);
        FeedActivity feed = nav("NAV_FEED", FeedActivity.class);
        await(() -> shows(feed, "No more posts") || row(feed.findViewById(R.id.rvFeed), 0, ""));
        post(feed, text);
        return feed;
    }

    static void post(FeedActivity feed, String text) {
        SignedIn.tap(feed.findViewById(R.id.rlnewPost));
        CreateTileActivity create = open(CreateTileActivity.class);
        SignedIn.type((EditText) create.findViewById(R.id.tvTileComment), text);
        SignedIn.tap(create.findViewById(R.id.btnSubmit));
        await(() -> row(feed.findViewById(R.id.rvFeed), 0, text));
    }

    /** Posts a photo picked from the gallery with the text, as FD-03 does, and waits until its upload is done. */
    static void postPhoto(FeedActivity feed, String text) throws Exception {
        postMedia(feed, text, "finish.png");
    }

    /** Posts a picture (.png) or a clip (.mp4, whose bytes the app uploads as they are) picked from the gallery with the text, and waits until its upload is done. */
    static void postMedia(FeedActivity feed, String text, String name) throws Exception {
        Gallery.photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(Gallery.photo)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Robolectric.setupContentProvider(Gallery.class, "gallery.test");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SignedIn.tap(feed.findViewById(R.id.rlnewPost));
        CreateTileActivity create = open(CreateTileActivity.class);
        SignedIn.tap(create.findViewById(R.id.tvGallery));
        shadowOf(create).receiveResult(shadowOf(create).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery.test/images/1")));
        await(() -> name.endsWith(".mp4") || new File(Environment.getExternalStorageDirectory(), "Getactive/" + name).exists()); // a picture is copied once shrunk
        SignedIn.type((EditText) create.findViewById(R.id.tvTileComment), text);
        SignedIn.tap(create.findViewById(R.id.btnSubmit));
        await(() -> String.valueOf(fb("tile/" + newestTile() + "/tileData/url")).startsWith("https://www.fileservice.example/"));
    }

    static RecyclerView.ViewHolder row0(FeedActivity feed) {
        return shown(feed.findViewById(R.id.rvFeed), 0);
    }

    /** The newest tile of the signed-in user's feed, by its creation time (the feed's order moves a tile up when someone views it). */
    static String newestTile() {
        Map<String, Object> tiles = (Map<String, Object>) fb("feed/" + AuthManager.getInstance().getCurrentLoggedInUser().replace("@", "AT_THE_RATE").replace(".", "DOT") + "/tiles");
        return tiles.entrySet().stream().max((a, b) -> Long.compare(createdAt(a.getValue()), createdAt(b.getValue()))).get().getKey();
    }

    static long createdAt(Object tile) {
        return ((Number) ((Map<String, Object>) ((Map<String, Object>) tile).get("header")).get("createdAt")).longValue();
    }

    /**
     * FD-01, FD-02: a text posted from the feed's composer appears first in the feed, above older tiles; a buddy's text and
     * photo reach my feed, and the reopened feed lays them out above mine.
     */
    @Test
    public void postedTileAppearsFirstInFeed() throws Exception {
        FeedActivity feed = feedWithPost("First run of the week");
        post(feed, "Second run of the week");
        assertTrue(row(feed.findViewById(R.id.rvFeed), 1, "First run of the week"));
        new Peer("buddy@feed.example", "buddy").invite(ME);
        new Peer(ME, "member").acceptAll();
        postPhoto(feedWithPost("buddy@feed.example", "Hill sprints done"), "Top of the hill");
        signIn(ME);
        RecyclerView again = nav("NAV_FEED", FeedActivity.class).findViewById(R.id.rvFeed);
        await(() -> row(again, 0, "Top of the hill") && row(again, 1, "Hill sprints done") && row(again, 2, "Second run of the week") && row(again, 3, "First run of the week"));
    }

    /** FD-07: a like is stored with the liker and the count opens who reacted; liking again removes it. */
    @Test
    public void reactionToggledTwiceIsRemoved() {
        FeedActivity feed = feedWithPost("Sunrise walk");
        String tile = newestTile();
        SignedIn.tap(row0(feed).itemView.findViewById(R.id.tvLike));
        await(() -> fb("tile/" + tile + "/social/reactions/userReactionMap/memberAT_THE_RATEfeedDOTexample") != null);
        await(() -> row0(feed).itemView.findViewById(R.id.tvReactionCount).isShown());
        SignedIn.tap(row0(feed).itemView.findViewById(R.id.tvReactionCount));
        open(UsersDialogActivity.class);
        SignedIn.tap(row0(feed).itemView.findViewById(R.id.tvLike));
        await(() -> fb("tile/" + tile + "/social/reactions/userReactionMap/memberAT_THE_RATEfeedDOTexample") == null);
    }

    /** Sends a comment from the newest tile's row and returns the tile id once the comment is stored under it. */
    static String comment(FeedActivity feed, String text) {
        String tile = newestTile();
        RecyclerView.ViewHolder row = row0(feed);
        SignedIn.tap(row.itemView.findViewById(R.id.etComment));
        SignedIn.type((EditText) row.itemView.findViewById(R.id.etComment), text);
        SignedIn.tap(row.itemView.findViewById(R.id.btnSend));
        await(() -> String.valueOf(fb("feed/" + tile + "/tiles")).contains(text));
        return tile;
    }

    /** FD-08, FD-09: a comment is shown on the tile's details; a reply to it is stored under it and listed on "Replies". */
    @Test
    public void commentAndReplyThreads() {
        FeedActivity feed = feedWithPost("Who joins on Sunday?");
        String tile = comment(feed, "Count me in");
        SignedIn.tap(row0(feed).itemView.findViewById(R.id.llComment));
        TileDetailsActivity details = open(TileDetailsActivity.class);
        RecyclerView comments = details.findViewById(R.id.rvComment);
        await(() -> row(comments, 0, "Count me in"));
        String commentId = ((Map<String, Object>) fb("feed/" + tile + "/tiles")).keySet().iterator().next();
        SignedIn.tap(shown(comments, 0).itemView.findViewById(R.id.tvReply));
        SignedIn.type((EditText) outsideLists(details.getWindow().getDecorView(), R.id.etComment), "Me too");
        SignedIn.tap(outsideLists(details.getWindow().getDecorView(), R.id.btnSend));
        await(() -> String.valueOf(fb("feed/" + commentId + "/tiles")).contains("Me too"));
        await(() -> { android.view.View replies = shown(comments, 0).itemView.findViewById(R.id.tvViewReply);
            if (replies.isShown()) SignedIn.tap(replies);
            return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null; });
        AllRepliesActivity replies = open(AllRepliesActivity.class);
        await(() -> row(replies.findViewById(R.id.rvReplies), 0, "Me too"));
    }

    /** FD-09: "Send" tapped twice on an empty reply posts nothing; the field only warns. */
    @Test
    public void emptyReplyIsNotSent() {
        FeedActivity feed = feedWithPost("Hill repeats tonight?");
        String tile = comment(feed, "Six of them");
        SignedIn.tap(row0(feed).itemView.findViewById(R.id.llComment));
        TileDetailsActivity details = open(TileDetailsActivity.class);
        RecyclerView comments = details.findViewById(R.id.rvComment);
        await(() -> row(comments, 0, "Six of them"));
        String commentId = ((Map<String, Object>) fb("feed/" + tile + "/tiles")).keySet().iterator().next();
        SignedIn.tap(shown(comments, 0).itemView.findViewById(R.id.tvReply));
        SignedIn.type((EditText) outsideLists(details.getWindow().getDecorView(), R.id.etComment), "Make it eight");
        SignedIn.tap(outsideLists(details.getWindow().getDecorView(), R.id.btnSend));
        await(() -> { android.view.View replies = shown(comments, 0).itemView.findViewById(R.id.tvViewReply);
            if (replies.isShown()) SignedIn.tap(replies);
            return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null; });
        AllRepliesActivity replies = open(AllRepliesActivity.class);
        await(() -> row(replies.findViewById(R.id.rvReplies), 0, "Make it eight"));
        SignedIn.tap(replies.findViewById(R.id.btnSend));
        SignedIn.tap(replies.findViewById(R.id.btnSend));
        ShadowLooper.idleMainLooper();
        assertEquals(1, ((Map<String, Object>) fb("feed/" + commentId + "/tiles")).size());
    }

    /** FD-08, FD-09: once a reply is sent from the tile's details, the next text sent there is a comment on the tile, not another reply. */
    @Test
    public void commentAfterReplyGoesToTheTile() {
        FeedActivity feed = feedWithPost("Track session at seven");
        String tile = comment(feed, "On my way");
        SignedIn.tap(row0(feed).itemView.findViewById(R.id.llComment));
        TileDetailsActivity details = open(TileDetailsActivity.class);
        RecyclerView comments = details.findViewById(R.id.rvComment);
        await(() -> row(comments, 0, "On my way"));
        String commentId = ((Map<String, Object>) fb("feed/" + tile + "/tiles")).keySet().iterator().next();
        SignedIn.tap(shown(comments, 0).itemView.findViewById(R.id.tvReply));
        SignedIn.type((EditText) outsideLists(details.getWindow().getDecorView(), R.id.etComment), "Save me a lane");
        SignedIn.tap(outsideLists(details.getWindow().getDecorView(), R.id.btnSend));
        await(() -> String.valueOf(fb("feed/" + commentId + "/tiles")).contains("Save me a lane"));
        SignedIn.type((EditText) outsideLists(details.getWindow().getDecorView(), R.id.etComment), "Bring water, everyone");
        SignedIn.tap(outsideLists(details.getWindow().getDecorView(), R.id.btnSend));
        await(() -> ((Map<String, Object>) fb("feed/" + tile + "/tiles")).size() == 2 || String.valueOf(fb("feed/" + commentId + "/tiles")).contains("Bring water"));
        assertTrue(row(comments, 1, "Bring water, everyone"));
    }

    /** FD-13: a reply named by a notification stays shown under its comment, the second on the tile, while that comment is liked. */
    @Test
    public void replyOpenedFromNotificationIsShown() {
        FeedActivity feed = feedWithPost("Intervals on Thursday");
        String tile = comment(feed, "Warm-up first");
        comment(feed, "Then the fast part");
        SignedIn.tap(row0(feed).itemView.findViewById(R.id.llComment));
        TileDetailsActivity details = open(TileDetailsActivity.class);
        RecyclerView rows = details.findViewById(R.id.rvComment);
        await(() -> row(rows, 1, "Then the fast part"));
        String commentId = ((Map<String, Object>) fb("feed/" + tile + "/tiles")).entrySet().stream()
                .filter(e -> String.valueOf(e.getValue()).contains("Then the fast part")).findFirst().get().getKey();
        SignedIn.tap(shown(rows, 1).itemView.findViewById(R.id.tvReply));
        SignedIn.type((EditText) outsideLists(details.getWindow().getDecorView(), R.id.etComment), "Six by four hundred");
        SignedIn.tap(outsideLists(details.getWindow().getDecorView(), R.id.btnSend));
        await(() -> String.valueOf(fb("feed/" + commentId + "/tiles")).contains("Six by four hundred"));
        String replyId = ((Map<String, Object>) fb("feed/" + commentId + "/tiles")).keySet().iterator().next();
        Map<String, Object> data = new HashMap<>();
        data.put("tileId", tile);
        data.put("commentId", commentId);
        data.put("replyId", replyId);
        Map<String, Object> push = new HashMap<>();
        push.put("title", "New reply");
        push.put("shortmsg", "Someone replied to a comment");
        push.put("data", data);
        FeedNotificationHandler.handleFeedNotification(push, RuntimeEnvironment.getApplication());
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Intent tap = shadowOf(nm).getAllNotifications().stream().filter(n -> n.contentIntent != null).map(n -> shadowOf(n.contentIntent).getSavedIntent())
                .filter(i -> replyId.equals(i.getStringExtra("extra_reply_id"))).findFirst().get();
        SingleFeedActivity single = Robolectric.buildActivity(SingleFeedActivity.class, tap).setup().get();
        RecyclerView comments = single.findViewById(R.id.comments_rv);
        await(() -> row(comments, 1, "Then the fast part") && single.findViewById(R.id.tvReplyDescription) != null);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the rows settle
        SignedIn.tap(shown(comments, 1).itemView.findViewById(R.id.tvLiked)); // the liked comment is bound again, in a row recycled from the other comment
        ShadowLooper main = shadowOf(android.os.Looper.getMainLooper());
        for (int step = 1; step <= 200; step++) { // frame by frame, as the like and the server's writes come in
            if (main.isIdle()) main.idleFor(1, TimeUnit.MILLISECONDS); else main.runOneTask();
            RecyclerView.ViewHolder row = comments.findViewHolderForAdapterPosition(1);
            assertTrue("the reply is hidden at step " + step, row != null && row.itemView.findViewById(R.id.tvReplyDescription) != null
                    && row.itemView.findViewById(R.id.tvReplyDescription).isShown());
        }
    }

    /** FD-13: a tile opened from a notification shows the tile and its comments. */
    @Test
    public void tileOpenedFromNotification() {
        FeedActivity feed = feedWithPost("Relay team wanted");
        String tile = comment(feed, "I can run the last leg");
        Map<String, Object> push = new HashMap<>();
        push.put("title", "New comment");
        push.put("shortmsg", "Someone commented on your post");
        push.put("data", new HashMap<>(Collections.singletonMap("tileId", tile)));
        FeedNotificationHandler.handleFeedNotification(push, RuntimeEnvironment.getApplication());
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Intent tap = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
        SingleFeedActivity single = Robolectric.buildActivity(SingleFeedActivity.class, tap).setup().get();
        await(() -> ((TextView) single.findViewById(R.id.feed_content_tv)).getText().toString().contains("Relay team wanted")
                && row(single.findViewById(R.id.comments_rv), 0, "I can run the last leg"));
    }

    /** FD-13: a photo tile opened from a notification shows its photo. */
    @Test
    public void photoTileOpenedFromNotificationShowsPhoto() throws Exception {
        postPhoto(feedWithPost("Before the summit"), "Summit photo");
        Map<String, Object> push = new HashMap<>();
        push.put("title", "New reaction");
        push.put("shortmsg", "Someone liked your post");
        push.put("data", new HashMap<>(Collections.singletonMap("tileId", newestTile())));
        FeedNotificationHandler.handleFeedNotification(push, RuntimeEnvironment.getApplication());
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Intent tap = shadowOf(nm).getAllNotifications().stream().filter(n -> n.contentIntent != null).map(n -> shadowOf(n.contentIntent).getSavedIntent())
                .filter(i -> i.getComponent() != null && SingleFeedActivity.class.getName().equals(i.getComponent().getClassName())).findFirst().get();
        SingleFeedActivity single = Robolectric.buildActivity(SingleFeedActivity.class, tap).setup().get();
        await(() -> shows(single, "Summit photo") && single.findViewById(R.id.image_tile_iv) != null);
        SignedIn.reachable(single.findViewById(R.id.image_tile_iv));
    }

    /** Opens the "…" sheet of the newest tile and picks an option. */
    static void option(FeedActivity feed, int id) {
        option(feed, 0, id);
    }

    /** Opens the "…" sheet of the tile in row n and picks an option. */
    static void option(FeedActivity feed, int n, int id) {
        SignedIn.tap(shown(feed.findViewById(R.id.rvFeed), n).itemView.findViewById(R.id.tvOptionMenu));
        ShadowLooper.idleMainLooper();
        SignedIn.tap(ShadowDialog.getLatestDialog().findViewById(id));
        ShadowLooper.idleMainLooper();
    }

    /** FD-01: pulled to refresh, the feed disposes its old tile subscription, and a post made afterwards still shows. */
    @Test
    public void pullToRefreshDisposesOldSubscriptions() {
        FeedActivity feed = feedWithPost("Before the refresh");
        Disposable old = ((Map<String, Disposable>) ReflectionHelpers.getField(feed, "listenedFeeds")).values().iterator().next();
        feed.onRefresh(); // what the layout calls when pulled down
        await(() -> row(feed.findViewById(R.id.rvFeed), 0, "Before the refresh"));
        post(feed, "After the refresh");
        assertTrue(old.isDisposed());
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
        SignedIn.type((EditText) edit.findViewById(R.id.tvTileComment), "Typo in this post");
        SignedIn.tap(edit.findViewById(R.id.btnSubmit));
        await(() -> "Typo in this post".equals(fb("tile/" + tile + "/tileData/text")));
        option(feed, R.id.rlDelete);
        await(() -> Boolean.TRUE.equals(fb("tile/" + tile + "/header/deleted")));
        await(() -> !row(feed.findViewById(R.id.rvFeed), 0, "Typo in th"));
    }

    /**
     * FD-01, FD-06: a feed longer than two pages, with an older post edited after a newer one was posted (the edit moves
     * it up the feed's order), reaches its oldest post by scrolling; scrolled down to the end, the toolbar slides away and a
     * finger reaches that post's comment box.
     */
    @Test
    public void feedWithEditedOlderPostPagesToOldest() {
        FeedActivity feed = feedWithPost("pager@feed.example", "Oldest lap");
        for (String text : new String[]{"Lap b", "Lap c", "Lap d", "Lap e", "Lap f"}) post(feed, text);
        String tile = newestTile();
        post(feed, "Lap g");
        option(feed, 1, R.id.rlEdit);
        CreateTileActivity edit = open(CreateTileActivity.class);
        SignedIn.type((EditText) edit.findViewById(R.id.tvTileComment), "Lap f, edited");
        SignedIn.tap(edit.findViewById(R.id.btnSubmit));
        await(() -> "Lap f, edited".equals(fb("tile/" + tile + "/tileData/text")));
        for (String text : new String[]{"Lap h", "Lap i", "Lap j", "Lap k"}) post(feed, text);
        RecyclerView again = nav("NAV_FEED", FeedActivity.class).findViewById(R.id.rvFeed);
        await(() -> again.getAdapter() != null && row(again, again.getAdapter().getItemCount() - 1, "Oldest lap"));
        int last = again.getAdapter().getItemCount() - 1;
        again.scrollToPosition(0); // from the top down to the end, as a finger scrolls it: the toolbar slides away
        ShadowLooper.idleMainLooper();
        again.smoothScrollToPosition(last);
        await(() -> {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); // the scroll and the toolbar's slide
            return again.getScrollState() == RecyclerView.SCROLL_STATE_IDLE;
        });
        android.view.View box = SignedIn.reachable(again.findViewHolderForAdapterPosition(last).itemView.findViewById(R.id.etComment));
        assertTrue("a finger at the oldest post's comment box lands on something over it", SignedIn.landsIn(box, box));
    }

    /** Shares the newest tile again from its row, with the text. */
    static void share(FeedActivity feed, String text) {
        SignedIn.tap(row0(feed).itemView.findViewById(R.id.tvShare));
        press(DialogInterface.BUTTON_POSITIVE);
        CreateTileActivity share = open(CreateTileActivity.class);
        SignedIn.type((EditText) share.findViewById(R.id.tvTileComment), text);
        SignedIn.tap(share.findViewById(R.id.btnSubmit));
    }

    /**
     * FD-10: a tile shared again from its row is posted anew at the top of my feed; so are a photo and a clip shared from
     * the reopened feed, and my buddy's home feed lays out all three shares.
     */
    @Test
    public void sharedTileIsPostedAgain() throws Exception {
        FeedActivity feed = feedWithPost("Route map for Saturday");
        String original = newestTile();
        new Peer("pal@feed.example", "pal").invite(ME);
        new Peer(ME, "member").acceptAll();
        share(feed, "Worth a look");
        await(() -> !newestTile().equals(original) && row(feed.findViewById(R.id.rvFeed), 0, "Worth a look"));
        postPhoto(feed, "Finish line");
        FeedActivity again = nav("NAV_FEED", FeedActivity.class);
        await(() -> row(again.findViewById(R.id.rvFeed), 0, "Finish line"));
        share(again, "Look at my finish");
        await(() -> row(again.findViewById(R.id.rvFeed), 0, "Look at my finish"));
        postMedia(again, "Finish clip", "clip.mp4");
        FeedActivity third = nav("NAV_FEED", FeedActivity.class);
        await(() -> row(third.findViewById(R.id.rvFeed), 0, "Finish clip"));
        share(third, "Watch my finish");
        await(() -> row(third.findViewById(R.id.rvFeed), 0, "Watch my finish"));
        signIn("pal@feed.example");
        RecyclerView home = nav("NAV_FEED", FeedActivity.class).findViewById(R.id.rvFeed);
        await(() -> row(home, 0, "Watch my finish") && row(home, 2, "Look at my finish") && row(home, 4, "Worth a look"));
    }

    /** FD-04: a text with a link shared in from another app fills the composer and is posted; a page that cannot be read leaves a text tile. */
    @Test
    public void sharedLinkIsPosted() {
        FeedActivity feed = feedWithPost("Before the link");
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Lake loop https://www.fitapp.example/routes/lake")
                .setClass(RuntimeEnvironment.getApplication(), CreateTileActivity.class);
        CreateTileActivity create = Robolectric.buildActivity(CreateTileActivity.class, send).setup().get();
        await(() -> create.findViewById(R.id.progressBar).getVisibility() != android.view.View.VISIBLE);
        SignedIn.tap(create.findViewById(R.id.btnSubmit));
        await(() -> row(feed.findViewById(R.id.rvFeed), 0, "Lake loop"));
    }

    /** Stands in for the device gallery: one picture or clip, with the columns the app asks for. */
    public static class Gallery extends ContentProvider {
        static File photo;
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] columns, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(columns);
            c.addRow(new Object[]{columns[0].equals(OpenableColumns.DISPLAY_NAME) ? photo.getName() : photo.getPath()});
            return c;
        }
        @Override public String getType(Uri uri) { return photo.getName().endsWith(".mp4") ? "video/mp4" : photo.getName().endsWith(".png") ? "image/png" : null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** FD-03: a photo picked from the gallery is copied to the app's folder, posted, uploaded, and the tile then points at the upload, which serves it; so is a camera picture. */
    @Test
    public void galleryPhotoIsUploadedAndServed() throws Exception {
        FeedActivity feed = feedWithPost("Before the photo");
        postPhoto(feed, "Finish line"); // copied to the app's folder, which the upload reads
        String tile = newestTile();
        HttpURLConnection get = (HttpURLConnection) new URL((String) fb("tile/" + tile + "/tileData/url")).openConnection();
        assertTrue(get.getResponseCode() == 200 && get.getInputStream().read(new byte[8]) == 8);
        SignedIn.tap(feed.findViewById(R.id.rlnewPost)); // the composer's Camera entry takes a picture, which is posted and uploaded
        CreateTileActivity camera = open(CreateTileActivity.class);
        SignedIn.tap(camera.findViewById(R.id.tvCamera));
        await(() -> new File(Environment.getExternalStorageDirectory(), "Getactive").list().length == 2);
        SignedIn.tap(camera.findViewById(R.id.btnSubmit));
        await(() -> !newestTile().equals(tile) && String.valueOf(fb("tile/" + newestTile() + "/tileData/url")).startsWith("https://www.fileservice.example/"));
    }

    /** FD-12: a tile's video URL opens the player screen, its toolbar (with the up button) at the top, above the player. */
    @Test
    public void videoOpensInPlayer() {
        signIn(ME);
        ExoPlayerActivity video = Robolectric.buildActivity(ExoPlayerActivity.class, new Intent(RuntimeEnvironment.getApplication(), ExoPlayerActivity.class)
                .putExtra("VideoURL", "https://www.fileservice.example/api/doc/file/clip").putExtra("isCreateTile", false)).setup().get();
        assertTrue(!video.isFinishing() && video.findViewById(R.id.player_view) != null);
        android.view.View bar = SignedIn.reachable(video.findViewById(R.id.toolbar));
        int[] top = new int[2], at = new int[2], player = new int[2];
        video.findViewById(android.R.id.content).getLocationInWindow(top);
        bar.getLocationInWindow(at);
        video.findViewById(R.id.player_view).getLocationInWindow(player);
        assertTrue("the toolbar lies at " + at[1] + " px, the screen's top at " + top[1] + ", the player at " + player[1],
                at[1] == top[1] && at[1] + bar.getHeight() <= player[1]);
    }

    /** FD-12: the clip goes on from where it was when the phone is turned. */
    @Test
    public void videoKeepsItsPlaceWhenTurned() {
        signIn(ME);
        ActivityController<ExoPlayerActivity> video = Robolectric.buildActivity(ExoPlayerActivity.class, new Intent(RuntimeEnvironment.getApplication(), ExoPlayerActivity.class)
                .putExtra("VideoURL", "https://www.fileservice.example/api/doc/file/clip").putExtra("isCreateTile", false)).setup();
        ((SimpleExoPlayer) ReflectionHelpers.getField(video.get(), "player")).seekTo(5000); // five seconds played
        video.recreate();
        assertEquals(5000, ((SimpleExoPlayer) ReflectionHelpers.getField(video.get(), "player")).getCurrentPosition());
    }

    /** FD-03: a file the gallery gives no type for leaves the composer open, and its text is still posted. */
    @Test
    public void untypedGalleryPickKeepsComposer() throws Exception {
        FeedActivity feed = feedWithPost("Before the pick");
        Gallery.photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "route");
        try (FileOutputStream out = new FileOutputStream(Gallery.photo)) {
            out.write(new byte[64]);
        }
        Robolectric.setupContentProvider(Gallery.class, "gallery.test");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SignedIn.tap(feed.findViewById(R.id.rlnewPost));
        CreateTileActivity create = open(CreateTileActivity.class);
        SignedIn.tap(create.findViewById(R.id.tvGallery));
        shadowOf(create).receiveResult(shadowOf(create).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery.test/files/1")));
        assertTrue(!create.isFinishing());
        SignedIn.type((EditText) create.findViewById(R.id.tvTileComment), "Route for Sunday");
        SignedIn.tap(create.findViewById(R.id.btnSubmit));
        await(() -> row(feed.findViewById(R.id.rvFeed), 0, "Route for Sunday"));
    }
}
