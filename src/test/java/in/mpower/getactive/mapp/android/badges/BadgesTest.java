package in.mpower.getactive.mapp.android.badges;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import in.mpower.getactive.mapp.android.R;
import in.mpower.getactive.mapp.android.activity.Act;
import stub.backend.User;

/** BD-01: More → Badges lists the badges the user has earned. */
@RunWith(RobolectricTestRunner.class)
public class BadgesTest {

    @Test
    public void badgesScreenListsBadges() {
        User u = Act.user("badges@acme.example", null);
        Act.upload(u, Act.today(), 1200);
        BadgesDisplayActivity badges = Act.navigate("NAV_BADGES", BadgesDisplayActivity.class);
        ViewGroup list = badges.findViewById(R.id.badges_ll);
        // Only the earned badge, dated the day its steps were reached; Marathoner (60,000 steps) isn't earned yet.
        assertTrue(Act.waitFor(() -> list.getChildCount() == 1 && list.getChildAt(0).findViewById(R.id.profile_badge_short_desc) != null));
        assertEquals("First steps", Act.text(list.getChildAt(0), R.id.profile_badge_short_desc));
        assertEquals(new SimpleDateFormat("dd MMM, yyyy").format(new Date(Act.today())), Act.text(list.getChildAt(0), R.id.profile_badge_completion_date));
    }

    /** A user who has earned no badge yet is told so. */
    @Test
    public void noBadgeYetIsShown() {
        Act.user("nobadges@acme.example", null);
        BadgesDisplayActivity badges = Act.navigate("NAV_BADGES", BadgesDisplayActivity.class);
        ViewGroup list = badges.findViewById(R.id.badges_ll);
        assertTrue(Act.waitFor(() -> list.getChildCount() == 1 && list.getChildAt(0) instanceof TextView));
        assertEquals(badges.getString(R.string.no_badge), ((TextView) list.getChildAt(0)).getText().toString());
    }
}
