package in.mpower.getactive.mapp.android.activity.device.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import in.mpower.getactive.mapp.android.activity.device.DeviceServiceComponentContext;
import in.mpower.getactive.mapp.android.activity.device.DeviceServiceInterface;
import in.mpower.getactive.mapp.android.activity.device.ble.klik.DeviceTypeKlik;
import in.mpower.getactive.mapp.android.activity.device.ble.nxt.DeviceTypeNxt;
import in.mpower.getactive.mapp.android.activity.device.ble.tapp.DeviceTypeTapp;
import in.mpower.getactive.mapp.android.common.data.RefreshPolicy;
import in.mpower.getactive.mapp.android.common.profile.JDeviceInfo;
import in.mpower.getactive.mapp.android.common.profile.ProfileDataManager;
import in.mpower.getactive.mapp.android.common.utils.GALogger;
import in.mpower.getactive.mapp.android.common.utils.json.DataException;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * A singleton Factory class that supports interface between
 * {@link BLEDeviceManager} and {@link DeviceServiceInterface}
 */
public class BLEDeviceManagerFactory {
    private static final String LOG_TAG = "BLE_DMF";
    static final Object _lock = new Object();
    private DeviceServiceComponentContext _componentContext = null;
    private DeviceServiceInterface _deviceServInterface;
    private DeviceTypeFilter _devTypeFilter = null;
    private Map<String, DeviceType> _deviceTypes = new HashMap<String, DeviceType>();
    private Context _context = null;
    private BLEDeviceManager _bleDeviceManager = null;
    private static BLEDeviceManagerFactory _factoryInstance = null;

    private BLEDeviceManagerFactory(Context context) {
        _context = context;
    }

    /**
     * Returns null until getInstance(Context) has run, and again after close().
     */
    public static BLEDeviceManagerFactory getInstance() {
        return _factoryInstance;
    }

    /**
     * Creates and returns an instance of the {@link BLEDeviceManagerFactory}
     *
     * @param context Android Context
     * @return an instance of the {@link BLEDeviceManagerFactory}.
     */
    public static BLEDeviceManagerFactory getInstance(Context context) {
        // Only the first caller's Context is kept. Later contexts are ignored.
        if (_factoryInstance == null) {
            synchronized (_lock) {
                if (_factoryInstance == null) {
                    _factoryInstance = new BLEDeviceManagerFactory(context);
                }
            }
        }
        return _factoryInstance;
    }

    // Registers the device types and restores the stored paired device
    void initialize(DeviceServiceComponentContext componentContext) {
        _componentContext = componentContext;
        _deviceServInterface = componentContext.getDeviceServiceInterface();
        // Types must be registered before initPairedDevice, which looks up the stored type string
        // in _deviceTypes.
        initDeviceTypes();
        initPairedDevice();
    }

    private void initDeviceTypes() {
        // Register the supported Devices here.
        registerDeviceType(new DeviceTypeTapp());
        registerDeviceType(new DeviceTypeNxt());
        registerDeviceType(new DeviceTypeKlik());
        // The filter is built after all registrations. Types added afterwards would not be
        // included.
        _devTypeFilter = new DeviceTypeFilterImpl(_deviceTypes.values());
    }

    private void initPairedDevice() {
        initPairedDevice(null);
    }

    private void initPairedDevice(DeviceDetails deviceDetails) {
        // A null argument means the paired device is read from the store. Every early return below
        // leaves _bleDeviceManager unchanged.
        if ((deviceDetails == null)) {
            try {
                deviceDetails = DeviceStoreManager.getDevice(_context);
            } catch (DataException dataException) {
                GALogger.warning(LOG_TAG, "Failed to parse the JSON serialized DeviceDetails Object", dataException);
                return;
            }
        }

        if (deviceDetails == null) {
            GALogger.info(LOG_TAG, "No device stored paired device found");
            return;
        }

        if (!deviceDetails.isBLE()) {
            GALogger.info(LOG_TAG, "Not a BLE Device. Skipping");
            return;
        }

        if (!deviceDetails.isUserLoggedIn()) {
            GALogger.info(LOG_TAG, "User not logged in. Will not connect and sync");
            return;
        }

        DeviceType devType = _deviceTypes.get(deviceDetails.getDeviceType());
        if (devType == null) {
            GALogger.warning(LOG_TAG, "No device type found for type string " + deviceDetails.getDeviceType());
            return;
        }
        // The stored type string is replaced by the registered type object and its capabilities.
        deviceDetails.setDeviceType(devType);
        deviceDetails.setDeviceCapabilities(devType.getDeviceCapabilities());
        DeviceWrapper devWrapper = createDeviceWrapper(deviceDetails);
        // devWrapper is null when BLE is not available. The manager is still created and
        // registered.
        _bleDeviceManager = new BLEDeviceManager(_componentContext, devWrapper);
        // Registration happens even when Bluetooth is off. Only the background connect depends on
        // it being enabled.
        if (_deviceServInterface.isBLEEnabled()) {
            GALogger.info("TrackBLE", "Issuing connectInBackground");
            _bleDeviceManager.connectInBackground();
        }
        _deviceServInterface.registerDevice(_bleDeviceManager);
    }

