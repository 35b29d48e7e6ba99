/*
 * Constant URLs for the app's server APIs, and no requests are made here. Most user-data paths are
 * appended to URL_BASE. Others are absolute: some on the same host under other prefixes or
 * schemes, some on a separate feed host. Values that differ only in spelling but match byte for
 * byte reach the same address.
 */
package in.mpower.getactive.mapp.android.common.utils;

/**
 * List of server endpoints
 */
final public class ServerEndPoints {

    /**
     * Ends in a slash, so appending "profile/fetch" gives ".../api/m1/user/data/profile/fetch".
     */
    public static final String URL_BASE = "https://www.fitness-api.example/api/m1/user/data/";

    /*
    + ---------------------------- +
    | USER                         |
    + ---------------------------- +
     */
    public static final String URL_PROFILE_GET = URL_BASE + "profile/fetch";
    /**
     * Uses the 0.1 API prefix rather than m1, so profile fetch and update go to different trees.
     */
    public static final String URL_PROFILE_UPDATE = "https://www.fitness-api.example/api/0.1/user/data/profile/update";
    /**
     * Appended to URL_BASE like the neighbouring entries, though its name starts with UNIT_ rather
     * than URL_.
     */
    public static final String UNIT_SYSTEMS_URL = URL_BASE + "profile/data/unitsys";
    /**
     * Add and release are sibling paths under the same profile prefix.
     */
    public static final String URL_ADD_DEVICE = URL_BASE + "profile/adddev";
    public static final String URL_RELEASE_DEVICE = URL_BASE + "profile/reldev";
    /**
     * Lies outside URL_BASE under extuser. The last path segment names the provider.
     */
    public static final String URL_FETCH_GARMIN_AUTH_URL = "https://www.fitness-api.example/extuser/sauth/GARMIN";

    /*
    + ----------------------------  +
    | SOCIAL                        |
    + ----------------------------  +
     */
    public static final String URL_BUDDIES_GET = URL_BASE + "buddy/fetch";
    /**
     * Starts the buddy2 family of paths, whose invite and removal calls are listed under
     * notifications below.
     */
    public static final String URL_BUDDIES_GET_NEW = URL_BASE + "buddy2/fetchbuddies";
    /**
     * Written in full, but equal to URL_BASE + "grouptrek/fetch".
     */
    public static final String URL_GROUP_TREK_GET = "https://www.fitness-api.example/api/m1/user/data/grouptrek/fetch";

    /*
    + ---------------------------- +
    | EVENTS                       |
    + ---------------------------- +
     */
    public static final String URL_UTC_GET = URL_BASE + "time/fetch";
    public static final String URL_EVENTS_GET = URL_BASE + "events/fetch";
    /**
     * Written in full, but equal to URL_BASE + "treks/fetch".
     */
    public static final String URL_USER_TREK_GET = "https://www.fitness-api.example/api/m1/user/data/treks/fetch";
    public static final String URL_ACTIVITY_GET = URL_BASE + "act/fetch";

    /*
    + ---------------------------- +
    | GAMES                        |
    + ---------------------------- +
     */
    public static final String URL_BOUNTY_HUNTER_START = URL_BASE + "games/bh/s"; // game start
    /**
     * The bounty-hunter calls differ only in their one-letter final segment, which is explained in
     * each trailing comment.
     */
    public static final String URL_BOUNTY_HUNTER_GET_INFO = URL_BASE + "games/bh/i"; // game state
    public static final String URL_BOUNTY_HUNTER_CHALLENGE_ANSWER = URL_BASE + "games/bh/a"; // answer submit
    public static final String URL_BOUNTY_HUNTER_DEST_REACHED = URL_BASE + "games/bh/d"; // destination reached

    /*
    + ---------------------------- +
    | BADGES                       |
    + ---------------------------- +
     */
    public static final String URL_BADGES_GET = URL_BASE + "rwrds/fetch";

