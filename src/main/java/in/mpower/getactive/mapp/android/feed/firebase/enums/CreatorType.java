/*
 * Three kinds of creator: admin, user or system; constants only.
 */
package in.mpower.getactive.mapp.android.feed.firebase.enums;

public enum CreatorType {
    ADMIN,
    USER,
    SYSTEM
}
