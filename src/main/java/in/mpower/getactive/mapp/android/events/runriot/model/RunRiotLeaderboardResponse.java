/*
 * Server response holding a total count and a map of leaderboard items keyed by integer, with a
 * toString for logging.
 */
package in.mpower.getactive.mapp.android.events.runriot.model;

import java.util.Map;

public class RunRiotLeaderboardResponse extends ServerApiResponse {

    private int total;
    private Map<Integer, LeaderboardItem> rankData;

    public void setRankData(Map<Integer, LeaderboardItem> rankData) {
        this.rankData = rankData;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getTotal() {
        return total;
    }

    public Map<Integer, LeaderboardItem> getRankData() {
        return rankData;
    }

    @Override
    public String toString() {
        // The printed label is ResponseObj rather than the class name.
        return "ResponseObj{" +
                "total=" + total +
                ", rankData=" + rankData +
                '}';
    }
}
