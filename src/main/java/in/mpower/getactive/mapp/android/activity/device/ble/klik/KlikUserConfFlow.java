/*
 * Configures a Klik band for the logged-in user and answers user commands about its settings, with
 * device preferences as the stored values. initialize casts and keeps the task manager, waits for
 * profile data, then pushes power mode, user profile, alarm, sedentary alert and time format to
 * the band and loads the call-notification flag. setUserCommand sends each command to a getter or
 * setter. Getters answer from preferences only. Setters save the preference, post the BLE write to
 * the task manager's thread pool and report SUCCESS at once, before the write has run.
 * triggerNotification is the exception: it writes on the caller's thread and reports the write's
 * outcome.
 */
package in.mpower.getactive.mapp.android.activity.device.ble.klik;

import android.content.Context;

import in.mpower.getactive.mapp.android.activity.device.ble.DeviceDetails;
import in.mpower.getactive.mapp.android.activity.device.ble.DevicePreferences;
import in.mpower.getactive.mapp.android.activity.device.ble.FLOW_TYPE;
import in.mpower.getactive.mapp.android.activity.device.ble.IFlow;
import in.mpower.getactive.mapp.android.activity.device.ble.STATUS;
import in.mpower.getactive.mapp.android.activity.device.ble.SYSTEM_DEVICE_COMMAND;
import in.mpower.getactive.mapp.android.activity.device.ble.TaskManager;
import in.mpower.getactive.mapp.android.activity.device.ble.USER_DEVICE_COMMAND;
import in.mpower.getactive.mapp.android.activity.device.ble.UserDeviceCommandCallback;
import in.mpower.getactive.mapp.android.activity.device.ble.SynchronousGattReadWrite;
import in.mpower.getactive.mapp.android.activity.device.ble.UserDeviceCommandStatus;
import in.mpower.getactive.mapp.android.common.auth.AuthManager;
import in.mpower.getactive.mapp.android.common.profile.AlarmTime;
import in.mpower.getactive.mapp.android.common.profile.ProfileDataManager;
import in.mpower.getactive.mapp.android.common.profile.SedentaryAlertTime;
import in.mpower.getactive.mapp.android.common.profile.TIME_MODE;
import in.mpower.getactive.mapp.android.common.profile.UserProfile;
import in.mpower.getactive.mapp.android.common.utils.GALogger;
import in.mpower.getactive.mapp.android.common.utils.WOUtils;

import java.util.Date;
import java.util.List;

public class KlikUserConfFlow implements IFlow {

    private static final String LOG_TAG = "Klik-Dev-Conf";

    /**
     * Passed back in every callback so the listener can tell which device answered.
     */
    private DeviceDetails _device = null;
    /**
     * Stays null until initialize runs, so any setter or trigger that posts or writes through it
     * needs initialize to have run first.
     */
    private TaskManagerKlikImpl _taskManager = null;
    private Context _context = null;

    /**
     * Loaded from preferences by getNotifySettings and changed by SET_CALL_NOTIF.
     * triggerNotification reads it to decide whether call events reach the band.
     */
    private boolean _callNotifEnabled = false;


    public KlikUserConfFlow(Context c, DeviceDetails device) {
        _context = c;
        _device = device;
    }

    @Override
    public boolean initialize(TaskManager taskManager) {

        // Assigned before any step below because setPowerMode and the other setters post their
        // writes through this field.
        _taskManager = (TaskManagerKlikImpl)taskManager;

        AuthManager am = AuthManager.getInstance();

        // When no user is logged in, nothing is sent to the band, yet the flow still reports
        // success.
        if(am.isLoggedIn() == false)
            return true;

        // busy-wait until the profile data is available
        while(ProfileDataManager.getInstance().isReady() == false);

        // The two calls below have empty bodies, so they have no effect.
        setDeviceOptions();

        transferLocalDataToProfileAppPreferences();


        boolean powerSave = DevicePreferences.getPowerSaveMode();
        // The stored mode is re-sent with no callback, so nothing is reported back.
        setPowerMode(powerSave, null);

        setUserProfile();
        // Must run before any call trigger, or _callNotifEnabled keeps its default of false and
        // every call trigger is SUSPENDED.
        getNotifySettings();

        // Each reApply method re-sends the stored value, so the band matches the preferences after
        // it connects.
        reApplyAlarm();
        reApplySedentaryAlert();
        reApplyTimeFormat();

        return true;
    }


