/*
 * Runs a Google Fit step sync as one flow under a TaskManagerGFitImpl, so initialize must come
 * first. trigger throttles and guards each run, then asks GFitUtils to fetch data from the last
 * sync point to now. The fetch calls back dataFetchComplete. Regular results go to the task
 * manager's thread pool: they are keyed by GMT ddMMyyyy stamps, stored as JSON under the device
 * id, and every stored batch is then posted to the server. The switch path fetches only today's
 * data and hands it back as a JSON frame instead of uploading it.
 */
package in.mpower.getactive.mapp.android.activity.device.nonble.googlefit;

import android.content.Context;
import android.os.Build;

import in.mpower.getactive.mapp.android.activity.data.ActivityData;
import in.mpower.getactive.mapp.android.activity.data.ActivityDataManager;
import in.mpower.getactive.mapp.android.activity.device.ble.DeviceDetails;
import in.mpower.getactive.mapp.android.activity.device.ble.FLOW_TYPE;
import in.mpower.getactive.mapp.android.activity.device.ble.IFlow;
import in.mpower.getactive.mapp.android.activity.device.ble.STATUS;
import in.mpower.getactive.mapp.android.activity.device.ble.SYSTEM_DEVICE_COMMAND;
import in.mpower.getactive.mapp.android.activity.device.ble.TaskManager;
import in.mpower.getactive.mapp.android.activity.device.ble.USER_DEVICE_COMMAND;
import in.mpower.getactive.mapp.android.activity.device.ble.UserDeviceCommandCallback;
import in.mpower.getactive.mapp.android.common.data.DataDownloadManager;
import in.mpower.getactive.mapp.android.common.data.DataStoreManager;
import in.mpower.getactive.mapp.android.common.data.HTTP_METHOD;
import in.mpower.getactive.mapp.android.common.utils.AndroidUtils;
import in.mpower.getactive.mapp.android.common.utils.Assert;
import in.mpower.getactive.mapp.android.common.utils.BLEUtils;
import in.mpower.getactive.mapp.android.common.utils.DateUtils;
import in.mpower.getactive.mapp.android.common.utils.GALogger;
import in.mpower.getactive.mapp.android.common.utils.communication.CommunicationHandler;
import in.mpower.getactive.mapp.android.common.utils.json.DataAdapterException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

public class GFitSyncFlow implements IFlow {

    private static final String LOG_TAG = "GFIT-TM";
    /**
     * Minimum gap between sync starts: 900,000 ms (15 minutes) at low priority and 30,000 ms at
     * high priority.
     */
    private static final long SYNC_ELAPSE_LIMIT_LOW_PRIORITY = 15 * 60 * 1000;
    private static final long SYNC_ELAPSE_LIMIT_HIGH_PRIORITY = 30 * 1000;

    private DeviceDetails _device;
    private Context _context;
    private TaskManagerGFitImpl _taskManager;
    /**
     * Set when a fetch starts and cleared on the completion paths. trigger treats a flag older
     * than 45 seconds as stale.
     */
    private AtomicBoolean _isFlowInProgress = new AtomicBoolean(false);
    private long _lastSyncStart = -1;
    /**
     * Marks that the pending fetch came from getTodaysGFitData, so dataFetchComplete sends its
     * result to setSwitchDataFrame instead of the upload path.
     */
    private boolean isSwitch=false;

    public GFitSyncFlow(final Context context, final DeviceDetails device) {
        this._context = context;
        this._device = device;
    }

    @Override
    public boolean initialize(final TaskManager taskManager) {
        // Only a TaskManagerGFitImpl is accepted. Any other TaskManager throws ClassCastException.
        this._taskManager = (TaskManagerGFitImpl) taskManager;
        return true;
    }

    @Override
    public boolean isInterruptible() {
        return false;
    }

    @Override
    public void interruptFlow() {

    }

    @Override
    public void setSystemCommand(final SYSTEM_DEVICE_COMMAND command) {
    }

    @Override
    public void setUserCommand(USER_DEVICE_COMMAND command, final Object extra, UserDeviceCommandCallback callback) {
    }

