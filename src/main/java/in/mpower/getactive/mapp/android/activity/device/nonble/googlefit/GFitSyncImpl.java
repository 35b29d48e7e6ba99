package in.mpower.getactive.mapp.android.activity.device.nonble.googlefit;

import android.os.Handler;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResult;

import in.mpower.getactive.mapp.android.activity.device.ble.STATUS;
import in.mpower.getactive.mapp.android.common.utils.DateUtils;
import in.mpower.getactive.mapp.android.common.utils.GALogger;

import java.util.List;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

/**
 * Syncs data based on dataSources for Google Fit
 */
public class GFitSyncImpl implements ResultCallback<DataReadResult> {

    /**
     * Maximum number of 15 minute buckets covered by one sync range.
     */
    private static final int MAX_DATAPOINTS_FROM_GFIT = 1000;

    /**
     * Public bucket length in minutes. The reads in this class use the literal 15 for the same
     * bucket length.
     */
    public static final int EXTENDED_DURATION_MINS = 15;

    /**
     * Debug tag
     */
    private static final String LOG_TAG = "GFIT-TM";

    /**
     * Created in the constructor, so the timeout is posted to the Looper of the constructing
     * thread. That thread needs a Looper, or construction throws.
     */
    private Handler handler;

    /**
     * The data source the step counts are read from.
     */
    private DataSource _dataSource;

    /**
     * Start and end time of the DataRead Request
     */
    private long _start, _end;
    /**
     * The Google Fit api client which controls communication with the API
     */
    private final GoogleApiClient _apiClient;

    /**
     * The domain layer with which interaction from this class needs to happen
     */
    private final GFitSyncFlow _syncFlow;

    /**
     * Variable which keeps track of the data retrieved from GFit
     */
    private TreeMap<Long, GFitData> _outData;

    /**
     * Keeps track of the stage of data reading from GFit API
     */
    private STAGE _stage = null;

    /**
     * Only builds the read source; nothing is read until start(). Only one read is in flight at a
     * time, because each stage starts the next one from onResult.
     */
    public GFitSyncImpl(GoogleApiClient mClient, GFitSyncFlow mSyncFlow, long start, long end) {
        _apiClient = mClient;
        _syncFlow = mSyncFlow;
        _start = start;
        _end = end;

        /*
        Restrict the start time so the range covers at most MAX_DATAPOINTS_FROM_GFIT - 1
        buckets of 15 minutes.
         */
        long limit = _end - (15 * 60 * 1000 * (MAX_DATAPOINTS_FROM_GFIT - 1));
        // Worked example: 15 * 60 * 1000 * 999 = 899,100,000 ms, about 10.4 days before _end. The
        // product is int arithmetic, so raising MAX_DATAPOINTS_FROM_GFIT past 2387 would overflow
        // it.
        if (_start < limit) {
            GALogger.info(LOG_TAG, "Sync time start time out of range." +
                    " restricting from=%d to=%d", _start, limit);
            _start = limit;
        }

        createDataSource();
        handler = new Handler();
    }

    private void createDataSource() {
        DataSource.Builder buildSource = new DataSource.Builder()
                .setDataType(DataType.TYPE_STEP_COUNT_DELTA);

        // TODO remove hardcoded device type
        if ("GMIB".equals(_syncFlow.getDevice().getDeviceType())) {
            // For this device type the raw stream of another app package is read. Every other
            // device reads the derived estimated_steps stream of com.google.android.gms.
            buildSource.setType(DataSource.TYPE_RAW)
                    .setStreamName("")
                    .setAppPackageName("com.xiaomi.hm.health");
        } else {
            buildSource.setStreamName("estimated_steps")
                    .setType(DataSource.TYPE_DERIVED)
                    .setAppPackageName("com.google.android.gms");
        }

        _dataSource = buildSource
                .build();
    }

    private static final long CALLBACK_TIMEOUT = 5000;
    /**
     * Posted once the 15 minute read is issued and removed only in finishSyncProcess. It reports
     * TIMEOUT unless both stages finish within 5 seconds.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            _stage = null;
            _syncFlow.dataFetchComplete(null, System.currentTimeMillis(), STATUS.TIMEOUT);
            // A read ignored from now on no longer reaches finishSyncProcess, so the client is
            // released here.
            _apiClient.disconnect();
        }
    };

    public void start() {
        _outData = new TreeMap<>();
        // This device type skips the subscription check. Other types read only after the step
        // subscription is found or created; if subscribing fails, neither the read nor the timeout
        // is started.
        if ("GMIB".equals(_syncFlow.getDevice().getDeviceType())) {
            getExtendedSteps();
            handler.postDelayed(timeoutRunnable, CALLBACK_TIMEOUT);
        } else {
            GFitUtils.subscribeGFitWithCheck(_apiClient, new Runnable() {
                @Override
                public void run() {
                    getExtendedSteps();
                    handler.postDelayed(timeoutRunnable, CALLBACK_TIMEOUT);
                }
            });
        }
    }

    /**
     * Gets step data in 15 minute buckets
     */
    private void getExtendedSteps() {

        _stage = STAGE.SYNC_EXTENDED;
        // Floors to a 15 minute boundary of epoch time, e.g. 10:07:30 UTC becomes 10:00:00, so
        // bucket starts match the minute offsets stored later.
        long start = _start - _start % (15 * 60 * 1000);

        final PendingResult<DataReadResult> res =
                Fitness.HistoryApi.readData(_apiClient, new DataReadRequest.Builder()
                        .aggregate(_dataSource, DataType.AGGREGATE_STEP_COUNT_DELTA)
                        .bucketByTime(15, TimeUnit.MINUTES)
                        .setTimeRange(start, _end, TimeUnit.MILLISECONDS)
                        .build());
        res.setResultCallback(this);
    }

