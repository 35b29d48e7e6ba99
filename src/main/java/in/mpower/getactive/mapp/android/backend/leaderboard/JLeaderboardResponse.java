/*
 * Server answer to a leaderboard fetch: the first, home and last pages, a list of neighbouring
 * flank pages, and a block of pagination cursors. LeaderboardTracker caches the pages by sequence
 * number and keeps the cursors to request further batches; any part may be null.
 */
package in.mpower.getactive.mapp.android.backend.leaderboard;

import in.mpower.getactive.mapp.android.backend.data.adapter.JSONAdapter;

import java.util.List;

public class JLeaderboardResponse extends JSONAdapter {
	
	JLeaderboardPage first;
	JLeaderboardPage home;
	JLeaderboardPage last;
	List<JLeaderboardPage> flanks;
	JPagination pagination;
	
	public JLeaderboardPage getHome() {
		return home;
	}
	public JLeaderboardPage getFirst() {
		return this.first;
	}
	public JLeaderboardPage getLast() {
		return last;
	}
	public List<JLeaderboardPage> getFlanks() {
		return this.flanks;
	}
	public JPagination getPagination() {
		return this.pagination;
	}
	
	@Override
	public boolean isValid() {
		return true;
	}
	
	/**
	 * Cursor strings passed back as paginationid: next and previous continue from the batch just
	 * returned, while the tracker uses firstnext to move forward from the first page and
	 * lastpreviuos to move backward from the last page.
	 */
	public static class JPagination {
		String next = null;
		String previous = null;
		String firstnext = null;
		String lastpreviuos = null;
		public String getNext() {
			return this.next;
		}
		public String getPrevious() {
			return this.previous;
		}
		public String getFirstNext() {
			return this.firstnext;
		}
		public String getLastPrevious() {
			return this.lastpreviuos;
		}
		
	}
}