    @Override
    public void trigger(final TaskManager.TASK_PRIORITY priority, Object extra) {
        GALogger.i(LOG_TAG, "Syncing started.");
        if (isFLowInProgress()) {
            // Clears a flag left by a run that started more than 45 seconds ago, so a fetch that
            // never called back cannot block later syncs.
            if (System.currentTimeMillis() - _lastSyncStart > 45 * 1000) {
                _isFlowInProgress.set(false);
            }
        }
        if (!isFLowInProgress()) {
            GALogger.debug(LOG_TAG, "Starting data Sync flow");
            //check if its regular sync or incremental sync.
            long currentDeltaTimeFromlastSyncStart = Math.abs(System.currentTimeMillis() - _lastSyncStart);
            long deltaToCheck = priority == TaskManager.TASK_PRIORITY.HIGH ? SYNC_ELAPSE_LIMIT_HIGH_PRIORITY : SYNC_ELAPSE_LIMIT_LOW_PRIORITY;
            if (currentDeltaTimeFromlastSyncStart < deltaToCheck) {
                GALogger.info(LOG_TAG,
                        "Skipping data sync as as elapse limit not reached %d/%d",
                        currentDeltaTimeFromlastSyncStart, deltaToCheck);
                _taskManager.onFlowComplete(this, STATUS.POSTPONED);
                return;
            }
            // The start time is stamped before the fetch begins, because both the throttle and the
            // staleness check measure from it.
            _lastSyncStart = System.currentTimeMillis();
            _isFlowInProgress.set(true);
            readAndUploadGFitData();
        } else {
            GALogger.info(LOG_TAG, "GFitSync : Another flow in progress started at %d", _lastSyncStart);
        }
    }

    @Override
    public byte[] getDataFrameforSwitch() {
        // Skips the throttle. Returns null because the frame arrives later through
        // setSwitchDataFrame.
        _lastSyncStart = System.currentTimeMillis();
        _isFlowInProgress.set(true);
        getTodaysGFitData();
        return null;
    }

    @Override
    public void handleDisconnect() {

    }

    @Override
    public boolean isFLowInProgress() {
        return _isFlowInProgress.get();
    }

    @Override
    public boolean isOutOfSyncFlow() {
        return false;
    }

    @Override
    public FLOW_TYPE getFlowType() {
        return FLOW_TYPE.STEP_SYNC;
    }

    public void getTodaysGFitData() {
        isSwitch=true;
        // The window runs from the start of today in the default time zone up to now.
        long deviceTime=DateUtils.getStartofToday(TimeZone.getDefault()).getTime();
        if (Assert.isValid(_device.getClientToken())) {
            GFitUtils.fetchActivityData(this, _device.getClientToken(), deviceTime,System.currentTimeMillis());
        } else {
            // Without a token the flag is cleared, but no frame is set and onFlowComplete is not
            // called.
            isSwitch=false;
            GALogger.warning(LOG_TAG, "Empty Client token. Cannnot do GFIT sync");
            _isFlowInProgress.set(false);
        }
    }

    private void readAndUploadGFitData() {
        long endTime = System.currentTimeMillis();
        long lastSyncTime = getLastSyncTime();
        // The fetch re-reads the whole day of the last sync. Example: a last sync at 15:00 fetches
        // from 00:00 that day. A negative last time is passed through unchanged.
        long startTime = getDateStart(lastSyncTime);
        // The start can pass now only if the clock moved backwards. The run is reported as SUCCESS
        // so the task manager moves on.
        if (startTime > endTime) {
            GALogger.warning(LOG_TAG, "Looks like time has changed since the last sync. endTime=%d, lastSyncTime=%d. Will skip this sync", endTime, startTime);
            _taskManager.onFlowComplete(this, STATUS.SUCCESS);
            _isFlowInProgress.set(false);
            return;
        }

        if (Assert.isValid(_device.getClientToken())) {
            GFitUtils.fetchActivityData(this, _device.getClientToken(), startTime, endTime);
        } else {
            GALogger.warning(LOG_TAG, "Empty Client token. Cannnot do GFIT sync");
            _taskManager.onFlowComplete(this, STATUS.SUCCESS);
            _isFlowInProgress.set(false);
        }
    }

    private long getDateStart(long lastSyncTime) {
        // min keeps the result no later than lastSyncTime even if the computed day start were
        // after it.
        return lastSyncTime<0?lastSyncTime:Math.min(lastSyncTime, DateUtils.getStartOfDate(new Date(lastSyncTime),TimeZone.getDefault()).getTime());
    }

    private long getLastSyncTime() {
        // With no recorded sync, it falls back to the last sample timestamp from stored activity
        // data, minus the zone offset. At UTC+05:30 that subtracts 19,800,000 ms. It returns -1
        // when there is no data.
        if (_device._lastSyncTime <= 0) {
            ActivityData data = ActivityDataManager.getInstance().getData(null);
            long lastSampletime = data != null ? data.getLastSampleTS() : -1;
            if (lastSampletime > -1) {
                TimeZone tz = TimeZone.getDefault();
                lastSampletime -= tz.getOffset(lastSampletime);
            }
            return lastSampletime;
        }
        return _device._lastSyncTime;
    }

