package in.mpower.getactive.mapp.android.feed.ui.offline;

public class FireBaseConstants {

    public static final String FEED_FB_ROOT_PATH = "feed" ;
    /**
     * Example: ("a_b", "t1") gives "feed/a_b/tiles/t1"; the first argument is already encoded.
     */
    public static final String FEED_TILE_FB_PATH_FORMAT = FEED_FB_ROOT_PATH + "/%s/tiles/%s"; // %s = userEmail , second %s = tileId to find from

    public static final String FEED_TILE_RELSCORE_PATH_FORMAT = FEED_FB_ROOT_PATH + "/%s/order/%s"; // %s = userEmail , second %s = tileId to find from

    public static final String TILE_FB_ROOT_PATH = "tile";
    public static final String TILE_FB_USER_PATH = TILE_FB_ROOT_PATH + "/%s"; // %s = tileId to find from
}