    private void setDeviceOptions() {

    }

    private void transferLocalDataToProfileAppPreferences() {

    }

    private void setUserProfile() {
        UserProfile up = ProfileDataManager.getInstance().getData(null);
        // No profile or no health details means no profile, unit or target write is sent.
        if(up == null || (up.getHealthDetails() == null)) {
            return;
        }

        int height = Math.round(up.getHealthDetails().getHeight());
        int weight = Math.round(up.getHealthDetails().getWeight());
        // Any gender string starting with "m" in any case maps to 0 and anything else to 1. For
        // example, "Male" gives 0 and "female" gives 1.
        int gender = (up.getPersonalDetails().getGender().toLowerCase().startsWith("m") ? 0 : 1);
        Date dob = up.getPersonalDetails().getDOB();

        // Both helpers get the raw height divided by 100. The goal also uses the unrounded weight.
        int strideMM = WOUtils.strideLengthInCM(up.getHealthDetails().getHeight()/100);
        int goalInSteps = WOUtils.getRecommendedGoal(up.getHealthDetails().getHeight()/100, up.getHealthDetails().getWeight());

        // These three writes run on the calling thread, one after another. A null response is only
        // logged, and the next write still goes out.
        SynchronousGattReadWrite.Response resp = _taskManager.readKlikDeviceData(KlikRequestPayLoads.getSetUserProfileReq(height, weight, gender, dob));
        if (resp == null) {
            GALogger.warning(LOG_TAG, "Klik:setUserProfile:Failed to set Userprofile");
        }

        // don't error out on unit setting failure
        resp = _taskManager.readKlikDeviceData(KlikRequestPayLoads.getUnitSettingsReq(strideMM, TIME_MODE.H_12));

        resp = _taskManager.readKlikDeviceData(KlikRequestPayLoads.getSetDailyTargetReq(goalInSteps));
        if (resp == null) {
            GALogger.warning(LOG_TAG, "Klik:setUserProfile:Failed to set Daiy target");
        }
    }


    @Override
    public FLOW_TYPE getFlowType() {
        return FLOW_TYPE.USER_CONF;
    }

    @Override
    public boolean isInterruptible() {
        return true;
    }

    @Override
    public boolean isFLowInProgress() {
        return false;
    }

    @Override
    public void setUserCommand(USER_DEVICE_COMMAND command, Object data, UserDeviceCommandCallback callback) {

        if(command == USER_DEVICE_COMMAND.SET_POWER_MODE) {

            // Unboxes data directly, so the caller must pass a Boolean.
            boolean powerSave = (boolean)data;
            setPowerMode(powerSave, callback);
        }
        else if(command == USER_DEVICE_COMMAND.GET_POWER_MODE) {

            getPowerMode(callback);
        }
        else if(command == USER_DEVICE_COMMAND.SET_ALARM) {

            AlarmTime alarm = (AlarmTime)data;
            setAlarm(alarm, callback);
        }
        else if(command == USER_DEVICE_COMMAND.GET_ALARM) {

            // just use preferences data for now
            getAlarm(callback);
        }
        else if(command == USER_DEVICE_COMMAND.REMOVE_ALARM) {

            // just use preferences data for now
            setAlarm(null, callback);
        }
        else if(command == USER_DEVICE_COMMAND.SET_TIME_FORMAT) {

            TIME_MODE tm = (TIME_MODE)data;
            setTimeFormat(tm, callback);
        }
        else if(command == USER_DEVICE_COMMAND.GET_TIME_FORMAT) {

            getTimeFormat(callback);
        }
        else if(command == USER_DEVICE_COMMAND.GET_SEDENTARY_ALERT) {

            // just use preferences data for now
            getSedentaryAlert(callback);
        }
        else if(command == USER_DEVICE_COMMAND.SET_SEDENTARY_ALERT) {

            SedentaryAlertTime st = (SedentaryAlertTime)data;
            setSedentaryAlert(st, callback);
        }
        else if((command == USER_DEVICE_COMMAND.START_TRIGGER_CALL_NOTIF) ||
                (command == USER_DEVICE_COMMAND.END_TRIGGER_CALL_NOTIF) ||
                (command == USER_DEVICE_COMMAND.START_TRIGGER_MSG_NOTIF) ||
                (command == USER_DEVICE_COMMAND.END_TRIGGER_MSG_NOTIF) ||
                (command == USER_DEVICE_COMMAND.START_TRIGGER_PIN_NOTIF) ||
                (command == USER_DEVICE_COMMAND.END_TRIGGER_PIN_NOTIF)) {

            triggerNotification((String)data, command, callback);
        }
        else if((command == USER_DEVICE_COMMAND.SET_CALL_NOTIF) ||
                (command == USER_DEVICE_COMMAND.SET_MSG_NOTIF)){

            // Casts data to Boolean before the command is checked, so SET_MSG_NOTIF is cast too
            // even though it ends as unsupported.
            setNotificationState(command, (Boolean)data, callback);
        }
        else if((command == USER_DEVICE_COMMAND.QUERY_CALL_NOTIF) ||
                (command == USER_DEVICE_COMMAND.QUERY_MSG_NOTIF)){

            getNotificationState(command, callback);
        }
        else {
            if(callback != null) {
                // Status code 1 goes with UNSUPPORTED_OP here and in the other unsupported
                // branches.
                callback.done(command, _device, new UserDeviceCommandStatus(STATUS.UNSUPPORTED_OP, 1, null));
            }
        }
    }

