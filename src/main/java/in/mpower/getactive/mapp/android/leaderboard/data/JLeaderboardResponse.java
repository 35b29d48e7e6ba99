/*
 * Models a leaderboard response as a JSONAdapter: a home page, first and last pages, a list of
 * flanking pages and a pagination block. JPagination carries four link strings, each null unless
 * set. Its getters expose firstnext and lastpreviuos under camel-case names.
 */
package in.mpower.getactive.mapp.android.leaderboard.data;

import in.mpower.getactive.mapp.android.common.utils.json.JSONAdapter;

import java.util.List;

public class JLeaderboardResponse extends JSONAdapter {
  JLeaderboardPage home;
  JLeaderboardPage first;
  JLeaderboardPage last;
  List<JLeaderboardPage> flanks;
  JPagination pagination;

  public JLeaderboardPage getHome() {
    return home;
  }

  public JLeaderboardPage getFirst() {
    return first;
  }

  public JLeaderboardPage getLast() {
    return last;
  }

  public List<JLeaderboardPage> getFlanks() {
    return flanks;
  }

  public JPagination getPagination() {
    return pagination;
  }

  @Override
  public boolean isValid() {
    // Reports valid whichever pages are present.
    return true;
  }

  public static class JPagination {
    String next=null;
    String previous = null;
    String firstnext=null;
    String lastpreviuos=null;

    public String getNext() {
      return next;
    }

    public String getPrevious() {
      return previous;
    }

    public String getFirstNext() {
      return firstnext;
    }

    public String getLastPrevious() {
      return lastpreviuos;
    }

  }
}
