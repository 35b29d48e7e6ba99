/*
 * initialize must run first, because it stores the TaskManagerNxtImpl that trigger, readSyncData
 * and doUpload all rely on, and it registers the packet listener. trigger runs each sync on the
 * BLE transaction pool. It turns away overlapping runs and any run inside the priority's interval
 * since the last read, then reads the band, stores any packets under a new sequence key and passes
 * the upload to the general pool. The listener writes to the shared buffer only while readSyncData
 * has _collecting set, and the buffer is reset at the start of each read. doUpload sends
 * everything stored for the device, not only the latest read, and deletes stored entries only on
 * success or on code 620.
 */
package in.mpower.getactive.mapp.android.activity.device.ble.nxt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;
import android.os.Build;

import in.mpower.getactive.mapp.android.activity.device.ble.BLEGattCharacteristicsCallback;
import in.mpower.getactive.mapp.android.activity.device.ble.BLEUtils;
import in.mpower.getactive.mapp.android.activity.device.ble.DeviceDetails;
import in.mpower.getactive.mapp.android.activity.device.ble.FLOW_TYPE;
import in.mpower.getactive.mapp.android.activity.device.ble.IFlow;
import in.mpower.getactive.mapp.android.activity.device.ble.STATUS;
import in.mpower.getactive.mapp.android.activity.device.ble.SYSTEM_DEVICE_COMMAND;
import in.mpower.getactive.mapp.android.activity.device.ble.TaskManager;
import in.mpower.getactive.mapp.android.activity.device.ble.TaskManager.DEVICE_SYNC_UPLOAD_STATUS;
import in.mpower.getactive.mapp.android.activity.device.ble.TaskManager.TASK_PRIORITY;
import in.mpower.getactive.mapp.android.activity.device.ble.USER_DEVICE_COMMAND;
import in.mpower.getactive.mapp.android.activity.device.ble.UserDeviceCommandCallback;
import in.mpower.getactive.mapp.android.common.data.DataDownloadManager;
import in.mpower.getactive.mapp.android.common.data.DataStoreManager;
import in.mpower.getactive.mapp.android.common.data.HTTP_METHOD;
import in.mpower.getactive.mapp.android.common.utils.AndroidUtils;
import in.mpower.getactive.mapp.android.common.utils.BroadcastManager;
import in.mpower.getactive.mapp.android.common.utils.GALogger;
import in.mpower.getactive.mapp.android.common.utils.communication.CommunicationHandler;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Steps sync of the Nxt band: a DATA_SYNC request on ff21, whose data packets arrive as ff22
 * notifications and are gathered by a listener while EndOfSyncPacketsStrategy waits. The packets
 * are kept as sync data ("stp") and uploaded to /ud/bt?s=deviceId, as the Klik flow does.
 */
public class NxtDataSyncFlow implements IFlow {

    private static final String LOG_TAG = "DATA_SYNC_NXT";
    private static final String MODULE = "stp";
    private static final String NOTIFY_UUID = "0000ff22-0000-1000-8000-00805f9b34fb";
    private static final String WRITE_UUID = "0000ff21-0000-1000-8000-00805f9b34fb";
    /**
     * These are the minimum gaps between attempts: 30 s for HIGH and 15 min for every other
     * priority, including null.
     */
    private static final long SYNC_ELAPSE_LIMIT_HIGH_PRIORITY = 30 * 1000;
    private static final long SYNC_ELAPSE_LIMIT_LOW_PRIORITY = 15 * 60 * 1000;

    private final Context _context;
    private final DeviceDetails _device;
    private TaskManagerNxtImpl _taskManager;
    private final AtomicBoolean _isFlowInProgress = new AtomicBoolean(false);
    /**
     * Sequence keys start at the construction time in ms, and each stored read takes the next
     * value, so one instance's keys are distinct and increasing.
     */
    private final AtomicLong _seqNo = new AtomicLong(System.currentTimeMillis());
    /**
     * Starts at 0, so the first trigger is never postponed: the gap equals the current epoch time,
     * far above either limit.
     */
    private long _lastSyncAttemptTime;
    /**
     * Set once a sync gets past the postponement check; close uploads only when it is set.
     */
    private boolean _syncStarted = false;

    /**
     * Written by readSyncData on its calling thread and read by the GATT callback, so it is
     * volatile.
     */
    private volatile boolean _collecting = false;
    /**
     * Every access is synchronized on the stream itself, because the callback and readSyncData
     * touch it from different threads.
     */
    private final ByteArrayOutputStream _packets = new ByteArrayOutputStream();

