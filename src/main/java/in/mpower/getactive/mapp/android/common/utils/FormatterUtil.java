/*
 * Formats a number with the default locale's number format, capped at one fraction digit, so
 * 3.14159 becomes "3.1"; getFormatter returns a new formatter set up the same way.
 */
package in.mpower.getactive.mapp.android.common.utils;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class FormatterUtil {
    public static <T> String formatNumber(T data) {
        NumberFormat f = DecimalFormat.getInstance();
        f.setMaximumFractionDigits(1);
        return f.format(data);
    }
    public static NumberFormat getFormatter() {
        NumberFormat f = DecimalFormat.getInstance();
        f.setMaximumFractionDigits(1);
        return f;
    }


}
