/*
 * Started service that holds the handler registry for its lifetime and starts it on each start
 * command. Its static helpers pick this class or the foreground subclass and start or stop it.
 * START_STICKY asks the system to recreate the service after it is killed, which starts the
 * registry again.
 */
package in.mpower.getactive.mapp.android.common.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;

import in.mpower.getactive.mapp.android.common.utils.GALogger;

public class GAService extends Service {

    protected ServiceHandlerRegistry serviceHandlerRegistry = null;

    protected static final String TAG = ServiceHandlerRegistry.LOG_TAG;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        GALogger.info(TAG, "GAService:onCreate");
        super.onCreate();
        serviceHandlerRegistry = ServiceHandlerRegistry.getInstance(getApplicationContext());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        GALogger.info(TAG, "GAService:onStartCommand");
        // The registry ignores start while already started, so repeated start commands do not
        // restart handlers.
        serviceHandlerRegistry.start();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        serviceHandlerRegistry = null;
    }

    public static boolean startService(Context context, boolean asForegroundService) {

        Intent serviceIntent = new Intent(context, asForegroundService ? GAFGService.class : GAService.class);

        // As of Android 8.0 (Oreo) background services can't be started this way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Oreo and later a background request throws, so callers there must pass true or
            // use the job instead.
            if(!asForegroundService) {
                throw new RuntimeException("Cannot start service as backround service for Oreo or later (API versiob +" + Build.VERSION.SDK_INT + ")");
            }
            context.startForegroundService(serviceIntent );
        } else {
            context.startService(serviceIntent );
        }

        return true;
    }

    public static void stopService(Context context, boolean wasForegroundService) {
        Intent serviceIntent = new Intent(context, wasForegroundService ? GAFGService.class : GAService.class);
        // The flag must match the one used to start the service, or a different class is targeted
        // and the running one keeps going.
        context.stopService(serviceIntent);
    }
}
