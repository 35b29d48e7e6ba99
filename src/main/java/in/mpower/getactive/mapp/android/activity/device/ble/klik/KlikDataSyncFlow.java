/*
 * Pulls fitness records from a Klik BLE band over GATT, stores them, then posts them to a server.
 * Each sync starts on the BLE transaction pool and takes a single-run guard. It reads the device
 * clock, then sends a start request. Today's and history data for steps and sleep are each
 * collected from sequenced notifications into one 20-byte-slotted buffer. The buffer is persisted
 * under an increasing sequence key, and an end request closes the sync. Upload runs later on the
 * general thread pool: it reads every persisted entry, posts it, and removes the entries only
 * after success or a 620 response.
 */
package in.mpower.getactive.mapp.android.activity.device.ble.klik;

import android.content.Context;
import android.os.Build;

import in.mpower.getactive.mapp.android.activity.MEASURE;
import in.mpower.getactive.mapp.android.activity.device.ble.BLEUtils;
import in.mpower.getactive.mapp.android.activity.device.ble.DeviceDetails;
import in.mpower.getactive.mapp.android.activity.device.ble.EndOfNotifcationStrategy;
import in.mpower.getactive.mapp.android.activity.device.ble.FLOW_TYPE;
import in.mpower.getactive.mapp.android.activity.device.ble.IFlow;
import in.mpower.getactive.mapp.android.activity.device.ble.STATUS;
import in.mpower.getactive.mapp.android.activity.device.ble.SYSTEM_DEVICE_COMMAND;
import in.mpower.getactive.mapp.android.activity.device.ble.SynchronousGattReadWrite.Response;
import in.mpower.getactive.mapp.android.activity.device.ble.TaskManager;
import in.mpower.getactive.mapp.android.activity.device.ble.TaskManager.DEVICE_SYNC_UPLOAD_STATUS;
import in.mpower.getactive.mapp.android.activity.device.ble.TaskManager.TASK_PRIORITY;
import in.mpower.getactive.mapp.android.activity.device.ble.USER_DEVICE_COMMAND;
import in.mpower.getactive.mapp.android.activity.device.ble.UserDeviceCommandCallback;
import in.mpower.getactive.mapp.android.common.data.DataDownloadManager;
import in.mpower.getactive.mapp.android.common.data.DataDownloadManager.DownloadRequest;
import in.mpower.getactive.mapp.android.common.data.DataDownloadManager.DownloadStatus;
import in.mpower.getactive.mapp.android.common.data.DataStoreManager;
import in.mpower.getactive.mapp.android.common.data.HTTP_METHOD;
import in.mpower.getactive.mapp.android.common.utils.AndroidUtils;
import in.mpower.getactive.mapp.android.common.utils.BroadcastManager;
import in.mpower.getactive.mapp.android.common.utils.GALogger;
import in.mpower.getactive.mapp.android.common.utils.communication.CommunicationHandler;
import in.mpower.getactive.mapp.android.common.utils.json.DataException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Runs one full device sync with upload per trigger and keeps shared state between runs: the last
 * attempt time, the device date and the sequence counter.
 */
public class KlikDataSyncFlow implements IFlow
{
    /**
     * Minimum gap between syncs for HIGH priority triggers, 30 000 ms.
     */
    private static final long SYNC_ELAPSE_LIMIT_HIGH_PRIORITY = 30 * 1000;
    /**
     * Minimum gap for every priority other than HIGH, 900 000 ms (15 minutes).
     */
    private static final long SYNC_ELAPSE_LIMIT_LOW_PRIORITY = 15 * 60 * 1000;

    private static final String LOG_TAG = "DATA_SYNC_KLIK";
    /**
     * Type of service with which the data needs to be persisted
     */
    private static final String MODULE = "stp";
    /**
     * Slot width in bytes; every shorter notification value is zero-padded to this size before it
     * is buffered.
     */
    public static final int PACKET_SIZE = 20;

    /**
     * Set in initialize by a cast, so the manager passed in must be a TaskManagerKlikImpl; every
     * other method depends on it being set first.
     */
    private TaskManagerKlikImpl _taskManager;
    /**
     * Guard taken with compare-and-set at the start of each run and cleared in finally, so only
     * one sync body runs at a time.
     */
    private AtomicBoolean _isFlowInProgress = new AtomicBoolean(false);
    private Context _context;
    private DeviceDetails _device;

