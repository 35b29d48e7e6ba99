/*
 * String keys and paths for the stored feed data; constants only, with no state. Slash-joined
 * values such as header/updatedAt name a field under the header node, that is HEADER_PATH joined
 * with UPDATED_AT_FIELD.
 */
package in.mpower.getactive.mapp.android.feed.firebase.constants;

public class FirebaseConstants {

    public static final String UPDATED_AT_FIELD_PATH = "header/updatedAt";

    public static final String DELETE_PROP_PATH = "header/deleted";

    public static final String CREATED_AT_FIELD_PATH = "header/createdAt";

    public static final String HEADER_PATH = "header";

    public static final String FEED_PATH = "feed";

    public static final String TILE_PATH = "tile";

    public static final String ORDER_PATH = "order";

    public static final String TILES_PATH = "tiles";

    public static final String PUBLIC_FEED_ID = "";

    public static final String RELSCORE_PATH = "relscore";

    public static final String USER_FEED_MAPPING = "user-feed-mapping";

    public static final String UPDATED_AT_FIELD ="updatedAt";

}
