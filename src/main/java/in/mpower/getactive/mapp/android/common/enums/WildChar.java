/*
 * Enumerates special characters, each constant named after its symbol.
 */
package in.mpower.getactive.mapp.android.common.enums;

public enum WildChar {
    DOT,    // "."
    HASH,   // "#"
    DOLLAR, // "$"
    AT_THE_RATE, // "@"
}
