/*
 * Keeps a Nxt device's user settings (profile, alarm, sedentary alert, time format, call and
 * message notification switches) in step with values stored in DevicePreferences, and answers user
 * commands about them. initialize stores the task manager, pushes the user profile, clears two
 * option bytes, and then re-applies the saved alarm, sedentary alert and time format. Setter
 * commands save the new value to preferences, answer the callback at once, and post the actual
 * Bluetooth write to the task manager's BLE transaction pool. Getter commands answer from
 * preferences, not from the device. Notification triggers are written synchronously and are gated
 * by two flags that are loaded at initialize and changed by setNotificationState.
 */
package in.mpower.getactive.mapp.android.activity.device.ble.nxt;

import android.content.Context;
import android.text.TextUtils;

import in.mpower.getactive.mapp.android.activity.device.ble.DeviceDetails;
import in.mpower.getactive.mapp.android.activity.device.ble.DevicePreferences;
import in.mpower.getactive.mapp.android.activity.device.ble.FLOW_TYPE;
import in.mpower.getactive.mapp.android.activity.device.ble.IFlow;
import in.mpower.getactive.mapp.android.activity.device.ble.STATUS;
import in.mpower.getactive.mapp.android.activity.device.ble.SYSTEM_DEVICE_COMMAND;
import in.mpower.getactive.mapp.android.activity.device.ble.SynchronousGattReadWrite;
import in.mpower.getactive.mapp.android.activity.device.ble.TaskManager;
import in.mpower.getactive.mapp.android.activity.device.ble.USER_DEVICE_COMMAND;
import in.mpower.getactive.mapp.android.activity.device.ble.UserDeviceCommandCallback;
import in.mpower.getactive.mapp.android.activity.device.ble.UserDeviceCommandStatus;
import in.mpower.getactive.mapp.android.common.auth.AuthManager;
import in.mpower.getactive.mapp.android.common.profile.AlarmTime;
import in.mpower.getactive.mapp.android.common.profile.ProfileDataManager;
import in.mpower.getactive.mapp.android.common.profile.SedentaryAlertTime;
import in.mpower.getactive.mapp.android.common.profile.TIME_MODE;
import in.mpower.getactive.mapp.android.common.profile.UserProfile;
import in.mpower.getactive.mapp.android.common.utils.GALogger;
import in.mpower.getactive.mapp.android.common.utils.WOUtils;
import in.mpower.getactive.mapp.android.utils.DateUtils;

import java.util.List;

public class NxtUserConfFlow implements IFlow {

    private static final String LOG_TAG = "Nxt-Dev-Conf";

    private Context _context = null;
    private DeviceDetails _device = null;
    /**
     * Assigned only in initialize; doDeviceReset, setUserCommand and every device read or write
     * dereference it, so initialize must run first.
     */
    private TaskManagerNxtImpl _taskManager = null;
    /**
     * Working copies of the call and message notification switches, checked by
     * startTriggerNotification; setNotificationState updates them together with the preferences,
     * so a change applies without another initialize.
     */
    private boolean _callNotifEnabled = false;
    private boolean _msgNotifEnabled = false;

    public NxtUserConfFlow(Context context, DeviceDetails device) {
        this._context = context;
        this._device = device;

    }

    @Override
    public void trigger(TaskManager.TASK_PRIORITY taskPriority, Object argument) {
        //no op
    }

    @Override
    public boolean initialize(TaskManager taskManager) {

        // The cast requires a TaskManagerNxtImpl, because the writes below rely on its
        // Nxt-specific read, write and pause methods.
        _taskManager = (TaskManagerNxtImpl)taskManager;

        // Returning true here still counts as a completed initialization, but nothing is pushed or
        // re-applied to the device and the notification flags stay false.
        if(!AuthManager.getInstance().isLoggedIn()) {
            //give up if the user did not login
            return true;
        }

        //wait till the profile data is ready
        while(!ProfileDataManager.getInstance().isReady()) {

        }

        //get notification settings from local preferences
        getNotifySettings();

        // Runs synchronously before the re-apply steps below. setTimeFormatToDevice reads the
        // option block afresh, so the bytes cleared here are kept when the time format is written
        // later.
        setDeviceOptions();

        // The profile is pushed before the re-apply steps, which only post their device writes to
        // the BLE pool and return, so this is the first write the device receives from this
        // method.
        setUserProfile();

        //alarm re-apply
        reApplyAlarm();

        //re-apply sedentary alert
        reApplySedentaryAlert();

        //re-apply on time format
        reApplyTimeFormat();

        return true;
    }

