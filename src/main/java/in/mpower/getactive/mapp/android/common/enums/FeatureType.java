/*
 * Enumerates the app's feature kinds as named constants.
 */
package in.mpower.getactive.mapp.android.common.enums;

public enum FeatureType {
    RUN_RIOT,
    CHAT,
    GROUPATHON,
    LEADERBOARD,
    FEED,
    NOTIFICATION
}