    private void getPowerMode(UserDeviceCommandCallback callback) {


        // A getter with no callback has no one to answer, so it returns without reading anything.
        if(callback == null)
            return;

        boolean powerSave = DevicePreferences.getPowerSaveMode();


        callback.done(USER_DEVICE_COMMAND.GET_POWER_MODE, _device, new UserDeviceCommandStatus(STATUS.SUCCESS, 0, powerSave));
    }

    private void setPowerMode(boolean powerSave, UserDeviceCommandCallback callback) {

        // The value the preference call returns, not the requested one, is what gets sent and
        // reported.
        boolean b = DevicePreferences.setPowerSaveMode(powerSave);

        _taskManager.getBLETXnThreadPool().postTask(new Runnable() {
            @Override
            public void run() {
                // Display-on-wrist-shake is the inverse of power save. For example, power save
                // true sends false, so the display stays off on a shake.
                byte[] payload = KlikRequestPayLoads.getSetDisplayOnWristShake(!b);
                _taskManager.readKlikDeviceData(payload);
            }
        });

        if(callback != null) {
            // Success is reported before the posted write runs, so it says nothing about whether
            // the band accepted it.
            callback.done(USER_DEVICE_COMMAND.SET_POWER_MODE, _device, new UserDeviceCommandStatus(STATUS.SUCCESS, 0, b));
        }

    }

    private void getSedentaryAlert(UserDeviceCommandCallback callback) {

        if(callback == null)
            return;

        int minutes = DevicePreferences.getSedentaryAlertDuration();
        SedentaryAlertTime st = null;

        // A stored duration above 0 means an every-day alert. For example, 30 gives (30, ALLDAYS),
        // and 0 or less gives (0, NEVER).
        if(minutes > 0)
            st = new SedentaryAlertTime(minutes, SedentaryAlertTime.REPEAT_ON.ALLDAYS);
        else
            st = new SedentaryAlertTime(0, SedentaryAlertTime.REPEAT_ON.NEVER);


        callback.done(USER_DEVICE_COMMAND.GET_SEDENTARY_ALERT, _device, new UserDeviceCommandStatus(STATUS.SUCCESS, 0, st));
    }

    private void setSedentaryAlert(SedentaryAlertTime st, UserDeviceCommandCallback callback) {

        GALogger.debug(LOG_TAG, "Setting Sedentary alert");

        // A null alert is stored and sent as the disabled alert (0, NEVER).
        if(st == null)
            st = new SedentaryAlertTime(0, SedentaryAlertTime.REPEAT_ON.NEVER);

        DevicePreferences.setSedentaryAlertDuration(st.getDuration());

        // Copied to a final local so the anonymous Runnable can capture it.
        final SedentaryAlertTime sedentaryAlert = st;

        _taskManager.getBLETXnThreadPool().postTask(new Runnable() {
            @Override
            public void run() {
                byte[] payload = KlikRequestPayLoads.getSetSedentaryAlertReq(sedentaryAlert);
                _taskManager.readKlikDeviceData(payload);
            }
        });

        if(callback != null) {
            callback.done(USER_DEVICE_COMMAND.SET_SEDENTARY_ALERT, _device, new UserDeviceCommandStatus(STATUS.SUCCESS, 0, st));
        }
    }


