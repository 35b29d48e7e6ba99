package in.mpower.getactive.mapp.android.activity.device;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import in.mpower.getactive.mapp.android.activity.Act;
import in.mpower.getactive.mapp.android.activity.CommonUtils;
import in.mpower.getactive.mapp.android.activity.DataActivity;
import in.mpower.getactive.mapp.android.activity.device.ble.DeviceManager;
import in.mpower.getactive.mapp.android.activity.device.ble.DeviceManagerFactory;
import in.mpower.getactive.mapp.android.activity.device.ble.DeviceServiceInterfaceImpl;
import in.mpower.getactive.mapp.android.activity.device.ble.TRIGGER_SYNC_STATUS;
import in.mpower.getactive.mapp.android.activity.device.ble.STATUS;
import in.mpower.getactive.mapp.android.activity.device.nonble.googlefit.GFitData;
import in.mpower.getactive.mapp.android.activity.device.nonble.googlefit.GFitSyncFlow;
import in.mpower.getactive.mapp.android.common.auth.AuthManager;
import in.mpower.getactive.mapp.android.common.data.DataStoreManager;
import in.mpower.getactive.mapp.android.common.profile.JDeviceInfo;
import stub.backend.Backend;
import stub.backend.User;

import static in.mpower.getactive.mapp.android.SignedIn.frames;
import static in.mpower.getactive.mapp.android.activity.device.ThirdPartyLinkTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * DV-08 (the device service after login, a band's automatic sync), DV-09 (Google Fit sync), DV-10 (residual uploads) and the
 * 620 rule the sync flows share. Robolectric intercepts System.currentTimeMillis only in instrumented classes: the Klik flow's
 * package is instrumented, so its sync throttle reads Robolectric's clock, which also times the re-posted syncs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MiFitTrackerTest.PlayServicesToken.class, instrumentedPackages = "in.mpower.getactive.mapp.android.activity.device.ble.klik")
public class SyncRulesTest {
    private static final long DAY = 1796256000000L; // 2026-12-02 00:00 GMT

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Backend.start();
    }

    /** DV-09: the steps the phone's Google Fit holds for the user's account, on two days, reach the server on a sync. */
    @Test
    public void googleFitStepsOfTwoDaysAreUploadedForTheUser() throws Exception {
        User u = userWithDevice("fitsync@acme.example", "GFIT-PHONE-1", "gfit");
        u.device.addProperty("clientToken", "sam@gmail.example");
        long now = System.currentTimeMillis();
        fitCounts("sam@gmail.example", now - 26 * 3600_000L, 3000);
        fitCounts("sam@gmail.example", now - 120_000L, 4200);
        List<Boolean> uploads = uploadOutcomes();
        DeviceServiceInterfaceImpl dsi = restartDeviceService(app, true);
        dsi.onUserLogin(u.email);
        await(() -> dsi.getDeviceManagerFactory().getDeviceManager() != null);
        dsi.triggerDataSync();
        Map<String, Map<String, List<Integer>>> act = (Map) u.ext.computeIfAbsent("activity", k -> new java.util.concurrent.ConcurrentHashMap<>());
        await(() -> act.containsKey("steps") && act.get("steps").size() == 2);
        assertEquals(new HashSet<>(Arrays.asList(3000, 4200)), act.get("steps").values().stream().map(d -> d.get(0)).collect(Collectors.toSet()));
        await(() -> DataStoreManager.getSyncData("GFIT-PHONE-1", app, "stp").isEmpty());
        await(() -> uploads.contains(true));
        restartDeviceService(app, false);
    }

    /**
     * Whether each sync's upload reached the server, as its DEVICE_SYNC_DATA_AVLBL broadcast tells. The broadcasts come
     * from the sync's own threads: a receiver takes them in on the main thread.
     */
    private List<Boolean> uploadOutcomes() {
        List<Boolean> seen = new CopyOnWriteArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                seen.add(intent.getBooleanExtra("in.mpower.ga.extra.DEVICE_SYNC_RELOAD_SERVER", false));
            }
        }, new IntentFilter("in.mpower.ga.action.ACTION_DEVICE_SYNC_DATA_AVLBL"), Context.RECEIVER_NOT_EXPORTED);
        return seen;
    }

    /** A pedometer app on the phone writes a count over one minute into the account's Google Fit (Fit's REST API). */
    static void fitCounts(String account, long at, int steps) throws Exception {
        long ns = at * 1_000_000, end = ns + 60_000_000_000L;
        HttpURLConnection c = (HttpURLConnection) new URL("https://www.googleapis.com/fitness/v1/users/me/dataSources/"
                + "raw:com.google.step_count.delta:com.pedometer.example:steps/datasets/" + ns + "-" + end).openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("X-HTTP-Method-Override", "PATCH");
        c.setRequestProperty("Authorization", "Bearer ya29." + account);
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("{\"minStartTimeNs\":" + ns + ",\"maxEndTimeNs\":" + end + ",\"point\":[{\"dataTypeName\":\"com.google.step_count.delta\","
                    + "\"startTimeNanos\":" + ns + ",\"endTimeNanos\":" + end + ",\"value\":[{\"intVal\":" + steps + "}]}]}").getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
    }

    /**
     * DV-08: with the band connected and nothing pressed, the sync re-posted a minute after the last one brings its frames
     * to the server, and so does opening the ACTIVITY tab.
     */
    @Test
    public void connectedBandIsSyncedEveryMinuteAndWhenTheActivityTabOpens() {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis()); // the phone's clock shows the time of day
        BandSettingsTest.connectedBand("dv08@bandco.example", "C0:FF:EE:00:08:01");
        User u = Backend.user("dv08@bandco.example");
        await(() -> frames(u) == 1); // the connect's own sync
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        await(() -> frames(u) == 2);
        ShadowLooper.idleMainLooper(45, TimeUnit.SECONDS);
        Act.navigate("NAV_ACTIVITY", DataActivity.class);
        await(() -> frames(u) == 3);
        restartDeviceService(app, false);
    }

    @Test
    public void afterLoginTheDeviceServiceTakesTheRegisteredDevice() {
        User u = userWithDevice("devfetch@acme.example", "GFIT-PHONE-2", "gfit");
        DeviceServiceInterfaceImpl dsi = restartDeviceService(app, true);
        dsi.onUserLogin(u.email);
        await(() -> dsi.getDeviceManagerFactory().getDeviceManager() != null
                && "GFIT-PHONE-2".equals(dsi.getDeviceManagerFactory().getDeviceManager().getDevice().getDeviceId()));
        assertEquals(TRIGGER_SYNC_STATUS.SUCCESS, dsi.triggerDataSync());
        restartDeviceService(app, false);
    }

    @Test
    public void loginAfterTheLaunchRestoreClosesTheRestoredManager() {
        User u = userWithDevice("devrelaunch@acme.example", "GFIT-PHONE-3", "gfit");
        restartDeviceService(app, true).onUserLogin(u.email);
        await(() -> CommonUtils.getDeviceServiceInterface().getDeviceManagerFactory().getDeviceManager() != null);
        DeviceServiceInterfaceImpl dsi = restartDeviceService(app, true); // the app starts again: the stored device is restored
        DeviceManager restored = dsi.getDeviceManagerFactory().getDeviceManager();
        assertTrue(restored != null);
        dsi.onUserLogin(u.email);
        await(() -> dsi.getDeviceManagerFactory().getDeviceManager() != restored);
        assertTrue(restored.isShutdown());
        restartDeviceService(app, false);
    }

    /**
     * The phone's Bluetooth LE support is read when the device service starts: restart it as on a phone with or without it.
     * (Robolectric gives each test a new Application and Bluetooth adapter; the service is process-wide, so tests put it back afterwards.)
     */
    public static DeviceServiceInterfaceImpl restartDeviceService(Application app, boolean ble) {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, ble);
        DeviceServiceInterfaceImpl dsi = (DeviceServiceInterfaceImpl) CommonUtils.getDeviceServiceInterface();
        if (!ble) {
            dsi.onUserLogout(AuthManager.getInstance().getCurrentLoggedInUser());
            ShadowLooper.idleMainLooper();
        }
        dsi.stop();
        dsi._context = app;
        try { // it takes the Bluetooth manager from its context once
            Field manager = DeviceServiceInterfaceImpl.class.getDeclaredField("_bluetoothManager");
            manager.setAccessible(true);
            manager.set(dsi, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        dsi.start();
        return dsi;
    }

    @Test
    public void answer620DropsThePendingDataAndSignsOut() throws Exception {
        User u = userWithDevice("fitgone@acme.example", "GFIT-GONE-1", "gfit");
        u.device = null; // released elsewhere: the server no longer knows the device
        handInFitSteps(u, "GFIT-GONE-1", Collections.singletonMap(DAY, new GFitData(100, null)));
        await(() -> !AuthManager.getInstance().isLoggedIn());
        assertTrue(DataStoreManager.getSyncData("GFIT-GONE-1", app, "stp").isEmpty());
        restartDeviceService(app, false);
    }

    /** DV-10: a band's sync made off line keeps its frames; back on line the next sync sends them once, with its own, and clears them. */
    @Test
    public void offLineSyncIsUploadedOnceBackOnLine() {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        List<Boolean> uploads = uploadOutcomes();
        BandSettingsTest.connectedBand("residue@bandco.example", "AA:BB:CC:DD:EE:F1");
        User u = Backend.user("residue@bandco.example");
        // each sync tells before and after its upload: the connect's own, on line, then the one a minute later
        await(() -> uploads.size() == 2 && uploads.get(1));
        ConnectivityManager net = app.getSystemService(ConnectivityManager.class);
        NetworkInfo online = net.getActiveNetworkInfo();
        shadowOf(net).setActiveNetworkInfo(null);
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        await(() -> uploads.size() == 4 && !uploads.get(3));
        assertTrue(ResidualDataHandler.hasResidualData(app));
        shadowOf(net).setActiveNetworkInfo(online);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper(45, TimeUnit.SECONDS); // the next re-post (MEDIUM) waits out 15 min; the user opens the ACTIVITY tab
        Act.navigate("NAV_ACTIVITY", DataActivity.class);
        await(() -> { // should the band miss the tab's sync (a loaded machine), a re-post sends them once past its hold
            ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);
            return frames(u) == 2 && !ResidualDataHandler.hasResidualData(app);
        });
        restartDeviceService(app, false);
    }

    private static User userWithDevice(String email, String devId, String type) {
        User u = ThirdPartyLinkTest.signIn(email, "Sam");
        u.device = Backend.GSON.toJsonTree(Backend.obj("username", u.name, "userid", u.email, "devid", devId, "dtype", type,
                "devcap", Backend.obj("isBLE", false))).getAsJsonObject();
        return u;
    }

    /** The device service takes the user's device as the server lists it; the Fit read's answer is then handed to its flow. */
    public static void handInFitSteps(User u, String devId, Map<Long, GFitData> days) throws ReflectiveOperationException {
        await(() -> CommonUtils.getDeviceServiceInterface() != null);
        DeviceManagerFactory dmf = CommonUtils.getDeviceServiceInterface().getDeviceManagerFactory();
        JDeviceInfo info = Backend.GSON.fromJson(Backend.GSON.toJson(Backend.obj("userid", u.email, "devid", devId, "dtype", "gfit",
                "devcap", Backend.obj("isBLE", false))), JDeviceInfo.class);
        dmf.onDeviceInfoFetched(u.email, u.name, info);
        await(() -> dmf.getDeviceManager() != null && devId.equals(dmf.getDeviceManager().getDevice().getDeviceId()));
        Object taskManager = dmf.getDeviceManager().getTaskManager();
        Field f = taskManager.getClass().getDeclaredField("_dataSyncFlow");
        f.setAccessible(true);
        ((GFitSyncFlow) f.get(taskManager)).dataFetchComplete(days, System.currentTimeMillis(), STATUS.SUCCESS);
    }
}
