/*
 * Converts between raw bytes from a Bluetooth LE device and app values: hex and decimal dumps for
 * logging, little-endian integer decode and encode, Base64 wrapping, a colon-separated text form
 * for 19-byte packets and a 7-byte clock layout. All methods are static and share no state.
 * encodePacket and decodePacket mirror each other, as do getRTCTime and readRTCTime, so a change
 * to the byte order on one side must be matched on the other.
 */
package in.mpower.getactive.mapp.android.activity.device.ble;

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
	 * Logs each byte as two uppercase hex digits plus a space, e.g. {0x0A, -1} logs "0A FF "; a
	 * null array logs nothing.
	 */
	public static void printByteArray(byte[] ar) {
		if (ar == null)
			return;
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < ar.length; i++) {
			sb.append(String.format("%02X", 0xFF & ar[i]));
			sb.append(" ");
		}
		Log.d("TRACE", "Characteristic data - " + sb.toString());
	}

	/**
	 * Reads len bytes little-endian from offset, e.g. 34 12 with len 2 gives 0x1234 = 4660. Null
	 * data or a too-short array returns -1, the same value that FF FF FF FF decodes to.
	 */
	public static int decodeInt(byte[] data, int offset, int len) {
		if (data == null || data.length < offset + len) {
			return -1;
		}

		// This runs after the bounds check, so a short array with len 5 returns -1 instead of
		// throwing.
		if (len > 4) {
			// length greater than 4 (Integers are of 4 bytes only)
			throw new IllegalArgumentException("Cannot decode more than 4 bytes");
		}
		int x = 0;
		for (int i = 0; i < len; i++) {
			// With len 4 and a last byte of 0x80 or more, the int sign bit is set and the result
			// is negative.
			x |= ((data[offset + i] & 0xff) << (8 * i));
		}
		return x;
	}

	/**
	 * Maps each byte to 0..255, e.g. -2 becomes 254; a null array throws NullPointerException on
	 * ar.length.
	 */
	public static int[] getUnsignedIntArray(byte[] ar) {
		int[] iar = new int[ar.length];
		for (int i = 0; i < ar.length; i++)
			iar[i] = 0xFF & ar[i];
		return iar;
	}

	public static String printByteArrayString(byte[] ar) {
		if (ar == null)
			return null;
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < ar.length; i++) {
			sb.append(String.format("%02X", 0xFF & ar[i]));
			sb.append(" ");
		}
		return sb.toString();
	}

	/**
	 * Unsigned decimal values separated by spaces, e.g. {0x0A, -1} gives "10 255 "; null returns
	 * null and an empty array returns "".
	 */
	public static String printIntArrayString(byte[] ar) {
		if (ar == null)
			return null;
		int[] iar = getUnsignedIntArray(ar);
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < iar.length; i++) {
			sb.append(iar[i]);
			sb.append(" ");
		}
		return sb.toString();
	}

	/**
	 * Walks the buffer in 19-byte records: bytes 1-2 are a little-endian counter, bytes 3-6 are
	 * little-endian seconds from 2000-01-01 00:00:00 in the default time zone, and bytes 7-18 are
	 * three pairs of little-endian 16-bit values. Byte 0 is not read.
	 */
	public static void printPacket(byte[] ar) {
		if (ar == null || ar.length == 0)
			return;
		int pktCounter, value;
		// Only whole records are logged; with 40 bytes, records start at 0 and 19 and the last 2
		// bytes are skipped.
		for (int i = 0; i + 19 <= ar.length; ) {
			pktCounter = ((0xff & ar[i + 1]) | (0xff & ar[i + 2]) << 8);
			Calendar cal = Calendar.getInstance();
			cal.set(2000, Calendar.JANUARY, 1, 0, 0, 0);
			cal.set(Calendar.MILLISECOND, 0);
			long seconds = cal.getTimeInMillis();

			value = 0;
			for (int j = 0; j < 4; j++) {
				value |= (0xff & ar[i + 3 + j]) << (8 * j);
			}

			// The 1000L makes the product a long, so a large count such as 3,000,000 seconds does
			// not overflow int.
			cal.setTimeInMillis(seconds + (value * 1000L));
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

			StringBuilder sb = new StringBuilder("Packet  --> [").append(pktCounter)
					.append("] ").append(sdf.format(cal.getTime()))
					.append(" -- ");

			for (int k = i + 7; k < i + 19; k += 4) {
				int x = (0xff & ar[k]) | ((0xff & ar[k + 1]) << 8);
				int y = (0xff & ar[k + 2]) | ((0xff & ar[k + 3]) << 8);
				sb.append(x).append(",").append(y).append(" | ");
			}
			Log.d("TRACE", sb.toString());
			i += 19;
		}
	}

	/**
	 * Keys are ordered by numeric value, so "9" sorts before "10". A key that is not a long throws
	 * NumberFormatException during putAll, and keys such as "07" and "7" compare equal, leaving
	 * only one entry.
	 */
	public static Map<String, String> getSortedMap(Map<String, String> unsortedMap) {
		Map<String, String> sortedMap = new TreeMap<String, String>(new Comparator<String>() {
			@Override
			public int compare(String lhs, String rhs) {
				long l = Long.parseLong(lhs), r = Long.parseLong(rhs);
				if (l < r)
					return -1;
				return l == r ? 0 : 1;
			}
		});
		sortedMap.putAll(unsortedMap);
		return sortedMap;
	}

	/**
	 * Low sz bytes, least significant first, e.g. 0x01020304 with sz 2 gives {0x04, 0x03}. Java
	 * masks the shift to 5 bits, so with sz 5 index 4 repeats the low byte.
	 */
	public static byte[] intToByteArray(int value, int sz) {
		byte[] b = new byte[sz];
		for (int i = 0; i < sz; i++) {
			int offset = i * 8;
			b[i] = (byte) (value >>> offset);
		}
		return b;
	}

	public static String getEncodedData(byte[] data) {
		if (data == null)
			return null;
		// Base64.DEFAULT wraps the output with line breaks.
		return Base64.encodeToString(data, Base64.DEFAULT);
	}

	public static byte[] getDecodedData(String data) {
		if (data == null)
			return null;
		// Malformed Base64 input throws IllegalArgumentException.
		return Base64.decode(data, Base64.DEFAULT);
	}


	/**
	 * Reads exactly 19 bytes from offset and writes six big-endian 3-byte groups as decimals, each
	 * followed by ':', e.g. 01 02 03 becomes 66051. The array must hold offset+19 bytes.
	 */
	public static final String encodePacket(byte[] packet, int offset) {
		StringBuilder buff = new StringBuilder();
		int sum = 0; // current group of up to 3 bytes, big-endian
		int i = 0;
		while (i < 19) {
			sum = (sum << 8) | (packet[offset + i] & 0xff);
			i++;
			if ((i % 3) == 0) {
				buff.append(sum);
				buff.append(":");
				sum = 0;
			}
		}
		// sum was reset after byte 18, so only the 19th byte is appended here, in the range 0-255.
		buff.append(sum);
		return buff.toString();
	}

	/**
	 * Each field before the last becomes three bytes, high byte first, and the last becomes one
	 * byte, so seven fields rebuild 19 bytes. A non-numeric field throws NumberFormatException.
	 */
	public static final byte[] decodePacket(String encodedPkt) {
		String[] pktArr = encodedPkt.split(":");
		int i = 0, temp;
		ByteArrayOutputStream baos = new ByteArrayOutputStream(19);
		while (i < pktArr.length - 1) // last element is the counter
		{
			temp = Integer.parseInt(pktArr[i]);
			byte[] buff = new byte[3];
			buff[2] = (byte) temp; // first 8 bit
			buff[1] = (byte) (temp >>> 8); // next 8 bits
			buff[0] = (byte) (temp >>> 16); // next 8 bits
			baos.write(buff, 0, buff.length);
			i++;
		}
		// read the count
		byte[] buff = new byte[1];
		// After the loop i is the last index. For an empty string split yields one empty field, so
		// parseInt throws here.
		buff[0] = (byte) Integer.parseInt(pktArr[i]);
		baos.write(buff, 0, buff.length);
		return baos.toByteArray();
	}


	/**
	 * Layout from index 0: second, minute, hour, day minus 1, month 0-11, year low byte, year high
	 * byte; year 2000 puts 0xD0 and 0x07 in slots 5 and 6. millis of 0 or less uses the current
	 * time.
	 */
	public static byte[] getRTCTime(long millis) {
		byte[] buffer = new byte[7];
		Calendar cal = Calendar.getInstance();
		if (millis > 0)
			cal.setTimeInMillis(millis);
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH);
		int day = cal.get(Calendar.DATE);
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE);
		int second = cal.get(Calendar.SECOND);

		buffer[6] = (byte) (year >>> 8);
		buffer[5] = (byte) (year & 0x000000FF);
		buffer[4] = (byte) month;
		buffer[3] = (byte) (day - 1);
		buffer[2] = (byte) hour;
		buffer[1] = (byte) minute;
		buffer[0] = (byte) second;

		return buffer;
	}

	/**
	 * Inverse of getRTCTime in the default time zone; any length other than 7 returns -1, and null
	 * data throws NullPointerException. The lenient Calendar rolls out-of-range fields over, e.g.
	 * a day byte of 30 in a 30-day month lands on the next month's first.
	 */
	public static long readRTCTime(byte[] data) {
		Calendar cal = Calendar.getInstance();
		if (data.length != 7)
			return -1;
		int year = ((data[6] & 0xff) << 8) | (data[5] & 0xff);
		cal.set(Calendar.YEAR, year);
		int month = data[4] & 0xff;
		// A month byte above 11 maps to -1, which the lenient Calendar reads as December of the
		// year before.
		cal.set(Calendar.MONTH, getCalendarMonth(month));
		int date = data[3] & 0xff;
		cal.set(Calendar.DATE, date + 1);
		int hour = data[2] & 0xff;
		cal.set(Calendar.HOUR_OF_DAY, hour);
		int minute = data[1] & 0xff;
		cal.set(Calendar.MINUTE, minute);
		int sec = data[0] & 0xff;
		cal.set(Calendar.SECOND, sec);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis();
	}

	/**
	 * Writes the low encodeBytes bytes of num little-endian, e.g. 258 with 2 bytes writes 02 01;
	 * it is the counterpart of decodeInt.
	 */
	public static void encodeInt(int num, byte[] output, int offset, int encodeBytes) {
		if (encodeBytes < 1 || encodeBytes > 4)
			throw new IllegalArgumentException("Invalid encode length");
		if (output == null || output.length < offset + encodeBytes)
			throw new IllegalArgumentException("Invalid targetBuffer or targetBuffer length");

		for (int i = 0; i < encodeBytes; i++)
			output[offset + i] = (byte) ((num >> (i * 8)) & 255);
	}


	/**
	 * Returns 0-11 unchanged because the Calendar month constants run from JANUARY = 0.
	 */
	private static int getCalendarMonth(int month) {
		switch (month) {
			case 0:
				return Calendar.JANUARY;
			case 1:
				return Calendar.FEBRUARY;
			case 2:
				return Calendar.MARCH;
			case 3:
				return Calendar.APRIL;
			case 4:
				return Calendar.MAY;
			case 5:
				return Calendar.JUNE;
			case 6:
				return Calendar.JULY;
			case 7:
				return Calendar.AUGUST;
			case 8:
				return Calendar.SEPTEMBER;
			case 9:
				return Calendar.OCTOBER;
			case 10:
				return Calendar.NOVEMBER;
			case 11:
				return Calendar.DECEMBER;
			default:
				return -1;
		}
	}
}
