package in.mpower.getactive.mapp.android.events;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import in.mpower.getactive.mapp.android.events.runriot.marvel.RunRiotActivity;
import stub.backend.Backend;
import stub.backend.User;

import static in.mpower.getactive.mapp.android.events.TreksActivityTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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
        shadowOf(lm).simulateLocation(fix(12.9716, 77.5946));
        a.findViewById(R.id.start_race_btn).performClick();
        await(() -> "START".equals(run().get("status").getAsString()) || "IN_PROGRESS".equals(run().get("status").getAsString()));
        assertEquals("913", run().get("runId").getAsString());
    }

    private JsonObject run() {
        JsonObject r = (JsonObject) user.ext.get("ev.run.91");
        assertNotNull(r);
        return r;
    }

    static Location fix(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(5);
        l.setTime(Backend.now());
        return l;
    }
}
