/*
 * Follow-up event kinds, and NONE is the fallback for unknown stored names.
 */
package in.mpower.getactive.mapp.android.common.followUpEvent;

public enum FollowupEventType {
    NONE,
    CHECKIN,
    SURVEY
}
