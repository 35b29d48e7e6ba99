/*
 * Periodic JobScheduler job, available from Lollipop, that keeps the handler registry running when
 * no foreground notification is in use. Each run checks two things: the stored notification
 * setting and the system's app-level notification switch. If both are on, it cancels its own
 * schedule and calls ServiceContinuityManager.onStart so that manager picks the container again.
 * Otherwise it starts the registry in process. schedule and cancel share one fixed job id.
 */
package in.mpower.getactive.mapp.android.common.service;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationManagerCompat;

import in.mpower.getactive.mapp.android.common.data.DataStoreManager;
import in.mpower.getactive.mapp.android.common.utils.GALogger;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class GAJobService extends JobService {

    /**
     * Because the id is fixed, scheduling again replaces the earlier job and cancel finds it.
     */
    private static final int JOB_ID = 10000;
    private static final String TAG = ServiceHandlerRegistry.LOG_TAG;

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        GALogger.info(TAG, "GAJobService:onStartJob:jobID : %d", jobParameters.getJobId());
        //If notification's enabled, cancel the job schedule and run the service
        if(isNotificationEnabled()) {
            onNotificationEnabled();
        } else {
            ServiceHandlerRegistry.getInstance(getApplicationContext()).start();
        }

        // false reports the work as finished; the registry's start returns after launching its own
        // thread.
        return false;
    }

    public static void schedule(Context context, int intervalMs) {
        ComponentName serviceComponent = new ComponentName(context, GAJobService.class);

        JobInfo.Builder jobInfoBuilder = new JobInfo.Builder(JOB_ID, serviceComponent);
        // JobScheduler raises periodic intervals below its minimum (15 minutes from Nougat), so a
        // 60 s request runs less often.
        jobInfoBuilder
                .setPeriodic(intervalMs)
                .setRequiresDeviceIdle(false)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);

        JobInfo jobInfo = jobInfoBuilder.setPeriodic(intervalMs).build();
        JobScheduler jobScheduler = (JobScheduler)context.getSystemService(JOB_SCHEDULER_SERVICE);

        jobScheduler.schedule(jobInfo);
    }

    public static void cancel(Context context) {
        GALogger.warning(TAG, "GAJobService:cancel");
        JobScheduler jobScheduler = (JobScheduler)context.getSystemService(JOB_SCHEDULER_SERVICE);
        jobScheduler.cancel(JOB_ID);
    }

    private void onNotificationEnabled() {
        cancel(getApplicationContext());
        ServiceContinuityManager.onStart(getApplicationContext());
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // true asks the scheduler to reschedule the job when it is stopped early.
        return true;
    }

    private boolean isNotificationEnabled() {
        DataStoreManager.StoredItem<Boolean> isEnabled = DataStoreManager.getFromDefault(
            ServiceContinuityManager.NOTIF_ENABLED_STATUS,
                DataStoreManager.ObjectType.BOOLEAN,
                ServiceContinuityManager.DEFAULT_VALUE_NOTIF_ENABLED
                );
        NotificationManagerCompat manager = NotificationManagerCompat.from(getApplicationContext());

        // Both must be true. The stored value falls back to ServiceContinuityManager's default
        // when it is absent.
        return isEnabled.getData() && manager.areNotificationsEnabled();
    }
}
