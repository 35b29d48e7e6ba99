/*
 * Runs the foreground service that keeps tracking a run for one event id. startService puts the id
 * in an extra and starts the service, using startForegroundService on API 26 and later.
 * onStartCommand tells the RunManager for that id that the service has started and moves itself to
 * the foreground with a notification. onDestroy undoes those steps. A static flag, set in
 * onStartCommand and cleared in onDestroy, makes startService do nothing while an instance is
 * running.
 */
package in.mpower.getactive.mapp.android.events.runriot.marvel;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;

import in.mpower.getactive.mapp.android.events.runriot.RunriotUtils;

import java.util.concurrent.atomic.AtomicBoolean;

public class RunService extends Service {

    /**
     * Shared by every caller of startService; it is true only between onStartCommand and
     * onDestroy.
     */
    private static AtomicBoolean isStartedStatic = new AtomicBoolean(false);
    public static final String EVENT_ID = "eventId";
    private String eventId;

    public RunService() {

    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        isStartedStatic.set(true);
        // A null intent arrives when the system recreates the sticky service after killing it, so
        // the id is read from the private "eventidsave" preferences instead, or "" when none is
        // stored.
        if (intent == null) {
            eventId = getSharedPreferences("eventidsave", MODE_PRIVATE).getString("eventid", "");
            RunManager.getRunManager(this, eventId).notifyServiceStared();
            // Runs on every start because on API 26+ a service started through
            // startForegroundService must call startForeground soon, or the system stops it.
            startForeground(RunriotUtils.FOREGROUND_ID, RunriotUtils.buildForegroundNotification(this, eventId));
            return START_STICKY;
        } else {
            eventId = intent.getStringExtra(EVENT_ID);
            RunManager.getRunManager(this, eventId).notifyServiceStared();
            startForeground(RunriotUtils.FOREGROUND_ID, RunriotUtils.buildForegroundNotification(this, eventId));
            return START_STICKY;
        }
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        RunriotUtils.deRegisterReceiver(this);
        isStartedStatic.set(false);
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means no client can bind; the service is only started and stopped.
        return null;
    }

    public static void startService(Context context, String eventId) {
        // While an instance runs, calls end here, so a different eventId never reaches the running
        // service.
        if (isStartedStatic.get()) {
            return;
        }
        Intent intent = new Intent(context, RunService.class);
        intent.putExtra(EVENT_ID, eventId);
        intent.setAction("in.mpower.ga.data.device.startservice");
        if (Build.VERSION.SDK_INT >= 26) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    public static void stopService(Context context) {
        Intent intent = new Intent(context, RunService.class);
        context.stopService(intent);
    }
}
