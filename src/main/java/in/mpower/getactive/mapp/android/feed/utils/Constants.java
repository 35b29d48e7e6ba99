/*
 * Shared constants for the feed module: intent extra keys, feed paging and thumbnail sizes,
 * request codes for activity results and permissions, MIME type strings for shared content,
 * byte-size units, and video cache limits.
 */
package in.mpower.getactive.mapp.android.feed.utils;

public class Constants {

    public static final String EXTRA_TILE_ID = "extra_tile_id";
    public static final String EXTRA_COMMET_ID = "extra_comment_id";
    public static final String EXTRA_REPLY_ID = "extra_reply_id";
    public static final String EXTRA_BY_USER_ID = "extra_by_user_id";
    public static final String EXTRA_IS_REACTION = "extra_is_reaction";

    /**
     * Number of feed items requested per page.
     */
    public static final int FEED_PAGE_SIZE = 5;
    public static final int THUMBNAIL_WIDTH = 512;
    public static final int THUMBNAIL_HEIGHT = 384;
    public static final int TOP_COMMENTS_ON_HOME = 2;
    public static final int TOP_REPLY_ON_COMMENT = 1;
    public static final String URL_GET_FEEDID_FOR_CODE = "https://www.feedapp.example/api/tribe/feed";

    public static final String FEED_FIREBASE_URL = "feedapp.example";
    private static final String FEED_TEST_FIREBASE_URL =
            "feedapp-test.example";
    public static final int MEDIA_TYPE_VIDEO = 2;
    /**
     * The request codes in this class are all distinct, so a result handler can tell them apart by
     * value.
     */
    public static final int CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE = 200;
    public static final int PERMISSION_REQUEST = 85;
    public static final int CAMERA_REQUEST = 17;
    public static final int GALLERY_REQUEST = 34;
    public static final int GALLERY_REQUEST_VIDEO = 51;
    public static final int UPDATE_REQUEST = 1012;
    public static final int POST_SELECTION = 1013;
   
    public static final int SHARE_REQUEST = 1014;
    public static final int CHILD_CHANGED = 1015;
    public static final int REFRESH_FRAGMENT = 1016;
    /**
     * The video and image values are MIME prefixes ending in "/", while the link value is the
     * complete type "text/plain".
     */
    public static final String VIDEO_SHARED_TYPE = "video/";
    public static final String IMAGE_SHARED_TYPE = "image/";
    public static final String LINK_SHARED_TYPE = "text/plain";
    public static final int KB = 1024;
    /**
     * 1024 * 1024 = 1,048,576 bytes, held as an int.
     */
    public static final int MB = KB * 1024;
    public static final int BYTE = 1;

    /**
     * 50 * 1,048,576 = 52,428,800 bytes; the product is computed as an int, where it fits, and
     * then widened to long.
     */
    public static final long MAX_VIDEO_CACHE_SIZE = 50 * Constants.MB;
    public static final long DEFAULT_VIDEO_CACHE_SIZE = 20 * Constants.MB;
    public static final int VIDEO_DISK_CACHE_FACTOR_TO_AVIAL_DISK = 20;

    public static final int SCHEMA_VERSION = 3;
    /**
     * This is bound to SCHEMA_VERSION, so it is 3 now and moves with any change to SCHEMA_VERSION.
     */
    public static final int MEDIA_TYPE_IMAGE_EXTERNAL_SHARE = SCHEMA_VERSION;
    public static final int MEDIA_TYPE_VIDEO_EXTERNAL_SHARE = 4;

}
