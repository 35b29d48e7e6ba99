package in.mpower.getactive.mapp.android.events;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

import in.mpower.getactive.mapp.android.Peer;
import in.mpower.getactive.mapp.android.SignedIn;
import in.mpower.getactive.mapp.android.events.runriot.marvel.RunInProgressEventManager;
import in.mpower.getactive.mapp.android.events.runriot.marvel.RunManager;
import in.mpower.getactive.mapp.android.events.runriot.marvel.RunRiotActivity;
import in.mpower.getactive.mapp.android.events.runriot.marvel.RunService;
import in.mpower.getactive.mapp.android.events.runriot.model.UserState;
import in.mpower.getactive.mapp.android.events.runriot.service.GPSLocationService;
import in.mpower.getactive.mapp.android.events.walkathon.WalkathonDisplayActivity;
import in.mpower.getactive.mapp.android.leaderboard.data.PinnedListView;
import stub.backend.Backend;
import stub.backend.User;

import static in.mpower.getactive.mapp.android.events.TreksActivityTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** EV-07..EV-09: Run riot from its Challenges tile. */
@RunWith(RobolectricTestRunner.class)
public class RunRiotTest {
    private User user;

    @Before
    public void signIn() throws Exception {
        user = TreksActivityTest.signIn(TreksActivityTest.USER);
        // Each test starts as a fresh install would: no run on the server or on the device, and none of the
        // process-wide run manager, tracker, location listener and service flag left from the test before.
        user.ext.remove("ev.run.91");
        EventsRealmModule.clearData();
        if (RunInProgressEventManager.getInstance() != null) RunInProgressEventManager.getInstance().stop();
        field(RunInProgressEventManager.class, null, "inProgressEventManager").set(null, null);
        field(RunManager.class, null, "runManager").set(null, null);
        field(GPSLocationService.class, null, "instance").set(null, null);
        ((AtomicBoolean) field(RunService.class, null, "isStartedStatic").get(null)).set(false);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** EV-07: the run's tile opens its distance wheel; registering for the first distance shows the start screen. */
    @Test
    public void registerForRun() {
        RunRiotActivity a = opened();
        SignedIn.tap(a.findViewById(R.id.register_race_btn));
        await(() -> a.findViewById(R.id.start_race_btn) != null);
        assertEquals("REGISTER", run().get("status").getAsString());
        assertEquals("913", run().get("runId").getAsString());
    }

    /** EV-08: fixes handed in during the run reach the server as points and distance, and the run screen shows it. */
    @Test
    public void runRecordsGpsFixes() throws Exception {
        RunRiotActivity a = started();
        long t0 = UserState.getUserStateFromEventId("91").getRunStartTime();
        for (int i = 1; i <= 12; i++) fix(t0 + i * 5000L, i * 25);
        // Points go out in batches of ten, with the distance run so far.
        await(() -> run().getAsJsonArray("points").size() >= 10 && run().get("distance").getAsInt() >= 224);
        assertTrue(run().getAsJsonArray("points").size() >= 10);
        assertTrue(run().get("distance").getAsInt() >= 224);
        assertEquals("0.27", ((TextView) a.findViewById(R.id.tvRaceProgress)).getText().toString());
    }

    /** EV-09: covering the level's distance finishes the run: the result shows the runner first on the run's leaderboard. */
    @Test
    public void finishedRunShowsLeaderboard() throws Exception {
        RunRiotActivity a = started();
        long t0 = UserState.getUserStateFromEventId("91").getRunStartTime();
        // 25 m every 5 s until the tracker stops at the level's 3 km.
        for (int i = 1; i <= 130 && field(RunInProgressEventManager.getInstance(), "gpsTracker") != null; i++) fix(t0 + i * 5000L, i * 25);
        await(() -> "FINISH".equals(run().get("status").getAsString()));
        assertEquals("FINISH", run().get("status").getAsString());
        assertTrue(run().get("distance").getAsInt() >= 3000);
        await(() -> a.findViewById(R.id.tvUserName) != null);
        TextView me = a.findViewById(R.id.tvUserName), rank = a.findViewById(R.id.tvRank);
        assertEquals("You", me.getText().toString());
        assertEquals("1", rank.getText().toString());
    }

    /** Turning the phone on a finished run's result keeps it shown; the result screen the system restored had no run and crashed. */
    @Test
    public void finishedRunKeptWhenThePhoneIsTurned() throws Exception {
        RunRiotActivity a = started();
        long t0 = UserState.getUserStateFromEventId("91").getRunStartTime();
        for (int i = 1; i <= 130 && field(RunInProgressEventManager.getInstance(), "gpsTracker") != null; i++) fix(t0 + i * 5000L, i * 25);
        await(() -> a.findViewById(R.id.tvUserName) != null);
        String distance = ((TextView) a.findViewById(R.id.tvRaceProgress)).getText().toString();
        screen.recreate();
        RunRiotActivity turned = screen.get();
        await(() -> turned.findViewById(R.id.tvUserName) != null);
        assertEquals(distance, ((TextView) turned.findViewById(R.id.tvRaceProgress)).getText().toString());
    }

    /** EV-09: holding the stop button abandons the run; the server keeps the distance run so far. */
    @Test
    public void heldStopAbandonsRun() throws Exception {
        RunRiotActivity a = started();
        long t0 = UserState.getUserStateFromEventId("91").getRunStartTime();
        for (int i = 1; i <= 4; i++) fix(t0 + i * 5000L, i * 25);
        View stop = SignedIn.reachable(a.findViewById(R.id.recordBtn));
        stop.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        await(() -> "ABANDON".equals(run().get("status").getAsString()));
        assertEquals(75, run().get("distance").getAsInt(), 2);
        await(() -> a.findViewById(R.id.register_race_btn) != null);
    }

    /** The user picks a Google account, then turns down the Google Fit access the run screen asks for: the screen stays. */
    @Test
    public void declinedFitAccessKeepsRunScreen() {
        RunRiotActivity a = opened();
        ShadowActivity host = shadowOf(a);
        host.receiveResult(host.getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        host.receiveResult(host.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertFalse("a declined Fit access closes the run screen as if GPS had been refused", a.isFinishing());
    }

    /** A run whose screen is closed goes on: reopened from its tile it shows the distance so far, and later fixes add to it. */
    @Test
    public void reopenedRunKeepsItsDistance() throws Exception {
        RunRiotActivity a = started();
        long t0 = UserState.getUserStateFromEventId("91").getRunStartTime();
        for (int i = 1; i <= 4; i++) fix(t0 + i * 5000L, i * 25);
        a.finish();
        ShadowLooper.idleMainLooper();
        RunRiotActivity again = Robolectric.buildActivity(RunRiotActivity.class, EventTilesTest.tap("Run riot", RunRiotActivity.class)).setup().get();
        await(() -> again.findViewById(R.id.tvRaceProgress) != null);
        TextView shown = again.findViewById(R.id.tvRaceProgress);
        assertEquals("0.07", shown.getText().toString());
        for (int i = 5; i <= 12; i++) fix(t0 + i * 5000L, i * 25);
        assertEquals(275, UserState.getUserStateFromEventId("91").getDistCovered(), 3);
        assertEquals("0.27", shown.getText().toString());
    }

    /**
     * EV-04's walkathon board, built as the run's is: on a long board with me last (no steps; Demo User's 0 sorts before me),
     * the rank of the row above mine is on top, neither under the arrow nor under my pinned row, at some scroll position.
     */
    @Test
    public void longEventBoardShowsTheRowAboveMineLast() {
        for (int i = 0; i < 45; i++) new Peer("ev04-" + i + "@acme.example", "Walker " + i).sync(1000 + i * 100);
        WalkathonDisplayActivity a = EventTilesTest.open("CITY WALKATHON", WalkathonDisplayActivity.class);
        PinnedListView list = EventTilesTest.board(a);
        await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 47 && list.getChildCount() > 0);
        boolean read = false;
        for (boolean end = false; !end && !read; list.scrollBy(0, 24)) {
            end = !list.canScrollVertically(1);
            list.draw(new Canvas()); // builds the pinned own row
            ShadowLooper.idleMainLooper();
            View row = list.getLayoutManager().findViewByPosition(45);
            TextView rank = row == null ? null : row.findViewById(R.id.rank_tv);
            read = rank != null && rank.isShown() && "46".contentEquals(rank.getText()) && SignedIn.landsIn(rank, row);
        }
        assertTrue("rank 46 is never on top", read);
    }

    /** The run screen last opened, to turn the phone on. */
    private static ActivityController<RunRiotActivity> screen;

    /** The run screen as its Challenges tile opens it, once it shows the distances to register for. */
    private static RunRiotActivity opened() {
        screen = Robolectric.buildActivity(RunRiotActivity.class, EventTilesTest.tap("Run riot", RunRiotActivity.class)).setup();
        RunRiotActivity a = screen.get();
        await(() -> a.findViewById(R.id.register_race_btn) != null);
        return a;
    }

    /** Registers for the first level and starts the run at a GPS fix; returns the run screen once its countdown is over. */
    private RunRiotActivity started() {
        RunRiotActivity a = opened();
        SignedIn.tap(a.findViewById(R.id.register_race_btn));
        await(() -> a.findViewById(R.id.start_race_btn) != null);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(location(Backend.now(), 0));
        SignedIn.tap(a.findViewById(R.id.start_race_btn));
        await(() -> a.findViewById(R.id.rlActivityCounter).getVisibility() == View.VISIBLE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        await(() -> a.findViewById(R.id.recordBtn) != null);
        return a;
    }

    /** Hands a fix, metres north of the start, to the location callback the run's tracker registered with the fused provider. */
    private static void fix(long time, int metres) throws Exception {
        Object tracker = field(RunInProgressEventManager.getInstance(), "gpsTracker");
        ((LocationCallback) field(tracker, "mLocationCallback")).onLocationResult(LocationResult.create(Collections.singletonList(location(time, metres))));
        ShadowLooper.idleMainLooper();
    }

    private static Object field(Object o, String name) throws Exception {
        return field(o.getClass(), o, name).get(o);
    }

    private static Field field(Class<?> c, Object o, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private JsonObject run() {
        JsonObject r = (JsonObject) user.ext.get("ev.run.91");
        assertNotNull(r);
        return r;
    }

    private static Location location(long time, int metresNorth) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(12.9716 + metresNorth / 111195.0);
        l.setLongitude(77.5946);
        l.setAccuracy(5);
        l.setTime(time);
        return l;
    }
}