    private void reApplySedentaryAlert() {

        int minutes = DevicePreferences.getSedentaryAlertDuration();
        SedentaryAlertTime st = null;

        // Same mapping as getSedentaryAlert, so the band gets exactly what a query would report.
        if(minutes > 0)
            st = new SedentaryAlertTime(minutes, SedentaryAlertTime.REPEAT_ON.ALLDAYS);
        else
            st = new SedentaryAlertTime(0, SedentaryAlertTime.REPEAT_ON.NEVER);

        setSedentaryAlert(st, null);
    }

    private void getTimeFormat(UserDeviceCommandCallback callback) {

        if(callback == null)
            return;

        TIME_MODE tm = DevicePreferences.getTimeFormat();

        callback.done(USER_DEVICE_COMMAND.GET_TIME_FORMAT, _device, new UserDeviceCommandStatus(STATUS.SUCCESS, 0, tm));
    }

    private void setTimeFormat(TIME_MODE tm, UserDeviceCommandCallback callback) {


        // A null format falls back to 12-hour. The fallback is stored as well as sent.
        if(tm == null)
            tm = TIME_MODE.H_12;

        DevicePreferences.setTimeFormat(tm);

        final TIME_MODE timeMode = tm;

        _taskManager.getBLETXnThreadPool().postTask(new Runnable() {
            @Override
            public void run() {
                // Only the time mode is meant here: 0 goes in the first argument, where
                // setUserProfile passes the stride.
                byte[] payload = KlikRequestPayLoads.getUnitSettingsReq(0, timeMode);
                _taskManager.readKlikDeviceData(payload);
            }
        });



        if(callback != null) {
            callback.done(USER_DEVICE_COMMAND.SET_TIME_FORMAT, _device, new UserDeviceCommandStatus(STATUS.SUCCESS, 0, null));
        }
    }

    private void reApplyTimeFormat() {

        TIME_MODE tm = DevicePreferences.getTimeFormat();

        setTimeFormat(tm, null);
    }

    void setNotificationState(USER_DEVICE_COMMAND command, final Boolean b, UserDeviceCommandCallback callback)
    {
        // Dont send any BLE payloads for call and msg notification state
        // App will be responsible for notifying these events

        if(command == USER_DEVICE_COMMAND.SET_CALL_NOTIF) {

            // Only the field and the preference change. No payload goes to the band, as the
            // comment above says.
            _callNotifEnabled = b;
            DevicePreferences.setCallNotify(b);

        }
		// klik does not support msg notif
        else {
            if(callback != null) {
                callback.done(command, _device, new UserDeviceCommandStatus(STATUS.UNSUPPORTED_OP, 1, null));
            }
            return;
        }

        if(callback != null) {
            callback.done(command, _device, new UserDeviceCommandStatus(STATUS.SUCCESS, 0, null));
        }
    }


    private void getNotificationState(USER_DEVICE_COMMAND command, UserDeviceCommandCallback callback) {

        // Dont send any BLE payloads for call and msg notification state query
        // App will be responsible for notifying these events

        if(command == USER_DEVICE_COMMAND.QUERY_CALL_NOTIF) {

            boolean b = DevicePreferences.getCallNotify();

            if(callback != null) {
                callback.done(command, _device, new UserDeviceCommandStatus(STATUS.SUCCESS, 0, b));
            }
        }
        else {
            if(callback != null) {
                callback.done(command, _device, new UserDeviceCommandStatus(STATUS.UNSUPPORTED_OP, 1, null));
            }
        }
    }

    /**
     * Unlike the other getters, this one reads the preference even when callback is null.
     */
    private void getAlarm(UserDeviceCommandCallback callback) {

        AlarmTime alarm = DevicePreferences.getAlarmTime();

        if(callback != null) {

            if(alarm == null) {
                // A stored alarm that is missing gives FAIL with code 2, a code no other branch in
                // this class uses.
                callback.done(USER_DEVICE_COMMAND.GET_ALARM, _device, new UserDeviceCommandStatus(STATUS.FAIL, 2, null));
            }
            else {
                callback.done(USER_DEVICE_COMMAND.GET_ALARM, _device, new UserDeviceCommandStatus(STATUS.SUCCESS, 0, alarm));
            }
        }
    }