    /**
     * Fetch complete call back
     *
     * @param data
     * @param end_time
     */
    public void dataFetchComplete(Map<Long,GFitData> data, long end_time, STATUS status) {
        if(isSwitch) {
            isSwitch=false;
            if(data==null){
                data= new HashMap<>();   //data can be null when there are no samples for today
            }
            JGFitDataSyncRequest dataSyncRequest=new JGFitDataSyncRequest();
            dataSyncRequest.setEntries(bridgeUploadData(data));
            // If JSON conversion fails, the error is printed and the flow still completes with
            // SUCCESS, with no frame set.
            try {
                _taskManager.setSwitchDataFrame(dataSyncRequest.toJSON());
            } catch (DataAdapterException e) {
                e.printStackTrace();
            }
            _taskManager.onFlowComplete(this,STATUS.SUCCESS);
            _isFlowInProgress.set(false);
        }else{
            //current thread is gfit handler thread. dont block this to ensure the callbakc works
            _isFlowInProgress.set(false);

            if (_taskManager.getThreadPool() != null) {
                _taskManager.getThreadPool().postTask(new DURunnable(data, end_time, status));
            }
        }

    }

    /**
     * Carries one fetch result onto a pool thread so the fetch callback thread returns at once.
     */
    private class DURunnable implements Runnable {

        private Map<Long,GFitData> data;
        private long end_time;
        private STATUS status;

        DURunnable(Map<Long,GFitData> data, long end_time, STATUS status) {
            this.data = data;
            this.end_time = end_time;
            this.status = status;
        }

        @Override
        public void run() {
            dataFetchCompleteInternal(this.data, this.end_time, this.status);

        }
    }

    private void dataFetchCompleteInternal(Map<Long,GFitData> data, long end_time, STATUS status) {

        try {
            //if we are here, we need to either do a sync, or upload anything that we hold
            if (status == STATUS.SUCCESS) {
                // Storing comes first, so the upload also carries batches left over from earlier
                // failed uploads.
                doDataSync(data, end_time);
                doDataUpload(data, end_time);
            }
            //since we are not doing active reads, complete the task here.
            _taskManager.onFlowComplete(this, status);
            return;
        } catch (Exception e) {
            GALogger.warning(LOG_TAG, "DataSync : Failed with error " + e.getMessage(), e);
            // Any exception from persisting or uploading is reported as FAIL.
            _taskManager.onFlowComplete(this, STATUS.FAIL);
        } finally {
            // finally also runs after the return above, so every path clears the flag.
            _isFlowInProgress.set(false);
        }
    }