    /**
     * Resets the alarm, sedentary alert and time format on the device and in preferences, on the
     * calling thread. Each device write is made before the matching preference is saved, and the
     * pauses separate consecutive writes.
     */
    void doDeviceReset() {

        //set time format to default value
        setTimeFormatToDevice(DevicePreferences.DEFAULT_TIME_FORMAT);
        // The device write above calls setTimeFormatToDevice directly rather than setTimeFormat,
        // so it completes before this line instead of being posted to the pool.
        DevicePreferences.setTimeFormat(DevicePreferences.DEFAULT_TIME_FORMAT);

        _taskManager.giveSlowNxtABreak();

        //clean up alarm
        AlarmTime alarmTime = new AlarmTime(0, 0, AlarmTime.REPEAT_ON.NEVER);
        setAlarmToDevice(alarmTime);
        DevicePreferences.setAlarmTime(alarmTime);

        _taskManager.giveSlowNxtABreak();

        //clean up sedentary alert
        SedentaryAlertTime alertTime = new SedentaryAlertTime(0, SedentaryAlertTime.REPEAT_ON.NEVER);
        setSedentaryAlertToDevice(alertTime);
        DevicePreferences.setSedentaryAlertDuration(alertTime.getDuration());
    }

    /**
     * Passing false keeps setTimeFormat from writing back the value it was just given, and no
     * callback is needed during initialization.
     */
    private void reApplyTimeFormat() {

        //re-apply from preferences
        TIME_MODE timeMode = DevicePreferences.getTimeFormat();

        //value comes from the preferences, so they are not updated again
        setTimeFormat(timeMode, null, false);

    }

    /**
     * Only the duration is kept in preferences, so the repeat mode is rebuilt from it. For
     * example, a stored 30 gives (30, ALLDAYS), while 0 or any negative value gives a cleared (0,
     * NEVER) alert.
     */
    private void reApplySedentaryAlert() {

        //re-apply from preferences
        int duration = DevicePreferences.getSedentaryAlertDuration();

        SedentaryAlertTime alertTime = duration > 0 ?
                new SedentaryAlertTime(duration, SedentaryAlertTime.REPEAT_ON.ALLDAYS) :
                new SedentaryAlertTime(0, SedentaryAlertTime.REPEAT_ON.NEVER);

        setSedentaryAlert(alertTime, null, false);
    }

    /**
     * With a null callback, setAlarm still saves the value and posts the device write. If the
     * preferences hold no alarm, setAlarm substitutes and stores a cleared 00:00 alarm that never
     * repeats.
     */
    private void reApplyAlarm() {

        //re-apply from preferences
        setAlarm(DevicePreferences.getAlarmTime(), null);

    }

    private void getNotifySettings() {

        _callNotifEnabled = DevicePreferences.getCallNotify();
        _msgNotifEnabled = DevicePreferences.getMsgNotify();
    }

    /**
     * Builds a PersonalInfo from the stored profile and writes it on the calling thread. A missing
     * profile or missing health details skips the write silently, and a failed write is only
     * logged.
     */
    private void setUserProfile() {

        UserProfile profile = ProfileDataManager.getInstance().getData(null);
        if(profile == null  || profile.getHealthDetails() == null) {
            return;
        }

        // Math.round gives the nearest whole number; for example, a height of 172.6 is sent as 173
        // and a weight of 64.4 as 64.
        int height = Math.round(profile.getHealthDetails().getHeight());
        int weight = Math.round(profile.getHealthDetails().getWeight());

        // Gender is decided by the first letter only: "Male" or "m" give 0, while "Female",
        // "other" or an empty string give 1.
        int gender = 0;//male
        if(!profile.getPersonalDetails().getGender().toLowerCase().startsWith("m")) {
            gender = 1; //female
        }

        // Age is counted in whole calendar years, so it goes up on the birthday.
        int age = DateUtils.getAge(profile.getPersonalDetails().getDOB());

        // The goal uses the unrounded height divided by 100; for example, 170 becomes 1.7f, passed
        // together with the raw weight.
        int stepxCount = WOUtils.getRecommendedGoal(profile.getHealthDetails().getHeight()/100.0f, profile.getHealthDetails().getWeight());

        PersonalInfo personalInfo = new PersonalInfo(height, weight, gender, age, stepxCount);
        if (!_taskManager.writeNxtData(NxtRequestPayLoads.getSetUserProfileReq(personalInfo))) {

            GALogger.warning(LOG_TAG, "Failed to set user profile");
        }
    }