    @Override
    public boolean isOutOfSyncFlow()
    {
        return false;
    }

    /**
     * Seeded with the construction time and raised by incrementAndGet before each persist, so keys
     * written by one instance keep increasing.
     */
    private AtomicLong _seqNo = null;
    /**
     * Starts at 0, so the first trigger always passes the elapse check; it is updated when a sync
     * ends, whether it succeeded or not.
     */
    private long _lastSyncAttemptTime;
    /**
     * Device clock read at the start of a sync; trimTodaysStepsData and checkTodaysDataInHistory
     * read it, so readDeviceDate must run before them.
     */
    private Calendar _currentDeviceDate;

    public KlikDataSyncFlow(final Context context, final DeviceDetails device)
    {
        _context = context;
        _device = device;
        // Example: created at 1 000 000 ms, the first persisted sync is stored under key 1000001.
        _seqNo = new AtomicLong(System.currentTimeMillis());

    }

    @Override
    public boolean initialize(final TaskManager manager)
    {
        // Throws ClassCastException for any other TaskManager type; returns true in every other
        // case.
        _taskManager = (TaskManagerKlikImpl) manager;
        return true;
    }

    /**
     * Formats a millisecond time as hours, minutes and seconds in the default time zone.
     */
    private String toDateString(final long time)
    {
        return new SimpleDateFormat("HH:mm:ss").format(new Date(time));
    }

    @Override
    public void trigger(final TASK_PRIORITY priority, final Object data)
    {
        GALogger.debug(LOG_TAG, "Delegating data Sync flow to BLETxnTP");
        // The whole flow runs asynchronously on the BLE transaction pool, so trigger returns
        // before any GATT traffic starts.
        _taskManager.getBLETXnThreadPool().postTask(new Runnable()
        {

            @Override
            public void run()
            {
                // A second run that starts while one is active reports ANOTHER_OP_INPROGRESS and
                // leaves the running sync untouched.
                if (!_isFlowInProgress.compareAndSet(false, true))
                {
                    GALogger.info(LOG_TAG, "Another data sync flow in progress. Terminating this flow");
                    _taskManager.onFlowComplete(KlikDataSyncFlow.this, STATUS.ANOTHER_OP_INPROGRESS);
                    return;
                }

                try
                {
                    GALogger.debug(LOG_TAG, "Starting data Sync flow");
                    // The gap is the absolute difference, so a last-attempt time later than now is
                    // also measured by its distance. Example: a HIGH trigger 20 s after the last
                    // attempt gives 20 000 < 30 000 and is POSTPONED, while a MEDIUM trigger 16
                    // minutes later passes.
                    final long currentTime = System.currentTimeMillis();
                    // Decide to go or nogo

                    final long elaspedLimit = Math.abs(currentTime - _lastSyncAttemptTime);
                    long LimitToElapse = SYNC_ELAPSE_LIMIT_LOW_PRIORITY;

                    if (priority == TASK_PRIORITY.HIGH)
                    {
                        LimitToElapse = SYNC_ELAPSE_LIMIT_HIGH_PRIORITY;
                    }

                    if (elaspedLimit >= LimitToElapse)
                    {
                        BroadcastManager.sendBroadcast("in.mpower.ga.action.ACTION_DEVICE_SYNC_STARTED");
                        // The device date is refreshed here because the step trimming and the
                        // same-day check in doDataSync compare against it.
                        readDeviceDate();
                        // Marks that at least one sync ran, so close will schedule an upload.
                        _syncStarted = true;
                        doDataSync(priority, data);
                        BroadcastManager.sendBroadcast("in.mpower.ga.action.ACTION_DEVICE_SYNC_ENDED");
                        // Passing false only queues the upload on the general pool, so SUCCESS
                        // below is reported before the upload finishes.
                        doUpload(priority, false);
                        _taskManager.onFlowComplete(KlikDataSyncFlow.this, STATUS.SUCCESS);

                    }
                    else
                    {
                        GALogger.info(LOG_TAG, "Skipping data sync as as elapse limit not reached %d/%d", elaspedLimit, LimitToElapse);
                        _taskManager.onFlowComplete(KlikDataSyncFlow.this, STATUS.POSTPONED);
                    }
                }
                catch (final Exception e)
                {
                    GALogger.severe(LOG_TAG, "Exception while doing data sync", e);
                    // Any exception, including a DataException from a failed GATT step, ends with
                    // FAIL plus the end broadcast so listeners of the start broadcast still get an
                    // end.
                    _taskManager.onFlowComplete(KlikDataSyncFlow.this, STATUS.FAIL);
                    BroadcastManager.sendBroadcast("in.mpower.ga.action.ACTION_DEVICE_SYNC_ENDED");
                    return;
                }
                finally
                {
                    // Released on every path, including POSTPONED and FAIL, so the next trigger
                    // can run.
                    _isFlowInProgress.set(false);
                }

            }
        });

    }

