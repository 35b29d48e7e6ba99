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

import java.util.function.BooleanSupplier;

import in.mpower.getactive.mapp.android.SignedIn;
import in.mpower.getactive.mapp.android.common.utils.communication.CommunicationHandler;
import in.mpower.getactive.mapp.android.feed.ui.CreateTileActivity;
import in.mpower.getactive.mapp.android.feed.ui.FeedActivity;
import stub.backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** FD-01..FD-13: the feed as a user reaches it from the bottom menu. */
@RunWith(RobolectricTestRunner.class)
public class FeedTest {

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

    /** FD-01, FD-02: a text posted from the feed's composer appears first in the feed. */
    @Test
    public void postedTileAppearsFirstInFeed() {
        SignedIn.user("poster@feed.example", "Poster");
        FeedActivity feed = nav("NAV_FEED", FeedActivity.class);
        await(() -> shows(feed, "No more posts"));
        feed.findViewById(R.id.rlnewPost).performClick();
        CreateTileActivity create = open(CreateTileActivity.class);
        ((EditText) create.findViewById(R.id.tvTileComment)).setText("First run of the week");
        create.findViewById(R.id.btnSubmit).performClick();
        assertTrue(create.isFinishing());
        RecyclerView list = feed.findViewById(R.id.rvFeed);
        await(() -> row(list, 0, "First run of the week"));
    }
}
