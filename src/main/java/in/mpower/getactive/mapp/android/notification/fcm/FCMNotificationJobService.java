/*
 * Provides a JobScheduler route for handling push data. scheduleSendNotificationJob copies the FCM
 * data map into a PersistableBundle and schedules a persisted job that accepts any network. When
 * the job starts, onStartJob passes those extras to NotificationHandler on a new thread and then
 * ends the job without rescheduling it.
 */
package in.mpower.getactive.mapp.android.notification.fcm;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.PersistableBundle;
import android.support.annotation.RequiresApi;

import com.google.firebase.messaging.RemoteMessage;

import in.mpower.getactive.mapp.android.common.utils.GALogger;

import java.util.Map;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class FCMNotificationJobService extends JobService{

    private static final String LOG_TAG = FCMNotificationJobService.class.getSimpleName();

    @Override
    public boolean onStartJob(final JobParameters params) {

        // Extras are read on the main thread before the worker starts; they hold only the string
        // pairs added by bundleMessageData.
        final PersistableBundle extras = params.getExtras();

        new Thread(new Runnable() {

            @Override
            public void run() {
                GALogger.info(LOG_TAG, "onStartJob");
                NotificationHandler.getInstance(getApplicationContext()).handleNotification(extras);
                // Passing false tells the scheduler the work succeeded and should not be retried.
                jobFinished(params, false);
            }
        }).start();

        // Returning true keeps the job, and its wakelock, open until the thread calls jobFinished.
        return true;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static void scheduleSendNotificationJob(Context context, RemoteMessage message, int jobId) {

        GALogger.info(LOG_TAG, "scheduleSendNotificationJob");
        PersistableBundle bundle = new PersistableBundle();
        bundleMessageData(message.getData(), bundle);
        ComponentName componentName = new ComponentName(context, FCMNotificationJobService.class);
        JobInfo.Builder builder = new JobInfo.Builder(jobId, componentName);
        // A persisted job survives a reboot, which needs the RECEIVE_BOOT_COMPLETED permission;
        // NETWORK_TYPE_ANY holds the job until some network is available.
        builder.setRequiresDeviceIdle(false)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true)
                .setExtras(bundle)
                ;

        JobInfo jobInfo = builder.build();
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(JOB_SCHEDULER_SERVICE);
        jobScheduler.schedule(jobInfo);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private static void bundleMessageData(Map<String, String> data, PersistableBundle bundle) {
        // FCM data values are all strings, so each key is copied unchanged as a string entry.
        for (String key : data.keySet()) {
            bundle.putString(key, data.get(key));
        }
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // Returning false means a job stopped by the system is dropped instead of rescheduled.
        return false;
    }

}
