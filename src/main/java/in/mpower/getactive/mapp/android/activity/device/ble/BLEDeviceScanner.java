/*
 * Runs a timed Bluetooth LE scan and reports each nearby device whose type the DeviceTypeFilter
 * recognises to a registered Callback. startScan uses the API 21 BluetoothLeScanner (with optional
 * hardware ScanFilters and a power mode) or, on older versions, the adapter's legacy LE scan. Both
 * paths pass device, RSSI and advertised service UUIDs into onScanCallback; the legacy path first
 * extracts the UUIDs from the raw advertisement with parseUuids. A Handler posts a stop after the
 * timeout, and stopScan cancels that timer and notifies onScanStopped. The _scanning flag guards
 * against double starts and is shared by the start, stop and failure paths.
 */
package in.mpower.getactive.mapp.android.activity.device.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelUuid;

import in.mpower.getactive.mapp.android.activity.CommonUtils;
import in.mpower.getactive.mapp.android.activity.device.DeviceServiceInterface;
import in.mpower.getactive.mapp.android.common.utils.GALogger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * BLE Scanner class. Scans for all devices that are of type supported by the application.
 */
@SuppressWarnings("all")
public class BLEDeviceScanner {
    private static final String LOG_TAG = "BLE_SCAN";
    /**
     * Weakest signal still reported, in dBm. With filtering on, a result at -85 is dropped while
     * -80 passes, because only values strictly below the threshold are rejected.
     */
    private static final int RSSI_THRESHOLD = -80;
    protected Context _ownerActivity;
    protected BluetoothAdapter _bluetoothAdapter;
    private DeviceServiceInterface _devServInterface;
    /**
     * Milliseconds until the posted stop runs. It is read only when a scan starts, so changing it
     * mid-scan affects only the next scan.
     */
    protected long _scanTimeout = DEFAULT_SCAN_PERIOD;
    protected boolean _lowPowerMode = false;
    private Callback _scanCallback = null;
    /**
     * The legacy (pre-API 21) callback delivers raw advertisement bytes, so the UUIDs are parsed
     * here before joining the common path.
     */
    private BluetoothAdapter.LeScanCallback _myScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            onScanCallback(device, rssi, parseUuids(scanRecord));
        }
    };
    private BluetoothLeScanner _api21LEScanner = null;
    protected boolean _scanning = false;
    /**
     * Device already known to the app; its address is skipped in results unless _noResultFilter is
     * set. It comes from the constructor argument or, when that is null, from the factory's device
     * manager.
     */
    private DeviceDetails _registeredDeviceDetails = null;
    private Handler _handler;
    private DeviceTypeFilter _deviceTypeFilter;
    private boolean _noResultFilter = false;       // If true then will ignore the filters and registered device check and notify all results.
    /**
     * Typed as Object and cast to ScanCallback where used. The exact instance given to startScan
     * must be handed to stopScan to end that scan.
     */
    private Object _api21ScanCallback = null;
    public static final long DEFAULT_SCAN_PERIOD = 60 * 1000;       // 60 sec

    public interface Callback {
        void onDeviceFound(final BLEScanRecord scanResult);

        void onScanFailed(int errorcode);   // One of the ScanCallback.SCAN_FAILED_* codes for API >= 21

        void onScanStopped();
    }

    public BLEDeviceScanner(Context activity, DeviceServiceInterface deviceServiceInterface) {
        this(activity, deviceServiceInterface, null);
    }

    public BLEDeviceScanner(Context activity, DeviceServiceInterface deviceServiceInterface, DeviceDetails registeredDeviceDetails) {
        this(activity, deviceServiceInterface, registeredDeviceDetails, null);
    }

    /**
     * The service interface must be non-null, since setDeviceServiceInterface reads its adapter at
     * once. An explicit filter wins over the factory's; with neither, no hardware filters are set
     * and onScanCallback reports nothing. The Handler is bound to the constructing thread's
     * Looper, so the timeout stop runs on that thread.
     */
    public BLEDeviceScanner(Context activity, DeviceServiceInterface dsi, DeviceDetails devDetails, DeviceTypeFilter deviceTypeFilter) {
        BLEDeviceManager deviceManager = null;
        _ownerActivity = activity;
        setDeviceServiceInterface(dsi);
        if (devDetails == null) {
            if ((dsi != null) && (dsi.getBleDeviceManagerFactory() != null)) {
                deviceManager = dsi.getBleDeviceManagerFactory().getDeviceManager();
            }
            if (deviceManager != null) {
                _registeredDeviceDetails = deviceManager.getDeviceDetails();
            }
        } else {
            _registeredDeviceDetails = devDetails;
        }

        if (deviceTypeFilter != null) {
            _deviceTypeFilter = deviceTypeFilter;
        } else {
            _deviceTypeFilter = (dsi.getBleDeviceManagerFactory() != null)
                    ? dsi.getBleDeviceManagerFactory().getDeviceTypeFilter()
                    : null;
        }

        _handler = new Handler();
    }

    Context getContext() {
        return _ownerActivity;
    }

    public void setDeviceServiceInterface(DeviceServiceInterface deviceServiceInterface) {
        _devServInterface = deviceServiceInterface;
        _bluetoothAdapter = _devServInterface.getBluetoothAdapter();
    }

    public void setScanCallback(Callback cb) {
        _scanCallback = cb;
    }

    public boolean isBLESupported() {
        return _devServInterface.isBLEAvailable();
    }

    public boolean isBLEEnabled() {
        // Short-circuits, so the adapter is queried only when BLE is supported.
        return (isBLESupported() && _bluetoothAdapter.isEnabled());
    }

    public void setScanTimeout(long timeoutInMS) {
        _scanTimeout = timeoutInMS;
    }

    public void setLowPowerMode(boolean lowPowerMode) {
        _lowPowerMode = lowPowerMode;
    }

    public void setNoResultFilter(boolean noResultFilter) {
        _noResultFilter = noResultFilter;
    }

    public boolean startScan() {
        return startScanInternal();
    }

    protected boolean startScanInternal() {
        GALogger.info("TrackBLE", "BLEDeviceScanner:startScanInternal:_scanning=%b,_scanTimeout=%d,_lowPowerMode=%b", _scanning, _scanTimeout, _lowPowerMode);
        // A second start while already scanning returns true without restarting the scan or
        // re-arming the timer.
        if (_scanning) return true;

        GALogger.detail(LOG_TAG, "Starting scan");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // API 21+ needs the adapter enabled; getBluetoothLeScanner can return null when
            // Bluetooth is off.
            if (_bluetoothAdapter == null || !_bluetoothAdapter.isEnabled()) {
                return false;
            }

            _api21LEScanner = _bluetoothAdapter.getBluetoothLeScanner();
            if (_api21LEScanner == null)
                return false;

            // Low power mode uses the low power scan mode, otherwise low latency
            ScanSettings settings = new ScanSettings.Builder()
                    .setReportDelay(0)
                    .setScanMode(_lowPowerMode ? ScanSettings.SCAN_MODE_LOW_POWER : ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();
            //Filters
            List<ScanFilter> filters = null;
            // A null filter list makes the platform report every advertiser; the software checks
            // in onScanCallback still apply.
            if (_deviceTypeFilter != null) {
                filters = _deviceTypeFilter.getScanFilter();
            }

            _api21ScanCallback = new ScanCallback() {
                @Override
                public void onScanFailed(int errorCode) {
                    GALogger.warning(LOG_TAG, "API21 Scan failed with error code %d", errorCode);
                    // Any failure other than these two clears the scan state and cancels the
                    // pending timeout, so a later startScan can begin afresh. Already-started
                    // leaves the running scan untouched and is not reported.
                    if (errorCode != SCAN_FAILED_ALREADY_STARTED
                            && errorCode != SCAN_FAILED_APPLICATION_REGISTRATION_FAILED) {
                        _scanning = false;
                        _handler.removeCallbacks(_stopScanRunnable);
                    }
                    if (errorCode == SCAN_FAILED_APPLICATION_REGISTRATION_FAILED) {
                        // Registration failure restarts Bluetooth through the shared service
                        // interface instead of notifying the callback. _scanning stays true and
                        // the timer stays armed.
                        CommonUtils.getDeviceServiceInterface().restartBluetooth(300);
                    } else  {
                        if (_scanCallback != null && errorCode != SCAN_FAILED_ALREADY_STARTED) {
                            _scanCallback.onScanFailed(errorCode);
                        }
                    }

                }

                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        BluetoothDevice device = result.getDevice();
                        final int rssi = result.getRssi();
                        final ScanRecord record = result.getScanRecord();
                        // Service UUIDs come pre-parsed from the platform's ScanRecord, unlike on
                        // the legacy path.
                        final List<ParcelUuid> service_uuids = record.getServiceUuids();
                        onScanCallback(device, rssi, service_uuids);
                    }
                }

            };
            _api21LEScanner.startScan(filters, settings, (ScanCallback) _api21ScanCallback);
            _scanning = true;
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // Below JELLY_BEAN_MR2 no scan API is used, so _scanning stays false and the
                // method returns false.
                _scanning = _bluetoothAdapter.startLeScan(_myScanCallback);
            }
        }

        // Start timer for timed scan.
        if (_scanning) {
            // Arms the automatic stop. With the default 60000 ms, the scan ends one minute after
            // starting unless it is stopped earlier.
            _handler.postDelayed(_stopScanRunnable, _scanTimeout);
        }
        return _scanning;
    }

    /***
     * Stops the scan.
     */
    public synchronized void stopScan() {
        if (!_scanning) return;
        GALogger.detail(LOG_TAG, "Stopping scan");
        if (_bluetoothAdapter != null) {
            _scanning = false;
            // The API 21 stop is issued only while the scanner and adapter are still available and
            // enabled; otherwise the legacy stop is tried. With the adapter off, neither runs, but
            // local state is still reset below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && _api21LEScanner != null && (_bluetoothAdapter.getBluetoothLeScanner() != null && _bluetoothAdapter.isEnabled())) {
                _api21LEScanner.stopScan((ScanCallback) _api21ScanCallback);
            } else if (_bluetoothAdapter.isEnabled() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                _bluetoothAdapter.stopLeScan(_myScanCallback);
            }
        }

        // Remove timer.
        _handler.removeCallbacks(_stopScanRunnable);
        _scanning = false;
        // Fires on every stop that gets past the early return, whether from an explicit call or
        // from the timeout runnable.
        if (_scanCallback != null) _scanCallback.onScanStopped();

    }

    /**
     * Posted by startScanInternal; stopScan removes it, so an early stop leaves no pending timer.
     */
    private Runnable _stopScanRunnable = new Runnable() {
        @Override
        public void run() {
            stopScan();
        }
    };


    /**
     * Order matters: the registered device is skipped first, then the type filter must recognise
     * the device, then weak signals are dropped. With _noResultFilter set, the first and last
     * checks are bypassed, but a type match is still required. The RSSI is stored on the returned
     * record before it reaches the callback.
     */
    private void onScanCallback(final BluetoothDevice btDevice, final int rssi, List<ParcelUuid> serviceUUIDs) {
        GALogger.info(LOG_TAG, "Found device %s", btDevice.getAddress());

            // Skip the already registered device.
            if (!_noResultFilter) {
                if ((_registeredDeviceDetails != null) && (_registeredDeviceDetails.getDeviceAddress().equalsIgnoreCase(btDevice.getAddress()))) {
                    return;
                }
            }

            BLEScanRecord st = null;
            if (_deviceTypeFilter != null) {
                st = _deviceTypeFilter.getDeviceType(btDevice, serviceUUIDs);
            }
            if (st == null) return;     // we don't support this device
            if ((!_noResultFilter) && (rssi < RSSI_THRESHOLD)) return;
            st.setRSSI(rssi);

            if (_scanCallback != null) _scanCallback.onDeviceFound(st);

    }

    /**
     * Walks the advertisement as a series of length-type-data structures, where the length byte
     * counts the type byte plus the data. For bytes 03 03 0D 18: length is 3, type is 0x03 and end
     * = 2 + 3 - 1 = 4. One little-endian short, 0x180D, is read and expanded with the fixed
     * 128-bit template, then the position jumps to 4 and the loop ends.
     */
    private List<ParcelUuid> parseUuids(byte[] advertisedData) {
        List<ParcelUuid> uuids = new ArrayList<ParcelUuid>();

        ByteBuffer buffer = ByteBuffer.wrap(advertisedData).order(ByteOrder.LITTLE_ENDIAN);
        // At least three bytes must remain to continue. A zero length ends parsing, and a length
        // longer than the remaining bytes stops parsing rather than reading past the buffer.
        while (buffer.remaining() > 2) {
            int length = buffer.get() & 0xFF;
            if (length == 0) break;
            if (length > buffer.remaining()) break;

            byte type = buffer.get();
            int end = buffer.position() + length - 1;
            switch (type) {
                case 0x02: // Partial list of 16-bit UUIDs
                case 0x03: // Complete list of 16-bit UUIDs
                    while (end - buffer.position() >= 2) {
                        uuids.add(new ParcelUuid(
                                UUID.fromString(String.format(
                                        "%08x-0000-1000-8000-00805f9b34fb", buffer.getShort()))));
                    }
                    break;

                case 0x06: // Partial list of 128-bit UUIDs
                case 0x07: // Complete list of 128-bit UUIDs
                    while (end - buffer.position() >= 16) {
                        long lsb = buffer.getLong();
                        // 128-bit UUIDs are stored little-endian, low half first, so the first
                        // long read is the least significant half.
                        long msb = buffer.getLong();
                        uuids.add(new ParcelUuid(new UUID(msb, lsb)));
                    }
                    break;
                default:
                    break;
            }
            // Jumps to the end of the structure whatever its type, skipping unparsed types and any
            // leftover bytes of a list.
            buffer.position(end);
        }

        return uuids;
    }
}
