/*
 * Drives the personal trek flow under Robolectric against the stub backend: each test signs in,
 * joins a trek through the Challenges tab's personal tile, then abandons it. The screen the tile
 * opens depends on the trek state: join expects the route picker and abandon expects the active
 * trek's screen, so a join must come before each abandon. Steps uploaded between these calls move
 * the trek's covered distance, and the tests then read the backend's trek record to check its
 * status.
 */
package in.mpower.getactive.mapp.android.events;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import in.mpower.getactive.mapp.android.SignedIn;
import in.mpower.getactive.mapp.android.activity.Act;
import in.mpower.getactive.mapp.android.common.utils.UnitSystemUtils;
import in.mpower.getactive.mapp.android.events.treks.CreateNewTrekActivity;
import in.mpower.getactive.mapp.android.events.treks.PersonalTrekActivity;
import stub.backend.User;

import static in.mpower.getactive.mapp.android.events.TreksActivityTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** EV-02 and EV-03: join a personal trek on a route, then abandon it; a trek already completed answers 654. */
@RunWith(RobolectricTestRunner.class)
public class PersonalTrekTest {
    private User user;

    @Before
    public void signIn() {
        user = TreksActivityTest.signIn(TreksActivityTest.USER);
    }

    /** EV-03: the trek screen shows the distance walked since the join (3/4 m a step), not what was walked before it. */
    @Test
    public void joinThenAbandonATrek() {
        // 2000 steps, 1500 m at 3/4 m a step, are already on the server when the trek is joined.
        Act.upload(user, Act.today(), 2000);
        JsonObject trek = join();
        // The first value is sent again unchanged and a second value of 4000 is added, so only
        // 4000 steps are new: 4000 × 3/4 = 3000 m, which both the screen and the record must show.
        Act.upload(user, Act.today(), 2000, 4000);
        abandon(a -> assertEquals(UnitSystemUtils.distanceToString(3000.0) + " " + UnitSystemUtils.getDistanceUnit() + " covered",
                ((TextView) a.findViewById(R.id.trek_distance_covered)).getText().toString()));
        assertEquals(3000, trek.get("covered").getAsInt());
        assertEquals("abandoned", trek.get("status").getAsString());
    }

    /** EV-03: a completed trek can't be abandoned; once a new one is joined, its card shows the days it took (finished today: 0). */
    @Test
    public void abandoningACompletedTrekSaysItIsComplete() {
        JsonObject trek = join();
        // the user's synced steps cover the whole route while the trek screen is open
        int[] day = new int[96];
        // 96 entries of 1000 steps make 96 000 steps, 72 000 m at 3/4 m a step; they are uploaded
        // while the screen is open, so the trek completes before the abandon is confirmed.
        Arrays.fill(day, 1000);
        abandon(a -> Act.upload(user, Act.today(), day));
        assertEquals("completed", trek.get("status").getAsString());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.trek_personal_abandon_already_complete), ShadowToast.getTextOfLatestToast());
        // The completed trek is no longer active, so the tile leads to the route picker again and
        // a fresh trek can be joined.
        join();
        PersonalTrekActivity a = Robolectric.buildActivity(PersonalTrekActivity.class, personalTrekTile()).setup().get();
        String card = ((TextView) a.findViewById(R.id.trek_summary)).getText().toString();
        assertTrue(card, card.contains(" in 0 days "));
    }

    /**
     * Joins the first route offered and returns the user's newest trek on the stub backend,
     * checked to be active. Callers read it again later and expect its status and covered distance
     * to have changed.
     */
    private JsonObject join() {
        Intent next = personalTrekTile();
        assertEquals(CreateNewTrekActivity.class.getName(), next.getComponent().getClassName());
        CreateNewTrekActivity create = Robolectric.buildActivity(CreateNewTrekActivity.class, next).setup().get();
        ViewGroup routes = create.findViewById(R.id.trek_personal_trek_create_root);
        SignedIn.tap(routes.getChildAt(0).findViewById(R.id.details_container));
        await(() -> shadowOf(create).peekNextStartedActivity() != null);
        assertEquals(TreksActivity.class.getName(), shadowOf(create).getNextStartedActivity().getComponent().getClassName());
        List<JsonObject> treks = stub.backend.EventsRoutes.treksOf(user);
        JsonObject trek = treks.get(treks.size() - 1);
        assertEquals("active", trek.get("status").getAsString());
        return trek;
    }

    /**
     * Runs whileOpen on the trek screen before anything is tapped, then taps abandon and confirms
     * the dialog. It returns once the screen has started the Challenges tab again, which is
     * expected both when the abandon goes through and when the trek is already complete.
     */
    private void abandon(Consumer<PersonalTrekActivity> whileOpen) {
        Intent next = personalTrekTile();
        assertEquals(PersonalTrekActivity.class.getName(), next.getComponent().getClassName());
        PersonalTrekActivity a = Robolectric.buildActivity(PersonalTrekActivity.class, next).setup().get();
        whileOpen.accept(a);
        SignedIn.tap(a.findViewById(R.id.trek_personal_abandon));
        SignedIn.tap(((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        await(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(TreksActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    /** Opens the Challenges tab and taps the personal trek tile; returns the screen it starts. */
    private static Intent personalTrekTile() {
        TreksActivity tab = Robolectric.buildActivity(TreksActivity.class).setup().get();
        ViewGroup tiles = tab.findViewById(R.id.treks_container);
        // The tiles appear only after loading, so wait until the progress bar is gone and the
        // personal tile exists.
        await(() -> tab.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE && tile(tiles) != null);
        SignedIn.tap(tile(tiles));
        return shadowOf(tab).getNextStartedActivity();
    }

    /**
     * Searches depth-first from v, checking v itself first, for the view tagged as a personal trek
     * menu item (type compared ignoring case); returns the first match, or null if there is none.
     */
    private static View tile(View v) {
        if (v.getTag() instanceof TrekMenuData && "personal".equalsIgnoreCase(((TrekMenuData) v.getTag()).trekType)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View t = tile(((ViewGroup) v).getChildAt(i));
                if (t != null) return t;
            }
        return null;
    }
}