    private void registerDeviceType(DeviceType devType) {
        // Keyed by common name. A type registered later with the same name replaces the earlier
        // one.
        _deviceTypes.put(devType.getCommmonName(), devType);
    }

    /**
     * Return a Filter object over the registered {@link DeviceType}s
     */
    public DeviceTypeFilter getDeviceTypeFilter() {
        return _devTypeFilter;
    }

    /**
     * Return a DeviceType corresponding to the common name.
     *
     * Common names should be derived by calling {@link DeviceType#getCommmonName()}.
     *
     * @param devTypeCommonName a string.
     * @return an object implementing the {@link DeviceType} Interface.
     */
    public DeviceType getDeviceType(String devTypeCommonName) {
        if (devTypeCommonName == null) {
            return null;
        }
        return _deviceTypes.get(devTypeCommonName);
    }

    /**
     * Create the {@link BLEDeviceManager} for a connected device
     */
    public BLEDeviceManager createDeviceManager(DeviceConnector devConnector) {
        // The returned manager is not stored, so getDeviceManager does not return it.
        return new BLEDeviceManager(_componentContext, devConnector.getDeviceWrapper(), devConnector.getDeviceGATT());
    }

    /**
     * Create the {@link DeviceWrapper}, or null if BLE is not available
     */
    public DeviceWrapper createDeviceWrapper(DeviceDetails dd) {
        DeviceWrapper devWrapper = null;
        // No wrapper is built when BLE is not available.
        if (!_deviceServInterface.isBLEAvailable()) {
            return devWrapper;
        }
        BluetoothAdapter btAdaper = _deviceServInterface.getBluetoothAdapter();
        BluetoothDevice btDev = btAdaper.getRemoteDevice(dd.getDeviceAddress());
        devWrapper = new DeviceWrapper(btDev, -1, dd.getDeviceTypeObj(), dd);
        return devWrapper;
    }

    public BLEDeviceManager getDeviceManager() {
        return _bleDeviceManager;
    }

    /**
     * Remove the paired device
     *
     * @param emailId /userId of the user to which the device is paired. can be
     *            null, but then device will be removed unconditionally
     */
    public boolean removeDevice(String emailId) {

        if (_bleDeviceManager == null) {
            return true;
        }

        // A null emailId removes the device unconditionally. Otherwise the owner must match,
        // ignoring case. Returns true when there is nothing to remove.
        if (emailId != null && !_bleDeviceManager.getDeviceDetails().getUserEmailId().equalsIgnoreCase(emailId)) {
            return false;
        }

        // The manager, the stored copy and the service registration are all cleared before the
        // field is nulled.
        _bleDeviceManager.removeDevice();
        DeviceStoreManager.removeDevice(_context);
        _deviceServInterface.unRegisterDevice();
        _bleDeviceManager = null;
        return true;
    }

    // Closes the active manager and resets the singleton
    void close() {
        if (_bleDeviceManager != null) {
            _bleDeviceManager.close();
        }
        _bleDeviceManager = null;
        // After this, getInstance(Context) builds a fresh factory, which needs initialize again.
        _factoryInstance = null;
    }

    /**
     * Handles the phone's Bluetooth being turned off
     */
    void onPhoneBLEOff() {
        if (_bleDeviceManager != null) {
            _bleDeviceManager.onPhoneBLEOff();
        }
    }