    /**
     * No-op; together with isInterruptible returning false, this flow cannot be stopped once
     * started.
     */
    @Override
    public void interruptFlow()
    {

    }

    @Override
    public void setSystemCommand(final SYSTEM_DEVICE_COMMAND command)
    {

    }

    @Override
    public void setUserCommand(final USER_DEVICE_COMMAND command, final Object data, final UserDeviceCommandCallback callback)
    {

    }

    /**
     * Fetches only today's steps and returns the raw slotted bytes without persisting them. It
     * returns null when the start request gets no response. Any later exception is printed and
     * swallowed, and the partial buffer is returned.
     */
    @Override
    public byte[] getDataFrameforSwitch()
    {

        readDeviceDate();

        byte[] data, data1;
        final ByteArrayOutputStream bo = new ByteArrayOutputStream();
        GALogger.debug(LOG_TAG, "Starting Data Sync");

        // The start response goes first in the buffer, padded to one 20-byte slot like every later
        // packet.
        final Response response = _taskManager.readKlikFitnessData(KlikRequestPayLoads.getStartDataSyncReq());

        if (response == null)
        {
            return null;
        }

        data = response.getCharacteristicsValue();
        try
        {
            bo.write(data);
            padToMTU(bo, data);
            final MEASURE measure = MEASURE.STEPS;
            // do todays
            final boolean isTodays = true;
            doXtendedDataSync(null, bo, measure, isTodays);

        }
        catch (final Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            // The buffer is read in finally so a partial result is still returned. The end request
            // is sent and the attempt time recorded even after an error.
            data1 = bo.toByteArray();

            _taskManager.readKlikFitnessData(KlikRequestPayLoads.getEndDataSyncReq());
            _lastSyncAttemptTime = System.currentTimeMillis();
            GALogger.debug(LOG_TAG, "End of Data Sync");
        }
        return data1;
    }

    /**
     * When the device gives no time, the phone's current local time is used instead, so
     * _currentDeviceDate is never null after this call.
     */
    private void readDeviceDate()
    {
        _currentDeviceDate = _taskManager.getTime();
        if (_currentDeviceDate == null)
        {
            _currentDeviceDate = Calendar.getInstance();
        }
    }

    /**
     * Requests the real-time data frame and only logs the response bytes; a missing response is
     * logged and ignored.
     */
    private void doRealtimeDataGet()
    {
        GALogger.info(LOG_TAG, "doRealtimeDataGet:Starting");

        final Response response = _taskManager.readKlikFitnessData(KlikRequestPayLoads.getRealtimeDataReq());

        if (response == null)
        {
            GALogger.info(LOG_TAG, "doRealtimeDataGet:Got no response");
            return;
        }

        GALogger.info(LOG_TAG, "doRealtimeDataGet:response:%s", BLEUtils.printByteArrayString(response.getCharacteristicsValue()));

    }

