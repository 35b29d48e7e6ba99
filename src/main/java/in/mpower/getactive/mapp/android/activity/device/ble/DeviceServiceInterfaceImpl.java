/*
 * Ties the phone's Bluetooth LE support to two device manager factories, one for BLE devices and
 * one for others, and passes sync requests, device events and login or logout to them. start()
 * must run first: it makes the two-thread pool, registers a communication interface, checks LE
 * support and builds both factories. stop() undoes this and shuts the pool down last. Login and
 * logout work is posted to the UI thread. Login creates the event notification manager, registers
 * the Bluetooth state receiver and passes the user on. Events go to the BLE factory first, or to
 * the non-BLE one when that is null.
 */
package in.mpower.getactive.mapp.android.activity.device.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;

import in.mpower.getactive.mapp.android.activity.device.DeviceServiceComponentContext;
import in.mpower.getactive.mapp.android.activity.device.DeviceServiceInterface;
import in.mpower.getactive.mapp.android.activity.device.Notification.StepsDataNotifier;
import in.mpower.getactive.mapp.android.common.auth.AuthManager;
import in.mpower.getactive.mapp.android.common.data.DataDownloadManager;
import in.mpower.getactive.mapp.android.common.data.HTTP_METHOD;
import in.mpower.getactive.mapp.android.common.profile.JDeviceInfo;
import in.mpower.getactive.mapp.android.common.profile.ProfileDataManager;
import in.mpower.getactive.mapp.android.common.profile.UserProfile;
import in.mpower.getactive.mapp.android.common.utils.GALogger;
import in.mpower.getactive.mapp.android.common.utils.ThreadPool;
import in.mpower.getactive.mapp.android.common.utils.communication.CommunicationCallback;
import in.mpower.getactive.mapp.android.common.utils.communication.CommunicationHandler;
import in.mpower.getactive.mapp.android.common.utils.communication.CommunicationInterface;

import java.util.Collections;
import java.util.Map;

/**
 * _context is never assigned in this class, so it must be non-null before start() runs, because
 * isBLEAvailableImpl, initialize and the receiver calls use it.
 */
public abstract class DeviceServiceInterfaceImpl implements DeviceServiceInterface {

    protected static final String LOG_TAG = "DeviceServiceInterfaceImpl";

    private BluetoothManager _bluetoothManager = null;
    private BluetoothAdapter _bluetoothAdapter = null;
    /**
     * Set once in start() from isBLEAvailableImpl. It stays false until then, so isBLEAvailable
     * and isBLEEnabled report no BLE before start().
     */
    private boolean _isbleSupported;

    public Context _context = null;
    private DeviceManagerFactory _deviceManagerFactory = null;
    private BLEDeviceManagerFactory _bleDeviceManagerFactory = null;
    private EventNotificationManager _eventNotificationManager = null;

    /**
     * This field and the next hold objects passed between steps through the setIntermediate and
     * getIntermediate methods. Nothing here clears them, so each keeps the last value set, null
     * included.
     */
    private DeviceDetails _tmpDeviceDetails;
    private CheckDevRegResponse _tmpCheckDevResponseObj;

