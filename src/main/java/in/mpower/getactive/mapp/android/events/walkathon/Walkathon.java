/*
 * Wraps the server's walkathon response, kept as the inherited _data. It also holds the current
 * user's id and that user's own walk entry, which is taken from the response when the object is
 * built. The getters read straight through to _data for top walkers, dates and the whole response.
 */
package in.mpower.getactive.mapp.android.events.walkathon;

import in.mpower.getactive.mapp.android.events.walkathon.model.WalkathonTrek;
import in.mpower.getactive.mapp.android.events.walkathon.model.WalkathonUserAPIResponse;

import java.util.Set;

public class Walkathon extends WalkathonTrek {

    private String _userID;
    private WalkathonUserAPIResponse.MyWalkInfo _userTrek;

    public Walkathon(WalkathonUserAPIResponse walkathonUserTrek, String userID) {
        super(walkathonUserTrek);
        _userID = userID;
        _userTrek = walkathonUserTrek.getWalk();
    }

    public WalkathonUserAPIResponse.MyWalkInfo getUserTrek() {
        return _userTrek;
    }

    /**
     * No sorting happens here, so the order is whatever the response's set keeps.
     */
    public Set<WalkathonUserAPIResponse.WalkInfo> getAllTreksSortedByRank() {
        return _data.getTopWalkers();
    }

    public WalkathonUserAPIResponse getTrekData() {
        return _data;
    }

    public Long getStartDate() {
        return _data.getDate().getStartDate();
    }

    public Long getEndDate() {
        return _data.getDate().getEndDate();
    }
}
