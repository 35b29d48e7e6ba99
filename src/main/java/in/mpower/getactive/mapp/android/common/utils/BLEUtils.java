/*
 * Static helpers for the byte formats exchanged with a Bluetooth LE device: little-endian integer
 * reads and writes, hex and decimal dumps for logging, Base64 wrapping, a seven-byte clock format,
 * and 19-byte sync records. A record carries a 16-bit packet number at bytes 1–2, seconds counted
 * from the start of year 2000 (local time) at bytes 3–6, and six 16-bit values after that, and
 * printPacket walks this layout. encodePacket and decodePacket turn one record into
 * colon-separated text and back, sharing the 19-byte length. No method keeps state between calls.
 */
package in.mpower.getactive.mapp.android.common.utils;

import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;

public class BLEUtils {

    /**
     * Length in bytes of one sync record; encodePacket reads exactly this many and decodePacket
     * rebuilds this many from seven numbers.
     */
    private static final int SYNC_DATA_PACKET_LENGTH = 19;

    /**
     * Logs each byte as two upper-case hex digits followed by a space, e.g. {0x0A, -1} logs "0A FF
     * "; null logs nothing.
     */
    public static void printByteArray(byte[] bytes) {
        if(bytes == null) return;
        StringBuffer sb = new StringBuffer();

        for(int i =0 ; i < bytes.length ; i++) {
            sb.append(String.format("%02X", (bytes[i] & 0xFF)));
            sb.append(" ");
        }
        Log.d("TRACE", "Characteristic data - "+sb.toString());
    }

    /**
     * Reads size bytes starting at offset as a little-endian value: bytes {0x34, 0x12} with size 2
     * give 0x1234 = 4660. Returns -1 when data is null or too short, and throws when size exceeds
     * 4; a 4-byte read with the top bit set comes out negative because the result is a signed int.
     */
    public static int decodeInt(byte[] data, int offset, int size) {
        int number = 0;
        if (data == null || data.length < (offset + size)) {
            return -1;
        } else if (size > 4) {
            throw new IllegalArgumentException("Cannot decode more than 4 bytes");
        }
        for (int i = 0; i < size; ++i) {
            int shift = (i * 8);
            number |= ((data[offset + i] & 0xff) << shift);
        }
        return number;
    }

    /**
     * Widens each signed byte to 0..255, so -1 becomes 255; a null array throws
     * NullPointerException.
     */
    public static int[] getUnsignedIntArray(byte[] bytes) {
        int[] ubytes = new int[bytes.length];
        for(int i = 0; i < bytes.length; i++) {
            ubytes[i] = bytes[i] & 0xFF;
        }
        return ubytes;
    }

    /**
     * Same hex format as printByteArray, but returned instead of logged; null gives null.
     */
    public static String printByteArrayString(byte[] bytes) {
        if(bytes == null) return null;
        StringBuffer sb = new StringBuffer();

        for(int i =0 ; i < bytes.length ; i++) {
            sb.append(String.format("%02X", (bytes[i] & 0xFF)));
            sb.append(" ");
        }
        return sb.toString();
    }

    /**
     * Decimal counterpart of printByteArrayString: {0x0A, -1} gives "10 255 ".
     */
    public static String printIntArrayString(byte[] bytes) {
        if(bytes == null) return null;
        int[] unsignedIntArray = getUnsignedIntArray(bytes);
        StringBuffer sb = new StringBuffer();

        for(int i =0 ; i < unsignedIntArray.length ; i++) {
            sb.append(unsignedIntArray[i]);
            sb.append(" ");
        }
        return sb.toString();
    }