    private PersonalInfo getPersonalInfo() {

        SynchronousGattReadWrite.Response response;

        PersonalInfo personalInfo = null;

        response = _taskManager.readNxtData(NxtRequestPayLoads.getUserProfileReq());
        if (response != null && response.isSuccess()) {
            personalInfo = PersonalInfo.instance(response.getCharacteristicsValue());
        }

        return personalInfo;
    }

    /**
     * Reads the six option bytes, sets the first two to zero and writes the whole block back, so
     * the other four option bytes keep their current device values.
     */
    private void setDeviceOptions() {

        byte[] values = readDeviceOptions();
        if(values == null) {
            return;
        }

        // If both bytes are already zero, the write is skipped, which saves one Bluetooth
        // transaction on each initialize.
        if(values[0] == 0 && values[1] == 0) {
            return;
        }

        values[0] = 0;
        values[1] = 0;

        // Pauses between the option read and the following write to the device.
        _taskManager.giveSlowNxtABreak();

        if (!_taskManager.writeNxtData(NxtRequestPayLoads.getSetDeviceOptionsReq(values))) {
            GALogger.warning(LOG_TAG, "Failed to set the device options");
        }
    }

    /**
     * Returns the six option bytes from positions 4 to 9 of the response. For example, a 10-byte
     * reply yields raw[4] through raw[9]. Null is returned for a failed read and for any reply
     * shorter than 10 bytes, and every caller gives up on null.
     */
    private byte[] readDeviceOptions() {

        SynchronousGattReadWrite.Response response = _taskManager.readNxtData(NxtRequestPayLoads.getDeviceOptionsReq());

        if (response == null || !response.isSuccess()) {
            return null;
        }

        byte[] rawBytes = response.getCharacteristicsValue();
        if(rawBytes == null || rawBytes.length < 10) {
            GALogger.warning(LOG_TAG, "readDeviceOptions: Failed to read. invalid data length : " + (rawBytes == null ? null : rawBytes.length));
            return null;
        }

        // The result is a new array, so callers may change it and send it back through
        // getSetDeviceOptionsReq without touching the response buffer.
        byte[] values = new byte[6];
        System.arraycopy(rawBytes, 4, values, 0, 6);

        return values;
    }

