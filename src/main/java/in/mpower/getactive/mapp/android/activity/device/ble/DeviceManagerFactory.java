package in.mpower.getactive.mapp.android.activity.device.ble;

import android.content.Context;

import in.mpower.getactive.mapp.android.activity.device.DeviceServiceInterface;
import in.mpower.getactive.mapp.android.common.data.RefreshPolicy;
import in.mpower.getactive.mapp.android.common.profile.JDeviceInfo;
import in.mpower.getactive.mapp.android.common.profile.ProfileDataManager;
import in.mpower.getactive.mapp.android.common.utils.GALogger;
import in.mpower.getactive.mapp.android.common.utils.ThreadPool;
import in.mpower.getactive.mapp.android.common.utils.json.DataException;

import java.util.Date;

/**
 * Initializes and manages the gfit device
 */
public class DeviceManagerFactory {

  private static final String LOG_TAG = "NONBLE_DMF";

  /**
   * App Context reference
   */
  private Context _context;

  /**
   * Device instance current connected. Can be null if the device has been
   * removed
   */
  private DeviceManager _deviceManager;

  /**
   * The Associated Device Service interface
   */
  private DeviceServiceInterface _deviceServiceInterface;

  /**
   * Thread pool
   */
  private ThreadPool _threadPool;

  /**
   * The persisted device is restored here, so _deviceManager may already be set when the
   * constructor returns.
   */
  DeviceManagerFactory(Context context, DeviceServiceInterface deviceServiceInterface, ThreadPool threadPool) {
    _context = context;
    _deviceServiceInterface = deviceServiceInterface;
    _threadPool = threadPool;
    // Restore device at launch
    initDevice();
  }

  public void createDeviceManager(DeviceDetails device) {
    // initDevice skips logged-out devices, so the flag must be set first. Passing false means no
    // sync starts immediately.
    device.setUserLoggedIn(true);
    initDevice(device, false);
  }

  /**
   * Read persisted data and reinitiate the device connections
   */
  private void initDevice() {
    initDevice(null, true);
  }

  /**
   * Read persisted data and reinitiate the device connections
   */
  private void initDevice(DeviceDetails device, boolean isNewInitialization) {
    // A null device means it is read from storage. A read failure leaves _deviceManager unchanged.
    if (device == null) {
      /* Restore the existing device (at App load) */
      try {
        device = DeviceStoreManager.getDevice(_context);
      } catch (DataException e) {
        GALogger.warning(LOG_TAG, "Failed to parse the JSON serialized DeviceDetails Object", e);
        return;
      }
    }
    if (device == null) {
      GALogger.info(LOG_TAG, "No device stored device found");
      // No device registered
      return;
    }

    // If the device is BLE. Skip it
    if (device.isBLE()) {
      GALogger.info(LOG_TAG, "BLE Device. Skipping");
      // The ble device will take care of this
      return;
    }

    // If the user is not logged in
    if (!device.isUserLoggedIn()) {
      GALogger.info(LOG_TAG, "User not yet logged in");
      return;
    }

    // Capabilities are overwritten on every initialization, whatever was stored.
    device.setDeviceCapabilities(new DeviceCapabilities(false, false, true, false, false, false, false));

    // Replaces _deviceManager. An earlier manager, e.g. the one the launch restore made, is closed first.
    if (_deviceManager != null) {
      _deviceManager.close();
    }
    _deviceManager = new DeviceManager(_context, device, isNewInitialization, _deviceServiceInterface, _threadPool);
  }

  /**
   * Should be called from User layer (GAActivity) to signal usage. This is
   * called on a UI Thread.
   */
  public void onUserLogin(String userEmailId) {
    try {
      // Proceeds only for a stored non-BLE device owned by this email. The logged-in flag is
      // persisted before initialization.
      DeviceDetails device = checkAndFetchDevice(userEmailId);
      if (device == null) {
        return;
      }
      device.setUserLoggedIn(true);
      DeviceStoreManager.updateDevice(_context, device);
      initDevice(device, true);
    } catch (DataException e) {
      GALogger.severe(LOG_TAG, "onUserLogin: Error ", e);
    }
  }