    /**
     * Collects today's steps, today's sleep, then history steps and history sleep, in that order,
     * into one buffer that is persisted in a single entry.
     */
    private void doDataSync(final TASK_PRIORITY priority, final Object data) throws Exception
    {
        byte[] startData, data1;
        final ByteArrayOutputStream bo = new ByteArrayOutputStream();
        GALogger.debug(LOG_TAG, "Starting Data Sync");

        // Without a start response nothing is sent, no end request is issued and the attempt time
        // stays unchanged; trigger reports FAIL.
        Response response = _taskManager.readKlikFitnessData(KlikRequestPayLoads.getStartDataSyncReq());
        if (response == null)
        {
            throw new DataException("Failed to do start sync");
        }

        startData = response.getCharacteristicsValue();

        bo.write(startData);
        // The start response occupies the first 20-byte slot, so record data begins at offset 20
        // of the persisted blob.
        padToMTU(bo, startData);
        try
        {
            MEASURE measure;

            measure = MEASURE.STEPS;
            // do todays steps
            doXtendedDataSync(data, bo, measure, true);
            measure = MEASURE.SLEEP;
            // do todays sleep
            doXtendedDataSync(data, bo, measure, true);
            measure = MEASURE.STEPS;
            // do history steps
            doHistoryXtendedDataSync(data, bo, measure);

            measure = MEASURE.SLEEP;
            // do history sleep
            doHistoryXtendedDataSync(data, bo, measure);

        }
        finally
        {
            // Runs even when a measure pass throws, so data collected before the failure is still
            // persisted, Base64-style encoded by BLEUtils.getEncodedData, under a new sequence
            // key.
            data1 = bo.toByteArray();
            if (data1.length > 0)
            {
                final long seqNo = _seqNo.incrementAndGet();
                final String data2 = BLEUtils.getEncodedData(data1);
                DataStoreManager.persistSyncData(_device.getDeviceAddress(), data2, String.valueOf(seqNo), _context, MODULE);
            }

            // The end request and attempt time are always applied. A failed sync therefore still
            // waits for the elapse limit before the next try.
            _taskManager.readKlikFitnessData(KlikRequestPayLoads.getEndDataSyncReq());
            _lastSyncAttemptTime = System.currentTimeMillis();
            GALogger.debug(LOG_TAG, "End of Data Sync");
        }

    }

    /**
     * Appends history pages to bo until a page reports end of history or 30 pages have been read,
     * whichever comes first.
     */
    private void doHistoryXtendedDataSync(final Object data, final ByteArrayOutputStream bo, final MEASURE measure) throws DataException, IOException
    {
        // keep requesting history until the device reports no more data
        DataSyncNotificationStrategy strategy = null;
        final int MAX_ATTEMPT = 30;
        int noOfTries = 0;
        do
        {
            GALogger.debug(LOG_TAG, "Start of history sync for %s ", measure.name());
            // Each call reads one page with a fresh strategy; its end-of-history flag decides
            // whether another page is requested.
            strategy = doXtendedDataSync(data, bo, measure, false);
            GALogger.debug(LOG_TAG, "Return of history sync for %s isEndOfHistoryData=%b", measure.name(), strategy.isEndOfHistoryData());
            noOfTries++;

        }
        while (strategy.isEndOfHistoryData() == false && noOfTries < MAX_ATTEMPT);
    }

    /**
     * Sends the extended-sync request for one measure and collects notifications through a new
     * strategy. It retries on an empty or out-of-order result, then appends the slotted bytes to
     * bo and returns the strategy so callers can read its flags.
     */
    private DataSyncNotificationStrategy doXtendedDataSync(final Object data, final ByteArrayOutputStream bo, final MEASURE measure, final boolean isTodays) throws DataException, IOException
    {
        List<Response> sleepResponse = null;
        DataSyncNotificationStrategy strategy = null;
        int noOfTries = 0;
        try
        {
            do
            {
                // A fresh strategy per attempt resets the expected packet number to 1 and clears
                // the error and end flags.
                strategy = new DataSyncNotificationStrategy();
                sleepResponse = _taskManager.readKlikFitnessData(KlikRequestPayLoads.getStartXtendedDataSyncReq(measure, isTodays), strategy);
                // A null list fails at once with no retry. An empty list or a sequence error
                // counts one try. After the third such try (noOfTries becomes 3) the method
                // throws.
                if (sleepResponse == null)
                {
                    throw new DataException("Failed to do todays sync");
                }
                else if (sleepResponse.size() == 0)
                {
                    noOfTries++;
                    GALogger.warning(LOG_TAG, "DataSync Measure:%s, isTodays:%b failed as no headers recieved. retrying %d", measure.name(), isTodays, noOfTries);
                }
                else if (strategy.isError())
                {
                    noOfTries++;
                    GALogger.warning(LOG_TAG, "DataSync Measure:%s, isTodays:%b failed as packets were misplaced. retrying %d", measure.name(), isTodays, noOfTries);
                }
                else
                {
                    break;
                }
                if (noOfTries > 2)
                {
                    throw new DataException("Failed to do todays sync, as headers could not be recieved after 3 retries");
                }
            }
            while (true);

            GALogger.debug(LOG_TAG, "DataSync Measure:%s, isTodays:%b received %d packets.", measure.name(), isTodays, sleepResponse.size());
            final ByteArrayOutputStream sleepData = new ByteArrayOutputStream();
            // Empty or null values are skipped without taking a slot; every other value gets its
            // own slot of at least 20 bytes.
            for (int i = 0; i < sleepResponse.size(); i++)
            {
                byte[] sleepData1;
                sleepData1 = sleepResponse.get(i).getCharacteristicsValue();
                if (sleepData1 == null || sleepData1.length == 0)
                {
                    continue;
                }
                sleepData.write(sleepData1);
                padToMTU(sleepData, sleepData1);
            }

            byte[] sleepData1 = sleepData.toByteArray();
            // Only STEPS data is trimmed and checked against the device day; sleep data is
            // appended unchanged.
            if (measure == MEASURE.STEPS)
            {
                if (isTodays)
                {
                    // Today's step buffer is cut to the slots that the device clock says can exist
                    // so far.
                    sleepData1 = trimTodaysStepsData(sleepData1);
                }
                // Drops the data if its first packet belongs to the current device day
                sleepData1 = checkTodaysDataInHistory(sleepData1);
            }

            if (sleepData1 != null)
            {
                bo.write(sleepData1);
            }
            return strategy;
        }
        finally
        {
            // Runs in finally, so the device is told to end the current transfer once its end
            // marker arrived, even if the body threw afterward.
            if (strategy != null && strategy.isEndOfDataCommandReceived())
            {
                endCurrentDataSync(measure,isTodays);
            }

        }

    }

