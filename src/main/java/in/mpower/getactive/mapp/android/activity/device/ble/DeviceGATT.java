/*
 * Manages one GATT connection to the device held by a DeviceWrapper and turns Android's GATT
 * callbacks into listener events and characteristic operations. A connect call opens the client on
 * the UI thread. The STATE_CONNECTED callback creates a SynchronousGattReadWrite, marks the link
 * connected and starts service discovery. Discovery fills a characteristic map keyed by
 * upper-cased UUID and then calls onReady, and read, write and notify requests look up that map.
 * Every read, write, change and descriptor callback goes to the SynchronousGattReadWrite first and
 * then to any callback registered for that UUID. Disconnects reach the listener's onDisconnect and
 * a broadcast through one path, which picks the reason to report; close() makes every later
 * connection-state and discovery callback a no-op.
 */
package in.mpower.getactive.mapp.android.activity.device.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;

import in.mpower.getactive.mapp.android.activity.CommonUtils;
import in.mpower.getactive.mapp.android.activity.device.DeviceServiceInterface;
import in.mpower.getactive.mapp.android.common.utils.BroadcastManager;
import in.mpower.getactive.mapp.android.common.utils.GALogger;
import in.mpower.getactive.mapp.android.common.utils.ThreadPool;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@SuppressLint("NewApi")
public class DeviceGATT implements BLEGATTCharacteristicsHandler {

    private static final String LOG_TAG = "BLE_GATT";
    /* BLE global vars */
    private BluetoothGatt _gattClient;
    /**
     * Receives onReady after discovery and onDisconnect on every reported disconnect or failed
     * connect; close() sets it to null.
     */
    private DeviceConnector.Listener _eventListener;
    /**
     * Set only by close(); once true, onConnectionStateChange and onServicesDiscovered return at
     * once.
     */
    private boolean _isClosed = false;
    // Whether device is connected or not
    public boolean _isConnected = false;
    private DeviceWrapper _deviceWrapper = null;
    /**
     * Replaced with a new instance on every STATE_CONNECTED and fed each GATT read, write, change
     * and descriptor callback before any per-UUID listener.
     */
    private SynchronousGattReadWrite _synchronousGattReadWrite = null;
    /**
     * Keyed by upper-cased UUID strings to match the upper-cased lookups in the callbacks; one
     * callback per UUID, so registering the same UUID again replaces the earlier one.
     */
    private Map<String, BLEGattCharacteristicsCallback> _BLEGattCharacteristicsListners = new HashMap<String, BLEGattCharacteristicsCallback>();
    /**
     * Set with _disconnectReason by disconnect(int) and read by the task in handleDisconnected.
     * When it is false, the reason reported is DISCONNECT_NORMAL.
     */
    private boolean _askedForDisconnection = false;
    private int _disconnectReason;
    private Map<String, BluetoothGattService> _services = new HashMap<>();
    /**
     * Filled by onServicesDiscovered with keys made by upper-casing UUID.toString(), and cleared
     * at the start of every discovery callback, failed ones included.
     */
    private Map<String, BluetoothGattCharacteristic> _characteristics = new HashMap<>();
    /**
     * Backs runTask and runTaskOnUIThread; close() shuts it down.
     */
    private ThreadPool _threadPool = null;
    /**
     * True only during a background connect. It makes a connect failure queue a retry through
     * _bleDeviceManager instead of reporting an error. connect(Context, boolean) resets it.
     */
    private boolean _connectInbackGround = false;

    public DeviceGATT(DeviceWrapper deviceWrapper, BLEDeviceManager bleDeviceManager) {
        _deviceWrapper = deviceWrapper;
        _bleDeviceManager = bleDeviceManager;
        _threadPool = ThreadPool.create("DeviceGatt", 1, true);
    }

    public BluetoothGatt getGATTClient() {
        return _gattClient;
    }

    /**
     * Upper-cases the key so it matches the upper-cased UUID string the callbacks look up; a null
     * uuid throws here.
     */
    public void registerListner(String uuid, BLEGattCharacteristicsCallback bleGattCharacteristicsCallback) {
        uuid = uuid.toUpperCase();
        GALogger.info(LOG_TAG, "registering callback for notify uuid %s", uuid);
        _BLEGattCharacteristicsListners.put(uuid.toUpperCase(), bleGattCharacteristicsCallback);
    }

