/*
 * Checks the Challenges tab's tiles against the stub backend's seeded events, and holds the
 * sign-in and wait helpers that the other event tests import. Each test opens the tab as the app's
 * menu does, through CommunicationHandler's NAV_EVENTS navigation. It waits for the quiz tile as a
 * sign that the list has loaded, then checks tile titles, layout positions, drawn pixels and
 * ticking timers. The second test edits the seeded events in place first and puts them back in a
 * finally block.
 */
package in.mpower.getactive.mapp.android.events;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import in.mpower.getactive.mapp.android.SignedIn;
import in.mpower.getactive.mapp.android.common.auth.AuthManager;
import in.mpower.getactive.mapp.android.common.profile.ProfileDataManager;
import in.mpower.getactive.mapp.android.common.utils.communication.CommunicationHandler;
import stub.backend.Backend;
import stub.backend.User;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** EV-01: the CHALLENGES tab lists the current events from the backend. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the badge tile's bar is checked by its drawn pixels
public class TreksActivityTest {

    /**
     * Runs before each test here; the other event tests call the static helper directly with the
     * same user.
     */
    @Before
    public void signIn() {
        signIn(USER);
    }

    /** A signed-in user whose profile carries app preferences (as one set up on sign-up does). */
    /** One user for all event test classes: signing a second user in within one JVM gets 603s from calls of the first. */
    public static final String USER = "events@acme.example";

    public static User signIn(String email) {
        return signIn(email, "ACME");
    }

    /**
     * Starts the stub backend, reuses the user if it exists or else adds one, and sets the profile
     * fields the app reads, including metric units. It then signs in through the app and blocks
     * until the profile with its app preferences has loaded, and returns the backend user.
     */
    public static User signIn(String email, String org) {
        Backend.start();
        User u = Backend.user(email) != null ? Backend.user(email) : Backend.addUser(new User(email));
        u.name = "Trek Tester";
        u.orgCode = org;
        u.gender = "F";
        u.dob = 631152000000L;
        u.appPreferences = new JsonParser().parse("{\"unitSystem\": \"METRIC\"}").getAsJsonObject();
        // A call of the previous user still in flight when the user changes answers 603, which signs the new one out:
        // sign in again until the sign-in holds.
        for (int i = 0; i < 3; i++) {
            SignedIn.user(email, "Trek Tester");
            // Each try waits a full second of wall time, so a 603 from an earlier call has time to
            // arrive and sign the user out before the check below; at most three tries are made.
            long t0 = System.currentTimeMillis();
            await(() -> System.currentTimeMillis() - t0 > 1000);
            if (email.equals(AuthManager.getInstance().getCurrentLoggedInUser())) break;
        }
        // Runs after the loop whether or not a try held; the app preferences set above must reach
        // the client's profile before tests read units.
        await(() -> ProfileDataManager.getInstance().getData(null) != null && ProfileDataManager.getInstance().getData(null).getAppPreferences() != null);
        return u;
    }

    @Test
    public void challengesTabShowsOneTilePerEvent() {
        // A plain Activity is enough to launch from; the test reads the intent the navigation
        // starts rather than running the real menu.
        Activity menu = Robolectric.buildActivity(Activity.class).setup().get();
        CommunicationHandler.getInstance().navigate("NAV_EVENTS", null, menu);
        Intent started = shadowOf(menu).getNextStartedActivity();
        assertEquals(TreksActivity.class.getName(), started.getComponent().getClassName());
        TreksActivity a = Robolectric.buildActivity(TreksActivity.class, started).setup().get();
        ViewGroup tiles = a.findViewById(R.id.treks_container);
        // The quiz tile's text is the sign that the list has loaded; the other titles are checked
        // only after it shows.
        await(() -> texts(tiles).contains("HEALTHY HABITS QUIZ"));
        for (String t : new String[]{"STORY OF MY WALK", "SUNRISE SELFIE", "CITY WALKATHON", "Million steps countdown", "Treasure trail", "Start booking"})
            assertTrue(t + " in " + texts(tiles), texts(tiles).contains(t));
        assertEquals(View.GONE, a.findViewById(R.id.noEventsMsg).getVisibility());
        int running = 0; // the running walkathon's and groupathon's completed distance and its unit share one line
        for (int i = 0; i < tiles.getChildCount(); i++)
            if (texts(tiles.getChildAt(i)).contains("CITY WALKATHON") || texts(tiles.getChildAt(i)).contains("TEAM TREK")) {
                TextView d = SignedIn.reachable(tiles.getChildAt(i).findViewById(R.id.completedDistance)), u = SignedIn.reachable(tiles.getChildAt(i).findViewById(R.id.completedDistanceUnit));
                int[] dl = new int[2], ul = new int[2];
                d.getLocationInWindow(dl);
                u.getLocationInWindow(ul);
                // On the same line means the unit's top lies within the distance view's vertical
                // span and the unit starts at or right of the distance's right edge. For example,
                // with the distance at (10, 100) and 40 by 20 px, the unit needs y from 100 to 119
                // and x of at least 50.
                assertTrue(texts(tiles.getChildAt(i)) + ": the unit is not on the distance's line", ul[1] >= dl[1] && ul[1] < dl[1] + d.getHeight() && ul[0] >= dl[0] + d.getWidth());
                running++;
            }
        // Exactly the walkathon tile and the team trek tile must have been checked.
        assertEquals(2, running);
        View bar = null; // the running badge tile's bar draws its line at its own left and top, in its parent
        for (int i = 0; i < tiles.getChildCount(); i++)
            if (texts(tiles.getChildAt(i)).contains("Daily 8K")) bar = tiles.getChildAt(i).findViewById(R.id.trek_active_list_progress_badge_challenge);
        assertTrue("no Daily 8K tile with a bar in " + texts(tiles), bar != null);
        View in = (View) SignedIn.reachable(bar).getParent();
        // The bar's parent is drawn into an off-screen bitmap. The bar's left, top, right and
        // bottom are in the parent's coordinates, so they index this bitmap directly; any pixel
        // with non-zero alpha counts as drawn.
        Bitmap shot = Bitmap.createBitmap(in.getWidth(), in.getHeight(), Bitmap.Config.ARGB_8888);
        in.draw(new Canvas(shot));
        int drawn = 0;
        for (int x = bar.getLeft(); x < bar.getRight(); x++) for (int y = bar.getTop(); y < bar.getBottom(); y++) if (Color.alpha(shot.getPixel(x, y)) > 0) drawn++;
        assertTrue("the running badge tile's bar draws none of its " + bar.getWidth() + "x" + bar.getHeight() + " px", drawn > 0);
    }