    /**
     * Returns null, which adds nothing to bo, when the buffer's first packet is dated on the
     * device's current day. Data is returned unchanged if it is shorter than 2 bytes, if byte 1 is
     * not 5, or if the date cannot be parsed.
     */
    private byte[] checkTodaysDataInHistory(final byte[] data)
    {

        if (data == null || data.length < 2)
        {
            return data;
        }

        // Only buffers whose byte 1 is 5 are checked for a date; every other update id passes
        // through.
        final int updId = data[1];
        if (updId != 5)
        {
            return data;
        }

        Date firstPacketDate = null;
        try
        {
            firstPacketDate = KlikDataParser.getFirstPacketDate(data);
        }
        catch (final Exception e)
        {
        }

        if (firstPacketDate == null)
        {
            return data;
        }

        final Calendar firstPacketCal = Calendar.getInstance();
        firstPacketCal.setTime(firstPacketDate);

        // Same day means equal year and day-of-year between the first packet date and the device
        // date read at sync start.
        final boolean sameDay = (firstPacketCal.get(Calendar.YEAR) == _currentDeviceDate.get(Calendar.YEAR) && firstPacketCal.get(Calendar.DAY_OF_YEAR) == _currentDeviceDate.get(Calendar.DAY_OF_YEAR));

        if (sameDay)
        {
            return null;
        }
        else
        {
            return data;
        }

    }

    /**
     * Keeps the 20-byte packets that should hold today's 15-minute step slots so far (3 slots per
     * packet, 5 bytes each after a 4-byte header offset) plus the end-marker packet. It zeroes the
     * unused bytes after the last slot. Example at device time 10:07: minute 607 gives 41 slots
     * and 15+2=16 packets (trimmedSize 320). The last packet has 2 lines, so stepsEndIndex is
     * 4+10+300=314 and bytes 314 to 319 are zeroed.
     */
    private byte[] trimTodaysStepsData(final byte[] data)
    {
        final int minute = (_currentDeviceDate.get(Calendar.HOUR_OF_DAY) * 60) + _currentDeviceDate.get(Calendar.MINUTE);

        // A partly elapsed quarter hour counts as a slot, so 10:07 needs 41 slots and exactly
        // 10:00 needs 40.
        int slotsToExpect = minute / 15;
        if (minute % 15 != 0)
        {
            slotsToExpect++;
        }

        // The base of 2 packets covers slots before the first full packet of three; a remainder
        // adds one more packet below.
        int packetsToExpect = 2;
        packetsToExpect += (slotsToExpect / 3);

        // Last packet.
        final int availableLinesInLastPacket = (slotsToExpect % 3);

        if (availableLinesInLastPacket > 0)
        {
            packetsToExpect++;
        }

        // Stays 0 when the slot count divides by 3, and then no bytes are zeroed.
        int stepsEndIndex = 0;
        if (availableLinesInLastPacket > 0)
        {
            stepsEndIndex = 4 + (availableLinesInLastPacket * 5);
            stepsEndIndex += (packetsToExpect - 1) * 20;
        }

        // A buffer no longer than the expected size is returned as is, with no padding or marker
        // handling.
        int trimmedSize = packetsToExpect * 20;
        if (data.length <= trimmedSize)
        {
            return data;
        }

        boolean hasEndCommand = false;
        // The final 20-byte block is an end marker when it starts with 8 followed by 0xee. That
        // block is kept by extending the cut by one slot.
        if (data[data.length - 20] == 8)
        {
            if ((data[data.length - 20 + 1] & 0xff) == 0xee)
            {
                hasEndCommand = true;
                trimmedSize += 20;
            }
        }

        final byte[] trimmedData = new byte[trimmedSize];
        System.arraycopy(data, 0, trimmedData, 0, trimmedSize);

        // padding with zeros
        if (stepsEndIndex > 0)
        {
            int index = stepsEndIndex;
            // Zeroes from the end of the last slot to the next 20-byte boundary. Example: 314 runs
            // to 320.
            int nextIndex = ((index / 20) + 1) * 20;
            for (int i = index; i < nextIndex; i++)
            {
                trimmedData[i] = 0;
            }
        }

        // if end data command present;then add it.
        if (hasEndCommand)
        {
            // Rewrites the final slot as the end marker, 8 then 0xee then zeros, in place of
            // whatever packet was copied there.
            int index = trimmedData.length - 20;
            trimmedData[index]=8;
            trimmedData[index+1]=(byte) 0xee;
            for (int i = index + 2; i < trimmedData.length; i++)
            {
                trimmedData[i] = 0;
            }
        }
        return trimmedData;
    }

