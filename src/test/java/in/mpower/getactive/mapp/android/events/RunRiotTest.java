package in.mpower.getactive.mapp.android.events;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;

import in.mpower.getactive.mapp.android.events.runriot.marvel.RunInProgressEventManager;
import in.mpower.getactive.mapp.android.events.runriot.marvel.RunRiotActivity;
import stub.backend.Backend;
import stub.backend.User;

import static in.mpower.getactive.mapp.android.events.TreksActivityTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** EV-07..EV-09: Run riot from its Challenges tile. */
@RunWith(RobolectricTestRunner.class)
public class RunRiotTest {
    private User user;

    @Before
    public void signIn() {
        user = TreksActivityTest.signIn(TreksActivityTest.USER);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** EV-07, EV-08: register for the 3 km run, then start it at the GPS fix. */
    @Test
    public void registerAndStartRun() {
        RunRiotActivity a = EventTilesTest.open("Run riot", RunRiotActivity.class);
        await(() -> a.findViewById(R.id.register_race_btn) != null);
        a.findViewById(R.id.register_race_btn).performClick();
        await(() -> a.findViewById(R.id.start_race_btn) != null);
        assertEquals("REGISTER", run().get("status").getAsString());
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(location(Backend.now(), 0));
        a.findViewById(R.id.start_race_btn).performClick();
        await(() -> "START".equals(run().get("status").getAsString()) || "IN_PROGRESS".equals(run().get("status").getAsString()));
        assertEquals("913", run().get("runId").getAsString());
    }

    /** EV-08: fixes handed in during the run reach the server as points and distance, and the run screen shows it. */
    @Test
    public void runRecordsGpsFixes() throws Exception {
        RunRiotActivity a = started();
        long t0 = Backend.now();
        for (int i = 1; i <= 12; i++) fix(t0 + i * 5000L, i * 25);
        await(() -> run().getAsJsonArray("points").size() >= 10);
        assertEquals(275, run().get("distance").getAsInt(), 5);
        TextView shown = a.findViewById(R.id.tvRaceProgress);
        assertTrue(shown.getText().toString(), shown.getText().toString().startsWith("0.2"));
    }

    /** Registers for the first level and starts the run at a GPS fix; returns the run screen once its countdown is over. */
    private RunRiotActivity started() {
        RunRiotActivity a = EventTilesTest.open("Run riot", RunRiotActivity.class);
        await(() -> a.findViewById(R.id.register_race_btn) != null);
        a.findViewById(R.id.register_race_btn).performClick();
        await(() -> a.findViewById(R.id.start_race_btn) != null);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(location(Backend.now(), 0));
        a.findViewById(R.id.start_race_btn).performClick();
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
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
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
