package in.mpower.getactive.mapp.android.activity.device.ble;

import android.content.Context;
import android.content.Intent;

import in.mpower.getactive.mapp.android.activity.data.ActivityData;
import in.mpower.getactive.mapp.android.activity.data.ActivityDataManager;
import in.mpower.getactive.mapp.android.activity.device.DeviceServiceInterface;
import in.mpower.getactive.mapp.android.activity.device.nonble.googlefit.DeviceTypeGFit;
import in.mpower.getactive.mapp.android.activity.device.nonble.googlefit.GFitConstants;
import in.mpower.getactive.mapp.android.activity.device.nonble.googlefit.TaskManagerGFitImpl;
import in.mpower.getactive.mapp.android.activity.device.nonble.googlefit.miband.DeviceTypeMiBand;
import in.mpower.getactive.mapp.android.common.utils.ThreadPool;
import in.mpower.getactive.mapp.android.common.utils.json.DataException;

/**
 * Manages a non-BLE device and the task manager that syncs its data.
 * <p/>
 * Note: Do not keep heavy objects/data.
 *
 * @see TaskManager
 */
public class DeviceManager {

  /**
   * The managed device. Null once the device has been removed
   */
  private DeviceDetails _device;

  private TaskManager _taskManager;

  /**
   * Device type object associated with this manager
   */
  private DeviceType _deviceTypeObj = null;

  /**
   * App Context reference
   */
  private Context _context;

  /**
   * The associated device service interface
   */
  private DeviceServiceInterface _deviceServiceInterface;

  /**
   * Synchronization thread pool
   */
  private ThreadPool _threadPool;

  /**
   * Is the device manager active or has it been manually shutdown? This flag
   * can be used for validation checks
   */
  private boolean _isShutdown = false;

  /**
   * Last update time for the model
   */
  private long lastUpdateTime = -1;

  /**
   * The task manager is built from the device type. A sync is started at HIGH priority only when
   * isNewInitialization is true and the type has a task manager.
   */
  public DeviceManager(Context context, DeviceDetails device, boolean isNewInitialization, DeviceServiceInterface deviceServiceInterface, ThreadPool threadPool) {
    _context = context;
    _deviceServiceInterface = deviceServiceInterface;
    _device = device;
    _threadPool = threadPool;
    // createTaskManager reads _device and sets _deviceTypeObj, so _device must be assigned before
    // this call.
    _taskManager = createTaskManager();
    if (isNewInitialization && _taskManager != null) {
      _taskManager.triggerSyncFlow(TaskManager.TASK_PRIORITY.HIGH);
    }
  }

  /**
   * Returns null for every type except Google Fit and "GMIB", so _taskManager may be null. Both
   * types share TaskManagerGFitImpl. Only _deviceTypeObj differs, and that is what addSyncData
   * receives.
   */
  private TaskManager createTaskManager() {
    TaskManager taskManager;
    if (GFitConstants.isDeviceGFit(_device.getDeviceType())) {
      _deviceTypeObj = new DeviceTypeGFit();
      taskManager = new TaskManagerGFitImpl(this);
      return taskManager;
    } else if ("GMIB".equals(_device.getDeviceType())) {
      _deviceTypeObj = new DeviceTypeMiBand();
      taskManager = new TaskManagerGFitImpl(this);
      return taskManager;
    }
    return null;
  }

  /**
   * Returns the TaskManager instance
   */
  public TaskManager getTaskManager() {
    return _taskManager;
  }

  public Context getAppContext() {
    return _context;
  }

  /**
   * Persist the device details to local storage
   */
  public void saveDeviceDetails(DeviceDetails deviceModel) {
    if (deviceModel == null) {
      return;
    }
    try {
      DeviceStoreManager.updateDevice(_context, deviceModel);
    } catch (DataException e) {
    }
  }

  /**
   * Any upload status refreshes the device status first. Sync data is then merged into activity
   * data before receivers are told it is available.
   */
  public void onDeviceSyncDataUploaded(TaskManager.DEVICE_SYNC_UPLOAD_STATUS uploadStatus, Object syncData) {
    onDeviceStatusUpdated();
    handleOnDeviceSyncUpload(syncData, uploadStatus);
    sendDeviceSyncBroadcast(uploadStatus);
  }

  private void sendDeviceSyncBroadcast(TaskManager.DEVICE_SYNC_UPLOAD_STATUS uploadStatus) {
    Intent intent = new Intent("in.mpower.ga.action.ACTION_DEVICE_SYNC_DATA_AVLBL");
    // The extra is true only for UPLOAD_SUCCESS. Every other status tells receivers not to reload
    // from the server.
    intent.putExtra("in.mpower.ga.extra.DEVICE_SYNC_RELOAD_SERVER", uploadStatus == TaskManager.DEVICE_SYNC_UPLOAD_STATUS.UPLOAD_SUCCESS);
    _context.sendBroadcast(intent);
  }

  private void sendDeviceUpdateBroadcast() {
    Intent intent = new Intent("in.mpower.ga.DEVICE_UPDATED");
    // Reads _device when the posted task runs; nothing is sent if it has been removed by then.
    DeviceDetails device = _device;
    if (device == null) {
      return;
    }
    intent.putExtra("in.mpower.ga.DEVICE_ADDRESS", device.getDeviceId());
    intent.putExtra("in.mpower.ga.extra.USER_EMAIL_ID", device.getUserEmailId());
    intent.putExtra("in.mpower.ga.DEVICE_CONNECTED",
        device.isConnected());
    _context.sendBroadcast(intent);
  }

  private void handleOnDeviceSyncUpload(Object syncData, TaskManager.DEVICE_SYNC_UPLOAD_STATUS uploadStatus) {
    if (syncData == null) {
      return;
    }
    // If no activity data is available, the sync data is dropped.
    ActivityData activityData = ActivityDataManager.getInstance().getData(null);
    if (activityData == null) {
      return;
    }
    activityData.addSyncData(syncData, _deviceTypeObj, uploadStatus);
  }

  /**
   * Could be null.
   */
  public DeviceDetails getDevice() {
    return _device;
  }

  /**
   * Shutdown the device manager
   */
  public void close() {
    // The flag is set before the task manager closes, so isShutdown() already reports true while
    // close runs.
    _isShutdown = true;
    if (_taskManager != null) {
      _taskManager.close();
    }
  }

  public boolean isShutdown() {
    return _isShutdown;
  }

  /**
   * Inform the system that the device status has been updated The model Updated
   * broadcast will be sent to all listeners.
   */
  public void onDeviceStatusUpdated() {

    // lastUpdateTime is only written on the UI thread and stays -1 until the first status update.
    _threadPool.postTaskOnUIThread(new Runnable() {
      @Override
      public void run() {
        lastUpdateTime = System.currentTimeMillis();
        sendDeviceUpdateBroadcast();
      }
    });
  }

  public long getLastUpdateTime() {
    return lastUpdateTime;
  }

  public void removeDevice() {
    // Only clears the reference. The task manager and storage are untouched, and getDevice()
    // returns null afterwards.
    _device = null;
  }


}
