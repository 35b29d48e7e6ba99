/*
 * Leaderboard ranking kinds: ACTIVITY, the organization default, or POINTS.
 */
package in.mpower.getactive.mapp.android.common.profile;

public enum LEADER_BOARD_TYPE {
    ACTIVITY,
    POINTS,
}
