package in.mpower.getactive.mapp.android.rewards.stamp_details;

import static in.mpower.getactive.mapp.android.activity.Act.text;
import static in.mpower.getactive.mapp.android.activity.Act.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import in.mpower.getactive.mapp.android.activity.Act;
import in.mpower.getactive.mapp.android.activity.DataActivity;
import in.mpower.getactive.mapp.android.rewards.R;
import in.mpower.getactive.mapp.android.rewards.StampsActivity;
import stub.backend.User;

/** RW-01, RW-02, RW-03: the stamps card and list, one stamp challenge's progress, claiming a tile for a completed day. */
@RunWith(RobolectricTestRunner.class)
public class StampsTest {

    @Test
    public void stampCardOpensListAndChallenge() {
        User u = Act.user("stamp-list@acme.example", null);
        Act.uploaded(u, "steps").put(Act.today(), new int[]{3500, 150, 2500, 35});
        DataActivity data = Act.dashboard();
        assertTrue(waitFor(() -> "1".equals(text(data, R.id.stamps_in_progress_count_tv))));
        Act.tapCardOf(Act.find(data.getWindow().getDecorView(), R.id.stamps_in_progress_count_tv));
        StampsActivity stamps = Act.started(StampsActivity.class);
        RecyclerView list = stamps.findViewById(R.id.stamps_rv);
        assertTrue(waitFor(() -> list.getChildCount() == 1));
        list.getChildAt(0).performClick();
        assertTrue(waitFor(() -> "1500 steps".equals(text(stamps, R.id.pending_value_tv))));
        assertEquals("5000 steps", text(stamps, R.id.target_tv));
    }

    /** A tile's long press (past the device's RenderScript blur of the stamp image) claims it, once a day, for a completed day. */
    @Test
    public void completedDayUnlocksOneTile() {
        User u = Act.user("stamp-claim@acme.example", null);
        Act.uploaded(u, "steps").put(Act.today(), new int[]{6200, 250, 4400, 60});
        StampDetailsViewModel model = new StampDetailsViewModel();
        model.loadChallengeData("STAMP5K");
        assertTrue(waitFor(() -> model.getStampDetailsLiveData().getValue() != null
                && "5000 steps".equals(model.getStampDetailsLiveData().getValue().getChallengeTarget())));
        model.handleGridUnlocking(2);
        assertTrue(waitFor(() -> Boolean.TRUE.equals(model.getRewardSuccessfullyClaimedLiveData().getValue())));
        assertEquals(2, ((Map<?, ?>) ((Map<?, ?>) u.ext.get("stampClaims")).get("STAMP5K")).keySet().iterator().next());
        assertEquals(25, u.totalPoints());
        model.handleGridUnlocking(3);
        assertTrue(waitFor(() -> Boolean.TRUE.equals(model.getRewardClaimFailedLiveData().getValue())));
        assertEquals(25, u.totalPoints());
    }
}
