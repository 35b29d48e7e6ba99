package in.mpower.getactive.mapp.android.feed;

import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import in.mpower.getactive.mapp.android.feed.ui.tribes.TribesActivity;
import in.mpower.getactive.mapp.android.feed.ui.tribes.adapter.TribeAdapter;
import in.mpower.getactive.mapp.android.feed.ui.tribes.adapter.TribeFindAdapter;
import stub.backend.Backend;
import stub.backend.FeedRoutes;

import static in.mpower.getactive.mapp.android.feed.Screens.*;
import static org.junit.Assert.assertEquals;

/** TR-01..TR-07: tribes from More → Tribe, and their admin screens. */
@RunWith(RobolectricTestRunner.class)
public class TribeTest {

    @Before
    public void setUp() {
        Backend.start();
    }

    /** The row of the list showing the tribe's name. */
    static RecyclerView.ViewHolder rowOf(RecyclerView list, String name) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) if (find(holder(list, i).itemView, name)) return holder(list, i);
        return null;
    }

    /** TR-01, TR-02: an open tribe found under "Find More" is joined after the confirmation, and then listed as mine. */
    @Test
    public void joinedTribeIsListedAsMine() {
        signIn("runner@tribe.example");
        TribesActivity tribes = nav("NAV_TRIBE", TribesActivity.class);
        await(() -> list(tribes.getWindow().getDecorView(), TribeFindAdapter.class) != null
                && rowOf(list(tribes.getWindow().getDecorView(), TribeFindAdapter.class), "Runners") != null);
        rowOf(list(tribes.getWindow().getDecorView(), TribeFindAdapter.class), "Runners").itemView.findViewById(R.id.tvTJoin).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        await(() -> "JOINED".equals(FeedRoutes.members("runners").get("runner@tribe.example")));
        await(() -> rowOf(list(tribes.getWindow().getDecorView(), TribeAdapter.class), "Runners") != null);
    }
}
