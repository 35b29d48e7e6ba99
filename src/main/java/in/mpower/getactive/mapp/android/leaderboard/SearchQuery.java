/*
 * Holds the parameters of a leaderboard search: the text query, the leaderboard type and the time
 * window. These are set through the constructor or the setters. Filters can be attached with
 * setFilters but have no getter here, so only the other three values are read back.
 */
package in.mpower.getactive.mapp.android.leaderboard;

import in.mpower.getactive.mapp.android.leaderboard.data.LBFilters;
import in.mpower.getactive.mapp.android.leaderboard.data.LEADERBOARD_TYPE;

public class SearchQuery {

  private String query=null;
  private LEADERBOARD_TYPE type;
  private FilterTypeTime when;
  private LBFilters filters;

  public void setFilters(LBFilters filters) {
    this.filters = filters;
  }

  public void setQuery(String query) {
    this.query = query;
  }

  public void setType(LEADERBOARD_TYPE type) {
    this.type = type;
  }

  public void setWhen(FilterTypeTime when) {
    this.when = when;
  }

  public SearchQuery(String query, LEADERBOARD_TYPE type, FilterTypeTime when){
    this.query=query;
    this.type=type;
    this.when=when;
  }


  public String getQuery() {
    return query;
  }

  public LEADERBOARD_TYPE getType() {
    return type;
  }

  public FilterTypeTime getWhen() {
    return when;
  }
}