    /**
     * Appends zeros so a value shorter than 20 bytes fills a full slot. Example: a 13-byte value
     * gets 7 zero bytes. Values of 20 bytes or more are left unpadded and untruncated.
     */
    private void padToMTU(final ByteArrayOutputStream bo, final byte[] data) throws IOException
    {
        if (data.length < PACKET_SIZE)
        {
            final byte[] padByte = new byte[PACKET_SIZE - data.length];
            for (int i = 0; i < padByte.length; i++)
            {
                padByte[i] = 0;
            }
            bo.write(padByte);
        }
    }

    /**
     * Ends the device's current transfer in two steps: a write of the 0xee end command, then a
     * read of the measure-specific extended end request. Either failure throws DataException.
     */
    private void endCurrentDataSync(final MEASURE measure,final boolean isTodays) throws DataException
    {
        GALogger.debug(LOG_TAG, "KlikDataSync : Ending current sync");
        // Ending current data sync: 0xee
        final boolean status = _taskManager.writeKlikFitnessData(KlikRequestPayLoads.getEndCurrentDataSyncReq());

        if (!status)
        {
            GALogger.warning(LOG_TAG, "KlikDataSync : Failed to end the current sync : 0xee");
            throw new DataException("KlikDataSync : Failed to end the current sync : 0xee");

        }

        // Ending current xtended data sync: 0x02
        Response response = null;
        response = _taskManager.readKlikFitnessData(KlikRequestPayLoads.getEndXtendedDataSyncReq(measure,isTodays));

        if (response == null)
        {
            GALogger.warning(LOG_TAG, "KlikDataSync : Failed to end the current sync : 0x02");
            throw new DataException("KlikDataSync : Failed to end the current sync : 0x02");
        }
        GALogger.debug(LOG_TAG, "KlikDataSync : Ending current sync : Done");
    }

    @Override
    public void handleDisconnect()
    {
    }

