/*
 * Membership and follow states, computed per tribe and passed to the confirmation alert before a
 * join action.
 */
package in.mpower.getactive.mapp.android.feed.ui.tribes.enums;

public enum MembersStatus {

    LEAVE,
    JOIN,
    INVITED,
    FOLLOW,
    NONE,
    JOIN_FOLLOW,
    JOIN_UNFOLLOW,
    UNFOLLOW,
    REQUESTED;

}
