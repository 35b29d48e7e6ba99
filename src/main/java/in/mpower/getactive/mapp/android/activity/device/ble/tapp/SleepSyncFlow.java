/*
 * Runs the Tapp sleep flow on the shared data-sync framework and handles the sleep on, off and
 * status commands. Setting a command stores it and clears the other kind of command. `trigger`
 * then either runs the base data sync, for the `DATA_SYNC` system command, or does one read or
 * write on the sleep characteristic and reports it through the stored callback. The device's
 * cached `_mode` is refreshed after initialisation, by mode reads and by successful writes.
 */
package in.mpower.getactive.mapp.android.activity.device.ble.tapp;

import android.content.Context;

import in.mpower.getactive.mapp.android.activity.device.ble.BLEUtils;
import in.mpower.getactive.mapp.android.activity.device.ble.DEVICE_MODE;
import in.mpower.getactive.mapp.android.activity.device.ble.DeviceDetails;
import in.mpower.getactive.mapp.android.activity.device.ble.FLOW_TYPE;
import in.mpower.getactive.mapp.android.activity.device.ble.STATUS;
import in.mpower.getactive.mapp.android.activity.device.ble.SYSTEM_DEVICE_COMMAND;
import in.mpower.getactive.mapp.android.activity.device.ble.SynchronousGattReadWrite;
import in.mpower.getactive.mapp.android.activity.device.ble.TaskManager;
import in.mpower.getactive.mapp.android.activity.device.ble.USER_DEVICE_COMMAND;
import in.mpower.getactive.mapp.android.activity.device.ble.UserDeviceCommandCallback;
import in.mpower.getactive.mapp.android.activity.device.ble.UserDeviceCommandStatus;

/**
 * <code>SleepSyncFlow</code> provides tapp sleep sync implementation.
 *
 */
public class SleepSyncFlow extends DataSyncFlow {
  public static final int FWVERSION_CUTOFF_SLEEP = 40;

  // Command handling attributes
  private UserDeviceCommandCallback _userCommandCallbackFn = null;
  private USER_DEVICE_COMMAND _lastUserCommand = null;
  private SYSTEM_DEVICE_COMMAND _lastSystemCommand = null;

  /**
   * Only sets the flag and reports success; nothing is sent to the device here.
   */
  @Override
  protected boolean enablePeriodicNotification() {
    _isNotifyEnabled = true;
    return _isNotifyEnabled;
  }

  public SleepSyncFlow(Context ownerContext, DeviceDetails device) {
    super(ownerContext, device, "slp");

    _cmndAvlblSeqNo = BLEUuids.COMMAND_SLEEP_SYNC_AVAILABLE_SEQ_NO;
    _cmndData = BLEUuids.COMMAND_SLEEP_SYNC_ACK;
    _cmndSeqNo = BLEUuids.COMMAND_SLEEP_SYNC_SEQ_NO;
  }

  /**
   * The mode is read from the device only when base initialisation succeeded, since the read goes
   * through the task manager set up there.
   */
  @Override
  public boolean initialize(TaskManager taskMgr) {
    boolean returnValue = super.initialize(taskMgr);
    if (returnValue) {
      _device._mode = getDeviceMode();
    }
    return returnValue;
  }

  /**
   * A system sync takes priority. Otherwise the last user command is answered through the
   * callback: on/off with the write's status and code, status with the current mode, anything else
   * with `UNSUPPORTED_OP`.
   */
  @Override
  public void trigger(TaskManager.TASK_PRIORITY priority, Object notificationData) {
    if (_lastSystemCommand == SYSTEM_DEVICE_COMMAND.DATA_SYNC) {
      super.trigger(priority, notificationData);
      return;
    }

    // Switch sleep mode on or off on the device
    if (_lastUserCommand == USER_DEVICE_COMMAND.SLEEP_OFF || _lastUserCommand == USER_DEVICE_COMMAND.SLEEP_ON) {
      boolean enableSleep = false;
      if (_lastUserCommand == USER_DEVICE_COMMAND.SLEEP_ON) {
        enableSleep = true;
      }
      SynchronousGattReadWrite.Response result = setSleepMode(enableSleep);
      UserDeviceCommandStatus userStatus = new UserDeviceCommandStatus(result.status, Integer.valueOf(result.code));
      _userCommandCallbackFn.done(_lastUserCommand, _device, userStatus);
    } else if (_lastUserCommand == USER_DEVICE_COMMAND.SLEEP_STATUS) {
      DEVICE_MODE mode = getDeviceMode();
      UserDeviceCommandStatus userStatus = new UserDeviceCommandStatus(STATUS.SUCCESS, mode);
      _userCommandCallbackFn.done(_lastUserCommand, _device, userStatus);
    } else {
      UserDeviceCommandStatus userCommandStatus = new UserDeviceCommandStatus(STATUS.UNSUPPORTED_OP, Integer.valueOf(0));
      _userCommandCallbackFn.done(_lastUserCommand, _device, userCommandStatus);
    }
  }

  /**
   * A first byte of 0x01 means `SLEEP`; any other first byte means `STEPS`. A failed read or an
   * empty value returns the cached `_device._mode` unchanged, without storing anything.
   */
  public DEVICE_MODE getDeviceMode() {
    DEVICE_MODE mode = _device._mode;
    SynchronousGattReadWrite.Response result = _taskManager.doGetActiveRead(BLEUuids.COMMAND_SLEEP);
    if (result.isSuccess()) {
      byte returnData[] = result.getCharacteristicsValue();
      if (returnData != null && returnData.length > 0) {
        if (returnData[0] == 0x01) {
          mode = DEVICE_MODE.SLEEP;
        }
        else {
          mode = DEVICE_MODE.STEPS;
        }
      }
    }
    return mode;
  }
  /**
   * Writes one byte, 0x01 for on and 0x00 for off. The cached mode is updated only if the write
   * succeeds, so a failed write leaves it as it was.
   */
  private SynchronousGattReadWrite.Response setSleepMode(boolean isON) {
    int mode = 0x00;
    if (isON) {
      mode = 0x01;
    }
    byte data[] = BLEUtils.intToByteArray(mode, 1);
    SynchronousGattReadWrite.Response response = _taskManager.doGetActiveWrite(BLEUuids.COMMAND_SLEEP, data);
    if (response.isSuccess()) {
      if (isON) {
        _device._mode = DEVICE_MODE.SLEEP;
      }
      else {
        _device._mode = DEVICE_MODE.STEPS;
      }
    }
    return response;
  }

  @Override
  public FLOW_TYPE getFlowType() {
    return FLOW_TYPE.SLEEP_SYNC;
  }

  /**
   * A user command replaces any pending system command and keeps `commandInfo` nowhere, because
   * the sleep commands need no extra data.
   */
  @Override
  public void setUserCommand(USER_DEVICE_COMMAND command, Object commandInfo,
      UserDeviceCommandCallback userCommandCallbackFn) {
    _lastSystemCommand = null;
    _lastUserCommand = command;
    _userCommandCallbackFn = userCommandCallbackFn;
  }

  /**
   * Dropping the user callback here means a following `trigger` takes the data-sync branch and
   * reports nothing to a user.
   */
  @Override
  public void setSystemCommand(SYSTEM_DEVICE_COMMAND command) {
    _lastSystemCommand = command;
    _lastUserCommand = null;
    _userCommandCallbackFn = null;
  }

  @Override
  public byte[] getDataFrameforSwitch() {
    return null;
  }
}