    /**
     * Split in two phases. Called with false, it only reposts itself with true on the general
     * thread pool and returns. The real work then runs off the BLE transaction pool.
     */
    protected void doUpload(final TASK_PRIORITY priority, final boolean isUploading)
    {
        if (!isUploading)
        {
            _taskManager.getThreadPool().postTask(new Runnable()
            {

                @Override
                public void run()
                {
                    doUpload(priority, true);
                }
            });
            return;
        }
        // Reads every entry persisted for this device address under the stp module, including
        // those left from earlier failed uploads.
        final Map<String, String> data = DataStoreManager.getSyncData(_device.getDeviceAddress(), _context, MODULE);
        if (data == null || data.size() == 0)
        {
            GALogger.info(LOG_TAG, "No sync data to post.");
            // An empty store still counts as a completed sync for the device's last-sync time.
            _device._lastSyncTime = System.currentTimeMillis();
            return;
        }

        final ByteArrayOutputStream bo = new ByteArrayOutputStream();
        final ArrayList<String> decodeKeys = new ArrayList<String>();
        // decodeKeys is filled here and later passed to removeSyncData, so only the keys it holds
        // are removed after a post.
        DataStoreManager.decodeData(data, bo, decodeKeys);
        final byte[] content = bo.toByteArray();
        try
        {
            bo.close();
        }
        catch (final IOException e)
        {

        }

        // PRE_UPLOAD is reported before the network check, so listeners see the content even when
        // the upload cannot run.
        _taskManager.onDeviceSyncDataUpload(DEVICE_SYNC_UPLOAD_STATUS.PRE_UPLOAD, content);

        // Do not upload if there is no internet
        if (AndroidUtils.isOnline(_context) == false)
        {
            // Offline, the entries stay persisted and are sent again by the next upload.
            GALogger.info(LOG_TAG, "Upload cannot happen. No network available");
            _taskManager.onDeviceSyncDataUpload(DEVICE_SYNC_UPLOAD_STATUS.UPLOAD_FAIL, content);
            return;
        }

        final int size = content.length;
        // Form the URL to which the data is uploaded
        String urlToPost = "https://upload.example/ud/bt";
        // The device id and, when given, the priority name are passed as the query parameters s
        // and p.
        urlToPost += "?s=" + _device.getDeviceId();
        if (priority != null)
        {
            urlToPost += "&p=" + priority.name();
        }
        GALogger.debug(LOG_TAG, "doUpload: Has %d bytes to upload, URL=%s", size, urlToPost);

        final DataDownloadManager download = DataDownloadManager.getInstance();
        // Try the post and if it succeeds clear the persistence.
        final DownloadStatus status = download.download(createUploadRequest(content, urlToPost));
        // Persisted entries are removed only after a successful post; on an ordinary failure they
        // remain for the next attempt.
        if (status.isSuccess())
        {
            GALogger.debug(LOG_TAG, "Sucessfully uploaded data to server. Now clearing persistence");
            // Remove the data from the persistence
            DataStoreManager.removeSyncData(_device.getDeviceAddress(), decodeKeys, _context, MODULE);
            // The last-sync time only moves forward after a successful post or when there is
            // nothing to send.
            _device._lastSyncTime = System.currentTimeMillis();
            _taskManager.onDeviceSyncDataUpload(DEVICE_SYNC_UPLOAD_STATUS.UPLOAD_SUCCESS, content);
        }
        else
        {
            // For 620 we are discarding the sync data
            if (status.responseCode == 620)
            {
                // A 620 response means the server no longer has the device. The data is discarded,
                // failure is reported with null content, and the user is logged out.
                GALogger.debug(LOG_TAG, "Device not present in server anymore." + "So removing syncdata...");
                DataStoreManager.removeSyncData(_device.getDeviceAddress(), decodeKeys, _context, MODULE);
                _taskManager.onDeviceSyncDataUpload(DEVICE_SYNC_UPLOAD_STATUS.UPLOAD_FAIL, null);
                // Perform logout
                GALogger.debug(LOG_TAG, "Device not present in server anymore." + "Logging out the user...");
                CommunicationHandler.getInstance().navigate("LOGOUT", null, _context);
            }
            else
            {
                // Any other failure keeps the persisted entries and reports the content as
                // UPLOAD_FAIL.
                GALogger.warning(LOG_TAG, "doUpload: Failed to upload: code : " + status.responseCode);
                _taskManager.onDeviceSyncDataUpload(DEVICE_SYNC_UPLOAD_STATUS.UPLOAD_FAIL, content);
            }
        }
    }

    /**
     * Builds a POST with the raw bytes as an octet-stream body and compression turned off. Headers
     * carry the phone model with its OS release, the app version and the default time zone id.
     */
    private DownloadRequest createUploadRequest(final byte[] data, final String urlToPost)
    {
        // Create a DOWNLOAD request
        final DownloadRequest.Builder builder = new DownloadRequest.Builder(urlToPost, null);
        builder.method(HTTP_METHOD.POST).postData(data).header("_GA_OSV", Build.MODEL + "_" + Build.VERSION.RELEASE).header("_GA_APV", AndroidUtils.getAppVersion(_context))
                .header("_GA_TMZ", TimeZone.getDefault().getID()).contentType("application/octet-stream").disableCompression();
        return builder.build();
    }

    @Override
    public FLOW_TYPE getFlowType()
    {
        return FLOW_TYPE.STEP_SYNC;
    }

