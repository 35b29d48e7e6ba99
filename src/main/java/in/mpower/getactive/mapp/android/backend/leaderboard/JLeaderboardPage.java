/*
 * One page of a leaderboard: a sequence number that orders it among pages, and its ranked entries,
 * each carrying rank, id, name, image and step and distance totals. The fields are package-private
 * and have getters only, so no method in this class sets them.
 */
package in.mpower.getactive.mapp.android.backend.leaderboard;

import in.mpower.getactive.mapp.android.backend.data.adapter.JSONAdapter;

import java.util.List;

public class JLeaderboardPage extends JSONAdapter {
	int seq;
	List<Entry> entries;

	@Override
	public boolean isValid() {
		return true;
	}
	public int getSeq() {
		return this.seq;
	}
	public List<Entry> getEntries() {
		return this.entries;
	}
	
	public static class Entry {
		int rank;
		String id;
		String name;
		String image;
		long steps;
		long distance;
		
		public int getRank() {
			return this.rank;
		}
		public String getId() {
			return this.id;
		}
		public String getName() {
			return this.name;
		}
		public String getImage() {
			return this.image;
		}
		public long getSteps() {
			return this.steps;
		}
		public long getDistance() {
			return this.distance;
		}
	}
}
