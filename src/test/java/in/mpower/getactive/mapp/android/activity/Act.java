package in.mpower.getactive.mapp.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonParser;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.stream.IntStream;

import in.mpower.getactive.mapp.android.SignedIn;
import in.mpower.getactive.mapp.android.activity.data.ActivityDataManager;
import in.mpower.getactive.mapp.android.activity.data.ActivityUtils;
import in.mpower.getactive.mapp.android.activity.device.SyncRulesTest;
import in.mpower.getactive.mapp.android.activity.device.nonble.googlefit.GFitData;
import in.mpower.getactive.mapp.android.common.data.DataStoreManager;
import in.mpower.getactive.mapp.android.rewards.local_persistance.RewardsRealmModule;
import in.mpower.getactive.mapp.android.common.utils.communication.CommunicationHandler;
import stub.backend.Backend;
import stub.backend.User;

import static org.robolectric.Shadows.shadowOf;

/** Test helper for the activity area: a signed-in user (metric units chosen) and the screens a route or tap opens. */
public final class Act {
    public static final long DAY = 86400000L;

    private Act() {
    }

    /** Signs in a fresh user after clearing what the previous user's session held, as a logout does. */
    public static User user(String email, String device) {
        Backend.start();
        CommunicationHandler.getInstance().onUserLogout(null);
        ActivityUtils.clearDataOnLogout();
        RewardsRealmModule.clearData();
        User u = new User(email);
        u.name = "Test " + email;
        u.orgCode = "ACME";
        u.appPreferences = new JsonParser().parse("{\"unitSystem\":\"METRIC\"}").getAsJsonObject();
        if (device != null) u.device = new JsonParser().parse(device).getAsJsonObject();
        Backend.addUser(u);
        return SignedIn.user(email, u.name);
    }

    /** The user's uploaded activity, as the device sync route stores it (see ActivityRoutes). */
    @SuppressWarnings("unchecked")
    public static Map<Object, Object> uploaded(User u, String part) {
        Map<String, Object> a = (Map<String, Object>) u.ext.computeIfAbsent("activity", k -> new ConcurrentHashMap<String, Object>());
        return (Map<Object, Object>) a.computeIfAbsent(part, k -> new ConcurrentHashMap<Object, Object>());
    }

    /**
     * Steps the user's phone (Google Fit) counted in the quarter-hours of a GMT day from midnight on, uploaded through
     * the app's sync as after a Fit read (the day's total is their sum). A user without a device gets the phone as one.
     */
    public static void upload(User u, long day, int... counts) {
        if (u.device == null) u.device = Backend.GSON.toJsonTree(Backend.obj("username", u.name, "userid", u.email,
                "devid", "GFIT-" + Integer.toHexString(u.email.hashCode()), "dtype", "gfit", "devcap", Backend.obj("isBLE", false))).getAsJsonObject();
        String devId = Backend.str(u.device, "devid");
        GFitData data = new GFitData(IntStream.of(counts).sum(), null);
        for (int i = 0; i < counts.length; i++) if (counts[i] > 0) data.addData(i * 15L, counts[i]);
        // as after the app's first fetch of the user's activity, which would otherwise replace what the sync adds
        SignedIn.await(() -> CommonUtils.getDeviceServiceInterface() != null && ActivityDataManager.getInstance().getData(null).lastRefreshed() > 0);
        Object before = uploaded(u, "steps").get(String.valueOf(day)); // the sync route stores each upload of the day anew
        try {
            SyncRulesTest.handInFitSteps(u, devId, Collections.singletonMap(day, data));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        SignedIn.await(() -> uploaded(u, "steps").get(String.valueOf(day)) != before
                && DataStoreManager.getSyncData(devId, RuntimeEnvironment.getApplication(), "stp").isEmpty());
    }

    public static long today() {
        return System.currentTimeMillis() / DAY * DAY;
    }

    public static boolean waitFor(BooleanSupplier done) {
        return SignedIn.waitFor(600, done);
    }

    /** The activity a route or click asked to start, built and resumed. */
    public static <T extends Activity> T started(Class<T> type) {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next == null || !next.getComponent().getClassName().equals(type.getName())) throw new AssertionError("started: " + next);
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** Waits for work off the main thread to start the activity, then builds it. */
    public static <T extends Activity> T awaitStarted(Class<T> type) {
        Intent[] next = new Intent[1];
        waitFor(() -> next[0] != null || (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        if (next[0] == null || next[0].getComponent() == null || !next[0].getComponent().getClassName().equals(type.getName())) throw new AssertionError("started: " + next[0]);
        return Robolectric.buildActivity(type, next[0]).setup().get();
    }

    public static <T extends Activity> T navigate(String route, Class<T> type) {
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        CommunicationHandler.getInstance().navigate(route, null, home);
        return started(type);
    }

    /** The first view with this id anywhere under root (e.g. in the dashboard's cards), or null. */
    public static View find(View root, int id) {
        if (root.getId() == id) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = find(((ViewGroup) root).getChildAt(i), id);
                if (v != null) return v;
            }
        }
        return null;
    }

    /** Taps the card holding this view: the nearest clickable ancestor, or the clickable item_card beside it. */
    public static void tapCardOf(View v) {
        for (View card; !v.hasOnClickListeners(); v = (View) v.getParent()) {
            if ((card = find(v, R.id.item_card)) != null && card.hasOnClickListeners()) {
                v = card;
                break;
            }
        }
        SignedIn.tap(v);
    }

    /** The dashboard (ACTIVITY tab) once its carousel is built. */
    public static DataActivity dashboard() {
        DataActivity data = navigate("NAV_ACTIVITY", DataActivity.class);
        if (!waitFor(() -> data.pager != null && !text(data, R.id.tvProgressNew).isEmpty())) throw new AssertionError("no dashboard");
        return data;
    }

    public static String text(View root, int id) {
        View v = root.findViewById(id);
        return v instanceof TextView ? String.valueOf(((TextView) v).getText()) : "";
    }

    public static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }
}
