package in.mpower.getactive.mapp.android.badges;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import in.mpower.getactive.mapp.android.R;
import in.mpower.getactive.mapp.android.activity.Act;
import stub.backend.User;

/** BD-01: More → Badges lists the org's badges with the user's progress. */
@RunWith(RobolectricTestRunner.class)
public class BadgesTest {

    @Test
    public void badgesScreenListsBadges() {
        User u = Act.user("badges@acme.example", null);
        Act.uploaded(u, "steps").put(Act.today(), new int[]{1200, 60, 900, 12});
        BadgesDisplayActivity badges = Act.navigate("NAV_BADGES", BadgesDisplayActivity.class);
        ViewGroup list = badges.findViewById(R.id.badges_ll);
        assertTrue(Act.waitFor(() -> list.getChildCount() == 2));
        assertEquals("Marathoner", Act.text(list.getChildAt(0), R.id.profile_badge_short_desc));
        assertEquals("First steps", Act.text(list.getChildAt(1), R.id.profile_badge_short_desc));
    }
}