    /**
     * Logs one line per complete 19-byte record; trailing bytes shorter than a record are ignored,
     * and byte 0 of each record is never read.
     */
    public static void printPacket(byte[] bytes) {
        if(bytes == null || bytes.length == 0) return;
        Calendar calendar = null;
        for (int i = 0; i + 19 <= bytes.length;) {
            int packet = ((bytes[i + 1] & 0xFF) | ((bytes[i + 2] & 0xFF) << 8)); //(unsigned)
            calendar = Calendar.getInstance();
            // Base instant is midnight at the start of year 2000 in the default time zone;
            // clearing milliseconds makes the base exact to the second.
            calendar.set(2000, Calendar.JANUARY, 1, 0, 0, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            long timeMillis = calendar.getTimeInMillis();

            int time = 0;
            // Little-endian seconds count: bytes 3C 00 00 00 add 60 seconds, printing 00:01:00 on
            // the base day.
            for (int j = 0; j < 4; j++) {
                int shift = (j * 8);
                time |= ((bytes[i + 3 + j] & 0xff) << shift);
            }
            calendar.setTimeInMillis(timeMillis + ((long) time * 1000));
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            StringBuilder sb = new StringBuilder();
            sb.append("Packet  --> [" + packet + "] " + format.format(calendar.getTime()) + " -- ");
            // Visits offsets 7, 11 and 15, each holding two little-endian 16-bit values, so the
            // record's last 12 bytes print as three pairs.
            for (int k = i + 7; k < i + 19; k += 4) {
                int data1 = ((bytes[k] & 0xFF) | ((bytes[k + 1] & 0xFF) << 8));
                int data2 = ((bytes[k + 2] & 0xFF) | ((bytes[k + 3] & 0xFF) << 8));
                sb.append(data1 + "," + data2 + " | ");
            }
            i += 19;
            Log.d("TRACE", sb.toString());
        }
    }

    /**
     * Returns a TreeMap ordered by each key's numeric value, so "9" comes before "10" where string
     * order would reverse them. Every key must parse as a long or the comparator throws
     * NumberFormatException; keys that parse equal, such as "07" and "7", collapse into one entry.
     */
    public static Map<String,String> getSortedMap(Map<String,String> unsortedMap){
        Map<String,String> sortedMap = new TreeMap<String,String>(new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                if(Long.parseLong(o1) < Long.parseLong(o2)){
                    return -1;
                }else if(Long.parseLong(o1) == Long.parseLong(o2)){
                    return 0;
                }else{
                    return 1;
                }
            }
        });
        sortedMap.putAll(unsortedMap);
        return sortedMap;
    }

    /**
     * Writes the low bytes of a lowest byte first: 0x01020304 with size 2 gives {0x04, 0x03}. Java
     * masks int shift distances to five bits, so a size above 4 starts repeating from byte 0.
     */
    public static byte[] intToByteArray(int a, int sizeInBytes)
    {
        byte[] ret = new byte[sizeInBytes];
        for (int i = 0; i < sizeInBytes; ++i)
        {
            int shift = i * 8;
            ret[i] = (byte) (a >>> shift);
        }
        return ret;
    }

    /**
     * DEFAULT flags wrap the output into lines ending in a newline; getDecodedData uses the same
     * flags and accepts those breaks.
     */
    public static String getEncodedData(byte[] data) {
        if(data == null) return null;
        return Base64.encodeToString(data, Base64.DEFAULT);
    }

    public static byte[] getDecodedData(String encodedData) {
        if(encodedData == null) return null;
        return Base64.decode(encodedData, Base64.DEFAULT);
    }

    // Packs every three bytes into one ':'-separated number; the inverse of decodePacket
    public static final String encodePacket(byte[] packetData, int position) {
        StringBuilder sb = new StringBuilder();
        int value = 0;
        int count = 0;
        // Builds each number big-endian from three bytes: 01 02 03 gives 66051. Six full groups
        // cover bytes 0–17, and byte 18 never completes a group. Requires position + 19 <=
        // packetData.length.
        for(int i = 0; i < SYNC_DATA_PACKET_LENGTH; i++){
            value = (value << 8) | (packetData[position + i] & 0xFF);
            count++;
            if(count == 3){
                sb.append(value);
                sb.append(":");
                value = 0;
                count = 0;
            }
        }
        // The 19th byte is appended alone, so the text always has seven numbers, the last in
        // 0..255.
        sb.append(value);
        return sb.toString();
    }

    /**
     * Every number before the last ':' becomes three big-endian bytes and the last becomes one
     * byte, so "66051:5" gives 01 02 03 05, and seven numbers give 19 bytes. A non-numeric part
     * throws NumberFormatException.
     */
    public static final byte[] decodePacket(String encodedPacket){
        String[] strings = encodedPacket.split(":");
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream(SYNC_DATA_PACKET_LENGTH);
        for(int i = 0; i < strings.length - 1; i++){
            int element = Integer.parseInt(strings[i]);
            byte[] bytes = new byte[3];
            bytes[2] = (byte) (element);
            bytes[1] = (byte) (element >>> 8);
            bytes[0] = (byte) (element >>> 16);
            byteStream.write(bytes, 0, bytes.length);
        }
        byte[] lastElement = new byte[1];
        lastElement[0] = (byte) Integer.parseInt(strings[strings.length - 1]);
        byteStream.write(lastElement, 0, lastElement.length);
        return byteStream.toByteArray();
    }

    /**
     * Packs a clock value as seven bytes, lowest field first: second, minute, hour, zero-based day
     * of month, zero-based month, then the year little-endian in two bytes (2000 is 0x07D0, stored
     * D0 07). A time of 0 or less uses the current time, and fields are read in the default time
     * zone.
     */
    public static byte[] getRTCTime(long time) {

        byte data[] = new byte[7];
        Calendar calender = Calendar.getInstance();
        if(time > 0){
            calender.setTimeInMillis(time);
        }

        int year = calender.get(Calendar.YEAR);
        int month = calender.get(Calendar.MONTH);
        int day = calender.get(Calendar.DAY_OF_MONTH);
        int hour = calender.get(Calendar.HOUR_OF_DAY);
        int minute = calender.get(Calendar.MINUTE);
        int second = calender.get(Calendar.SECOND);

        data[6] = (byte)(year >>> 8);
        data[5] = (byte)(year & 0x00ff);
        data[4] = (byte)(month);
        data[3] = (byte)(day - 1);
        data[2] = (byte)(hour);
        data[1] = (byte)(minute);
        data[0] = (byte)(second);

        return data;

    }

    /**
     * Inverse of getRTCTime: rebuilds the local time from the seven bytes, adding back the day
     * offset and clearing milliseconds, and returns epoch milliseconds. Any other length returns
     * -1, and a null array throws NullPointerException.
     */
    public static long readRTCTime(byte[] data){
        Calendar calendar = Calendar.getInstance();
        if(data.length == 7) {
            int year = ((data[6] & 0xFF) << 8) | (data[5] & 0xFF);
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH,getCalendarMonth(data[4] & 0xFF));
            calendar.set(Calendar.DAY_OF_MONTH,  (data[3] & 0xFF) + 1);
            calendar.set(Calendar.HOUR_OF_DAY, (data[2] & 0xFF));
            calendar.set(Calendar.MINUTE,  (data[1] & 0xFF));
            calendar.set(Calendar.SECOND,  (data[0] & 0xFF));
            calendar.set(Calendar.MILLISECOND, 0);
            return calendar.getTimeInMillis();
        }
        return -1;
    }

    /**
     * Writes value little-endian into targetBuffer at offset: 0x1234 with length 2 stores 34 then
     * 12. Throws before writing when the length is outside 1..4 or the buffer is null or too
     * short.
     */
    public static void encodeInt(int value, byte[] targetBuffer, int offset, int encodeLength) {
        if (encodeLength < 1 || encodeLength > 4) {
            throw new IllegalArgumentException("Invalid encode length");
        } else if (targetBuffer == null || targetBuffer.length < offset + encodeLength) {
            throw new IllegalArgumentException("Invalid targetBuffer or targetBuffer length");
        }
        for (int i = 0; i < encodeLength; i++) {
            byte shiftedByte = (byte) (0xFF & (value >> (i * 8)));
            targetBuffer[offset + i] = shiftedByte;
        }
    }

    /**
     * Maps a zero-based month byte 0..11 to its Calendar constant; any other value returns -1.
     */
    private static int getCalendarMonth(int month) {
        switch (month) {
            case 0: {
                return Calendar.JANUARY;
            }
            case 1: {
                return Calendar.FEBRUARY;
            }
            case 2: {
                return Calendar.MARCH;
            }
            case 3: {
                return Calendar.APRIL;
            }
            case 4: {
                return Calendar.MAY;
            }
            case 5: {
                return Calendar.JUNE;
            }
            case 6: {
                return Calendar.JULY;
            }
            case 7: {
                return Calendar.AUGUST;
            }
            case 8: {
                return Calendar.SEPTEMBER;
            }
            case 9: {
                return Calendar.OCTOBER;
            }
            case 10: {
                return Calendar.NOVEMBER;
            }
            case 11: {
                return Calendar.DECEMBER;
            }
        }
        return -1;
    }

}