    /**
     * Handles the phone's Bluetooth being turned on
     */
    void onPhoneBLEOn() {
        GALogger.info(LOG_TAG, "BLEService: Got a phone Bluetooth enable callback, propogating after a delay of 1000ms");
        if ((_bleDeviceManager != null) && _bleDeviceManager.getDeviceDetails().isUserLoggedIn()) {
            // After a 1000 ms delay. The field is checked again inside the task because the
            // manager may be cleared during the delay.
            _componentContext.runTask(new Runnable() {
                @Override
                public void run() {
                    if (_bleDeviceManager != null) {
                        _bleDeviceManager.onPhoneBLEOn();
                    }
                }
            }, 1000);
        } else if (_bleDeviceManager == null) {
            GALogger.info(LOG_TAG, "BLEService: Bluetooth enable callback : No synchable device ");
        } else {
            GALogger.info(LOG_TAG, "BLEService: Bluetooth enable callback : user not logged in, userid is "
                    + _bleDeviceManager.getDeviceDetails().getUserEmailId());

        }
    }

    /**
     * Whether a paired device is present for the given user
     */
    public boolean hasDeviceForUser(String userID) {
        // A null user never has a device. Matching ignores case.
        if (userID == null) {
            return false;
        }
        return ((_bleDeviceManager != null) &&
                userID.equalsIgnoreCase(_bleDeviceManager.getDeviceDetails().getUserEmailId()));
    }

    /**
     * Persist and pair the given device. Fails if a device is already active
     */
    public boolean addDevice(DeviceDetails deviceDetails) {
        // Only one BLE device can be active. It is persisted first, and true is returned even if
        // initPairedDevice then skips it, for example when it is not logged in or has an unknown
        // type.
        if (_bleDeviceManager != null) {
            return false;
        }

        // persist to local
        try {
            DeviceStoreManager.storeDevice(_context, deviceDetails, true);
        } catch (DataException jsonException) {
            GALogger.severe(LOG_TAG, "Failed to persist the device to local due to JSON parsing issues", jsonException);
            return false;
        }

        initPairedDevice(deviceDetails);
        return true;
    }

    /**
     * Should be called on the Login event. Will load the synchable device of
     * the logged in user
     */
    public void onUserLogin(String userID) {
        try {
            if (_bleDeviceManager != null) {
                // A manager for the same user, compared ignoring case, is kept. One for another
                // user is closed before the stored device is read.
                if (_bleDeviceManager.getDeviceDetails().getUserEmailId().equalsIgnoreCase(userID)) {
                    GALogger.info(LOG_TAG, "onUserLogin: Active _bleDeviceManager for this user already started");
                    return;
                } else {
                    GALogger.info(LOG_TAG, "onUserLogin: Active _bleDeviceManager belongs to somebody else. Will cose it");
                    closeActiveBLEDM();
                    _bleDeviceManager = null;
                }
            }
            DeviceDetails deviceDetails = DeviceStoreManager.getDevice(_context);
            if (deviceDetails == null) {
                GALogger.debug(LOG_TAG, "onUserLogin: NO Sync device registered");
                return;
            }
            if (!deviceDetails.isBLE()) {
                // Non-BLE stored devices are handled entirely by DeviceManagerFactory.
                GALogger.debug(LOG_TAG, "onUserLogin: device is non BLE will delegate to DeviceManagerFactory");
                DeviceManagerFactory dmf = _deviceServInterface.getDeviceManagerFactory();
                if (dmf != null) {
                    dmf.onUserLogin(userID);
                }
                return;
            }

            // userID is dereferenced here, so it must be non-null whenever a BLE device is stored.
            if (!userID.equalsIgnoreCase(deviceDetails.getUserEmailId())) {
                GALogger.debug(LOG_TAG, "onUserLogin: Registered sync device doesn't belong to the logged in user %s, device user %s",
                        userID, deviceDetails.getUserEmailId());
                return;
            }

            // The flag is saved before initPairedDevice because initPairedDevice returns early for
            // logged-out details.
            deviceDetails.setUserLoggedIn(true);
            DeviceStoreManager.updateDevice(_context, deviceDetails);

            initPairedDevice(deviceDetails);
        } catch (DataException ei) {
            GALogger.severe(LOG_TAG, "onUserLogin: Failed to start sync for device ", ei);
        }
    }