    /**
     * Routes each command to its handler, with value cast to the type that command expects:
     * AlarmTime, TIME_MODE, SedentaryAlertTime, a contact String or a Boolean. A value of the
     * wrong type fails the cast before any handler runs.
     */
    @Override
    public void setUserCommand(USER_DEVICE_COMMAND command, Object value, UserDeviceCommandCallback callback) {

        if(command == USER_DEVICE_COMMAND.SET_ALARM) {

            setAlarm((AlarmTime)value, callback);

        } else if (command == USER_DEVICE_COMMAND.GET_ALARM) {

            getAlarm(callback);

        } else if (command == USER_DEVICE_COMMAND.REMOVE_ALARM) {

            // Removal has no handler of its own. A null alarm makes setAlarm store and write a
            // cleared 00:00 alarm that never repeats.
            setAlarm(null, callback);

        } else if(command == USER_DEVICE_COMMAND.SET_TIME_FORMAT) {

            // True saves the chosen format to preferences; the re-apply path passes false because
            // its value already came from there.
            setTimeFormat((TIME_MODE) value, callback, true);

        } else if(command == USER_DEVICE_COMMAND.GET_TIME_FORMAT) {

            getTimeFormat(callback);

        } else if(command == USER_DEVICE_COMMAND.GET_SEDENTARY_ALERT) {

            getSedentaryAlert(callback);

        } else if(command == USER_DEVICE_COMMAND.SET_SEDENTARY_ALERT) {

            setSedentaryAlert((SedentaryAlertTime)value, callback, true);

        } else if(command == USER_DEVICE_COMMAND.START_TRIGGER_CALL_NOTIF ||
                command == USER_DEVICE_COMMAND.START_TRIGGER_MSG_NOTIF ||
                command == USER_DEVICE_COMMAND.START_TRIGGER_PIN_NOTIF) {

            // All three start commands share one handler, but only call and message triggers are
            // checked against the enable flags there.
            startTriggerNotification((String)value, command, callback);

        } else if(command == USER_DEVICE_COMMAND.END_TRIGGER_CALL_NOTIF ||
                command == USER_DEVICE_COMMAND.END_TRIGGER_MSG_NOTIF ||
                command == USER_DEVICE_COMMAND.END_TRIGGER_PIN_NOTIF) {

            endTriggerNotification(command, callback);

        } else if(command == USER_DEVICE_COMMAND.SET_CALL_NOTIF || command == USER_DEVICE_COMMAND.SET_MSG_NOTIF) {

            setNotificationState(command, (Boolean)value, callback);
        } else if(command == USER_DEVICE_COMMAND.QUERY_CALL_NOTIF || command == USER_DEVICE_COMMAND.QUERY_MSG_NOTIF) {

            getNotificationState(command, callback);

        } else {
            //callback - unsupported command.

            if(callback != null) {
                // Commands not listed above get UNSUPPORTED_OP with code 1, and only when a
                // callback is given.
                callback.done(command, _device, new UserDeviceCommandStatus(STATUS.UNSUPPORTED_OP, 1, null));
            }
        }
    }

    private TIME_MODE getTimeFormatFromDevice() {

        byte[] values = readDeviceOptions();
        if(values == null) {
            return null;
        }

        //time format in the 4th byte..
        TIME_MODE timeMode;
        if (values[3] == 0) {

            timeMode = TIME_MODE.H_12;
        } else {

            timeMode = TIME_MODE.H_24;
        }

        return timeMode;
    }

    /**
     * Answers from DevicePreferences without a Bluetooth read, so it reflects the last saved
     * choice even while the device is not connected.
     */
    private void getTimeFormat(UserDeviceCommandCallback callback) {

        TIME_MODE timeMode = DevicePreferences.getTimeFormat();

        if(callback != null) {

            callback.done(USER_DEVICE_COMMAND.GET_TIME_FORMAT,
                    _device,
                    new UserDeviceCommandStatus(STATUS.SUCCESS, 0, timeMode));
        }
    }

    /**
     * The callback is told SUCCESS as soon as the preference is saved. The device write runs later
     * on the BLE transaction pool, and its boolean result does not reach the caller.
     */
    private void setTimeFormat(final TIME_MODE timeMode, UserDeviceCommandCallback callback, boolean updatePreferences) {

        if(updatePreferences) {
            //update local device preferences
            DevicePreferences.setTimeFormat(timeMode);
        }

        if (callback != null) {
            callback.done(USER_DEVICE_COMMAND.SET_TIME_FORMAT, _device, new UserDeviceCommandStatus(STATUS.SUCCESS, 0, null));
        }

        //post task in the BLE transaction thread pool
        _taskManager.getBLETXnThreadPool().postTask(
                new Runnable() {

                    @Override
                    public void run() {
                        setTimeFormatToDevice(timeMode);
                    }
                }
        );

    }

    /**
     * Read-modify-write of the option block: only byte 3 changes, and the other five bytes are
     * sent back as read. Returns false without writing if the options cannot be read.
     */
    private boolean setTimeFormatToDevice(TIME_MODE timeMode) {
        byte[] values = readDeviceOptions();
        if(values == null) {
            return false;
        }

        if(timeMode == TIME_MODE.H_24) {
            values[3] = 0;
        } else {
            values[3] = 1;
        }

        // Pauses between the option read and the write that follows.
        _taskManager.giveSlowNxtABreak();

        //write to device
        byte[] payLoad = NxtRequestPayLoads.getSetDeviceOptionsReq(values);
        return _taskManager.writeNxtData(payLoad);

    }