    @Override
    public boolean isInterruptible()
    {
        return false;
    }

    /**
     * Set by trigger before doDataSync and never cleared, so after any sync has started every
     * close queues an upload.
     */
    private boolean _syncStarted = false;

    /**
     * Queues an upload at MEDIUM priority so data persisted by this flow gets another chance to be
     * sent.
     */
    public void close()
    {
        if (_syncStarted)
        {
            doUpload(TASK_PRIORITY.MEDIUM, false);
        }
    }

    @Override
    public boolean isFLowInProgress()
    {
        return _isFlowInProgress.get();
    }

    /**
     * Gives per-request notification handling for one extended-sync read. It checks packet order,
     * spots the end marker, and flags an empty first history page. One instance is used per
     * request attempt.
     */
    private class DataSyncNotificationStrategy implements EndOfNotifcationStrategy
    {

        /**
         * Set when a notification's byte 1 decodes to 0xee; makes doXtendedDataSync send the
         * end-of-transfer commands.
         */
        private boolean _endOfDataCommandReceived = false;
        /**
         * Set on the first out-of-sequence packet; doXtendedDataSync then retries the request.
         */
        private boolean _isError = false;
        /**
         * Sequence number of the last accepted packet; the next packet must carry this value plus
         * one, starting at 1.
         */
        private int _packetNo = 0;
        private boolean _endOfHistoryData = false;

        @Override
        public void init()
        {

        }

        /**
         * Collection ends once an error or the end marker has been seen.
         */
        @Override
        public boolean isEnd()
        {
            return _isError || _endOfDataCommandReceived;
        }

        public boolean isEndOfDataCommandReceived()
        {
            return _endOfDataCommandReceived;
        }

        public boolean isEndOfHistoryData()
        {
            return _endOfHistoryData;
        }

        public boolean isError()
        {
            return _isError;
        }

        /**
         * Returns false to reject a notification from another characteristic, one with a null
         * value, or an out-of-order packet. Returns true for the end marker and for each packet in
         * sequence.
         */
        @Override
        public boolean handleNewNotify(final Response response)
        {
            if (!response.getGATTCharacteristics().getUuid().toString().equalsIgnoreCase("00000af2-0000-1000-8000-00805f9b34fb"))
            {
                return false;
            }

            final byte[] data = response.getCharacteristicsValue();
            if (data == null)
            {
                return false;
            }

            final int packetNum = BLEUtils.decodeInt(data, 1, 1);
            // The end marker is accepted without any sequence check and does not move the packet
            // counter.
            if (packetNum == 0xee)
            {
                GALogger.debug(LOG_TAG, "KlikDataSync: endOfData with command key 0xee");
                _endOfDataCommandReceived = true;
                return true;
            }

            final int headerSeq = BLEUtils.decodeInt(data, 2, 1);
            // Any gap or repeat counts as an error. Example: after packet 3, a packet numbered 5
            // sets the error flag.
            if (_packetNo + 1 != headerSeq)
            {
                GALogger.warning(LOG_TAG, "KlikDataSync: out of seq packet no. expected:%d, received:%d", (_packetNo + 1), headerSeq);
                _isError = true;
                return false;
            }
            else if (headerSeq == 1)
            {
                // For the first packet, byte 3 gives the record length used for the zero check.
                // Byte 2 holds the sequence value 1 here, so the check only returns true when that
                // length is 0.
                final int recordsLen = BLEUtils.decodeInt(data, 3, 1);
                if (isAllZero(data, 2, recordsLen))
                {
                    _endOfHistoryData = true;
                    GALogger.debug(LOG_TAG, "KlikDataSync: endOfHistoryData with zero byte header");

                }
            }

            // Only packets in sequence raise the expected number.
            _packetNo = headerSeq;
            return true;

        }

        /**
         * True when every byte from offset up to offset+recordsLen-1 that lies inside the array is
         * zero. It is also true when recordsLen is 0 or negative, or the range starts past the
         * end.
         */
        private boolean isAllZero(final byte[] data, final int offset, final int recordsLen)
        {
            for (int i = offset; i < data.length && i < (offset + recordsLen); i++)
            {
                if (data[i] != 0)
                {
                    return false;
                }

            }
            return true;
        }

        /**
         * A fixed 10 000 ms timeout is returned for each read that uses this strategy.
         */
        @Override
        public long getTimeout()
        {
            return 10 * 1000;
        }

    }

}
