/*
 * Holds a tile's comment data as two maps: one keyed to User objects and one of comment ids to
 * booleans. The comment count comes from the id map alone. Social.isValid relies on
 * isValidCommentObject to accept or reject a present comment object.
 */
package in.mpower.getactive.mapp.android.feed.ui.model;

import in.mpower.getactive.mapp.android.common.utils.Assert;

import java.io.Serializable;
import java.util.Map;

public class Comment implements Serializable {

    private Map<String, User> userMap;

    private Map<String,Boolean> commentIdMap;

    public static final String USER_MAP_KEY_NAME = "userMap";
    public static final String COMMENT_ID_MAP_KEY_NAME = "commentIdMap";

    public void setCommentIdMap(Map<String, Boolean> commentIdMap) {
        this.commentIdMap = commentIdMap;
    }


    public void setUserMap(Map<String, User> userMap) {
        this.userMap = userMap;
    }

    public Map<String, User> getUserMap() {
        return userMap;
    }

    public Map<String, Boolean> getCommentIdMap() {
        return commentIdMap;
    }

    /**
     * Returns 0 when the id map was never set; otherwise counts its keys whether their values are
     * true or false.
     */
    public int getCount(){
        if(commentIdMap == null) return 0;
        return commentIdMap.size();
    }

    @Override
    public String toString() {
        return "Comment{}" ;
    }

    /**
     * Both maps must be non-empty, so a comment object with users but no ids, or ids but no users,
     * fails.
     */
    public boolean isValidCommentObject()  {
        return (Assert.isNonEmpty(userMap) && Assert.isNonEmpty(commentIdMap));
    }
}