    /**
     * Get total steps for the day until now
     */
    private void getDaySteps() {

        _stage = STAGE.SYNC_DAY;

        // Starts at local midnight of the start day, so every day touched by the 15 minute range
        // gets a full-day total in one-day buckets.
        final long startTime = DateUtils.shiftToStartOfDay(_start, TimeZone.getDefault());

        final PendingResult<DataReadResult> res =
                Fitness.HistoryApi.readData(_apiClient, new DataReadRequest.Builder()
                        .aggregate(_dataSource, DataType.AGGREGATE_STEP_COUNT_DELTA)
                        .bucketByTime(1, TimeUnit.DAYS)
                        .setTimeRange(startTime, _end, TimeUnit.MILLISECONDS)
                        .build());
        res.setResultCallback(this);
    }


    /**
     * Handles the result of a read request and moves on to the next stage
     *
     * @param dataReadResult The result of a Google Fit data sync request
     * @see com.google.android.gms.common.api.ResultCallback
     */
    @Override
    public void onResult(DataReadResult dataReadResult) {
        // The result is read with the stage that issued it. The 15 minute read always comes first,
        // then the day read, then completion. A failed read stops here and the timeout reports it.
        if (_stage == null || !dataReadResult.getStatus().isSuccess()) {
            return;
        }
        readDataFromResult(dataReadResult, _stage);
        if (_stage == STAGE.SYNC_EXTENDED) {
            getDaySteps();
        } else if (_stage == STAGE.SYNC_DAY) {
            finishSyncProcess();
        }
    }

    /**
     * Hands the collected data to the sync flow and disconnects the client
     */
    private void finishSyncProcess() {
        _syncFlow.dataFetchComplete(_outData, System.currentTimeMillis(), STATUS.SUCCESS);
        handler.removeCallbacks(timeoutRunnable);
        _apiClient.disconnect();
    }

    /**
     * Collects the daily and 15 minute level step data
     *
     * @param dataReadResult The result of a Google Fit data sync request
     * @param stage          The stage of data retrieval
     */
    private void readDataFromResult(DataReadResult dataReadResult, STAGE stage) {
        final TimeZone zone = TimeZone.getDefault();

        for (Bucket bucket : dataReadResult.getBuckets()) {
            // Shifts the instant by the zone offset so local wall-clock time reads as UTC. In a
            // +5:30 zone, a bucket at 00:15 local is 18:45 UTC; adding 19,800,000 ms gives 00:15,
            // and the floor keys it to local midnight.
            long fetchTime = adjustToGMT(zone, bucket.getStartTime(TimeUnit.MILLISECONDS));
            long hash = getDateStart(fetchTime);

            final DataSet dataSet = bucket.getDataSet(DataType.TYPE_STEP_COUNT_DELTA);

            List<DataPoint> dataPoints = dataSet == null
                    ? null
                    : dataSet.getDataPoints();

            if (dataPoints == null
                    || dataPoints.size() <= 0) {
                continue;
            }

            if (stage == STAGE.SYNC_EXTENDED) {
                // Only the first data point's origin is checked. In the 15 minute stage, a bucket
                // whose first point comes from user_input is dropped whole; the day stage applies
                // no such filter.
                if (dataPoints.get(0).getOriginalDataSource().getStreamName()
                        .equalsIgnoreCase("user_input")) {
                    GALogger.i(LOG_TAG, "Log time: " + fetchTime);
                    GALogger.i(LOG_TAG, "Manually entered steps:"
                            + dataPoints.get(0).getValue(Field.FIELD_STEPS).asInt());
                    continue;
                }
            }

            int extendedSteps = dataPoints.get(0).getValue(Field.FIELD_STEPS).asInt();
            // Empty and non-positive buckets are skipped, so a day gets a map entry only when it
            // has at least one positive count.
            if (extendedSteps <= 0) {
                continue;
            }

            if (!_outData.containsKey(hash)) {
                _outData.put(hash, new GFitData());
            }

            if (stage == STAGE.SYNC_EXTENDED) {
                // Stores the minute of the local day, 0 to 1425 for 15 minute buckets; a bucket at
                // 02:30 local gives 150.
                _outData.get(hash).addData(new GFitDataExtended((fetchTime - hash)/(60 * 1000),
                        extendedSteps));
            } else if (stage == STAGE.SYNC_DAY) {
                // The day total comes from its own one-day read on the same key and is not summed
                // from the 15 minute entries.
                _outData.get(hash).setSteps(extendedSteps);
                GALogger.debug(LOG_TAG, "steps for %d:%d", hash, _outData.get(hash).getSteps());
            }
        }
    }

    private long adjustToGMT(TimeZone zone, long localTime) {
        return localTime + zone.getOffset(localTime);
    }

    private long getDateStart(long milis) {
        // Floors to a multiple of 86,400,000 ms. Applied to the shifted time, this is local
        // midnight.
        return milis - milis % (24 * 3600 * 1000);
    }

    /**
     * Stages run in declaration order: SYNC_EXTENDED, then SYNC_DAY.
     */
    private enum STAGE {
        SYNC_EXTENDED,
        SYNC_DAY
    }
}
