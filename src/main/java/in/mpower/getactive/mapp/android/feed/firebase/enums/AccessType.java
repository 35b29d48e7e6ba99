/*
 * Fixed set of seven access kinds; constants only, no behaviour.
 */
package in.mpower.getactive.mapp.android.feed.firebase.enums;

public enum AccessType {
    PUBLIC,
    COMMUNITY,
    LABEL,
    BUDDY,
    USER,
    TILE,
    TRIBE
}
