/*
 * Pairs a search query string with the leaderboard entries returned for it, as a JSONAdapter model
 * with a no-argument constructor and setters.
 */
package in.mpower.getactive.mapp.android.leaderboard;

import in.mpower.getactive.mapp.android.common.utils.json.JSONAdapter;
import in.mpower.getactive.mapp.android.leaderboard.data.JLeaderboardPage;

import java.util.List;

public class SearchQueryResult extends JSONAdapter {

  private String query;
  private List<JLeaderboardPage.Entry> users;

  public String getQuery() {
    return query;
  }

  public void setQuery(String query) {
    this.query = query;
  }

  public List<JLeaderboardPage.Entry> getUsers() {
    return users;
  }

  public void setUsers(List<JLeaderboardPage.Entry> users) {
    this.users = users;
  }

  public SearchQueryResult(){
    super();
  }


  /**
   * Returns false whatever the fields hold.
   */
  @Override
  public boolean isValid() {
    return false;
  }
}
