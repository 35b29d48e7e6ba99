/*
 * Reads and writes the app's locally stored device preferences through static methods on
 * AndroidUtils. Each setter loads the preferences object and changes and saves it only when the
 * object exists and the stored value differs from the argument. Each getter reads its field from a
 * freshly loaded object.
 */
package in.mpower.getactive.mapp.android.activity.device.ble;

import in.mpower.getactive.mapp.android.common.profile.AlarmTime;
import in.mpower.getactive.mapp.android.common.profile.JAppPreferences;
import in.mpower.getactive.mapp.android.common.profile.TIME_MODE;
import in.mpower.getactive.mapp.android.common.utils.AndroidUtils;

/**
 * Helper class to manage device preferences
 */
public final class DevicePreferences {
  // Default is 12 hour format
  public static final TIME_MODE DEFAULT_TIME_FORMAT = TIME_MODE.H_12;

  /**
   * The private constructor keeps this static-only class from being instantiated.
   */
  private DevicePreferences() {
  }

  public static Boolean getPowerSaveMode() {
    return AndroidUtils.getAppPreferencesFromLocal().isPowerSaverMode();
  }

  /**
   * Returns the requested value even when the preferences could not be loaded and nothing was
   * saved, so the result does not confirm that it was persisted.
   */
  public static Boolean setPowerSaveMode(boolean enable) {
    JAppPreferences ap = AndroidUtils.getAppPreferencesFromLocal();
    if (ap != null && ap.isPowerSaverMode() != enable) {
      ap.setPowerSaverMode(enable);
      AndroidUtils.saveAppPreferencesToLocal(ap);
    }
    return enable;
  }

  public static TIME_MODE getTimeFormat() {
    return AndroidUtils.getAppPreferencesFromLocal().getTimeMode();
  }

  public static TIME_MODE setTimeFormat(TIME_MODE timeMode) {
    JAppPreferences ap = AndroidUtils.getAppPreferencesFromLocal();
    if (ap != null && ap.getTimeMode() != timeMode) {
      // The mode is stored by its enum name, while getTimeMode hands back a TIME_MODE, which is
      // what the comparison above uses.
      ap.setTimeMode(timeMode.name());
      AndroidUtils.saveAppPreferencesToLocal(ap);
    }
    return timeMode;
  }

  public static Boolean getCallNotify() {
    return AndroidUtils.getAppPreferencesFromLocal().isCallNotif();
  }

  public static boolean setCallNotify(boolean enable) {
    JAppPreferences ap = AndroidUtils.getAppPreferencesFromLocal();
    if (ap != null && ap.isCallNotif() != enable) {
      ap.setCallNotif(enable);
      AndroidUtils.saveAppPreferencesToLocal(ap);
    }
    return enable;
  }

  public static Boolean getMsgNotify() {
    return AndroidUtils.getAppPreferencesFromLocal().isMsgNotif();
  }

  public static boolean setMsgNotify(boolean enable) {
    JAppPreferences ap = AndroidUtils.getAppPreferencesFromLocal();
    if (ap != null && ap.isMsgNotif() != enable) {
      ap.setMsgNotif(enable);
      AndroidUtils.saveAppPreferencesToLocal(ap);
    }
    return enable;
  }

  public static int getSedentaryAlertDuration() {
    return AndroidUtils.getAppPreferencesFromLocal().getSedAlert();
  }

  /**
   * For example, with 30 already stored, setSedentaryAlertDuration(30) skips the save and returns
   * 30; with 15 stored, it saves 30 and returns 30.
   */
  public static int setSedentaryAlertDuration(int duration) {
    JAppPreferences ap = AndroidUtils.getAppPreferencesFromLocal();
    if (ap != null && ap.getSedAlert() != duration) {
      ap.setSedAlert(duration);
      AndroidUtils.saveAppPreferencesToLocal(ap);
    }
    return duration;
  }

  public static AlarmTime getAlarmTime() {
    return AndroidUtils.getAppPreferencesFromLocal().getAlarmTime();
  }

  public static AlarmTime setAlarmTime(AlarmTime alarmTime) {
    JAppPreferences ap = AndroidUtils.getAppPreferencesFromLocal();
    // Alarm times are compared with !=, that is by reference, so an equal but distinct AlarmTime
    // object still leads to a save.
    if (ap != null && ap.getAlarmTime() != alarmTime) {
      ap.setAlarmTime(alarmTime);
      AndroidUtils.saveAppPreferencesToLocal(ap);
    }
    return alarmTime;
  }
}
