/*
 * Lazily builds one process-wide HttpProxyCacheServer for video caching, sizing its disk cache
 * from free space on the app cache partition. Every later call returns that same server.
 */
package in.mpower.getactive.mapp.android.feed.ui;

import android.content.Context;
import android.os.Build;
import android.os.StatFs;

import com.danikula.videocache.HttpProxyCacheServer;

import java.io.File;

public class VideoCacheProxyFactory {

    private static HttpProxyCacheServer proxy;

    private VideoCacheProxyFactory() {
    }

    /**
     * Only the first call's context is used; later contexts are ignored.
     */
    public static HttpProxyCacheServer getNotThreadSafeInstance(Context context) {
        if (proxy != null) return proxy;

        // This default applies below API 18, where StatFs.getAvailableBytes does not exist.
        long diskUsage = 20 * 1024 * 1024; // 20Mb.

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // Measures free space on the partition holding the app's cache.
            File dir = context.getCacheDir();
            StatFs stat = new StatFs(dir.getAbsolutePath());

            diskUsage = stat.getAvailableBytes();
            // The three steps keep the cache between 20 and 50 MB. For example, 2 GB free gives
            // 100 MB, which is capped to 50 MB, and 200 MB free gives 10 MB, which is raised to 20
            // MB.
            diskUsage /= 20;                // Use 5% of available space.
            diskUsage = Math.min(diskUsage, 50 * 1024 * 1024);    // Max 50 Mb.
            diskUsage = Math.max(diskUsage, 20 * 1024 * 1024);    // Min 20 Mb.
        }

        // The application context keeps the static server from holding a reference to the calling
        // activity.
        proxy = new HttpProxyCacheServer.Builder(context.getApplicationContext())
                .maxCacheSize(diskUsage).build();

        return proxy;
    }

}
