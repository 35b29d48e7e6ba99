/*
 * Holds the default leaderboard kind, initially the name of LEADER_BOARD_TYPE.ACTIVITY, and the
 * filter list that getFilter searches.
 */
package in.mpower.getactive.mapp.android.common.profile;

import in.mpower.getactive.mapp.android.common.utils.Assert;

import java.util.List;

public class LeaderboardSettings {
    private String lb_default = LEADER_BOARD_TYPE.ACTIVITY.name();

    private List<LeaderboardFilter> filters = null;

    public String getLb_default() {
        return lb_default;
    }

    public List<LeaderboardFilter> getFilters() {
        return filters;
    }

    /**
     * Returns the first filter whose type equals ftype, so with duplicates the earlier one wins;
     * null when the list fails Assert.isNonEmpty or nothing matches.
     */
    public LeaderboardFilter getFilter(LeaderboardFilterType ftype) {
        if(!Assert.isNonEmpty(filters)) {
            return null;
        }
        for(LeaderboardFilter f : filters) {
            if(f.getType() == ftype) {
                return f;
            }
        }
        return null;
    }
}
