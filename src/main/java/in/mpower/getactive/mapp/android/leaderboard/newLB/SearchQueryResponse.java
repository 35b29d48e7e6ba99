/*
 * Carries a user search result: the query text and the matching users as leaderboard entries. As a
 * JSONAdapter it plugs into the JSON handling, and isValid reports the response's validity to it.
 */
package in.mpower.getactive.mapp.android.leaderboard.newLB;

import in.mpower.getactive.mapp.android.common.utils.json.JSONAdapter;
import in.mpower.getactive.mapp.android.leaderboard.newLB.model.LeaderboardEntry;

import java.util.List;

//{"response":{"query":"...",
// "users":[{"userId":"...","name":"...","distance":0,"steps":0,"imageUrl":""}, ...]},
// "status":{"code":200,"success":true,"msg":""}}

public class SearchQueryResponse extends JSONAdapter {
    private String query;
    private List<LeaderboardEntry> users;

    public void setQuery(String query) {
        this.query = query;
    }

    public void setUsers(List<LeaderboardEntry> users) {
        this.users = users;
    }

    public String getQuery() {
        return query;
    }

    public List<LeaderboardEntry> getUsers() {
        return users;
    }

    @Override
    public boolean isValid() {
        return false;
    }
}
