/*
 * Ten kinds of tile content; constants only, with no behaviour.
 */
package in.mpower.getactive.mapp.android.feed.firebase.enums;

public enum TileType {

    TEXT,
    IMAGE,
    VIDEO,
    LINK,
    SURVEY,
    POLL,
    INVITE,
    QNA,
    EVENTS,
    CHALLENGES

}
