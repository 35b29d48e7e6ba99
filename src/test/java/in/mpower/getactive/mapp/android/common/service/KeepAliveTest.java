/*
 * Tests that signing in starts GAFGService, which posts a foreground notification on a channel
 * that exists, and that turning the info bar off schedules a job for GAJobService. A third test
 * checks that a boot broadcast lowers the server clock's accuracy to MEDIUM and that it returns to
 * HIGH once the server time is fetched again. The stub backend is started before each test.
 */
package in.mpower.getactive.mapp.android.common.service;

import android.app.Application;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import in.mpower.getactive.mapp.android.SignedIn;
import in.mpower.getactive.mapp.android.common.date.GADateTime;
import stub.backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** APP-05 (the keep-alive container) and APP-07 (clock after a reboot). */
@RunWith(RobolectricTestRunner.class)
public class KeepAliveTest {

    @Before
    public void setUp() {
        Backend.start();
    }

    @Test
    public void signedInUserGetsForegroundServiceWithNotificationOrJobWhenInfoBarIsOff() {
        SignedIn.user("keepalive@acme.example", "Kay");
        Application app = RuntimeEnvironment.getApplication();
        Intent started;
        // Takes started services off the queue until it finds GAFGService or the queue is empty;
        // the loop body is empty on purpose. If the service never started, started ends as null.
        while ((started = shadowOf(app).getNextStartedService()) != null
                && !GAFGService.class.getName().equals(started.getComponent().getClassName())) { }
        assertNotNull("GAFGService started", started);
        // Runs create and then one start command with flags 0 and start id 1; the notification is
        // checked after both.
        GAFGService service = Robolectric.buildService(GAFGService.class, started).create().startCommand(0, 1).get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        ServiceContinuityManager.onInfoBarDisabled(app);
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Only the first pending job is checked, so this assumes the keep-alive job is the only
        // one or the first.
        assertEquals(GAJobService.class.getName(), jobs.getAllPendingJobs().get(0).getService().getClassName());
    }

    @Test
    public void foregroundNotificationPostsOnARegisteredChannel() {
        SignedIn.user("keepalive-channel@acme.example", "Kim");
        Application app = RuntimeEnvironment.getApplication();
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null
                && !GAFGService.class.getName().equals(started.getComponent().getClassName())) { }
        GAFGService service = Robolectric.buildService(GAFGService.class, started).create().startCommand(0, 1).get();
        // From Android 8 the system refuses a foreground notification whose channel doesn't exist.
        String channel = shadowOf(service).getLastForegroundNotification().getChannelId();
        assertNotNull("the channel of the foreground notification", channel);
        // getNotificationChannel returns null for a channel that was never created; the channel id
        // serves as the failure message.
        assertNotNull(channel, ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel(channel));
    }

    @Test
    public void rebootMarksTheServerClockAsUnsureAndFetchesTheServerTimeAgain() throws Exception {
        // Starts a fresh server time fetch and waits for it, so the clock is at HIGH before the
        // reboot.
        GADateTime.refresh();
        awaitHighAccuracy();
        // The system's boot broadcast reaches the manifest's BootEventReceiver.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Runs the receiver, which the broadcast only queued on the main looper.
        ShadowLooper.idleMainLooper();
        assertEquals(GADateTime.ACCURACY.MEDIUM, GADateTime.now().getAccuracy());
        // The server fetch the receiver queued makes the clock sure again.
        awaitHighAccuracy();
    }

    /**
     * Polls with a limit of 200, then asserts, so a clock that never becomes sure fails with the
     * accuracy it actually had.
     */
    private static void awaitHighAccuracy() throws InterruptedException {
        SignedIn.waitFor(200, () -> GADateTime.now().getAccuracy() == GADateTime.ACCURACY.HIGH);
        assertEquals(GADateTime.ACCURACY.HIGH, GADateTime.now().getAccuracy());
    }
}
