/*
 * Holds reactions to a tile as a map from string keys to UserReacted, starting empty, and counts
 * reactions as the map's size.
 */
package in.mpower.getactive.mapp.android.feed.ui.model;

import in.mpower.getactive.mapp.android.common.utils.Assert;

import java.io.Serializable;
import java.util.HashMap;

public class Reaction implements Serializable {

    private HashMap<String,UserReacted> userReactionMap = new HashMap<>();

    public static final String USER_REACTION_MAP_KEY_NAME = "userReactionMap";

    public void setUserReactionMap(HashMap<String,UserReacted> userReactionMap) {
        this.userReactionMap = userReactionMap;
    }

    public HashMap<String,UserReacted> getUserReactionMap() {
        return userReactionMap;
    }

    /**
     * Returns 0 both for an empty map and for a null one, which setUserReactionMap can introduce.
     */
    public int getTotalCount() {
        if(userReactionMap != null && !userReactionMap.isEmpty()){
            return userReactionMap.size();
        }
        return 0;
    }


    @Override
    public String toString() {
        return "Reaction{" +
                ", userReactionMap=" + userReactionMap +
                '}';
    }

    /**
     * An empty or null map fails, so Social.isValid rejects a tile whose reactions object exists
     * but holds no entries.
     */
    public boolean isValidReactionObject() {
        if(Assert.isNonEmpty(userReactionMap)) return true;
        return false;
    }
}
