/*
 * Reads the Tapp's live step count for the day and otherwise reuses the shared data-sync flow,
 * configured with the steps sequence and ack characteristics. User and system commands are
 * accepted but ignored.
 */
package in.mpower.getactive.mapp.android.activity.device.ble.tapp;

import android.content.Context;

import in.mpower.getactive.mapp.android.activity.device.ble.BLEUtils;
import in.mpower.getactive.mapp.android.activity.device.ble.DeviceDetails;
import in.mpower.getactive.mapp.android.activity.device.ble.FLOW_TYPE;
import in.mpower.getactive.mapp.android.activity.device.ble.SYSTEM_DEVICE_COMMAND;
import in.mpower.getactive.mapp.android.activity.device.ble.SyncData;
import in.mpower.getactive.mapp.android.activity.device.ble.SynchronousGattReadWrite;
import in.mpower.getactive.mapp.android.activity.device.ble.USER_DEVICE_COMMAND;
import in.mpower.getactive.mapp.android.activity.device.ble.UserDeviceCommandCallback;

/**
 * <code>StepsSyncFlow</code> is Tapp specific implementation to get live step
 * running count
 * 
 */

public class StepsSyncFlow extends DataSyncFlow {
  public StepsSyncFlow(Context context, DeviceDetails details) {
    super(context, details, "stp");

    _cmndAvlblSeqNo = BLEUuids.COMMAND_STEPS_SYNC_AVAILABLE_SEQ_NO;
    _cmndData = BLEUuids.COMMAND_STEPS_SYNC_ACK;
    _cmndSeqNo = BLEUuids.COMMAND_STEPS_SYNC_SEQ_NO;
  }

  @Override
  public FLOW_TYPE getFlowType() {
    return FLOW_TYPE.STEP_SYNC;
  }

  /**
   * Writes a single zero byte to the day-count command characteristic, then reads the result
   * characteristic and parses it with the device type's `TappDataParser`. It returns -1 if the
   * write or read fails or the data cannot be parsed.
   */
  public long getCurrentRunningCount() {
    long currentCount = -1;
    SynchronousGattReadWrite.Response response = _taskManager.doGetActiveWrite(BLEUuids.COMMAND_STEPS_DAY_COUNT, BLEUtils.intToByteArray(0, 1));
    if (response.isSuccess()) {
      response = _taskManager.doGattRead("F000FFF2-0451-4000-B000-000000000000");
      if (response.isSuccess()) {
        byte data[] = response.getCharacteristicsValue();
        TappDataParser tappDataParser = (TappDataParser) _device.getDeviceTypeObj().getDataParser();
        SyncData.SyncDataSample dataSample = tappDataParser.parseRunningCount(data);
        if (dataSample != null) {
          try {
            currentCount = dataSample._totalDayCount;
          } catch (Exception e) {
            return -1;
          }
        }
      }
    }
    return currentCount;
  }

  @Override
  public byte[] getDataFrameforSwitch() {
    return null;
  }

  /**
   * Ignored; the base flow's handling stays the same whatever command is set.
   */
  @Override
  public void setSystemCommand(SYSTEM_DEVICE_COMMAND command) {
  }

  @Override
  public void setUserCommand(USER_DEVICE_COMMAND c, Object s, UserDeviceCommandCallback u) {
  }
}
