/*
 * Static null-tolerant checks: strings must be non-blank after trimming, and collections and maps
 * non-empty.
 */
package in.mpower.getactive.mapp.android.common.utils;

import java.util.Collection;
import java.util.Map;

public final class Assert {
    private static boolean isValid(String value) {
        return !(value == null || value.trim().isEmpty());
    }

    /**
     * True only if every argument is non-null and not whitespace-only; a null array gives false,
     * while a call with no arguments gives true.
     */
    public static boolean isValid(String... values) {
        if (values != null) {
            for (String value : values) {
                if (!isValid(value)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    public static boolean isNonEmpty(Collection collection) {
        return !(collection == null || collection.isEmpty());
    }

    public static boolean isNonEmpty(Map map) {
        return !(map == null || map.isEmpty());
    }

    public static int putToRange(int value, int lower, int max) {
        if (value > max) {
            return value;
        }
        if (lower < max) {
            return lower;
        }
        return max;
    }
}
