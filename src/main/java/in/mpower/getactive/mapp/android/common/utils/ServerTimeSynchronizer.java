/*
 * Estimates the current server time without a network call each time. After one fetch, the server
 * time is stored together with the device uptime and derived boot time. Later calls extrapolate
 * from those stored values. The first call, when no boot time is stored, makes a blocking
 * download. On the main thread Android throws NetworkOnMainThreadException, and the system clock
 * is returned instead. State lives in one DataStoreManager file.
 */
package in.mpower.getactive.mapp.android.common.utils;

import android.content.Context;
import android.os.NetworkOnMainThreadException;
import android.os.SystemClock;

import in.mpower.getactive.mapp.android.common.data.DataDownloadManager;
import in.mpower.getactive.mapp.android.common.data.DataStoreManager;
import in.mpower.getactive.mapp.android.common.utils.json.JSONAdapter;

import java.util.HashMap;
import java.util.Map;

/**
 * To perform the synchronization of the time from the server
 */
public class ServerTimeSynchronizer {

    private static final String LOG_TAG = "ServerTimeSynchronizer";
    private static final String SERVER_TIME_FILENAME = "SERVER_TIME_FILENAME";
    private static final String KEY_SERVER_TIME = "KEY_GA_SERVERTIME";
    private static final String KEY_UPTIME = "KEY_GA_UPTIME";
    private static final String KEY_BOOT_TIME = "KEY_GA_BOOTTIME";
    /**
     * Same value as ServerEndPoints.URL_FETCH_SERVER_TIME, kept here as a separate copy.
     */
    private static final String URL_FETCH_SERVER_TIME = "http://www.fitness-api.example/util/server/time";

    private static final long BOOT_TIME_DIFF_TOLERANCE = 100l;


    /**
     * Get the time in milliseconds since 1970 reckoned by & gleaned from the server
     *
     * If the server is queried on the main thread, the system time is returned;
     * if no time can be determined, 0 is returned
     */
    public static long getServerTime(final Context ctx) {
        long serverTime = 0;
        long bootTime = getBootTime(ctx); // latest fetch

        try {
            GALogger.i(LOG_TAG, "Prev Boot time : " + bootTime);

            // A nonpositive stored boot time means nothing has been saved yet, so the time is
            // fetched. The result is 0 if that fetch fails.
            if ( bootTime <= 0) {
                // never get the server time
                serverTime = fetchServerTime(ctx); // fetch server time
                return serverTime;
            }

            long currUptime = SystemClock.elapsedRealtime();
            long prevUptime = getUptime(ctx);
            long currBootTime = System.currentTimeMillis() - currUptime;

            GALogger.i(LOG_TAG, "Curr Boot time : " + currBootTime);
            GALogger.i(LOG_TAG, "Diff Boot time : " + (bootTime - currBootTime));

            final long prevServerTime = getStoredServerTime(ctx);

            // With no stored server time, 0 is returned.
            if (prevServerTime != 0) {
                // The two added terms sum to the change in System.currentTimeMillis since the
                // save, so a reboot's reset uptime is balanced by its shifted boot time. For
                // example, if the save happened at wall clock 2,000,000 and the time is now
                // 2,060,000, the stored server time grows by 60,000.
                serverTime = prevServerTime + (currBootTime - bootTime) + (currUptime - prevUptime);
            }

            GALogger.i(LOG_TAG, "Server Time : " + serverTime);
            return serverTime;

        } catch ( NetworkOnMainThreadException ex) {

            // this typically can happen when server time is queried on UI thread and no past
            // time information is available - for this, we return the system time
            return System.currentTimeMillis();
        }
    }

    private static long getUptime(final Context ctx) {
        return (Long) DataStoreManager.getFromFile ( SERVER_TIME_FILENAME, KEY_UPTIME, DataStoreManager.ObjectType.LONG ).getData();
    }

    private static long getBootTime(final Context ctx) {
        return (Long) DataStoreManager.getFromFile ( SERVER_TIME_FILENAME, KEY_BOOT_TIME, DataStoreManager.ObjectType.LONG ).getData();
    }

    /**
     * Blocks until the download returns. The round trip is added to the server's reported time: a
     * start of 1,000, an end of 1,250 and a reported 5,000,000 give 5,000,250. Only a successful
     * fetch is saved.
     */
    private static long fetchServerTime(final Context ctx) {

        GALogger.i(LOG_TAG, "Fetching server time...");

        final DataDownloadManager.DownloadRequest.Builder builder = new DataDownloadManager.DownloadRequest.Builder(URL_FETCH_SERVER_TIME, null);
        final long startTime = System.currentTimeMillis();
        final DataDownloadManager.DownloadStatus downloadStatus = DataDownloadManager.getInstance().download(builder.asJSON(JServerTime.class).build());
        final long endTime = System.currentTimeMillis();

        long serverTime = 0;
        if (downloadStatus.isSuccess()) {
            GALogger.i(LOG_TAG, "Successfully fetched server time...");
            serverTime = endTime - startTime + ((JServerTime) downloadStatus.data).getCurrentTime();
            saveServerTime(serverTime, ctx);
        }

        return serverTime;
    }

    private static void saveServerTime(final long t, final Context ctx) {

        // Nonpositive values are not stored, so the stored boot time stays unset and the next call
        // fetches again.
        if ( t <= 0) {
            return;
        }

        Map<String, DataStoreManager.StoredItem> items = new HashMap<>();
        items.put(KEY_SERVER_TIME, new DataStoreManager.StoredItem(t, DataStoreManager.ObjectType.LONG));

        long uptime = SystemClock.elapsedRealtime();
        items.put(KEY_UPTIME, new DataStoreManager.StoredItem(uptime, DataStoreManager.ObjectType.LONG));

        // Boot time is the wall clock minus uptime at the moment of saving. getServerTime
        // recomputes it the same way to detect shifts.
        long boottime = System.currentTimeMillis() - uptime;
        items.put(KEY_BOOT_TIME, new DataStoreManager.StoredItem(boottime, DataStoreManager.ObjectType.LONG));

        // All three values are written in one call, so they describe the same instant.
        DataStoreManager.saveToFile ( SERVER_TIME_FILENAME, items ); // update current server time for update later

    }

    private static long getStoredServerTime(final Context ctx) {
        return (Long) DataStoreManager.getFromFile ( SERVER_TIME_FILENAME, KEY_SERVER_TIME, DataStoreManager.ObjectType.LONG ).getData();
    }

    /**
     * currentTime starts at 0. If the response leaves it unset, fetchServerTime's result is only
     * the round-trip time.
     */
    private class JServerTime extends JSONAdapter {
        // current time in unix millis
        private long currentTime = 0l;

        public JServerTime() {
        }

        @Override
        public boolean isValid() {
            return true;
        }

        public long getCurrentTime() {
            return currentTime;
        }
    }
}
