/*
 * App areas that an analytics event can belong to; toString gives the constant name, for example
 * FEED.
 */
package in.mpower.getactive.mapp.android.common.analytics.models;

public enum AppFeature {

    APP, // src launch or app level settings
    FEED,
    ACTIVITY,
    EVENTS,
    LEADERBOARD,
    SETTINGS,
    CHAT,
    NOTIFICATION,
    NONE,
    BOOKMARK,
    GROUPATHON;;

    @Override
    public String toString() {
        return super.toString();
    }
}