    /**
     * Should be called on the Logout event. Marks the user as logged out and
     * closes the active device manager
     */
    public void onUserLogout(String userID) {
        // With no BLE manager active, the logout goes to DeviceManagerFactory if there is one.
        if (_bleDeviceManager == null) {
            DeviceManagerFactory dmf = _deviceServInterface.getDeviceManagerFactory();
            if (dmf != null) {
                dmf.onUserLogout(userID);
            }
            return;
        }
        // The logged-out flag is saved before closing. A later initialize then finds
        // isUserLoggedIn false and does not reconnect.
        _bleDeviceManager.getDeviceDetails().setUserLoggedIn(false);
        _bleDeviceManager.saveDeviceDetails();
        closeActiveBLEDM();
        _bleDeviceManager = null;
    }

    /**
     * Handles fetched device info on a background task
     */
    public void onDeviceInfoFetched(final String userID,
                                    final String displayName, final JDeviceInfo deviceInfo) {
        // Runs on a task from the component context so the caller is not blocked.
        _componentContext.runTask(new Runnable() {
            @Override
            public void run() {
                onDeviceInfoFetchedInternal(userID, displayName, deviceInfo);
            }
        });
    }

    /**
     * Handle fetched device info, auto pairing the device if needed
     * @param userID
     * @param displayName
     * @param deviceInfo
     */
    protected void onDeviceInfoFetchedInternal(String userID,
                                               String displayName, JDeviceInfo deviceInfo) {
        // A null deviceInfo does nothing.
        if (deviceInfo == null) {
            GALogger.warning(LOG_TAG, "onDeviceInfoFetched:No Op as deviceInfo is null");
            return;
        }
        GALogger.debug(LOG_TAG, String.format("onDeviceInfoFetched:userID=%s,displayName=%s,devType=%s,devID=%s", userID, displayName, deviceInfo.getDeviceType(), deviceInfo.getDevid()));

        // Is it a BLE device
        if (!deviceInfo.getDevcap().isBLE()) {
            GALogger.info(LOG_TAG, "onDeviceInfoFetched:Device is non BLE. Registering with DeviceManagerFactory");
            _deviceServInterface.getDeviceManagerFactory().onDeviceInfoFetched(userID, displayName, deviceInfo);
            return;
        }

        // Same user and device already paired
        if ((_bleDeviceManager != null) &&
                (_bleDeviceManager.getDeviceDetails().getUserEmailId().equalsIgnoreCase(userID) &&
                        (_bleDeviceManager.getDeviceDetails().getDeviceId().equalsIgnoreCase(deviceInfo.getDevid())))) {
            GALogger.debug(LOG_TAG, "onDeviceInfoFetched:No Op Since device is already paired");
            return;
        }

        // Closing existing manager
        if (_bleDeviceManager != null) {
            GALogger.info(LOG_TAG, "onDeviceInfoFetched:A different device/user is connected, Will disconnect and unpair");
            closeActiveBLEDM();
            removeDevice(null);
            _bleDeviceManager = null;
        }

        String type = deviceInfo.getDeviceType();

        DeviceType deviceType = getDeviceType(type);
        if (deviceType == null) {
            GALogger.debug(LOG_TAG, "onDeviceInfoFetched:No Op Since unknown device type.");
            return;
        }

        String deviceAddress = null;
        String deviceID = deviceInfo.getDevid();
        try {
            // An unsupported type is treated the same as a null address: nothing is paired.
            deviceAddress = deviceType.getAddressFromID(deviceID);
        } catch (UnsupportedOperationException dtexception) {
            GALogger.debug(LOG_TAG, "UnsupportedOperationException  " + dtexception.getMessage());
        }

        if (deviceAddress == null) {
            GALogger.debug(LOG_TAG, "onDeviceInfoFetched:No Op Since dev address could not be deduced for device type " + type);
            return;
        }

        // Creating a new device
        DeviceDetails deviceDetails = new DeviceDetails();
        deviceDetails.setDeviceAddress(deviceAddress);
        deviceDetails.setDeviceId(deviceID);
        deviceDetails.setDeviceName(type);
        deviceDetails.setDeviceType(deviceType);
        deviceDetails.setDeviceCapabilities(deviceType.getDeviceCapabilities());
        // Creation time in epoch milliseconds.
        deviceDetails.setCreatedOn(new Date().getTime());
        deviceDetails.setUserEmailId(userID);
        deviceDetails.setUserLoggedIn(true);
        deviceDetails.setDisplayName(displayName);
        GALogger.info(LOG_TAG, "Auto pairing %s for %s", deviceDetails.toString(), userID);

        addDevice(deviceDetails);

        // Turn Bluetooth on if it is off
        BluetoothAdapter btAdapter = _deviceServInterface.getBluetoothAdapter();
        if (btAdapter != null && !btAdapter.isEnabled()) {
            btAdapter.enable();
        }
    }