    private void doDataSync(Map<Long,GFitData> data, long end_time) {

        // An empty map stores nothing and sends no PRE_UPLOAD event.
        if (Assert.isNonEmpty(data)) {
            JGFitDataSyncRequest request=new JGFitDataSyncRequest();
            request.setEntries(bridgeUploadData(data));
            String syncString = null;
            try {
                syncString = request.toJSON();
                // Stored as encoded UTF-8 JSON bytes. The device id and the "stp" tag must match
                // the getSyncData and removeSyncData calls below.
                DataStoreManager.persistSyncData(_device.getDeviceId(), BLEUtils.getEncodedData(syncString.getBytes("UTF-8")), String.valueOf(0), _context, "stp");
            } catch (DataAdapterException | UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            _taskManager.onDeviceSyncDataUpload(TaskManager.DEVICE_SYNC_UPLOAD_STATUS.PRE_UPLOAD, data);
        }
    }

    private void doDataUpload(final Map<Long,GFitData> data, final long end_time) throws DataAdapterException, UnsupportedEncodingException {

        //upload if connection is present
        Map<String, String> rawData = DataStoreManager.getSyncData(_device.getDeviceId(), _context, "stp");

        if (rawData == null || rawData.size() == 0) {
            GALogger.info(LOG_TAG, "No sync data to post.");
            //updating device success only when no sync data to post
            _device._lastSyncTime = System.currentTimeMillis();
            return;
        }

        // When offline, the stored batches are kept for the next run and a failure event is sent.
        if (AndroidUtils.isOnline(_context)) {
            //make server call to upload
            String apiPath = "https://api.fitsync.example/ud/bt?s=" + _device.getDeviceId();

            //format data
            ByteArrayOutputStream postData = new ByteArrayOutputStream();
            ArrayList<String> dataToRemove = new ArrayList<>();

            // Fills postData with the body and collects the keys of the entries included, so only
            // those are removed after a successful upload.
            DataStoreManager.decodeData(rawData, postData, dataToRemove);

            byte[] postBodyFinal = postData.toByteArray();
            try {
                postData.close();
            } catch (IOException e) {
                // Fail silently
            }

            DataDownloadManager.DownloadRequest request = createUploadRequest(postBodyFinal, apiPath);

            DataDownloadManager.DownloadStatus status = DataDownloadManager.getInstance().download(request);

            if (status.isSuccess()) {
                GALogger.debug(LOG_TAG, "Sucessfully uploaded data to server. Now clearing persistence");
                //Update Device
                this._device._lastSyncTime = end_time;
                _taskManager.updateDeviceDetails(_device);

                DataStoreManager.removeSyncData(_device.getDeviceId(), dataToRemove, this._context, "stp");
                //give sync completed event
                _taskManager.onDeviceSyncDataUpload(TaskManager.DEVICE_SYNC_UPLOAD_STATUS.UPLOAD_SUCCESS, data);
            } else if (status.responseCode == 620) {

                GALogger.debug(LOG_TAG, "Device not present in server anymore.So removing syncdata...");
                // On status 620 the sent batches are discarded and a failure event is sent before
                // navigating to LOGOUT.
                DataStoreManager.removeSyncData(_device.getDeviceId(), dataToRemove, this._context, "stp");
                //give failed sync event
                _taskManager.onDeviceSyncDataUpload(TaskManager.DEVICE_SYNC_UPLOAD_STATUS.UPLOAD_FAIL, data);

                //single device logout race condition resolution
                GALogger.debug(LOG_TAG, "Device not present in server anymore.Logging out the user...");
                CommunicationHandler.getInstance().navigate("LOGOUT", null, _context);
            } else {
                // Any other code keeps the stored batches so a later run posts them again.
                GALogger.warning(LOG_TAG, "doUpload: Failed to upload: code : " + status.responseCode);
                //give failed sync event
                _taskManager.onDeviceSyncDataUpload(TaskManager.DEVICE_SYNC_UPLOAD_STATUS.UPLOAD_FAIL, data);
            }
        } else {
            GALogger.debug(LOG_TAG, "doUpload: Failed to upload. No instance of dataManager");
            //give failed sync event
            _taskManager.onDeviceSyncDataUpload(TaskManager.DEVICE_SYNC_UPLOAD_STATUS.UPLOAD_FAIL, data);
        }
    }

    private Map<String,GFitData> bridgeUploadData(Map<Long,GFitData> data){
       SimpleDateFormat dateStampFormat = new SimpleDateFormat("ddMMyyyy");
        dateStampFormat.setTimeZone(DateUtils.GMT_TIME_ZONE);
        // Empty input returns the shared immutable empty map. Keys are GMT dates, so two
        // timestamps on the same GMT date collide and the later one wins. Example: millis 0
        // becomes "01011970".
        if(!Assert.isNonEmpty(data)) return Collections.EMPTY_MAP;
        Map<String,GFitData> dataMap=new HashMap<>();
        for(Long millis:data.keySet()){
            dataMap.put(dateStampFormat.format(new Date(millis)),data.get(millis));
        }
        return dataMap;
    }

    private DataDownloadManager.DownloadRequest createUploadRequest(byte[] postData, String apiPath) {

        DataDownloadManager.DownloadRequest.Builder requestBuilder = new DataDownloadManager.DownloadRequest.Builder(apiPath, null);

        // The headers carry the device model and OS release, the app version, the time zone id and
        // the fixed value "2". The body is sent uncompressed as application/octet-stream.
        requestBuilder.method(HTTP_METHOD.POST)
                .postData(postData)
                .header("_GA_OSV", Build.MODEL + "_" + Build.VERSION.RELEASE)
                .header("_GA_APV", AndroidUtils.getAppVersion(_context))
                .header("_GA_TMZ", TimeZone.getDefault().getID())
                .header("_GA_SDV", "2")
                .contentType("application/octet-stream").disableCompression();

        return requestBuilder.build();
    }

    public Context getContext() {
        return this._context;
    }

    public void close() {
    }

    public DeviceDetails getDevice() {
        return this._device;
    }

    /**
     * Passes the request to the task manager, so initialize must have been called first.
     */
    public void syncGfitDataOnActivityPage(long lastSampleDate) {
        _taskManager.syncGfitDataOnActivityPage(lastSampleDate);
    }
}