    /**
     * Any command other than SET_CALL_NOTIF updates the message switch. The Boolean is unboxed
     * into the boolean field, and nothing is sent to the device.
     */
    void setNotificationState(USER_DEVICE_COMMAND command, Boolean enable, UserDeviceCommandCallback callback) {

        //update local flags
        if(command == USER_DEVICE_COMMAND.SET_CALL_NOTIF) {
            _callNotifEnabled = enable;
            DevicePreferences.setCallNotify(enable);
        } else {

            _msgNotifEnabled = enable;
            DevicePreferences.setMsgNotify(enable);
        }

        if (callback != null) {
            callback.done(command, _device, new UserDeviceCommandStatus(STATUS.SUCCESS, 0, null));
        }
    }

    /**
     * Reads the stored preference rather than the in-memory flag; setNotificationState keeps the
     * two equal.
     */
    private void getNotificationState(USER_DEVICE_COMMAND command, UserDeviceCommandCallback callback) {

        boolean enabled;

        if(command == USER_DEVICE_COMMAND.QUERY_CALL_NOTIF) {
            enabled = DevicePreferences.getCallNotify();
        } else {
            enabled = DevicePreferences.getMsgNotify();
        }

        if (callback != null) {
            callback.done(command, _device, new UserDeviceCommandStatus(STATUS.SUCCESS, 0, enabled));
        }
    }

    @Override
    public void setSystemCommand(SYSTEM_DEVICE_COMMAND command) {
        //no op
    }

    @Override
    public boolean isFLowInProgress() {
        // Handlers either finish or post their work within the call, so no long-running flow is
        // reported to the task manager.
        return false;
    }

    @Override
    public boolean isInterruptible() {
        return true;
    }

    @Override
    public FLOW_TYPE getFlowType() {
        // Identifies this flow to the task manager as the user-configuration flow.
        return FLOW_TYPE.USER_CONF;
    }

    @Override
    public boolean isOutOfSyncFlow() {
        return false;
    }

    @Override
    public byte[] getDataFrameforSwitch() {
        return null;
    }

    @Override
    public void handleDisconnect() {

    }

    @Override
    public void interruptFlow() {

    }

    /**
     * Answers from preferences: FAIL with code 2 when no alarm is stored, otherwise SUCCESS
     * carrying the stored AlarmTime.
     */
    private void getAlarm(UserDeviceCommandCallback callback) {

        AlarmTime alarmTime = DevicePreferences.getAlarmTime();

        if (alarmTime == null) {

            callback.done(USER_DEVICE_COMMAND.GET_ALARM,
                    _device,
                    new UserDeviceCommandStatus(STATUS.FAIL, 2, null));
        } else {

            callback.done(USER_DEVICE_COMMAND.GET_ALARM,
                    _device,
                    new UserDeviceCommandStatus(STATUS.SUCCESS, 0, alarmTime));
        }
    }

    private AlarmTime getAlarmFromDevice() {

        List<SynchronousGattReadWrite.Response> responses = _taskManager.readNxtData(NxtRequestPayLoads.getAlarmReq(),
                2, 3000L);
        if(responses == null || responses.size() < 2) {
            return null;
        }

        SynchronousGattReadWrite.Response response = responses.get(0);

        //parse alarm
        byte[] rawBytes = response.getCharacteristicsValue();
        if(rawBytes == null || rawBytes.length < 12) {
            GALogger.debug(LOG_TAG, "Got Alarm : Failed to get the alarm. Invalid byte value");
            return null;
        }

        AlarmTime alarmTime;

        int hour = 0, minute = 0;
        AlarmTime.REPEAT_ON repeatOn;

        //9 = 0 - not set, 1 - set
        //10 = hour
        //11 = minute
        int present = 9;

        byte flags = rawBytes[present];
        present++;

        //lookup other values only if the alarm is set
        if((int)flags != 0) {
            hour = (int)rawBytes[present++] & 0xFF;
            minute = (int)rawBytes[present] & 0xFF;
        }

        repeatOn = ((int)flags == 0) ? AlarmTime.REPEAT_ON.NEVER : AlarmTime.REPEAT_ON.ALLDAYS;
        alarmTime = new AlarmTime(hour, minute, repeatOn);

        return alarmTime;

    }