  /**
   * Should be called from User layer (GAActivity) to signal stopping of usage.
   * This is called on a UI Thread.
   */
  public void onUserLogout(String userEmailId) {
    try {
      DeviceDetails device = checkAndFetchDevice(userEmailId);
      if (device == null) {
        return;
      }
      // The persisted flag makes the next launch restore skip this device. The manager is closed
      // but its reference is kept.
      device.setUserLoggedIn(false);
      DeviceStoreManager.updateDevice(_context, device);
      if (_deviceManager != null) {
        _deviceManager.close();
      }
    } catch (DataException e) {
      GALogger.severe(LOG_TAG, "onUserLogin: Error ", e);
    }
  }

  /**
   * Returns null for a null email, no stored device, a BLE device, another owner (email compared
   * case-insensitively) or a read error. Errors are logged, never thrown.
   */
  private DeviceDetails checkAndFetchDevice(String userEmailId) {
    try {
      if (userEmailId == null) {
        GALogger.debug(LOG_TAG, "onUserLogin: No UserID specified");
        return null;
      }
      // Check if the device is present first
      DeviceDetails device = DeviceStoreManager.getDevice(_context);
      if (device == null) {
        GALogger.debug(LOG_TAG, "onUserLogin: No device registered. Will wait for DeviceFetched event");
        return null;
      }
      // If the device is BLE. Skip
      if (device.isBLE()) {
        GALogger.debug(LOG_TAG, "onUserLogin: device is BLE. Will skip");
        return null;
      } else if (!userEmailId.equalsIgnoreCase(device.getUserEmailId())) {
        GALogger.debug(LOG_TAG, "onUserLogin: device doesn't belong to the logged in user %s, device user %s", userEmailId, device.getUserEmailId());
        return null;
      }
      return device;
    } catch (DataException e) {
      GALogger.severe(LOG_TAG, "onUserLogin: Error ", e);
      return null;
    }
  }

  /**
   * A device has been fetched from the server. Persist this and treat as new device
   *
   * @param userEmailId
   * @param emailDisplayName
   * @param deviceInfo
   */
  public void onDeviceInfoFetched(final String userEmailId, final String emailDisplayName, final JDeviceInfo deviceInfo) {
    // The work runs on the pool, not on the caller's thread.
    _threadPool.postTask(new Runnable() {
      @Override
      public void run() {
        onDeviceInfoFetchedInternal(userEmailId, emailDisplayName, deviceInfo);
      }
    });
  }

  protected void onDeviceInfoFetchedInternal(String userEmailId, String emailDisplayName, JDeviceInfo deviceInfo) {
    if (deviceInfo == null) {
      GALogger.warning(LOG_TAG, "onDeviceInfoFetched:No Op as deviceInfo is null");
      return;
    }
    // If the device is BLE. Skip it
    if (deviceInfo.getDevcap().isBLE()) {
      GALogger.info(LOG_TAG, "onDeviceInfoFetched:Device BLE. Skipping");
      // The ble device will take care of this
      return;
    }

    // There is an existing device
    if (_deviceManager != null) {
      DeviceDetails existingDevice = _deviceManager.getDevice();
      // Fetched device and existing device is same
      if (_deviceManager.getDevice().getDeviceId().equals(deviceInfo.getDevid())) {
        GALogger.info(LOG_TAG, "onDeviceInfoFetched:Device already added : " + deviceInfo.getDevid() + " Updating");
        // Update the user email ID to be sent to the capabilities
        existingDevice.setUserEmailId(userEmailId);
        existingDevice.setDisplayName(emailDisplayName);
        existingDevice.setClientToken(deviceInfo.getClientToken());
        // Persist the device change
        updateDevice(existingDevice);
        // Reinit device
        initDevice(existingDevice, true);
        return;
      }

      GALogger.info(LOG_TAG, String.format("onDeviceInfoFetched:Existing device belongs to another person. Changing now"));
      // Close the manager
      _deviceManager.close();
    }

    // add device
    DeviceDetails device = new DeviceDetails();
    device.setDeviceAddress(deviceInfo.getDevid());
    device.setDeviceId(deviceInfo.getDevid());
    device.setDeviceName(deviceInfo.getDeviceType());
    device.setDeviceType(deviceInfo.getDeviceType());
    device.setBLE(false);
    device.setCreatedOn(new Date().getTime());
    device.setUserEmailId(userEmailId);
    device.setUserLoggedIn(true);
    device.setDisplayName(emailDisplayName);
    device.setClientToken(deviceInfo.getClientToken());
    addDevice(device);
  }