    private void setAlarm(AlarmTime alarm, UserDeviceCommandCallback callback) {


        GALogger.debug(LOG_TAG, "Setting alarm");

        // Null becomes the disabled alarm (0:00, NEVER). That alarm is both stored and sent.
        if(alarm == null)
            alarm = new AlarmTime(0, 0, AlarmTime.REPEAT_ON.NEVER);

        DevicePreferences.setAlarmTime(alarm);

        // convert and send to device
        final byte[] reqData = KlikRequestPayLoads.getSetAlarmReq(alarm);

        _taskManager.getBLETXnThreadPool().postTask(new Runnable() {
            @Override
            public void run() {
                _taskManager.readKlikDeviceData(reqData);
            }
        });

        if(callback != null) {
            callback.done(USER_DEVICE_COMMAND.SET_ALARM, _device, new UserDeviceCommandStatus(STATUS.SUCCESS, 0, alarm));
        }
    }


    private void reApplyAlarm() {

        AlarmTime alarm = DevicePreferences.getAlarmTime();

        // Null from preferences is replaced the same way setAlarm would do it, before calling it.
        if(alarm == null)
            alarm = new AlarmTime(0, 0, AlarmTime.REPEAT_ON.NEVER);

        setAlarm(alarm, null);
    }

    private void triggerNotification(String output, USER_DEVICE_COMMAND command, UserDeviceCommandCallback callback) {

        List<byte[]> payloads = null;
        SynchronousGattReadWrite.Response resp1 = null;
        SynchronousGattReadWrite.Response resp2 = null;
        boolean known = true;


        // Message notifications are rejected before any payload is built.
        if((command == USER_DEVICE_COMMAND.START_TRIGGER_MSG_NOTIF) ||
            (command == USER_DEVICE_COMMAND.END_TRIGGER_MSG_NOTIF)) {

            // klik does not support msg notif
            if(callback != null) {
                callback.done(command, _device, new UserDeviceCommandStatus(STATUS.UNSUPPORTED_OP, 1, null));
            }
            return;
        }
        else if((command == USER_DEVICE_COMMAND.START_TRIGGER_PIN_NOTIF) ||
                (command == USER_DEVICE_COMMAND.END_TRIGGER_PIN_NOTIF)) {
            // trigger the notification
        }
        else if(_callNotifEnabled == false) {
            // dont trigger the notification
            if(callback != null) {
                // Only call commands reach this branch. While call notification is off, they are
                // SUSPENDED with code 1 and nothing is written.
                callback.done(command, _device, new UserDeviceCommandStatus(STATUS.SUSPENDED, 1, null));
            }
            return;
        }





        // trigger the call event
        payloads = KlikRequestPayLoads.getNotificationReq(command, output);


        // Written directly on the caller's thread, not posted, so the callback below reflects the
        // actual responses.
        resp1 = _taskManager.readKlikDeviceData(payloads.get(0));

        if(resp1 != null) {
            // send the second payload when one was built
            if(payloads.size() > 1) {

                resp2 = _taskManager.readKlikDeviceData(payloads.get(1));

                if(resp2 == null) {
                    GALogger.debug(LOG_TAG, "triggerNotification Command %s, response(2) null", command.name());
                    known = false;
                }
            }
        }

        if(callback != null) {
            // SUCCESS with code 0 needs a first response and, if a second payload was sent, a
            // second response. For example, first answered and second null gives FAIL with code 1.
            callback.done(command, _device, new UserDeviceCommandStatus( (((resp1 != null) && (known == true)) ? STATUS.SUCCESS : STATUS.FAIL), (((resp1 != null) && (known == true)) ? (0) :  (1)), null));
        }
    }


    @Override
    public void setSystemCommand(SYSTEM_DEVICE_COMMAND command) {

    }

    @Override
    public byte[] getDataFrameforSwitch() {
        return null;
    }

    @Override
    public void interruptFlow() {

    }

    @Override
    public void handleDisconnect() {

    }

    @Override
    public boolean isOutOfSyncFlow() {
        return false;
    }

    @Override
    public void trigger(TaskManager.TASK_PRIORITY priority, Object param) {

    }

    private void getNotifySettings() {

        // Read once during initialize. Later SET_CALL_NOTIF commands update the field directly.
        _callNotifEnabled = DevicePreferences.getCallNotify();
    }
}
