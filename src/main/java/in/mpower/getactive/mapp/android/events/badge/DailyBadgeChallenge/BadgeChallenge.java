/*
 * Wraps the list of badge challenge responses for a user, passing the list to the DataObject
 * parent and keeping it and the user ID for direct getters.
 */
package in.mpower.getactive.mapp.android.events.badge.DailyBadgeChallenge;

import in.mpower.getactive.mapp.android.common.data.DataObject;

import java.util.List;

public class BadgeChallenge extends DataObject<List<JBadgeChallengeInfoResp>> {
    private String _userID;
    private List<JBadgeChallengeInfoResp> data;

    public BadgeChallenge(List<JBadgeChallengeInfoResp> o, String userId) {
        super(o);
        _userID = userId;
        data = o;
    }


    public String get_userID() {
        return _userID;
    }

    public List<JBadgeChallengeInfoResp> getData() {
        return data;
    }
}
