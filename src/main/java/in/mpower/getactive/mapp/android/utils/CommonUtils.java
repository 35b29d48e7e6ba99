/*
 * Static helpers that turn numeric strings into grouped display text in the device's default
 * locale and convert a height in centimetres to a feet-and-inches string.
 */
package in.mpower.getactive.mapp.android.utils;

import java.text.NumberFormat;

public class CommonUtils {
	
	/**
	 * Parses with Double.parseDouble, so a null or non-numeric string throws. NumberFormat's
	 * default half-even rounding drops the fraction; for example, 1234.6 becomes 1,235 in an
	 * English locale.
	 */
	public static String formatNumberWithoutDecimal(String value) {
		double number = Double.parseDouble(value);
	    NumberFormat formatter = NumberFormat.getInstance();
	    formatter.setGroupingUsed(true);
	    formatter.setMaximumFractionDigits(0);
	    formatter.setMinimumIntegerDigits(1);

	    return formatter.format(number);
	}
	
	/**
	 * Keeps up to two fraction digits and drops trailing zeros: 1234.567 becomes 1,234.57 and 5.00
	 * becomes 5.
	 */
	public static String formatNumberWithDecimal(String value) {
		double number = Double.parseDouble(value);
	    NumberFormat formatter = NumberFormat.getInstance();
	    formatter.setGroupingUsed(true);
	    formatter.setMaximumFractionDigits(2);
	    formatter.setMinimumFractionDigits(0);
	    formatter.setMinimumIntegerDigits(1);

	    return formatter.format(number);
	}
	
	public static String getHeightInFeet(float heightInCM) {
		// Uses 0.3937 inches per centimetre, and both parts are truncated: 180 cm is 70.87 inches,
		// which is 5 feet and 10 inches, giving 5'10".
		float heightInInchesUnrounded = heightInCM*0.3937F;
	    int heightInFeet = (int) (heightInInchesUnrounded / 12);
	    int heightInInches = (int) (heightInInchesUnrounded -(heightInFeet * 12));
	    return heightInFeet+"'"+heightInInches+'"';
	}
}
