/*
 * Holds the feed's analytics vocabulary: plain string constants are event names, while
 * PropertyMeta constants are typed property keys whose type parameter fixes the value type sent
 * with them. BookmarkHandler, for example, sends CREATE_BOOKMARK with POST_CATEGORY set to the
 * tile's category.
 */
package in.mpower.getactive.mapp.android.feed;

import in.mpower.getactive.mapp.android.common.analytics.models.PropertyMeta;

public class FeedAnalyticEventConstant {


	//EVENT NAME
	static final public String DISPLAY_ERROR = "display_error";
	static final public String VIEW_VIDEO = "view_video";
	/**
	 * A typed property key rather than an event name; its values are Long.
	 */
	static final public PropertyMeta<Long> VIEW_VIDEO_TIME = new PropertyMeta<Long>("view_videoMS");
	static final public String SAVE_IMAGE = "save_image";
	static final public String SHARE_IMAGE = "share_image";
	static final public String MANUAL_REFRESH = "manual_refresh";
	static final public String VIEW_BOOKMARK_SCREEN = "view_bookmark_screen";

	/**
	 * Property key, not an event: create-bookmark events carry the tile's category under it.
	 */
	static final public PropertyMeta<String> POST_CATEGORY = new PropertyMeta<String>("post_category");
	static final public String SELECT_CONTENT = "select_content";
	static final public String LIKE_POST = "like_post";
	static final public String UNLIKE_POST = "unlike_post";
	static final public String COMMENT_POST = "comment_post";
	static final public String CREATE_POST = "create_post";
	static final public String SHARE_POST = "share_post";
	static final public String CREATE_BOOKMARK = "create_bookmark";

}