    /**
     * Order: substitute a cleared alarm for null, save to preferences, report SUCCESS with the
     * saved value, then post the device write.
     */
    private void setAlarm(AlarmTime alarmTime, UserDeviceCommandCallback callback) {

        GALogger.debug(LOG_TAG, "Setting alarm");

        if(alarmTime == null) {
            //create alarm with values reset
            alarmTime = new AlarmTime(0, 0, AlarmTime.REPEAT_ON.NEVER);
        }

        DevicePreferences.setAlarmTime(alarmTime);

        if(callback != null) { //call-back
            callback.done(USER_DEVICE_COMMAND.SET_ALARM,
                    _device,
                    new UserDeviceCommandStatus(STATUS.SUCCESS, 0, alarmTime));
        }

        // alarmTime is reassigned above, so the anonymous Runnable can only capture this final
        // copy.
        final AlarmTime alarm = alarmTime;

        //set the alarm on the device too...
        _taskManager.getBLETXnThreadPool().postTask(
                new Runnable() {

                    @Override
                    public void run() {

                        //update device
                        setAlarmToDevice(alarm);
                    }
                }
        );

    }

    private boolean setAlarmToDevice(AlarmTime alarmTime) {
        byte[] payload = NxtRequestPayLoads.getSetAlarmReq(alarmTime);
        return _taskManager.writeNxtData(payload);
    }

    /**
     * Only getDuration() is kept in preferences, so any start time or anchor in alertTime is sent
     * to the device but lost on the next re-apply.
     */
    private void setSedentaryAlert(final SedentaryAlertTime alertTime, UserDeviceCommandCallback callback, boolean saveToProfile) {

        SedentaryAlertTime sedentaryTime = alertTime;

        if(sedentaryTime == null) {
            //create alert with values reset
            sedentaryTime = new SedentaryAlertTime(0, SedentaryAlertTime.REPEAT_ON.NEVER);
        }

        //save to preferences
        DevicePreferences.setSedentaryAlertDuration(sedentaryTime.getDuration());

        if(callback != null) { //call-back
            callback.done(USER_DEVICE_COMMAND.SET_SEDENTARY_ALERT,
                    _device,
                    new UserDeviceCommandStatus(STATUS.SUCCESS, 0, sedentaryTime));
        }

        // sedentaryTime may be replaced above, so this final copy is what the Runnable captures;
        // null input therefore reaches the device as the cleared (0, NEVER) alert.
        final SedentaryAlertTime newTime = sedentaryTime;

        //set to device..
        _taskManager.getBLETXnThreadPool().postTask(
                new Runnable() {

                    @Override
                    public void run() {

                        setSedentaryAlertToDevice(newTime);
                    }
                }
        );
    }

    private boolean setSedentaryAlertToDevice(SedentaryAlertTime alertTime) {
        byte[] payload = NxtRequestPayLoads.getSetSedentaryAlertReq(alertTime);
        return _taskManager.writeNxtData(payload);
    }

    private SedentaryAlertTime getSedentaryAlertFromDevice() {

        List<SynchronousGattReadWrite.Response> responses = _taskManager.readNxtData(NxtRequestPayLoads.getSedentaryAlertReq(),
                2, 3000L);
        if(responses == null || responses.size() < 2) {
            return null;
        }

        SynchronousGattReadWrite.Response response = responses.get(0);

        //parse sedentary alarm..
        byte[] rawBytes = response.getCharacteristicsValue();
        if(rawBytes == null || rawBytes.length < 16) {
            return null;
        }

        //10th byte = indication of repeat
        //11 = start hour
        //12 = start min
        //13 = anchor 5 min cycle
        //14 = duration
        int present = 10;

        int repeatFlags = ((int)rawBytes[present]) & 0xFF;
        present++;

        int startHour = 0, startMinute = 0, anchor = 0, duration = 0;

        //get hour, minutes etc. only if repeat is set
        if(repeatFlags != 0) {
            startHour = ((int)(rawBytes[present++])) & 0xFF;
            startMinute = ((int)(rawBytes[present++])) & 0xFF;
            anchor = ((int)(rawBytes[present++])) & 0xFF;
            duration = ((int)rawBytes[present]) & 0xFF;
        }

        return new SedentaryAlertTime(startHour, startMinute, anchor * 5, duration, SedentaryAlertTime.REPEAT_ON.ALLDAYS);
    }