    private void closeActiveBLEDM() {
        // Callers must check that _bleDeviceManager is non-null first. A connected manager is
        // flagged and told to disconnect instead of being closed here; one that is not connected
        // is closed at once. Callers clear the field themselves afterwards.
        if (_bleDeviceManager.isDeviceConnected()) {
            _bleDeviceManager.setTerminateOnDisconnect();
            _bleDeviceManager.getDeviceGATT().disconnect(DeviceConnector.Listener.DISCONNECT_USER);
        } else {
            _bleDeviceManager.close();
        }
    }

    void onBLEDMTerminate(BLEDeviceManager mgr) {
        synchronized (this) {
            // Only the manager that is still current is closed and cleared. A manager that
            // terminates after it has been replaced, for example by switchDevice or onUserLogin,
            // leaves the newer one in place.
            if (mgr == _bleDeviceManager) {
                _bleDeviceManager.close();
                _bleDeviceManager = null;
            }
        }
    }

    /**
     * Closes the active device manager and removes the paired device, or
     * delegates to the DeviceManagerFactory if there is none
     */
    public void onDeviceRemoved() {
        // With no BLE manager active, the removal goes to DeviceManagerFactory if there is one.
        if (_bleDeviceManager == null) {
            DeviceManagerFactory dmf = _deviceServInterface.getDeviceManagerFactory();
            if (dmf != null) {
                dmf.onDeviceRemoved();
            }
            return;
        }

        GALogger.debug(LOG_TAG, "BLEDeviceManagerFactory:onDeviceRemoved:");
        closeActiveBLEDM();
        removeDevice(null);
    }

    /**
     * Switch to the given device, the device manager would get rebound to
     * the new device. The following items are expected in the DeviceDetails :
     * DeviceAddress, DeviceID, DeviceType, DeviceCapabilities, DeviceName,
     * UserId, DisplayName
     * 
     * @param deviceDetails wrapper of the device properties
     */
    public boolean switchDevice(DeviceDetails deviceDetails) {
        // Close the currently active device manager
        if (_bleDeviceManager != null) {
            // The current device's display name replaces the one passed in.
            deviceDetails.setDisplayName(_bleDeviceManager.getDeviceDetails().getDisplayName());
            closeActiveBLEDM();
            _bleDeviceManager = null;
        } else {
            // Notify the DeviceManagerFactory of the switch
            DeviceManagerFactory dmf = _deviceServInterface.getDeviceManagerFactory();
            // DeviceManagerFactory is told only when no BLE manager was active and the new device
            // is BLE.
            if (dmf != null && deviceDetails.isBLE()) {
                dmf.onDeviceSwitched(deviceDetails);
            }
        }

        // Only BLE devices can be switched to here
        if (!deviceDetails.isBLE()) {
            return false;
        }

        // remove the dev from disk
        DeviceStoreManager.removeDevice(_context);

        GALogger.info(LOG_TAG, "Switching %s", deviceDetails.toString());

        // Refresh the profile if it is loaded
        try {
            // getData(null) tells whether the profile is loaded, and only then is it refreshed
            // synchronously on this thread. A DataException from the refresh also skips storing
            // the new device, while the old one has already been removed from disk.
            if (ProfileDataManager.getInstance().getData(null) != null) {
                ProfileDataManager.getInstance().getData(RefreshPolicy.REFRESH_SYNCHRONOUSLY);
            }
            DeviceStoreManager.storeDevice(_context, deviceDetails, true);
        } catch (DataException jsonException) {
            GALogger.severe(LOG_TAG, "Failed to persist the device to local due to JSON parsing issues", jsonException);
            return false;
        }

        initPairedDevice(deviceDetails);

        return true;
    }

    public void onDeviceSwitched(DeviceDetails deviceDetails) {
        switchDevice(deviceDetails);
    }

    public void onDeviceAdded(DeviceDetails deviceDetails) {
        // Non-BLE devices are rejected here and never stored.
        if (!deviceDetails.isBLE()) {
            GALogger.error(LOG_TAG, "onDeviceAdded: Cannot add a non BLE Device");
            return;
        }
        addDevice(deviceDetails);
    }

    /**
     * Called on the Application resume event
     */
    public void onAppResume() {
        if (_bleDeviceManager != null) {
            _bleDeviceManager.onAppResume();
        }
    }
}