    public void unRegisterListner(String uuid) {
        // A null uuid is passed through as a null key rather than upper-cased.
        _BLEGattCharacteristicsListners.remove(uuid != null ? uuid.toUpperCase() : null);
    }

    public SynchronousGattReadWrite getSynchronousGattReadWrite() {
        return _synchronousGattReadWrite;
    }

    /**
     * Validates in order: device address, connection, cached characteristic, live service, live
     * characteristic and, for acknowledged writes, properties. Any miss returns false without
     * writing. True only means the request was handed to BluetoothGatt; the outcome arrives later
     * in onCharacteristicWrite. A null bdAddr skips the address check, and that check ignores
     * case.
     */
    protected boolean writeCharacteristicImpl(String bdAddr, String uuid, byte[] data, boolean noResponse) {
        if (bdAddr != null && !_deviceWrapper.getDevice().getAddress().equalsIgnoreCase(bdAddr)) {
            GALogger.warning(LOG_TAG, "Given device addess (%s) not matching with this device gatt address (%s)", bdAddr, _deviceWrapper.getDevice().getAddress());
            return false;
        }
        if (!isConnected() || _gattClient == null) {
            GALogger.warning(LOG_TAG, "writeCharacteristic:Device not connected");
            return false;
        }
        // uuid must be non-null, since toUpperCase is called on it directly.
        BluetoothGattCharacteristic ch = _characteristics.get(uuid.toUpperCase());
        if (ch == null) {
            GALogger.warning(LOG_TAG, "No characteristic %s found", uuid.toUpperCase());
            return false;
        }
        // Resolves the characteristic again through _gattClient's own service by UUID, so the
        // object written belongs to the current client; a vanished service or characteristic
        // returns false.
        UUID serviceUUID = ch.getService().getUuid();
        UUID chUUID = ch.getUuid();
        BluetoothGattService service = _gattClient.getService(serviceUUID);
        if (service == null) {
            GALogger.warning(LOG_TAG, "No service %s found", serviceUUID.toString());
            return false;
        }
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(chUUID);
        if (characteristic == null) {
            GALogger.warning(LOG_TAG, "No characteristics %s found", uuid.toUpperCase());
            return false;
        }
        boolean isWrite = (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) == BluetoothGattCharacteristic.PROPERTY_WRITE;
        boolean isNotify = (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == BluetoothGattCharacteristic.PROPERTY_NOTIFY;
        boolean isWriteNoResponse = (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) == BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
        // For acknowledged writes, any of WRITE, NOTIFY or WRITE_NO_RESPONSE counts as writable.
        // For example, a characteristic whose only property is NOTIFY still passes. With
        // noResponse true, the property check below never rejects.
        if (!noResponse) {
            isWrite = isWrite || isNotify || isWriteNoResponse;
        }
        if (!noResponse && !isWrite) {
            GALogger.error(LOG_TAG, "Cant write to characteristics char prop="+characteristic.getProperties());
            return false;
        }
        // Write type must be set before writeCharacteristic, because BluetoothGatt reads it from
        // the characteristic object at send time.
        characteristic.setWriteType(noResponse ? BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE : BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        // Null or empty data leaves whatever value the characteristic object already holds, and
        // that value is what gets written.
        if (data != null && data.length > 0) {
            characteristic.setValue(data);
        }
        return _gattClient.writeCharacteristic(characteristic);
    }

    @Override
    public boolean writeCharacteristic(String bdAddr, String uuid, byte[] data) {
        return writeCharacteristicImpl(bdAddr, uuid, data, false);
    }

    @Override
    public boolean writeCharacteristicNoResponse(String bdAddr, String uuid, byte[] data) {
        return writeCharacteristicImpl(bdAddr, uuid, data, true);
    }

    @Override
    public boolean readCharacteristic(String bdAddr, String uuid) {
        // This address comparison is case-sensitive, unlike the one in writeCharacteristicImpl; a
        // null bdAddr skips it.
        if (bdAddr != null && !_deviceWrapper.getDevice().getAddress().equals(bdAddr)) {
            return false;
        }
        if (!isConnected() || _gattClient == null) {
            GALogger.warning(LOG_TAG, "readCharacteristic:Device not connected");
            return false;
        }
        // A null uuid looks up a null key, which is never stored, so the method returns false; the
        // value read arrives in onCharacteristicRead.
        BluetoothGattCharacteristic ch = _characteristics.get(uuid != null ? uuid.toUpperCase() : null);
        if (ch == null) {
            return false;
        }
        return _gattClient.readCharacteristic(ch);
    }

    @Override
    public boolean setCharacteristicNotification(String bdAddr, String uuid, boolean enable) {
        if (bdAddr != null && !_deviceWrapper.getDevice().getAddress().equals(bdAddr)) {
            return false;
        }
        if (!isConnected() || _gattClient == null) {
            GALogger.warning(LOG_TAG, "setCharacteristicNotification:Device not connected");
            return false;
        }
        // uuid must be non-null here; toUpperCase is called on it.
        uuid = uuid.toUpperCase();
        BluetoothGattCharacteristic descriptor = _characteristics.get(uuid);
        if (descriptor == null) {
            return false;
        }
        UUID serviceUUID = descriptor.getService().getUuid();
        UUID chUUID = descriptor.getUuid();
        BluetoothGattService service = _gattClient.getService(serviceUUID);
        if (service == null) {
            GALogger.warning(LOG_TAG, "No service %s found", serviceUUID.toString());
            return false;
        }
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(chUUID);
        if (characteristic == null) {
            GALogger.warning(LOG_TAG, "No characteristic %s found", chUUID.toString());
            return false;
        }
        if (!_gattClient.setCharacteristicNotification(characteristic, enable)) {
            GALogger.warning(LOG_TAG, "No characteristic %s found", chUUID.toString());
            return false;
        }
        // Must enable this for receiving notifications
        final UUID CHARACTERISTIC_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
        // If the characteristic has no such descriptor, the method returns false, yet the local
        // registration from the step above stays in place.
        BluetoothGattDescriptor desc = characteristic.getDescriptor(CHARACTERISTIC_CONFIG_UUID);
        if (desc == null) {
            GALogger.warning(LOG_TAG, "Characteristrics descriptor %s not found. Disconnecting", CHARACTERISTIC_CONFIG_UUID);
            return false;
        }
        // The same descriptor is written with either the enable or the disable value, so turning
        // notifications off also costs a GATT write.
        desc.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        return _gattClient.writeDescriptor(desc);
    }

    @Override
    public boolean isDeviceConnected() {
        return _isConnected;
    }

    public void connect(Context context) {
        // Defaults to autoConnect true.
        connect(context, true);
    }
    public void connect(Context context, boolean autoConnect) {
        // Returns while connected, but not while a connect is still pending, so a second call can
        // start another connectGatt.
        if(_isConnected) {
            GALogger.info(LOG_TAG, "connect: Device already connected. Ignoring connect call");
            return;
        }
        _connectInbackGround = false; //Reset IsBgConnect on a normal connect
        connectDirectImpl(context, autoConnect);
    }

    /**
     * Posts connectGatt to the UI thread, so _gattClient is assigned later and may still hold the
     * previous client, or null, when the caller returns. _gattCallback receives every event of the
     * new client.
     */
    private void connectDirectImpl(final Context context, final boolean autoConnect) {
       runTaskOnUIThread(new Runnable() {
           @Override
           public void run() {
               boolean isUIThread = Looper.myLooper() == Looper.getMainLooper();
               GALogger.info(LOG_TAG, "Connecting to GATT, autoConnect=" + autoConnect + ", isUIThread=" + isUIThread);
               if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                   _gattClient = _deviceWrapper.getDevice().connectGatt(context, autoConnect, _gattCallback);
               } else {
                   _gattClient = _deviceWrapper.getDevice().connectGatt(context, autoConnect, _gattCallback);
               }
           }
       });
    }

    /**
     * Starts a direct connect with autoConnect false and _connectInbackGround set. Each failure
     * before connecting then closes the client and asks _bleDeviceManager for a new background
     * connect after 1000 ms, and the listener is never told. On API 18 exactly, it uses an
     * autoConnect connect instead and leaves the flag as it was.
     */
    public void connectInBackGround(final Context context) {
        if(_isConnected) {
            GALogger.info(LOG_TAG, "connectInBackGround: Device already connected. Ignoring connect call");
            return;
        }
        // Skips the attempt when Bluetooth is reported off, so no retry loop starts.
        if(!isBLEEnabled()) {
            GALogger.info(LOG_TAG, "connectInBackGround: BLE not enabled, returning");
            return;
        }
        if(Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR2) {
            GALogger.info(LOG_TAG, "connectInBackGround: Version 4.3. Will do autoconnect");
            //Version 4.3: connect with autoconnect=true instead of a background connect
            connectDirectImpl(context, true);
            return;
        }
        _connectInbackGround = true;
        connectDirectImpl(context, false);
    }

    /**
     * Counts Bluetooth as enabled when no DeviceServiceInterface is available.
     */
    private boolean isBLEEnabled() {
        DeviceServiceInterface deviceServiceInterface = CommonUtils.getDeviceServiceInterface();
        return deviceServiceInterface == null || deviceServiceInterface.isBLEEnabled();
    }

    /**
     * Unlike the other overloads, this one requests the LE transport from API 23, runs on the calling thread
     * and leaves the background flag untouched. Below API 18 _gattClient is left as it was.
     */
    public void connect(Context context, boolean autoConnect, BLEDeviceManager bleDeviceManager) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            GALogger.info(LOG_TAG, "Connecting to GATT, autoConnect is " + autoConnect);
            _gattClient = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    ? _deviceWrapper.getDevice().connectGatt(context, autoConnect, _gattCallback, BluetoothDevice.TRANSPORT_LE)
                    : _deviceWrapper.getDevice().connectGatt(context, autoConnect, _gattCallback);
        } else {
            GALogger.info(LOG_TAG, "SKIPPING Connecting to GATT as version is less than JELLY_BEAN_MR2, autoConnect is " + autoConnect);
        }
    }

    protected void runTask(Runnable task) {
        _threadPool.postTask(task);
    }

    protected void runTaskOnUIThread(Runnable task) {
        _threadPool.postTaskOnUIThread(task);
    }

    // Device disconnect call
    public void disconnect() {
        // Reports DISCONNECT_USER as the reason once the disconnected callback arrives.
        disconnect(DeviceConnector.Listener.DISCONNECT_USER);
    }

    // Device disconnect call
    public void disconnect(int reason) {

        // Nothing is recorded when not connected, so a call made while a connect is pending leaves
        // that connect running.
        if (!_isConnected) {
            GALogger.info(LOG_TAG, "DeviceGATT: Disconnect call : Already disconnected");
            return;
        }
        GALogger.debug(LOG_TAG, "DeviceGATT: Disconnected reason : " + reason + ",_isConnected="+_isConnected);
        // Shares the lock with handleDisconnected. The reason and flag are stored before
        // gatt.disconnect() so the disconnected callback reports this reason rather than
        // DISCONNECT_NORMAL.
        synchronized (this) {
            _disconnectReason = reason;
            _askedForDisconnection = true;
            if (_gattClient != null) {
                _gattClient.disconnect();
            }
        }
    }

    private void handleConnectFailed(int status) {
        // Copies the listener to a local so a close() that nulls _eventListener between the check
        // and the call cannot cause a null call.
        final DeviceConnector.Listener eventListener = _eventListener;
        if(eventListener != null) {
            eventListener.onDisconnect(status);
        }
        // The broadcast goes out even when no listener is set.
        broadcastDeviceDisconnectEvent(status);
    }

    private void broadcastDeviceDisconnectEvent(int reason) {
        // Carries the device address and the integer reason so receivers outside this object can
        // react without a listener.
        Intent gattServicesIntent = new Intent("in.mpower.ga.DEVICE_DISCONNECTED");
        gattServicesIntent.putExtra("in.mpower.ga.DEVICE_ADDRESS", _deviceWrapper.getDeviceDetails().getDeviceAddress());
        gattServicesIntent.putExtra("in.mpower.ga.DEVICE_DISCONNECTED_REASON", reason);
        BroadcastManager.sendBroadcast(gattServicesIntent);
    }

    /**
     * Reports the disconnect right away instead of waiting for the stack's callback.
     * handleDisconnected's _isConnected guard lets the later callback return without reporting
     * twice.
     */
    void onPhoneBLEOff() {
        handleDisconnected();
    }

    /**
     * Runs the whole disconnect report under the lock. It clears _isConnected first, so only the
     * first of several calls (callback, phone Bluetooth off) closes the client and reports. It
     * expects _gattClient to be set, as it always is once connected.
     */
    private void handleDisconnected() {
        GALogger.info(LOG_TAG, "GATT DisConnected. Propogating event askedForDisconnection="+_askedForDisconnection);
        synchronized (this) {
            if (!_isConnected) {
                return;
            }
            _isConnected = false;

            // The field keeps pointing at the closed client, so isConnected() false, not a null
            // check, is what blocks further operations.
            _gattClient.close();
            // The reason is chosen on the pool thread. For example, after
            // disconnect(DISCONNECT_USER) the listener gets DISCONNECT_USER; after a link loss
            // with no request, it gets DISCONNECT_NORMAL. The flag is reset afterwards so the next
            // link loss reports normally.
            runTask(new Runnable() {
                @Override
                public void run() {
                    int stat;
                    if (!_askedForDisconnection) {
                        stat = DeviceConnector.Listener.DISCONNECT_NORMAL;
                    } else {
                        stat = _disconnectReason;
                    }
                    handleConnectFailed(stat);
                    _askedForDisconnection = false;
                }
            });
        }
    }

    /**
     * Pass null to stop events; close() does so.
     */
    public void setEventListener(DeviceConnector.Listener eventListener) {
            _eventListener = eventListener;
    }

    /**
     * Used only to queue a new background connect after a background attempt fails.
     */
    private final BLEDeviceManager _bleDeviceManager;
    // Device GATT callbacks
    public BluetoothGattCallback _gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            GALogger.debug(LOG_TAG, String.format("Got a GATT Connection state callback for %s, status=%d, newState=%d, _connectInbackGround=%b, _isClosed=%b", gatt.getDevice().getAddress(), status, newState, _connectInbackGround, _isClosed));
            // Once close() ran, late callbacks from the closed client must not reopen state or
            // notify anyone.
            if(_isClosed) {
                return;
            }
            // Ignores callbacks from any client other than the current one, such as one replaced
            // by a later connect.
            if (_gattClient != null && _gattClient != gatt) {
                GALogger.debug(LOG_TAG, String.format("Got GATT callback for unknown device (%s), was looking for %s", gatt.getDevice().getAddress(), _gattClient.getDevice().getAddress()));
                return;
            }
            // Only a failure before the link is up is treated as a connect failure. A non-success
            // status while connected falls through to the newState checks below.
            if(!_isConnected && status != BluetoothGatt.GATT_SUCCESS) {
                if(_connectInbackGround) {
                    //Background connect has timedout, restart the connect process
                    GALogger.info(LOG_TAG, "Background connect has timedout. reinitiating after 1 sec");
                    _gattClient.close();
                    // The retry is handed to the manager with a 1000 ms delay, and the listener
                    // hears nothing about this failed attempt.
                    _bleDeviceManager.addConnectInBackground(1000);
                } else {
                    // A foreground failure closes the client and reports DISCONNECT_ERROR from the
                    // UI thread.
                    gatt.close();
                    runTaskOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            handleConnectFailed(DeviceConnector.Listener.DISCONNECT_ERROR);
                        }
                    });
                }
                return;
            }

            // Discovery is posted to the UI thread. The null check inside covers a client cleared
            // before the task runs.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                GALogger.info(LOG_TAG, "GATT Connected. Creating SGRW");
                _synchronousGattReadWrite = new SynchronousGattReadWrite(_deviceWrapper.getDevice().getAddress(), DeviceGATT.this);
                _isConnected = true;
                runTaskOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        GALogger.debug(LOG_TAG, "Discovering services in UI Thread");
                        if(_gattClient == null) {
                            return;
                        }
                        _gattClient.discoverServices();
                    }
                });
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED){
                // Handle disconnection
                handleDisconnected();
            }
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            if(_isClosed) {
                return;
            }
            // Both maps are emptied before the status check, so a failed discovery leaves no
            // cached characteristics and later reads and writes return false.
            _services.clear();
            _characteristics.clear();
            if (status == BluetoothGatt.GATT_SUCCESS) {
                GALogger.detail(LOG_TAG, "Services discovered");
                List<BluetoothGattService> services = gatt.getServices();
                // A connection exposing no services is dropped with DISCONNECT_ERROR instead of
                // being reported ready.
                if (services == null || services.size() == 0) {
                    GALogger.warning(LOG_TAG, "No services found. Not usual. Disconnecting GATT");
                    runTask(new Runnable() {
                        @Override
                        public void run() {
                            disconnect(DeviceConnector.Listener.DISCONNECT_ERROR);
                        }
                    });
                } else {
                    GALogger.debug(LOG_TAG, "Has " + services.size() + " services");
                    for (BluetoothGattService service : services) {
                        String uuid = service.getUuid().toString();
                        _services.put(uuid, service);
                        List<BluetoothGattCharacteristic> ch = service.getCharacteristics();
                        GALogger.detail(LOG_TAG, "Service " + uuid + " has " + ch.size() + " characteristics");
                        // Characteristic keys are the bare UUID, so if two services share a
                        // characteristic UUID, the one from the later service overwrites the
                        // earlier one.
                        for (BluetoothGattCharacteristic characteristic : ch) {
                            UUID cuuid = characteristic.getUuid();
                            _characteristics.put(cuuid.toString().toUpperCase(), characteristic);
                        }
                    }
                    // onReady is sent only after both maps are complete, so the listener can issue
                    // reads and writes from it.
                    runTask(new Runnable() {
                        @Override
                        public void run() {
                            if(_eventListener != null) {
                                _eventListener.onReady();
                            }
                        }
                    });
                }
            } else {
                GALogger.detail(LOG_TAG, "Services discovery failed with code "+status);
                // Disconnects with DISCONNECT_ERROR. For status 129 it also reports
                // DISCONNECT_ERROR at once and asks the device service, if one exists, to restart
                // Bluetooth after 1000 ms.
                runTask(new Runnable() {
                    @Override
                    public void run() {
                        disconnect(DeviceConnector.Listener.DISCONNECT_ERROR);
                        if(status == 129) {
                            GALogger.info(LOG_TAG, "Services discovery error 129, restarting bluetooth with a delay of 1 sec");
                            handleConnectFailed(DeviceConnector.Listener.DISCONNECT_ERROR);
                            DeviceServiceInterface deviceServiceInterface = CommonUtils.getDeviceServiceInterface();
                            if (deviceServiceInterface != null) {
                                deviceServiceInterface.restartBluetooth(1000L);
                            }
                        }
                    }
                });
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Runs on the thread that delivers GATT callbacks. The SynchronousGattReadWrite sees
            // the result first, then the callback registered under the upper-cased UUID, if any.
            if (_synchronousGattReadWrite != null) {
                _synchronousGattReadWrite.getBLEGattCharacteristicsCallback().onCharacteristicRead(gatt, characteristic, status);
            }
            String uuid = characteristic.getUuid().toString().toUpperCase();
            if (_BLEGattCharacteristicsListners.containsKey(uuid)) {
                BLEGattCharacteristicsCallback bleGattCharacteristicsCallback = _BLEGattCharacteristicsListners.get(uuid);
                bleGattCharacteristicsCallback.onCharacteristicRead(gatt, characteristic, status);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Same forwarding order as reads: the SynchronousGattReadWrite first, then the
            // per-UUID callback.
            if (_synchronousGattReadWrite != null) {
                _synchronousGattReadWrite.getBLEGattCharacteristicsCallback().onCharacteristicWrite(gatt, characteristic, status);
            }
            String uuid = characteristic.getUuid().toString().toUpperCase();
            if (_BLEGattCharacteristicsListners.containsKey(uuid)) {
                BLEGattCharacteristicsCallback bleGattCharacteristicsCallback = _BLEGattCharacteristicsListners.get(uuid);
                bleGattCharacteristicsCallback.onCharacteristicWrite(gatt, characteristic, status);
            }
        }

        // Characteristic notification
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Notification data takes the same route: the SynchronousGattReadWrite, then the
            // callback registered for that characteristic's UUID.
            if (_synchronousGattReadWrite != null) {
                _synchronousGattReadWrite.getBLEGattCharacteristicsCallback().onCharacteristicChanged(gatt, characteristic);
            }
            String uuid = characteristic.getUuid().toString().toUpperCase();
            if (_BLEGattCharacteristicsListners.containsKey(uuid)) {
                BLEGattCharacteristicsCallback bleGattCharacteristicsCallback = _BLEGattCharacteristicsListners.get(uuid);
                bleGattCharacteristicsCallback.onCharacteristicChanged(gatt, characteristic);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Descriptor write results, such as the notification setup write, go only to the
            // SynchronousGattReadWrite; per-UUID listeners never see them.
            if (_synchronousGattReadWrite != null) {
                _synchronousGattReadWrite.getBLEGattCharacteristicsCallback().onDescriptorWrite(gatt, descriptor, status);
            }
        }
    };

    /**
     * Returns the same flag as isDeviceConnected.
     */
    public boolean isConnected() {
        return _isConnected;
    }

    public void close() {
        // The flag is set first so callbacks arriving during or after teardown return early. The
        // listener is then cleared, the client closed and the pool shut down, so this object
        // cannot be reused.
        _isClosed = true;
        setEventListener(null);
        if (_gattClient != null) {
            _gattClient.close();
        }
        _threadPool.shutdown(false);
    }
}