    /** EV-01: the steps countdown, the walkathon, the groupathon and the daily badge challenge start tomorrow: the tab opens and each tile's timer (and the running treasure trail's) counts down, its legend on a line below the digits, with the target below it. */
    @Test
    public void upcomingEventsShowTheirTimers() {
        // The seeded events object is edited in place, and the deep copy keeps the original for
        // the restore in the finally block.
        JsonObject events = Backend.seed().getAsJsonObject("events"), seeded = events.deepCopy();
        String[] upcoming = {"scd", "walkathonx", "groupathonx", "challenges"};
        for (String k : upcoming) {
            // For challenges only the first entry is changed, but the restore below puts back the
            // whole array.
            JsonObject e = k.equals("challenges") ? events.getAsJsonArray(k).get(0).getAsJsonObject() : events.getAsJsonObject(k); // Daily 8K, of the user's org
            e.addProperty("status", "SCHEDULED");
            e.add("dateDays", new JsonParser().parse("[1, 5]"));
        }
        events.getAsJsonArray("challenges").get(0).getAsJsonObject().addProperty("startDays", 1); // the badge tile's timer counts to its startDate
        try {
            Activity menu = Robolectric.buildActivity(Activity.class).setup().get();
            CommunicationHandler.getInstance().navigate("NAV_EVENTS", null, menu);
            TreksActivity a = Robolectric.buildActivity(TreksActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
            ViewGroup tiles = a.findViewById(R.id.treks_container);
            await(() -> texts(tiles).contains("HEALTHY HABITS QUIZ"));
            List<View> timers = new ArrayList<>();
            // Each tile is tested against every title, so a tile showing two of them would add its
            // timer twice; the count of five below relies on each title matching one tile.
            for (int i = 0; i < tiles.getChildCount(); i++)
                for (String t : new String[]{"Million steps countdown", "CITY WALKATHON", "TEAM TREK", "Treasure trail", "Daily 8K"})
                    if (texts(tiles.getChildAt(i)).contains(t)) {
                        View timer = SignedIn.reachable(tiles.getChildAt(i).findViewById(R.id.timerLayout)), target = tiles.getChildAt(i).findViewById(R.id.challengeLayout);
                        timers.add(timer);
                        // The target must be absent or start at or below the timer's bottom edge.
                        assertTrue(t + ": its target lies over the timer", target == null || target.getTop() >= timer.getBottom());
                        TextView legend = timer.findViewById(R.id.tvRemaining), digit = timer.findViewById(R.id.secLeftUnitsDigit);
                        int[] l = new int[2], d = new int[2], r = new int[2];
                        legend.getLocationInWindow(l);
                        digit.getLocationInWindow(d);
                        timer.findViewById(R.id.leftHandLabel).getLocationInWindow(r);
                        // The legend must start at or below the digit's bottom, line up with the
                        // left-hand label's left edge, and fit on a single line.
                        assertTrue(t + ": the legend is not one line of its own below the digits", l[1] >= d[1] + digit.getHeight() && l[0] == r[0] && legend.getLineCount() == 1);
                        View unit = tiles.getChildAt(i).findViewById(R.id.completedDistanceUnit);
                        assertTrue(t + ": a blank line is left for the completed distance's unit", unit == null || !unit.isShown());
                    }
            assertEquals(5, timers.size());
            List<String> before = new ArrayList<>();
            for (View timer : timers) {
                SignedIn.reachable(timer.findViewById(R.id.secLeftUnitsDigit));
                before.add(String.join("", texts(timer)));
                // The timer's joined texts must be exactly the "Time left:" label, eight digits
                // and the units legend, with nothing else.
                assertTrue(before.toString(), before.get(before.size() - 1).matches("Time left:\\d{8}\\(days, hours, minutes, seconds\\)"));
            }
            // Advances the main looper's clock by one second; each of the five timers must then
            // show different text, which shows it counts down.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            for (int i = 0; i < 5; i++) assertTrue(before + " then " + texts(timers.get(i)), !before.get(i).equals(String.join("", texts(timers.get(i)))));
        } finally {
            // Restores each edited key from the deep copy even when an assertion fails, so later
            // tests see the seed as it was.
            for (String k : upcoming) events.add(k, seeded.get(k));
        }
    }

    /**
     * Polls done through SignedIn.waitFor; the sign-in helper and the other event tests here
     * import it.
     */
    public static void await(BooleanSupplier done) {
        SignedIn.waitFor(200, done);
    }

    /**
     * Collects the text of v and of every TextView below it, depth-first in child order; views
     * that aren't text add nothing.
     */
    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }
}
