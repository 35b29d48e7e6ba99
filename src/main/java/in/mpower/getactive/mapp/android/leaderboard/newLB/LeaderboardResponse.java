/*
 * Holds a parsed leaderboard page: a total, the home rank, and the entries in a map keyed by rank,
 * which callers can look up directly.
 */
package in.mpower.getactive.mapp.android.leaderboard.newLB;

import in.mpower.getactive.mapp.android.leaderboard.newLB.model.LeaderboardEntry;

import java.util.HashMap;
import java.util.Map;

public class LeaderboardResponse {
    private int total;
    private int homeRank;
    /**
     * Starts as an empty map, so getRankData returns a map until setRankData(null) is called.
     * setRankData keeps the caller's map itself, not a copy.
     */
    private Map<Integer, LeaderboardEntry> rankData = new HashMap<>();

    public void setHomeRank(int homeRank) {
        this.homeRank = homeRank;
    }

    public void setRankData(Map<Integer, LeaderboardEntry> rankData) {
        this.rankData = rankData;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getTotal() {
        return total;
    }

    public int getHomeRank() {
        return homeRank;
    }

    public Map<Integer, LeaderboardEntry> getRankData() {
        return rankData;
    }

    @Override
    public String toString() {
        return "ResponseObj{" +
                "total=" + total +
                ", homeRank=" + homeRank +
                ", rankData=" + rankData +
                '}';
    }
}