    private final BLEGattCharacteristicsCallback _notifyListener = new BLEGattCharacteristicsCallback() {
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] value = characteristic.getValue();
            // Only data packets; replies to other commands share the characteristic.
            if (!_collecting || value == null || value.length < 4)
                return;
            // Frames follow NxtRequestPayLoads' layout: byte 2 is the command or packet type and
            // byte 3 is the payload length.
            int type = value[2] & 0xFF;
            if (type != Packet.PACKET_TYPE_CUMULATIVE && type != Packet.PACKET_TYPE_EXTENDED)
                return;
            synchronized (_packets) {
                // Appends the header plus the declared payload, capped at what arrived. For
                // example, a 20-byte notification declaring 10 adds 14 bytes, while one declaring
                // 30 adds all 20.
                _packets.write(value, 0, Math.min(value.length, (value[3] & 0xFF) + 4));
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        }
    };

    public NxtDataSyncFlow(Context context, DeviceDetails device) {
        _context = context;
        _device = device;
    }

    @Override
    public boolean initialize(TaskManager manager) {
        // The cast fails with a ClassCastException if a different TaskManager is passed in.
        _taskManager = (TaskManagerNxtImpl) manager;
        // TaskManagerNxtImpl.close() removes it.
        _taskManager.getBLEDeviceManager().getDeviceGATT().registerListner(NOTIFY_UUID, _notifyListener);
        return true;
    }

    @Override
    public void trigger(final TASK_PRIORITY priority, Object input) {
        // trigger returns at once; the work and every onFlowComplete call happen on the BLE
        // transaction pool.
        _taskManager.getBLETXnThreadPool().postTask(new Runnable() {
            @Override
            public void run() {
                // This return comes before the try, so the finally block does not clear the flag
                // still held by the running sync.
                if (!_isFlowInProgress.compareAndSet(false, true)) {
                    _taskManager.onFlowComplete(NxtDataSyncFlow.this, STATUS.ANOTHER_OP_INPROGRESS);
                    return;
                }
                try {
                    long limit = priority == TASK_PRIORITY.HIGH ? SYNC_ELAPSE_LIMIT_HIGH_PRIORITY : SYNC_ELAPSE_LIMIT_LOW_PRIORITY;
                    // Example: with HIGH priority, a last attempt 10 s ago gives 10000 < 30000, so
                    // the run is POSTPONED. Using abs also postpones when the clock went back by
                    // less than the limit.
                    if (Math.abs(System.currentTimeMillis() - _lastSyncAttemptTime) < limit) {
                        _taskManager.onFlowComplete(NxtDataSyncFlow.this, STATUS.POSTPONED);
                        return;
                    }
                    BroadcastManager.sendBroadcast("in.mpower.ga.action.ACTION_DEVICE_SYNC_STARTED");
                    _syncStarted = true;
                    // readSyncData records the attempt time even when it throws, so a failed read
                    // also starts the waiting interval.
                    byte[] data = readSyncData();
                    // An empty read stores nothing, but the upload below still runs so that data
                    // stored earlier is sent.
                    if (data.length > 0) {
                        DataStoreManager.persistSyncData(_device.getDeviceAddress(), BLEUtils.getEncodedData(data),
                                String.valueOf(_seqNo.incrementAndGet()), _context, MODULE);
                        _taskManager.onDeviceSyncDataRead(data);
                    }
                    BroadcastManager.sendBroadcast("in.mpower.ga.action.ACTION_DEVICE_SYNC_ENDED");
                    // doUpload only posts the work, so SUCCESS reports the read; the upload
                    // outcome arrives later through onDeviceSyncDataUpload.
                    doUpload(priority, false);
                    _taskManager.onFlowComplete(NxtDataSyncFlow.this, STATUS.SUCCESS);
                } catch (Exception e) {
                    GALogger.severe(LOG_TAG, "Exception while doing data sync", e);
                    _taskManager.onFlowComplete(NxtDataSyncFlow.this, STATUS.FAIL);
                    // ENDED is sent on failure too, so listeners that saw STARTED are told the
                    // sync is over.
                    BroadcastManager.sendBroadcast("in.mpower.ga.action.ACTION_DEVICE_SYNC_ENDED");
                } finally {
                    // Reached on every path after the compareAndSet succeeds, including postponed
                    // and failed runs.
                    _isFlowInProgress.set(false);
                }
            }
        });
    }

    /**
     * Asks the band for its data and returns the data packets it sent (empty when none).
     */
    private byte[] readSyncData() {
        synchronized (_packets) {
            _packets.reset();
        }
        // Collecting starts before the request is written, so packets arriving as soon as it goes
        // out are kept.
        _collecting = true;
        try {
            // Blocks until EndOfSyncPacketsStrategy ends the exchange; its own result is ignored,
            // because the data comes from the listener's buffer.
            _taskManager.getBLEDeviceManager().getSynchronousGattReadWrite().writeAndReadDataFromNotify(
                    WRITE_UUID, NxtRequestPayLoads.getDataSyncReq(), false, new EndOfSyncPacketsStrategy());
        } finally {
            // Cleared even if the write throws, so later notifications cannot be appended to the
            // buffer.
            _collecting = false;
            _lastSyncAttemptTime = System.currentTimeMillis();
        }
        synchronized (_packets) {
            return _packets.toByteArray();
        }
    }

    /**
     * The band's data as it stands, not stored; null when it sent none.
     */
    @Override
    public byte[] getDataFrameforSwitch() {
        // This skips the _isFlowInProgress guard and still updates _lastSyncAttemptTime, so a
        // trigger soon after it is postponed.
        byte[] data = readSyncData();
        return data.length > 0 ? data : null;
    }

    /**
     * Posts itself to the general pool first, so the BLE thread never waits on the network.
     */
    private void doUpload(final TASK_PRIORITY priority, boolean onUploadThread) {
        // The first call re-posts itself with onUploadThread true and returns at once.
        if (!onUploadThread) {
            _taskManager.getThreadPool().postTask(new Runnable() {
                @Override
                public void run() {
                    doUpload(priority, true);
                }
            });
            return;
        }
        // Reads everything stored for this device address under "stp", including data whose
        // earlier upload failed.
        Map<String, String> stored = DataStoreManager.getSyncData(_device.getDeviceAddress(), _context, MODULE);
        // With nothing stored, the device counts as synced now.
        if (stored == null || stored.isEmpty()) {
            _device._lastSyncTime = System.currentTimeMillis();
            return;
        }
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        ArrayList<String> decodeKeys = new ArrayList<String>();
        // Only the keys decodeData gathers here are removed after the upload, not every stored
        // key.
        DataStoreManager.decodeData(stored, bo, decodeKeys);
        byte[] content = bo.toByteArray();

        _taskManager.onDeviceSyncDataUpload(DEVICE_SYNC_UPLOAD_STATUS.PRE_UPLOAD, content);
        // Offline, the data stays stored and is sent by a later upload.
        if (!AndroidUtils.isOnline(_context)) {
            _taskManager.onDeviceSyncDataUpload(DEVICE_SYNC_UPLOAD_STATUS.UPLOAD_FAIL, content);
            return;
        }

        // s carries the device id, and p the priority name when one is given; close passes MEDIUM.
        String url = "https://upload.example/ud/bt?s=" + _device.getDeviceId() + (priority != null ? "&p=" + priority.name() : "");
        DataDownloadManager.DownloadStatus status = DataDownloadManager.getInstance().download(
                new DataDownloadManager.DownloadRequest.Builder(url, null).method(HTTP_METHOD.POST).postData(content)
                        .header("_GA_OSV", Build.MODEL + "_" + Build.VERSION.RELEASE)
                        .header("_GA_APV", AndroidUtils.getAppVersion(_context))
                        .header("_GA_TMZ", TimeZone.getDefault().getID())
                        .contentType("application/octet-stream").disableCompression().build());
        if (status.isSuccess()) {
            DataStoreManager.removeSyncData(_device.getDeviceAddress(), decodeKeys, _context, MODULE);
            _device._lastSyncTime = System.currentTimeMillis();
            _taskManager.onDeviceSyncDataUpload(DEVICE_SYNC_UPLOAD_STATUS.UPLOAD_SUCCESS, content);
        } else if (status.responseCode == 620) {
            // The device is no longer registered: its data is dropped and the user logged out.
            DataStoreManager.removeSyncData(_device.getDeviceAddress(), decodeKeys, _context, MODULE);
            _taskManager.onDeviceSyncDataUpload(DEVICE_SYNC_UPLOAD_STATUS.UPLOAD_FAIL, null);
            CommunicationHandler.getInstance().navigate("LOGOUT", null, _context);
        } else {
            // Any other response keeps the stored data for a retry and leaves _lastSyncTime
            // unchanged.
            GALogger.warning(LOG_TAG, "doUpload: Failed to upload: code : " + status.responseCode);
            _taskManager.onDeviceSyncDataUpload(DEVICE_SYNC_UPLOAD_STATUS.UPLOAD_FAIL, content);
        }
    }

    /**
     * Uploads what is still stored if a sync ran in this instance's life.
     */
    public void close() {
        // close returns before the upload runs, because doUpload posts the work to the general
        // pool.
        if (_syncStarted) {
            doUpload(TASK_PRIORITY.MEDIUM, false);
        }
    }

    @Override
    public FLOW_TYPE getFlowType() {
        return FLOW_TYPE.STEP_SYNC;
    }

    @Override
    public boolean isInterruptible() {
        return false;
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
    public void interruptFlow() {
    }

    @Override
    public void handleDisconnect() {
    }

    /**
     * User and system commands are not handled by this flow, and these methods ignore them.
     */
    @Override
    public void setUserCommand(USER_DEVICE_COMMAND command, Object param, UserDeviceCommandCallback callback) {
    }

    @Override
    public void setSystemCommand(SYSTEM_DEVICE_COMMAND command) {
    }
}
