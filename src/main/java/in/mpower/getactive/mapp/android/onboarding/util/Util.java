/*
 * Static helpers: an HMAC-SHA256 signature encoded as single-line Base64, a device UUID string
 * built from an id, the current clock and a random number, and the device model and Android
 * version name read from Build.
 */
package in.mpower.getactive.mapp.android.onboarding.util;

import android.os.Build;
import android.util.Base64;

import java.lang.reflect.Field;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class Util {
	
	private static final String HMAC_ALGORITHM = "HmacSHA256";
	
	public static String generateHMAC(final String key, final String data) {

		try {
			final SecretKeySpec signingKey = new SecretKeySpec(
					key.getBytes("UTF-8"), HMAC_ALGORITHM);
			final Mac mac = Mac
					.getInstance(HMAC_ALGORITHM);
			mac.init(signingKey);
			// The digest is 32 bytes, which encodes to 44 Base64 characters; NO_WRAP keeps them on
			// one line without a trailing newline.
			return Base64.encodeToString(
					mac.doFinal(data.getBytes("UTF-8")), Base64.NO_WRAP);
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, including a null key or null data, is printed and turned into a null
			// return, so callers must check for null.
			return null;
		}

	}
	
	public static String generateDeviceUUID(String deviceId) {
		// The suffix is always between 1000 and 9999: Math.random()*9000 truncates to 0..8999, and
		// then 1000 is added.
		return deviceId + "_" +System.currentTimeMillis() + "_" + ((int)(Math.random() * 9000) + 1000);
	}

	public static String getDeviceModel() {
		return Build.MODEL;
	}

	public static String getDeviceOSVersion() {
		// Returns the name of the VERSION_CODES constant whose value equals SDK_INT, so 28 gives
		// "P"; when no constant matches, the number itself is returned as text.
		for (Field field : Build.VERSION_CODES.class.getFields()) {
			try {
				if (field.getInt(null) == Build.VERSION.SDK_INT) {
					return field.getName();
				}
			} catch (Exception e) {
				// not an int constant; skip it
			}
		}
		return String.valueOf(Build.VERSION.SDK_INT);
	}

}
