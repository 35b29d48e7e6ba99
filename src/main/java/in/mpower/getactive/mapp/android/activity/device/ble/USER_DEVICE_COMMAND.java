/*
 * Lists the user-initiated commands a device flow can run, such as sleep, alarm, notification,
 * time format, sedentary alert, power mode and OTA upgrade operations, which doUserDeviceCommand
 * passes to the flow with data and a callback.
 */
package in.mpower.getactive.mapp.android.activity.device.ble;

public enum USER_DEVICE_COMMAND {
    SLEEP_STATUS,

    SLEEP_ON,

    SLEEP_OFF,

    SET_ALARM,

    REMOVE_ALARM,

    GET_ALARM,

    START_TRIGGER_MSG_NOTIF,

    END_TRIGGER_MSG_NOTIF,

    SET_MSG_NOTIF,

    QUERY_MSG_NOTIF,

    START_TRIGGER_CALL_NOTIF,

    END_TRIGGER_CALL_NOTIF,

    SET_CALL_NOTIF,

    QUERY_CALL_NOTIF,

    START_TRIGGER_PIN_NOTIF,

    END_TRIGGER_PIN_NOTIF,

    OTA_UPGRADE_GO,

    SET_TIME_FORMAT,

    GET_TIME_FORMAT,

    GET_SEDENTARY_ALERT,

    SET_SEDENTARY_ALERT,

    OTA_UPGRADE_NOGO,

    SET_POWER_MODE,

    GET_POWER_MODE
}