    /**
     * With no callback there is nothing to report, so preferences are not read. The alert returned
     * is rebuilt from the stored duration in the same way as in reApplySedentaryAlert.
     */
    private void getSedentaryAlert(UserDeviceCommandCallback callback) {

        if(callback == null) {
            return;
        }

        SedentaryAlertTime alertTime;

        int duration = DevicePreferences.getSedentaryAlertDuration();

        if(duration > 0) {
            alertTime = new SedentaryAlertTime(duration, SedentaryAlertTime.REPEAT_ON.ALLDAYS);
        } else {
            alertTime = new SedentaryAlertTime(0, SedentaryAlertTime.REPEAT_ON.NEVER);
        }

        callback.done(USER_DEVICE_COMMAND.GET_SEDENTARY_ALERT,
                _device,
                new UserDeviceCommandStatus(STATUS.SUCCESS, 0, alertTime));
    }

    /**
     * Writes on the calling thread, and reports SUCCESS whatever writeNxtData returns. All three
     * end commands send the same request.
     */
    private void endTriggerNotification(USER_DEVICE_COMMAND command, UserDeviceCommandCallback callback) {
        byte[] payLoad = NxtRequestPayLoads.getEndTriggerNotificationReq();
        _taskManager.writeNxtData(payLoad);
        if (callback != null) {
            callback.done(command, _device, new UserDeviceCommandStatus(STATUS.SUCCESS, 0, null));
        }
    }

    /**
     * Sends a call, message or PIN alert that carries the contact text, on the calling thread. An
     * empty or null contact returns without invoking the callback.
     */
    private void startTriggerNotification(String contact, USER_DEVICE_COMMAND command, UserDeviceCommandCallback callback) {

        GALogger.info("SENDCALLMSG", "startTriggerNotification:command=%s,contact=%s,_callNotifEnabled=%b,_msgNotifEnabled=%b", command.name(), contact, _callNotifEnabled, _msgNotifEnabled);

        if(TextUtils.isEmpty(contact)) {
            return;
        }

        boolean status = false;

        byte[] payLoad;
        int retries = 1;

        //check for the flags
        if((command == USER_DEVICE_COMMAND.START_TRIGGER_CALL_NOTIF && !_callNotifEnabled)
                || (command == USER_DEVICE_COMMAND.START_TRIGGER_MSG_NOTIF && !_msgNotifEnabled)) {

            if(callback != null) {
                callback.done(command, _device, new UserDeviceCommandStatus(STATUS.SUSPENDED, retries, null));
            }

            return;
        }

        // The contact is upper-cased before it is encoded into the request.
        payLoad = NxtRequestPayLoads.getStartTriggerNotificationReq(contact.toUpperCase(), command);

        if (payLoad != null && payLoad.length > 0) {
            // Payloads longer than 20 bytes are split by divideArray with a chunk size of 20 and
            // sent one chunk at a time. The loop stops at the first failed write, leaving status
            // false, and pauses for 40L after each chunk.
            if (payLoad.length > 20) {

                byte[][] parts = NxtRequestPayLoads.divideArray(payLoad, 20);
                for (int index = 0; index < parts.length; index++) {

                    status = _taskManager.writeNxtData(parts[index]);
                    if (!status) {
                        break;
                    }

                    GALogger.debug("Nxt-Dev-Conf", "startTriggerNotification:wrote " + parts[index].length + " bytes");

                    _taskManager.giveSlowNxtABreak(40L);
                }

            } else {

                status = _taskManager.writeNxtData(payLoad);
            }
        }

        // A null or empty payload never sets status, so it is reported as FAIL with code 1, the
        // same as a failed write.
        if (!status) {
            if(callback != null) {
                callback.done(command, _device, new UserDeviceCommandStatus(STATUS.FAIL, retries, null));
            }
        } else {
            //success
            if(callback != null) {
                callback.done(command, _device, new UserDeviceCommandStatus(STATUS.SUCCESS, 0, null));
            }
        }
    }
}
