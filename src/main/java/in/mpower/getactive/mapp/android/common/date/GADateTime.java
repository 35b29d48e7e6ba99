/*
 * Produces Date values estimated from the last server-time sync, each tagged with how far it can
 * be trusted. refresh() queues a request for the server clock, and processServerResponse stores
 * the reply together with the device uptime as a DateTimeInfo. now() then adds the uptime elapsed
 * since that sync to the server time, or falls back to the wall clock after a reboot. The static
 * lastDateTimeInfo is shared with DateTimeInfo.onReboot, which updates it.
 */
package in.mpower.getactive.mapp.android.common.date;

import android.os.SystemClock;

import in.mpower.getactive.mapp.android.common.data.DataDownloadManager;
import in.mpower.getactive.mapp.android.common.data.PersistableCallback;
import in.mpower.getactive.mapp.android.common.data.task.DataUploadTaskManager;
import in.mpower.getactive.mapp.android.common.data.task.PUT_POLICY;
import in.mpower.getactive.mapp.android.common.data.task.Task;
import in.mpower.getactive.mapp.android.common.utils.GALogger;

import java.util.Date;

public class GADateTime extends Date {

    private static final String GA_TIME_SERVER_FETCH = "GA_TIME_SERVER_FETCH";
    private static final String URL_FETCH_SERVER_TIME = "http://www.service-host.example/util/server/time";

    /**
     * Loaded from Realm when the class is first used, and replaced in memory after each sync or
     * reboot.
     */
    static DateTimeInfo lastDateTimeInfo = DateTimeInfo.get();
    private ACCURACY accuracy = null;

    public enum ACCURACY {
        HIGH,   //time was synced with the server and device has not rebooted after that
        MEDIUM, //time was synced with the server, device was rebooted after that and reboot did not affect the accuracy,
        LOW     //time was never synced, or device was rebooted after the sync and reboot affected the accuracy (low or no accuracy guarantee in this case)
    }

    public ACCURACY getAccuracy(){
        return accuracy;
    }

    private GADateTime(ACCURACY accuracy){
        super();
        this.accuracy = accuracy;
    }

    private GADateTime(long time, ACCURACY accuracy){
        super(time);
        this.accuracy = accuracy;
    }

    /**
     * Example without a reboot: with server time 1,000,000, a sync uptime of 5,000 and a current
     * elapsedRealtime of 65,000, the result is 1,060,000 with HIGH accuracy. With no stored sync,
     * the device clock is returned as LOW.
     */
    public static GADateTime now(){

        if(lastDateTimeInfo == null){
            return new GADateTime(ACCURACY.LOW);
        }

        long currentUpTime = SystemClock.elapsedRealtime();

        // After a reboot the uptime clock has restarted, so the wall clock's progress since the
        // sync is used instead.
        if(lastDateTimeInfo.isRebooted()){

            GADateTime result;

            if(lastDateTimeInfo.isTimeChangedManually()){
                result = new GADateTime(ACCURACY.LOW);
            } else if(System.currentTimeMillis() - lastDateTimeInfo.getLocalTime() <= 0){
                result = new GADateTime(ACCURACY.LOW);
            } else {
                // Example: server time 1,000,000, sync localTime 2,000,000 and current wall clock
                // 2,300,000 give 1,300,000 with MEDIUM accuracy.
                long serverTimeOfBoot = lastDateTimeInfo.getServerTime() + (System.currentTimeMillis() - lastDateTimeInfo.getLocalTime());
                result = new GADateTime(serverTimeOfBoot , ACCURACY.MEDIUM);
            }

            return result;
        } else {
            long serverTime = lastDateTimeInfo.getServerTime() + (currentUpTime - lastDateTimeInfo.getUpTime());
            return new GADateTime(serverTime, ACCURACY.HIGH);
        }

    }

    public static void refresh(){

        PersistableCallback callback = new PersistableCallback(GADateTime.class, GA_TIME_SERVER_FETCH);

        Task task = new Task(createDLRequest(), GA_TIME_SERVER_FETCH, callback);

        // Uses the same task id as the callback, so PUT_IF_NOT_PRESENT guards against a second
        // fetch being queued while one is pending.
        DataUploadTaskManager.getDefaultInstance().addTask(task, PUT_POLICY.PUT_IF_NOT_PRESENT);
    }

    private static DataDownloadManager.DownloadRequest createDLRequest(){

        // The null callback leaves the result to the PersistableCallback; the JSON body is parsed
        // into ServerResponse.
        DataDownloadManager.DownloadRequest.Builder builder = new DataDownloadManager.DownloadRequest.Builder(URL_FETCH_SERVER_TIME, null)
                .asJSON(ServerResponse.class);

        return builder.build();
    }

    /**
     * Reached through the PersistableCallback with id GA_TIME_SERVER_FETCH once the queued task
     * finishes.
     */
    @PersistableCallback.Callback(id = GA_TIME_SERVER_FETCH)
    private static void processServerResponse(DataDownloadManager.DownloadStatus status) {

        if(status.isSuccess()){

            long serverTime = ((ServerResponse)status.data).getCurrentTime();
            long upTime = SystemClock.elapsedRealtime();
            // The wall-clock moment of boot, derived by subtracting the uptime from the current
            // wall clock.
            long bootTime = System.currentTimeMillis() - upTime;

            // A fresh record starts with the rebooted and manual-change flags false, so the next
            // now() is HIGH accuracy.
            lastDateTimeInfo = DateTimeInfo.with(serverTime, upTime, bootTime);
            lastDateTimeInfo.save();
        } else {
            GALogger.warning("DateTime", "Server time fetch failed");

        }
    }

    private class ServerResponse {

        /**
         * Filled from the JSON reply; stays 0 if the field is absent.
         */
        private long currentTime = 0L;

        public ServerResponse() {}

        public long getCurrentTime() {
            return currentTime;
        }
    }
}
