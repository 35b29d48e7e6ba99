/*
 * Defines three fixed visibility values, SHOW, HIDE and GREY_OUT, with no behaviour of their own.
 */
package in.mpower.getactive.mapp.android.feed.ui;

public enum TILE_VISIBILITY_STATUS {
    SHOW,
    HIDE,
    GREY_OUT
}
