package in.mpower.getactive.mapp.android.activity.device.ble.nxt;

import in.mpower.getactive.mapp.android.activity.device.ble.USER_DEVICE_COMMAND;
import in.mpower.getactive.mapp.android.common.profile.AlarmTime;
import in.mpower.getactive.mapp.android.common.profile.SedentaryAlertTime;

import java.util.Calendar;

/**
 * Request frames for the Nxt band, in the layout of its replies (TaskManagerNxtImpl, Packet,
 * PersonalInfo): 0x12 0xAA, command, payload length, payload. A command with an empty payload
 * reads the setting; the same command with a payload writes it, and the band's reply carries the
 * payload at offset 4 in that layout. DATA_SYNC is answered by data packets (0x23/0x25) on ff22.
 */
public final class NxtRequestPayLoads {

    private static final int CMD_BATTERY = 0x10;
    private static final int CMD_DEVICE_OPTIONS = 0x11;
    private static final int CMD_USER_PROFILE = 0x12;
    private static final int CMD_ALARM = 0x13;
    private static final int CMD_SEDENTARY_ALERT = 0x14;
    private static final int CMD_BLE_PARAMS = 0x15;
    private static final int CMD_START_NOTIFICATION = 0x16;
    private static final int CMD_END_NOTIFICATION = 0x17;
    private static final int CMD_FACTORY_RESET = 0x18;
    private static final int CMD_TIME = 0x1f;
    private static final int CMD_DATA_SYNC = 0x20;

    private static final int NOTIF_CALL = 1;
    private static final int NOTIF_MSG = 2;
    private static final int NOTIF_PIN = 3;

    private NxtRequestPayLoads() {}

    private static byte[] frame(int command, byte... payload) {
        byte[] buf = new byte[4 + payload.length];
        buf[0] = 0x12;
        buf[1] = (byte) 0xAA;
        buf[2] = (byte) command;
        buf[3] = (byte) payload.length;
        System.arraycopy(payload, 0, buf, 4, payload.length);
        return buf;
    }

    static byte[] getBatteryReq() {
        return frame(CMD_BATTERY);
    }

    static byte[] getTimeReq() {
        return frame(CMD_TIME);
    }

    /**
     * Year from 2000, zero-based month and day, hour, minute, second: what getTime reads back.
     */
    static byte[] getSetTimeReq() {
        Calendar cal = Calendar.getInstance();
        return frame(CMD_TIME, (byte) (cal.get(Calendar.YEAR) - 2000), (byte) cal.get(Calendar.MONTH),
                (byte) (cal.get(Calendar.DATE) - 1), (byte) cal.get(Calendar.HOUR_OF_DAY),
                (byte) cal.get(Calendar.MINUTE), (byte) cal.get(Calendar.SECOND));
    }

    static byte[] getBLEParamsReq() {
        return frame(CMD_BLE_PARAMS);
    }

    /**
     * Mode 0 is the connection setting the app wants (the reply's byte 4 is 0 once it is set).
     */
    static byte[] getSetBLEParamsReq() {
        return frame(CMD_BLE_PARAMS, (byte) 0, (byte) 0);
    }

    static byte[] getFactoryResetReq() {
        return frame(CMD_FACTORY_RESET, (byte) 1);
    }

    static byte[] getDataSyncReq() {
        return frame(CMD_DATA_SYNC);
    }

    static byte[] getUserProfileReq() {
        return frame(CMD_USER_PROFILE);
    }

    /**
     * Height, weight, sex, age, then the step target little-endian, as PersonalInfo.instance reads.
     */
    static byte[] getSetUserProfileReq(PersonalInfo info) {
        return frame(CMD_USER_PROFILE, (byte) info.getHeight(), (byte) info.getWeight(), (byte) info.getSex(),
                (byte) info.getAge(), (byte) (info.getTarget() & 0xFF), (byte) ((info.getTarget() >> 8) & 0xFF));
    }

    static byte[] getDeviceOptionsReq() {
        return frame(CMD_DEVICE_OPTIONS);
    }

    /**
     * The six option bytes as read back at offsets 4 to 9 (byte 3 is the time format).
     */
    static byte[] getSetDeviceOptionsReq(byte[] values) {
        return frame(CMD_DEVICE_OPTIONS, values);
    }

    static byte[] getAlarmReq() {
        return frame(CMD_ALARM);
    }

    /**
     * Slot 0, repeat mask, three reserved bytes, then the on flag, hour and minute (reply bytes 9
     * to 11).
     */
    static byte[] getSetAlarmReq(AlarmTime alarmTime) {
        boolean set = alarmTime.isAlarmSet();
        return frame(CMD_ALARM, (byte) 0, (byte) (set ? alarmTime.getWeekMask() : 0), (byte) 0, (byte) 0, (byte) 0,
                (byte) (set ? 1 : 0), (byte) alarmTime.getHour(), (byte) alarmTime.getMinute());
    }

    static byte[] getSedentaryAlertReq() {
        return frame(CMD_SEDENTARY_ALERT);
    }

    /**
     * Six reserved bytes, then the repeat mask, start hour and minute, the period in 5-minute
     * cycles, the period in minutes and a reserved byte (reply bytes 10 to 15).
     */
    static byte[] getSetSedentaryAlertReq(SedentaryAlertTime alertTime) {
        boolean set = alertTime.isAlarmSet();
        return frame(CMD_SEDENTARY_ALERT, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
                (byte) (set ? alertTime.getWeekMask() : 0), (byte) alertTime.getStartHour(), (byte) alertTime.getStartMin(),
                (byte) alertTime.getDurationForNxt(), (byte) Math.min(255, alertTime.getDuration()), (byte) 0);
    }

    /**
     * The kind (call, message, PIN) then the band's glyphs of each character; characters without
     * a glyph are left out, and the text stops where the payload would pass 255 bytes.
     */
    static byte[] getStartTriggerNotificationReq(String contact, USER_DEVICE_COMMAND command) {
        int kind = command == USER_DEVICE_COMMAND.START_TRIGGER_CALL_NOTIF ? NOTIF_CALL
                : command == USER_DEVICE_COMMAND.START_TRIGGER_MSG_NOTIF ? NOTIF_MSG : NOTIF_PIN;
        byte[] payload = new byte[255];
        int length = 0;
        payload[length++] = (byte) kind;
        for (int i = 0; i < contact.length(); i++) {
            byte[] glyph = BleNextFonts.NEXT_FONTS.get(String.valueOf(contact.charAt(i)));
            if (glyph == null) {
                continue;
            }
            if (length + glyph.length > payload.length) {
                break;
            }
            System.arraycopy(glyph, 0, payload, length, glyph.length);
            length += glyph.length;
        }
        byte[] body = new byte[length];
        System.arraycopy(payload, 0, body, 0, length);
        return frame(CMD_START_NOTIFICATION, body);
    }

    static byte[] getEndTriggerNotificationReq() {
        return frame(CMD_END_NOTIFICATION);
    }

    /**
     * Splits data into parts of partSize bytes; the last part holds the rest.
     */
    static byte[][] divideArray(byte[] data, int partSize) {
        byte[][] parts = new byte[(data.length + partSize - 1) / partSize][];
        for (int i = 0; i < parts.length; i++) {
            int start = i * partSize;
            parts[i] = new byte[Math.min(partSize, data.length - start)];
            System.arraycopy(data, start, parts[i], 0, parts[i].length);
        }
        return parts;
    }
}