    private ThreadPool _threadPool = null;
    /**
     * Both stop() and the logout task check this flag before unregistering. Android throws
     * IllegalArgumentException when an unregistered receiver is unregistered, and login registers
     * the receiver only when BLE is supported.
     */
    private boolean _bluetoothStateReceiverRegistered = false;
    /**
     * Passes only the final ON and OFF adapter states to the BLE factory. Intermediate states such
     * as turning on or off are ignored.
     */
    private final BroadcastReceiver _bluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED))
                return;

            // A broadcast without the state extra yields ERROR, which matches no case and is
            // ignored.
            switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
                case BluetoothAdapter.STATE_ON:
                    // Bluetooth is on
                    _bleDeviceManagerFactory.onPhoneBLEOn();
                    break;
                case BluetoothAdapter.STATE_OFF:
                    // Bluetooth is off
                    _bleDeviceManagerFactory.onPhoneBLEOff();
                    break;
            }
        }
    };

    /**
     * Exposes this service to CommunicationHandler through getInterface. Every other operation
     * does nothing and returns false or null.
     */
    private class CommunicationInterfaceImpl implements CommunicationInterface {
        @Override
        public DeviceServiceInterface getInterface() {
            return DeviceServiceInterfaceImpl.this;
        }

        public CommunicationInterfaceImpl() {
        }

        @Override
        public boolean performAction(String action) {
            return false;
        }

        @Override
        public Object fetchData(String key, Map<String, Object> params) {
            return null;
        }

        @Override
        public boolean clearData() {
            return false;
        }

        @Override
        public void navigate(Context ctx, String destination, Intent params) {

        }

        /**
         * Completes the callback at once with 0 and null data, whatever the key, then returns
         * null, so callers waiting on the callback are not left pending.
         */
        @Override
        public Object fetchData(String fetchKey, Map<String, Object> params, CommunicationCallback callback) {
            if (callback != null)
                callback.done(0, null);

            return null;
        }
    }

    @Override
    public BluetoothAdapter getBluetoothAdapter() {
        return _bluetoothAdapter;
    }

    @Override
    public BLEDeviceManagerFactory getBleDeviceManagerFactory() {
        return _bleDeviceManagerFactory;
    }

    /**
     * Tries the BLE path first and falls back to the non-BLE path only on NO_DEVICE. For example,
     * if BLE returns DEVICE_NOT_CONNECTED, that status is returned and no non-BLE sync is
     * attempted.
     */
    @Override
    public TRIGGER_SYNC_STATUS triggerDataSync() {
        TRIGGER_SYNC_STATUS status = triggerBLEDeviceSync();

        if (status == TRIGGER_SYNC_STATUS.NO_DEVICE) {
            return triggerNonBLEDeviceSync();
        } else {
            return status;
        }
    }

    /**
     * Returns NO_DEVICE when the factory or its device manager is missing, and
     * DEVICE_NOT_CONNECTED when the manager has no task manager. Otherwise it returns whatever the
     * HIGH priority sync trigger reports.
     */
    private TRIGGER_SYNC_STATUS triggerNonBLEDeviceSync() {
        DeviceManagerFactory deviceManagerFactory = getDeviceManagerFactory();
        if (deviceManagerFactory != null) {
            DeviceManager deviceManager = deviceManagerFactory.getDeviceManager();
            if (deviceManager == null) {
                GALogger.debug(LOG_TAG, "triggerNonBLEDeviceSync:no DM . No Op");
                return TRIGGER_SYNC_STATUS.NO_DEVICE;
            } else {
                TaskManager taskManager = deviceManager.getTaskManager();
                if (taskManager == null) {
                    GALogger.debug(LOG_TAG, "triggerNonBLEDeviceSync:no taskManager. User not logged in. No Op");
                    return TRIGGER_SYNC_STATUS.DEVICE_NOT_CONNECTED;
                } else {
                    GALogger.debug(LOG_TAG, "triggerNonBLEDeviceSync:triggering..");
                    // trigger only for High priority
                    GALogger.info("GFIT-TM", "DeviceServiceInterfaceImpl:triggerNonBLEDeviceSync()");
                    return taskManager.triggerSyncFlow(TaskManager.TASK_PRIORITY.HIGH);
                }
            }
        } else {
            GALogger.debug(LOG_TAG, "triggerBLEDeviceSync:no DMF. No Op");
            return TRIGGER_SYNC_STATUS.NO_DEVICE;
        }
    }

    /**
     * Mirrors triggerNonBLEDeviceSync for the BLE factory. Only its NO_DEVICE result lets
     * triggerDataSync try the non-BLE path.
     */
    private TRIGGER_SYNC_STATUS triggerBLEDeviceSync() {
        BLEDeviceManagerFactory bleDeviceManagerFactory = getBleDeviceManagerFactory();
        if (bleDeviceManagerFactory != null) {
            BLEDeviceManager deviceManager = bleDeviceManagerFactory.getDeviceManager();
            if (deviceManager == null) {
                GALogger.debug(LOG_TAG, "triggerBLEDeviceSync:no DeviceManager. Device may not be connected. No Op");
                return TRIGGER_SYNC_STATUS.NO_DEVICE;
            } else {
                TaskManager taskManager = deviceManager.getTaskManager();
                if (taskManager == null) {
                    GALogger.debug(LOG_TAG, "triggerBLEDeviceSync:no taskManager. Device may not be connected. No Op");
                    return TRIGGER_SYNC_STATUS.DEVICE_NOT_CONNECTED;
                } else {
                    GALogger.debug(LOG_TAG, "triggerSync:triggering..");
                    // trigger only for High priority
                    GALogger.info("GFIT-TM", "BLEDeviceManager:onReady()");
                    return taskManager.triggerSyncFlow(TaskManager.TASK_PRIORITY.HIGH);
                }
            }
        } else {
            GALogger.debug(LOG_TAG, "triggerBLEDeviceSync:no BLEDM. No Op");
            return TRIGGER_SYNC_STATUS.NO_DEVICE;
        }
    }

    /**
     * Uses the BLE device manager's task manager whenever a BLE device manager exists, even when
     * that task manager is null. In that case nothing runs and the non-BLE path is not tried. The
     * non-BLE manager is used only when there is no BLE device manager.
     */
    @Override
    public void doTaskManagerCustomUI(Context context) {
        TaskManager taskManager;
        BLEDeviceManagerFactory bleDeviceManagerFactory = getBleDeviceManagerFactory();
        BLEDeviceManager bleDeviceManager = bleDeviceManagerFactory != null ? bleDeviceManagerFactory.getDeviceManager() : null;
        if (bleDeviceManager != null) {
            taskManager = bleDeviceManager.getTaskManager();
        } else {
            // Fall back to the non-BLE device manager
            DeviceManagerFactory deviceManagerFactory = getDeviceManagerFactory();
            if (deviceManagerFactory == null)
                return;
            DeviceManager deviceManager = deviceManagerFactory.getDeviceManager();
            if (deviceManager == null)
                return;
            taskManager = deviceManager.getTaskManager();
        }

        if (taskManager != null)
            taskManager.doCustomUI(context);
    }

    @Override
    public boolean isBLEAvailable() {
        return _isbleSupported;
    }

    @Override
    public boolean isBLEEnabled() {
        // The early return keeps _bluetoothAdapter from being used when LE support was not found,
        // since the adapter is only fetched after those checks pass.
        if (_isbleSupported == false)
            return false;

        return _bluetoothAdapter.isEnabled();
    }

    @Override
    public void setIntermediateDeviceDetailsObject(DeviceDetails deviceDetails) {
        _tmpDeviceDetails = deviceDetails;
    }

    @Override
    public DeviceDetails getIntermediateDeviceDetailsObject() {
        return _tmpDeviceDetails;
    }

    /**
     * Returns true only if the platform is API 18 or later, reports the LE feature, and supplies a
     * BluetoothManager and an adapter. Both are cached in fields. The lookup runs only while
     * _bluetoothManager is null, so a second call after a success skips it.
     */
    private boolean isBLEAvailableImpl() {
        /*
         * Check for LE Support.
         */
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            GALogger.d(LOG_TAG, "initialize ble_not_supported_version_mismatch false");
            return false;
        }

        if (!_context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            GALogger.d(LOG_TAG, "initialize FEATURE_BLUETOOTH_LE false");
            return false;
        }

        /*
         * For API level 18 and above, get a reference to BluetoothAdapter
         * through BluetoothManager.
         */
        if (_bluetoothManager == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            _bluetoothManager = (BluetoothManager) _context.getSystemService(Context.BLUETOOTH_SERVICE);

            if (_bluetoothManager == null) {
                GALogger.d(LOG_TAG, "initialize mBluetoothManager null false");
                return false;
            }

            // For API level 18 and above, get a reference to BluetoothAdapter
            // through
            // BluetoothManager.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                _bluetoothAdapter = _bluetoothManager.getAdapter();

            if (_bluetoothAdapter == null) {
                GALogger.d(LOG_TAG, "initialize mBluetoothAdapter null false");
                return false;
            }
        }

        return true;
    }

    /**
     * Order matters: the pool must exist before initialize hands _threadPool to the factories, and
     * _isbleSupported is set before the factories are built.
     */
    public void start() {
        initThreadPools();

        CommunicationHandler.getInstance().registerCommunicationInterface(
                new CommunicationInterfaceImpl(),
                "DeviceServiceInterface",
                Collections.emptyList());

        _isbleSupported = isBLEAvailableImpl();
        initialize();

        StepsDataNotifier.instance().remove(false);
    }

    private void initThreadPools() {

        // Two worker threads are shared by runTask, FetchDeviceInfoTask and the delayed re-enable
        // in restartBluetooth.
        _threadPool = ThreadPool.create("DeviceServiceInterfaceImpl-TP", 2, true);
        GALogger.info(LOG_TAG, "Threadpools initiated...");
    }

    /**
     * Needs start() first; before that _threadPool is null and posting throws
     * NullPointerException.
     */
    public void runTask(Runnable r) {
        _threadPool.postTask(r);
    }

    public ThreadPool getThreadPool() {
        return _threadPool;
    }

    public void runTaskOnUIThread(Runnable r) {
        _threadPool.postTaskOnUIThread(r);
    }

    /**
     * Also needs start() to have run, since _threadPool is shut down unconditionally. The receiver
     * and the notification manager are released before the factories, and the pool last.
     */
    public void stop() {

        CommunicationHandler.getInstance().unRegisterCommunicationInterface(
                "DeviceServiceInterface",
                Collections.emptyList());

        if (_bluetoothStateReceiverRegistered) {
            _context.unregisterReceiver(_bluetoothStateReceiver);
            _bluetoothStateReceiverRegistered = false;
        }

        if (_eventNotificationManager != null) {
            _eventNotificationManager.close();
            _eventNotificationManager = null;
        }

        close1();
        _threadPool.shutdown(true);
    }

    /**
     * Builds both factories on every call. Only the BLE factory gets the component context, and it
     * comes from a shared getInstance rather than a new object. Once this returns, both factory
     * fields are non-null until close1 clears them.
     */
    protected void initialize() {
        DeviceServiceComponentContext deviceServiceComponentContext = new DeviceServiceComponentContext(_context, this, _threadPool);
        /*
         * Create DeviceManagerFactory
         */
        _deviceManagerFactory = new DeviceManagerFactory(_context, this, _threadPool);

        /*
         * Create BLEDeviceManagerFactory and initialize
         */
        _bleDeviceManagerFactory = BLEDeviceManagerFactory.getInstance(_context);
        _bleDeviceManagerFactory.initialize(deviceServiceComponentContext);
    }

    @Override
    public boolean forceEnableBLE() {
        try {
            if (isBLEAvailable()) {
                if (isBLEEnabled() == false) {
                    return _bluetoothAdapter.enable();
                }
                return true;
            }
            return false;
        } catch (SecurityException exception) {
            GALogger.warning(LOG_TAG, "Android disallowed transparent BT switching..");
            return false;
        }
    }

    @Override
    public void restartBluetooth(long delay) {
        if (isBLEAvailable() == false)
            return;

        if (isBLEEnabled())
            _bluetoothAdapter.disable();
        getThreadPool().postTaskDelayed(new Runnable() {
            @Override
            public void run() {
                if (isBLEEnabled() == false)
                    _bluetoothAdapter.enable();
            }
        }, delay);
    }

    @Override
    public DeviceManagerFactory getDeviceManagerFactory() {
        return _deviceManagerFactory;
    }

    @Override
    public void registerDevice(BLEDeviceManager bleDeviceManager) {
    }

    @Override
    public void unRegisterDevice() {
    }

    @Override
    public void onDeviceInfoFetched(String userId, String userName, JDeviceInfo deviceInfo) {
        if (_bleDeviceManagerFactory != null) {
            _bleDeviceManagerFactory.onDeviceInfoFetched(userId, userName, deviceInfo);
        } else {
            _deviceManagerFactory.onDeviceInfoFetched(userId, userName, deviceInfo);
        }
    }

    /**
     * Does a blocking GET parsed as JDeviceInfo in user mode, so it must run off the UI thread;
     * onUserLogin sends it to the pool through runTask. A failed download or null data is dropped
     * without retry. The user id comes from the response, not from the login.
     */
    private class FetchDeviceInfoTask implements Runnable {
        @Override
        public void run() {
            DataDownloadManager.DownloadRequest.Builder urlBuilder = new DataDownloadManager.DownloadRequest.Builder(
                    "https://www.fitness-app.example/api/0.1/user/data/profile/devfetch", null);
            urlBuilder.asJSON(JDeviceInfo.class).asUserMode().method(HTTP_METHOD.GET);
            DataDownloadManager.DownloadRequest urlRequest = urlBuilder.build();
            DataDownloadManager.DownloadStatus downloadState = DataDownloadManager.getInstance().download(urlRequest);
            if (downloadState.isSuccess()) {
                JDeviceInfo deviceInfo = (JDeviceInfo) downloadState.data;
                if (deviceInfo != null) {
                    String userId = deviceInfo.getUserID();
                    String userName = deviceInfo.getUserName();
                    onDeviceInfoFetched(userId, userName, deviceInfo);
                }
            }
        }
    }

    /**
     * All work runs later on the UI thread, so the caller returns before any of it is done. When
     * BLE is unsupported the task stops right after logging. The notification manager, receiver,
     * factory login, device info and StepsDataNotifier.onLogin are then all skipped.
     */
    public void onUserLogin(final String userId) {
        // Holds the outer instance for the device info call inside the lambda; it is the same
        // object as DeviceServiceInterfaceImpl.this.
        final DeviceServiceInterfaceImpl that = this;
        _threadPool.postTaskOnUIThread(() -> {
            /*
             * DeviceManager initialisation
             */
            DeviceServiceComponentContext deviceServiceComponentContext = new DeviceServiceComponentContext(_context, DeviceServiceInterfaceImpl.this, _threadPool);
            GALogger.info(LOG_TAG, "DMF initialised...");

            if (!_isbleSupported) {
                GALogger.info(LOG_TAG, "BLE support un-available");
                return;
            }

            /*
             * EventNotificationManager initialisation
             */
            _eventNotificationManager = new EventNotificationManager();
            _eventNotificationManager.init(deviceServiceComponentContext);
            GALogger.info(LOG_TAG, "EventNotificationManager initialised...");

            /*
             * BLE Related
             */
            IntentFilter intentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            // Registered only on this path, and the flag below lets logout and stop unregister it
            // exactly once.
            _context.registerReceiver(_bluetoothStateReceiver,intentFilter);
            _bluetoothStateReceiverRegistered = true;

            GALogger.info(LOG_TAG, "BLEDMF initialised...");

            if(_bleDeviceManagerFactory != null) {
                _bleDeviceManagerFactory.onUserLogin(userId);
            } else {
                _deviceManagerFactory.onUserLogin(userId);
            }

            /*
             * In case user is logged in after the profile is fetched!
             */
            UserProfile userProfile = ProfileDataManager.getInstance().getData(null);
            if (userProfile != null && userProfile.getDeviceInfo() != null) {
                JDeviceInfo deviceInfo = userProfile.getDeviceInfo();
                that.onDeviceInfoFetched(userId, deviceInfo.getUserName(), deviceInfo);
            } else {
                runTask(new FetchDeviceInfoTask());
            }
            StepsDataNotifier.instance().onLogin(AuthManager.getInstance().getAuthState());
        });
    }

    /**
     * Remote logging is switched off at once on the calling thread, and the rest runs later on the
     * UI thread. The cleanup undoes login: factory logout, device store removal, notifier reset,
     * closing the notification manager and unregistering the receiver. Each of the last two is
     * guarded, so a login that stopped early is handled.
     */
    public void onUserLogout(final String userId) {
        GALogger.enableRemoteLogging(false, userId);

        _threadPool.postTaskOnUIThread(() -> {
            if (_bleDeviceManagerFactory != null)
                _bleDeviceManagerFactory.onUserLogout(userId);
            else if (_deviceManagerFactory != null)
                _deviceManagerFactory.onUserLogout(userId);


            DeviceStoreManager.removeDevice(_context);


            StepsDataNotifier.instance().remove(false);

            if(_eventNotificationManager != null) {
                _eventNotificationManager.close();
                _eventNotificationManager = null;
            }

            if (_bluetoothStateReceiverRegistered) {
                _context.unregisterReceiver(_bluetoothStateReceiver);
                _bluetoothStateReceiverRegistered = false;
            }

        });
    }

    /**
     * Shuts down the non-BLE factory and closes the BLE one, then nulls both fields so later calls
     * see no factory.
     */
    private void close1() {

        if (_deviceManagerFactory != null) {
            _deviceManagerFactory.shutdown();
            _deviceManagerFactory = null;
        }

        if (_bleDeviceManagerFactory != null) {
            _bleDeviceManagerFactory.close();
            _bleDeviceManagerFactory = null;
        }
    }

    /**
     * Forwards removal to the BLE factory when present, otherwise to the non-BLE factory, then
     * broadcasts the removal with no extras.
     */
    @Override
    public void onDeviceRemoved() {
        if (_bleDeviceManagerFactory != null)
            _bleDeviceManagerFactory.onDeviceRemoved();
        else
            _deviceManagerFactory.onDeviceRemoved();

        Intent intent = new Intent("in.mpower.ga.DEVICE_REMOVED");
        _context.sendBroadcast(intent);
    }

    @Override
    public void onDeviceSwitched(DeviceDetails deviceDetails) {
        if (deviceDetails.isBLE())
            _bleDeviceManagerFactory.onDeviceSwitched(deviceDetails);
        else
            _deviceManagerFactory.onDeviceSwitched(deviceDetails);

        Intent intent = new Intent("in.mpower.ga.NEW_DEVICE_ADDED");
        intent.putExtra("in.mpower.ga.DEVICE_ADDRESS", deviceDetails.getDeviceAddress());
        _context.sendBroadcast(intent);
    }

    @Override
    public void onDeviceAdded(DeviceDetails deviceDetails) {

        if (deviceDetails.isBLE())
            _bleDeviceManagerFactory.onDeviceAdded(deviceDetails);
        else
            _deviceManagerFactory.onDeviceAdded(deviceDetails);

        Intent intent = new Intent("in.mpower.ga.NEW_DEVICE_ADDED");
        intent.putExtra("in.mpower.ga.DEVICE_ADDRESS", deviceDetails.getDeviceAddress());
        _context.sendBroadcast(intent);
    }

    @Override
    public void setIntermediateCheckDevRegResponse(CheckDevRegResponse responseObj) {
        _tmpCheckDevResponseObj = responseObj;
    }

    @Override
    public CheckDevRegResponse getIntermediateCheckDevRegResponse() {
        return _tmpCheckDevResponseObj;
    }
}
