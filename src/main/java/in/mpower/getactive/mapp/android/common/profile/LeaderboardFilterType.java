/*
 * Kinds of leaderboard filter, matched against LeaderboardFilter.getType by
 * LeaderboardSettings.getFilter.
 */
package in.mpower.getactive.mapp.android.common.profile;

public enum LeaderboardFilterType {
    AGE_RANGE,
    GENDER,
    LABEL,
    LABEL_CATEGORY,
    LABEL_LIST
}
