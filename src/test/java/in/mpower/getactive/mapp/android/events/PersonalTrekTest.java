package in.mpower.getactive.mapp.android.events;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import in.mpower.getactive.mapp.android.events.treks.CreateNewTrekActivity;
import in.mpower.getactive.mapp.android.events.treks.PersonalTrekActivity;
import stub.backend.User;

import static in.mpower.getactive.mapp.android.events.TreksActivityTest.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** EV-02 and EV-03: join a personal trek on a route, then abandon it; a trek already completed answers 654. */
@RunWith(RobolectricTestRunner.class)
public class PersonalTrekTest {
    private User user;

    @Before
    public void signIn() {
        user = TreksActivityTest.signIn(TreksActivityTest.USER);
    }

    @Test
    public void joinThenAbandonATrek() {
        JsonObject trek = join();
        abandon(() -> { });
        assertEquals("abandoned", trek.get("status").getAsString());
    }

    @Test
    public void abandoningACompletedTrekSaysItIsComplete() {
        JsonObject trek = join();
        // the user's synced steps cover the whole route while the trek screen is open
        abandon(() -> trek.addProperty("covered", 1000000));
        assertEquals("completed", trek.get("status").getAsString());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.trek_personal_abandon_already_complete), ShadowToast.getTextOfLatestToast());
    }

    private JsonObject join() {
        Intent next = personalTrekTile();
        assertEquals(CreateNewTrekActivity.class.getName(), next.getComponent().getClassName());
        CreateNewTrekActivity create = Robolectric.buildActivity(CreateNewTrekActivity.class, next).setup().get();
        ViewGroup routes = create.findViewById(R.id.trek_personal_trek_create_root);
        routes.getChildAt(0).findViewById(R.id.details_container).performClick();
        await(() -> shadowOf(create).peekNextStartedActivity() != null);
        assertEquals(TreksActivity.class.getName(), shadowOf(create).getNextStartedActivity().getComponent().getClassName());
        List<JsonObject> treks = stub.backend.EventsRoutes.treksOf(user);
        JsonObject trek = treks.get(treks.size() - 1);
        assertEquals("active", trek.get("status").getAsString());
        return trek;
    }

    private void abandon(Runnable whileOpen) {
        Intent next = personalTrekTile();
        assertEquals(PersonalTrekActivity.class.getName(), next.getComponent().getClassName());
        PersonalTrekActivity a = Robolectric.buildActivity(PersonalTrekActivity.class, next).setup().get();
        whileOpen.run();
        a.findViewById(R.id.trek_personal_abandon).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(TreksActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    /** Opens the Challenges tab and taps the personal trek tile; returns the screen it starts. */
    private static Intent personalTrekTile() {
        TreksActivity tab = Robolectric.buildActivity(TreksActivity.class).setup().get();
        ViewGroup tiles = tab.findViewById(R.id.treks_container);
        await(() -> tab.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE && tile(tiles) != null);
        tile(tiles).performClick();
        return shadowOf(tab).getNextStartedActivity();
    }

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