    /*
    + ---------------------------- +
    | NOTIFICATIONS                |
    + ---------------------------- +
     */
    public static final String URL_NOTIFICATIONS_GET = URL_BASE + "notif/fetch";
    public static final String URL_RWRD_NOTIF_GET = URL_BASE + "rwrdsnotif/fetch";
    /**
     * Its value is defined in Constants, not here.
     */
    public static final String URL_NOTIF_MARK_AS_SEEN = Constants.URL_MARK_SEEN;
    /**
     * These buddy2 endpoints share the URL_BASE prefix with buddy fetch, despite being grouped
     * under notifications.
     */
    public static final String URL_FETCH_BUDDY_INVITES = URL_BASE + "buddy2/fetchinvite";
    public static final String URL_SEARCH_BUDDIES = URL_BASE + "buddy2/fetchuserstoinvite";
    public static final String URL_INVITE_BUDDY = URL_BASE + "buddy2/invite";
    public static final String URL_RESPONSD_TO_INVITE = URL_BASE + "buddy2/respondtoinvite";
    public static final String URL_BUDDY_REJECTIONS = URL_BASE + "buddy2/fetchreject";
    public static final String URL_CANCEL_INVITE = URL_BASE + "buddy2/cancelinvite";
    public static final String URL_BUDDY_REMOVE = URL_BASE + "buddy2/removebuddy";

    /*
    + ---------------------------- +
    | NUTRITION                    |
    + ---------------------------- +
     */
    public static final String URL_NUTRITION_GET = URL_BASE + "food/fetch";
    /*
    + ---------------------------- +
    | ADDITIONAL                   |
    + ---------------------------- +
     */
    public static final String URL_UPDATE_RATING = URL_BASE + "apprating/ur";

    // leader board search
    public static final String URL_LB_SEARCH = "https://www.fitness-api.example/lb/search";

    // server time fetch
    public static final String URL_FETCH_SERVER_TIME = "http://www.fitness-api.example/util/server/time";

    //url for firebase access token
    public static final String URL_FIREBASE_ACCESS_TOKEN = "https://www.fitness-api.example/api/0.1/user/auth/genfirebasetoken";

    // FEED endpoints
    public static final String URL_FEED_LIST = "https://www.fitness-feed.example/api//feed/feed_list/";
    /**
     * The comment, delete, pin, tile-comment, reaction, update and reply constants all hold the
     * same value ending in "tile/". Only URL_CREATE_TILE omits the trailing slash.
     */
    public static final String URL_CREATE_COMMENT_REACTION = "https://www.fitness-feed.example/api//feed/tile/";
    public static final String URL_CREATE_DELETE_TILE = "https://www.fitness-feed.example/api//feed/tile/";
    public static final String URL_CREATE_PINNED_TILE = "https://www.fitness-feed.example/api//feed/tile/";
    public static final String URL_CREATE_TILE= "https://www.fitness-feed.example/api//feed/tile";
    public static final String URL_CREATE_TILE_COMMENT = "https://www.fitness-feed.example/api//feed/tile/";
    public static final String URL_CREATE_TILE_REACTION = "https://www.fitness-feed.example/api//feed/tile/";
    public static final String URL_CREATE_UPDATE_TILE = "https://www.fitness-feed.example/api//feed/tile/";
    public static final String URL_CREATE_REPLY_COMMENT = "https://www.fitness-feed.example/api//feed/tile/";
    /**
     * Also on the feed host, but outside the feed path.
     */
    public static final String URL_SURVEY = "https://www.fitness-feed.example/api/survey/";

    // Manual steps
    public static final String URL_MANUAL_STEPS_CORRECTION_CHECK = "https://www.fitness-api.example/api/m1/user/data/misc/mef/check";
    /**
     * Check and upload share the misc/mef prefix and differ only in the final segment.
     */
    public static final String URL_MANUAL_STEPS_CORRECTION_UPLOAD = "https://www.fitness-api.example/api/m1/user/data/misc/mef/data";

    /**
     * An absolute URL under the dr path, outside URL_BASE.
     */
    public static final String URL_FITBIT_AUTH_TOKEN="https://www.fitness-api.example/dr/rau";
}
