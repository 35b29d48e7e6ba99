/*
 * Builds the byte arrays that are written to a Klik BLE device, with one static factory for each
 * request. Most requests are 20-byte zero-filled buffers. Their first two bytes are an opcode and
 * sub-opcode, and the rest are fields taken from a Calendar, a profile object or the arguments.
 * Hand-packed multi-byte numbers go low byte first. No state is shared and each call returns a new
 * array. The notification request instead returns a list of one or two packets of varying length.
 */
package in.mpower.getactive.mapp.android.activity.device.ble.klik;

import in.mpower.getactive.mapp.android.activity.MEASURE;
import in.mpower.getactive.mapp.android.activity.device.ble.BLEUtils;
import in.mpower.getactive.mapp.android.activity.device.ble.USER_DEVICE_COMMAND;
import in.mpower.getactive.mapp.android.common.profile.AlarmTime;
import in.mpower.getactive.mapp.android.common.profile.SedentaryAlertTime;
import in.mpower.getactive.mapp.android.common.profile.TIME_MODE;
import in.mpower.getactive.mapp.android.common.utils.GALogger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public final class KlikRequestPayLoads {
    static byte[] getBatteryReq() {
        return new byte[]{2, 1};
    }

    public static byte[] getTimeReq() {
        return new byte[]{2, 3};
    }

    static byte[] getSetTimeReq() {
        Calendar cal = Calendar.getInstance();
        return getSetTimeReq(cal);
    }

    /**
     * A non-positive epochTime is ignored, so the request then carries the current time, as the
     * no-argument overload does.
     */
    static byte[] getSetTimeReq(long epochTime) {
        Calendar cal = Calendar.getInstance();
        if (epochTime > 0) {
            cal.setTimeInMillis(epochTime);
        }
        return getSetTimeReq(cal);
    }

    static byte[] getSetTimeReq(Calendar cal) {
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DATE);
        int hr = cal.get(Calendar.HOUR_OF_DAY);
        int min = cal.get(Calendar.MINUTE);
        int sec = cal.get(Calendar.SECOND);
        // Calendar numbers days Sunday=1 to Saturday=7, and this maps them to Monday=0 through
        // Sunday=6; for example Sunday gives (1-2+7)%7 = 6 and Monday gives (2-2+7)%7 = 0.
        int day_of_week = (cal.get(Calendar.DAY_OF_WEEK) - 2 + 7) % 7;
        byte[] buf = createBuffWithZeroFill(20);
        buf[0] = 3;
        buf[1] = 1;
        // Year is split low byte first, so 2000 (0x07D0) becomes buf[2]=0xD0, buf[3]=0x07.
        buf[2] = (byte) (year & 0xFF);
        buf[3] = (byte) ((year >> 8) & 0xFF);
        buf[4] = (byte) month;
        buf[5] = (byte) day;
        buf[6] = (byte) hr;
        buf[7] = (byte) min;
        buf[8] = (byte) sec;
        buf[9] = (byte) day_of_week;
        return buf;
    }

    static byte[] getSetAlarmReq(AlarmTime alarmTime) {
        byte[] buf = createBuffWithZeroFill(20);
        buf[0] = 3;
        buf[1] = 2;
        buf[2] = 1;
        // The enabled flag drives two bytes: byte 3 is 0x55 when set and 0xAA when not, and byte 7
        // is 0xFF when set and 0 when not.
        buf[3] = (byte) (alarmTime.isAlarmSet() ? 0x55 : 0xAA);
        buf[4] = 0;
        buf[5] = (byte) alarmTime.getHour();
        buf[6] = (byte) alarmTime.getMinute();
        buf[7] = (byte) (alarmTime.isAlarmSet() ? 0xFF : 0);
        buf[8] = 0;
        return buf;
    }

    static byte[] getStartDataSyncReq() {
        byte[] request = createBuffWithZeroFill(20);
        request[0] = 8;
        request[1] = 1;
        request[2] = 1;
        request[3] = 1;
        return request;
    }

    static byte[] getEndDataSyncReq() {
        byte[] request = createBuffWithZeroFill(20);
        request[0] = 8;
        request[1] = 2;
        request[2] = 1;
        request[3] = 1;
        return request;
    }

    static byte[] getEndCurrentDataSyncReq() {
        byte[] request = createBuffWithZeroFill(20);
        request[0] = 8;
        request[1] = (byte) 0xEE;
        return request;
    }

    /**
     * The parameter is compared only against MEASURE.STEPS, so any other value, null included,
     * selects the non-steps sub-opcode.
     */
    static byte[] getStartXtendedDataSyncReq(MEASURE today_only, boolean in_min) {
        return getXtendedDataSyncReq(today_only, in_min, true);
    }

    static byte[] getEndXtendedDataSyncReq(MEASURE today_only, boolean in_min) {
        return getXtendedDataSyncReq(today_only, in_min, false);
    }

    private static byte[] getXtendedDataSyncReq(MEASURE today_only, boolean in_min, boolean start) {
        byte[] request = createBuffWithZeroFill(20);
        request[0] = 8;
        // Sub-opcode table: per-minute gives 3 for steps and 4 otherwise, and the other
        // granularity gives 5 for steps and 6 otherwise; byte 2 then marks start (1) or end (2).
        if (in_min) {
            request[1] = (byte) ((today_only == MEASURE.STEPS) ? 3 : 4);
        } else {
            request[1] = (byte) ((today_only == MEASURE.STEPS) ? 5 : 6);
        }
        request[2] = (byte) (start ? 1 : 2);
        return request;
    }

    static byte[] getSetDailyTargetReq(int goal) {
        byte[] buf = createBuffWithZeroFill(20);
        buf[0] = 3;
        buf[1] = 3;
        buf[2] = 0;
        // The goal fills the four bytes at indexes 3 to 6, just before the fixed byte 7.
        BLEUtils.encodeInt(goal, buf, 3, 4);
        buf[7] = 0x14;
        buf[8] = 0;
        return buf;
    }

    public static byte[] getSetSedentaryAlertReq(SedentaryAlertTime sat) {
        byte[] buf = createBuffWithZeroFill(20);
        buf[0] = 3;
        buf[1] = 0x20;
        buf[2] = (byte) sat.getStartHour();
        buf[3] = (byte) sat.getStartMin();
        buf[4] = (byte) sat.getEndHour();
        buf[5] = (byte) sat.getEndMin();
        // Duration takes the two bytes at indexes 6 and 7, so byte 8 carries the enabled flag
        // (0xff or 0).
        BLEUtils.encodeInt(sat.getDuration(), buf, 6, 2);
        buf[8] = (byte) (sat.isAlarmSet() ? 0xff : 0);
        return buf;
    }

    public static byte[] getUnitSettingsReq(int height, TIME_MODE time_fmt) {
        byte[] buf = createBuffWithZeroFill(20);
        buf[0] = 3;
        buf[1] = 0x11;
        buf[2] = 1;
        buf[3] = 1;
        buf[4] = 0;
        // Only the low 8 bits of height are kept, so values above 255 wrap.
        buf[5] = (byte) (height);
        buf[6] = 2;
        buf[7] = (byte) (time_fmt == TIME_MODE.H_12 ? 2 : 1);
        return buf;
    }

    static byte[] getSetUserProfileReq(int height, int weight, int age, Date birthday) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(birthday);
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DATE);
        // Weight is scaled by 100 and then sent as two bytes, low first; for example 70 becomes
        // 7000 = 0x1B58, giving buf[3]=0x58 and buf[4]=0x1B. Scaled values above 65535 lose their
        // high bits.
        weight *= 100;
        byte[] buf = createBuffWithZeroFill(20);
        buf[0] = 3;
        buf[1] = 0x10;
        buf[2] = (byte) height;
        buf[3] = (byte) (weight & 0xff);
        buf[4] = (byte) ((weight >> 8) & 0xff);
        buf[5] = (byte) age;
        buf[6] = (byte) (year & 0xff);
        buf[7] = (byte) ((year >> 8) & 0xff);
        buf[8] = (byte) month;
        buf[9] = (byte) day;
        return buf;
    }

    /**
     * Returns a new array of size bytes, all zero, so that unused trailing fields of every request
     * read as 0.
     */
    private static byte[] createBuffWithZeroFill(int size) {
        byte[] buf = new byte[size];
        for (int i = 0; i < buf.length; i++) {
            buf[i] = 0;
        }
        return buf;
    }

    /**
     * For call or PIN triggers, the sanitised name is split into packets. The first has a 6-byte
     * header (opcode, sub-opcode, packet count, index 1, 0, full name length) followed by up to 14
     * characters. A second packet with a 4-byte header carries the rest. For example, a
     * 20-character name gives a 20-byte first packet and a 10-byte second packet.
     */
    static List<byte[]> getNotificationReq(USER_DEVICE_COMMAND cmd, String data) {
        List<byte[]> bufs = new ArrayList<byte[]>();

        if (cmd == USER_DEVICE_COMMAND.START_TRIGGER_CALL_NOTIF || cmd == USER_DEVICE_COMMAND.START_TRIGGER_PIN_NOTIF) {

            String display_name = trimContact(data);
            int name_len = display_name.length();
            int total_len = 0;
            // Because trimContact caps names at 30 characters, at most 16 characters spill over
            // and the second packet never exceeds 20 bytes.
            int sg_cnt = (name_len <= 14) ? 1 : 2;
            int bytecnt0 = (name_len <= 14) ? name_len : 14;

            total_len += 6 + bytecnt0;
            byte[] buf = new byte[total_len];
            int i = 0;
            buf[i++] = 5;  // Opcode
            buf[i++] = 1;   // Sub-Opcode
            buf[i++] = (byte) sg_cnt;
            buf[i++] = 1;
            buf[i++] = 0; // Don't know what this is
            buf[i++] = (byte) name_len;
            // Each char is cast to a byte, keeping only its low 8 bits.
            for (int j = 0; j < name_len && j < 14; i++, j++) {
                buf[i] = (byte) display_name.charAt(j);
            }
            bufs.add(buf);

            if (display_name.length() > 14) {
                int bytecnt2 = display_name.length() - 14;
                String substr = display_name.substring(14);
                buf = new byte[bytecnt2 + 4];
                i = 0;
                buf[i++] = 5;
                buf[i++] = 1;
                buf[i++] = (byte) sg_cnt;
                // Index 2 marks this packet as the continuation; it does not repeat the length
                // byte.
                buf[i++] = 2;
                for(int j=0; j<bytecnt2; i++, j++) {
                    buf[i] = (byte) substr.charAt(j);
                }
                GALogger.info("Klik", "KlikContactDebug:Second packet : %s", BLEUtils.printByteArrayString(buf));
                bufs.add(buf);
            }

        } else { // Any other command stops the notification
            // Every command other than the two triggers, null included, produces a single 20-byte
            // stop packet.
            byte[] buf = createBuffWithZeroFill(20);
            int i = 0;
            buf[i++] = 5;
            buf[i++] = 2;
            buf[i++] = 2;
            bufs.add(buf);
        }
        return bufs;
    }

    /**
     * Keeps only letters, digits, '.', ' ' and '-', then truncates to 30 characters. A null input
     * becomes a 14-character placeholder that fits in one packet, but an input with no allowed
     * characters yields an empty name with length byte 0.
     */
    private static String trimContact(String data) {
        if (data == null) {
            return "Unknown number";
        }
        StringBuilder sb = new StringBuilder();
        // Alphanumeric with space, hyphen and dot allowed.
        for (int i = 0; i < data.length(); i++) {
            char c = data.charAt(i);
            if (Character.isLetterOrDigit(c) || c == '.' || c == ' ' || c == '-') {
                sb.append(c);
            }
        }
        int maxLength = 30;
        if (sb.length() > maxLength) { // Cap the name length.
            sb.delete(maxLength, sb.length());
        }
        return sb.toString();
    }

    public static byte[] getSetDisplayOnWristShake(boolean set_enabled) {
        byte[] buf = createBuffWithZeroFill(20);
        buf[0] = 3;
        buf[1] = 0x28;
        // Enabled is encoded as 0xaa and disabled as 0x55.
        buf[2] = (byte) (set_enabled ? 0xaa : 0x55);
        buf[3] = 3;
        return buf;
    }

    public static byte[] getRealtimeDataReq() {
        byte[] buf = createBuffWithZeroFill(20);
        buf[0] = 8;
        buf[1] = (byte) 0xA0;
        return buf;
    }
}
