/*
 * Groups tribes into a followed-or-joined list and a list of the rest, together with a last-update
 * time.
 */
package in.mpower.getactive.mapp.android.feed.ui.model;

import java.util.ArrayList;
import java.util.List;

public class TribeList {

    private List<Tribe> followingOrJoined = new ArrayList<>();
    private List<Tribe> more = new ArrayList<>();
    /**
     * Starts at -1 while both lists start empty. TribeListPersistence.toTribeList never sets this
     * field, so a list read from the cache reports -1.
     */
    private long lastUpdated = -1;

    /**
     * The setters and the three-argument constructor store the given list as is, so null can
     * replace the empty default.
     */
    public void setFollowingOrJoined(List<Tribe> followingOrJoined) {
        this.followingOrJoined = followingOrJoined;
    }

    public void setLastUpdated(long lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public void setMore(List<Tribe> more) {
        this.more = more;
    }

    public TribeList(List<Tribe> followingOrJoined, List<Tribe> more, long lastUpdated) {
        this.followingOrJoined = followingOrJoined;
        this.more = more;
        this.lastUpdated = lastUpdated;
    }

    public TribeList() {
    }

    public List<Tribe> getFollowingOrJoined() {
        return followingOrJoined;
    }

    public List<Tribe> getMore() {
        return more;
    }

    public long getLastUpdated() {
        return lastUpdated;
    }
}