  /**
   * Remove the device from persistent storage
   */
  private boolean removeDevice() {
    // Storage is cleared even when no manager exists. The return value says whether a manager was
    // held.
    DeviceStoreManager.removeDevice(_context);
    boolean removed = (_deviceManager != null);
    // Clear the device reference held by the manager
    if (removed) {
      _deviceManager.removeDevice();
    }

    _deviceManager = null;
    return removed;
  }

  /**
   * Update the device changes to persistent storage
   */
  private boolean updateDevice(DeviceDetails device) {
    try {
      DeviceStoreManager.storeDevice(_context, device, true);
    } catch (DataException e) {
      GALogger.severe(LOG_TAG, "Failed to persist the device to local due to JSON parsing issues", e);
      return false;
    }
    return true;
  }

  public boolean addDevice(DeviceDetails device) {
    try {
      DeviceStoreManager.storeDevice(_context, device, true);
    } catch (DataException e) {
      GALogger.severe(LOG_TAG, "Failed to persist the device to local due to JSON parsing issues", e);
      return false;
    }

    // A manager is created only after the device is persisted. A store failure returns false and
    // leaves _deviceManager as it was.
    initDevice(device, true);
    return true;
  }

  public void shutdown() {
  }

  public DeviceManager getDeviceManager() {
    return _deviceManager;
  }

  public void onDeviceRemoved() {
    if (_deviceManager == null) {
      return;
    }
    // Close the manager
    GALogger.debug(LOG_TAG, "DeviceManagerFactory:onDeviceRemoved:");
    // Close runs before removeDevice, which drops the reference and the stored device.
    _deviceManager.close();
    // Remove the device
    removeDevice();
  }

  public void onDeviceSwitched(DeviceDetails newDevice) {
    // An existing non-BLE manager hands its display name to the new device and is closed. Only
    // when there is none is a non-BLE device also forwarded to the BLE factory.
    if (_deviceManager != null) {
      newDevice.setDisplayName(_deviceManager.getDevice().getDisplayName());
      _deviceManager.close();
      _deviceManager = null;
    } else {
      BLEDeviceManagerFactory bleDeviceManagerFactory = _deviceServiceInterface.getBleDeviceManagerFactory();
      if (bleDeviceManagerFactory != null && !newDevice.isBLE()) {
        bleDeviceManagerFactory.onDeviceSwitched(newDevice);
      }
    }

    // If it is a BLE device return
    if (newDevice.isBLE()) {
      return;
    }

    // Else remove the existing device and persist the new device
    DeviceStoreManager.removeDevice(_context);
    GALogger.info("NONBLE_DMF", "Switching %s", newDevice.toString());

    // Persist the device
    try {
      // The profile is refreshed synchronously only when it is already cached.
      if (ProfileDataManager.getInstance().getData(null) != null) {
        ProfileDataManager.getInstance().getData(RefreshPolicy.REFRESH_SYNCHRONOUSLY);
      }
      DeviceStoreManager.storeDevice(_context, newDevice, true);
    } catch (DataException e) {
      GALogger.severe(LOG_TAG, "Failed to persist the device to local due to JSON parsing issues", e);
      return;
    }

    // Else init
    initDevice(newDevice, true);

  }

  public void onDeviceAdded(DeviceDetails newDevice) {
    addDevice(newDevice);
  }

  public void closeDeviceManager() {
    // Closes and clears the manager without touching storage, unlike onDeviceRemoved.
    if (_deviceManager == null) {
      return;
    }
    _deviceManager.close();
    _deviceManager = null;

  }
}
