/*
 * Models a group trek parsed from JSON: its route, dates, status, group, metadata, the caller's
 * own trek data and a set of ranked trekkers. Every lookup method walks the trekker set in its
 * iteration order, so each answer depends on the rank ordering that the comparator-built TreeSet
 * gives. getMyLeader and getMyTrailer return the neighbours just before and just after a user in
 * that order. A trekker's identity is its trek ID, both in equals/hashCode and in the comparator's
 * tie break.
 */
package in.mpower.getactive.mapp.android.backend.data.adapter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class JGroupTrekData extends JSONAdapter {

	private String type = null;
	private long trekRouteID = -1, startDate = -1, endDate = -1;
	private String status = null;
	private String name = null;
	private JUserGroup group;
	private JMetadata metadata = null;
	private JTrekData trekData = null;
	/**
	 * The TreeSet orders trekkers by rank, then by trek ID, so trekkers tied on rank are all kept.
	 * Iteration therefore runs from the lowest rank upward.
	 */
	private Set<JGroupTrekker> trekkers = new TreeSet<JGroupTrekker>(
			new Comparator<JGroupTrekker>() {
				@Override
				public int compare(JGroupTrekker o1, JGroupTrekker o2) {
					// Equal ranks fall through to the trek ID, so two trekkers tied at rank 2 with
					// trek IDs 7 and 9 are both kept, with 7 first.
					int diff = o1.rank - o2.rank;
					return diff != 0 ? diff : Long.compare(o1.getTrekID(), o2.getTrekID());
				}
			});
	private String id = null;

	public String getType() {
		return type;
	}

	public long getTrekRouteID() {
		return trekRouteID;
	}

	public long getStartDate() {
		return startDate;
	}

	public long getEndDate() {
		return endDate;
	}

	public String getStatus() {
		return status;
	}

	public String getName() {
		return name;
	}

	public JUserGroup getGroup() {
		return group;
	}

	public JMetadata getMetadata() {
		return metadata;
	}

	public JTrekData getTrekData() {
		return trekData;
	}

	public Set<JGroupTrekker> getTrekkers() {
		return trekkers;
	}

	/**
	 * Returns the first trekker with this rank in iteration order, which on a tie is the one with
	 * the lowest trek ID. Returns null when no trekker has that rank.
	 */
	public JGroupTrekker getTrekker(int rank) {
		for (JGroupTrekker gt : trekkers) {
			if (gt.getRank() == rank) {
				return gt;
			}
		}
		return null;
	}

	/**
	 * userid must not be null, since equals is called on it, and each trekker's user list must be
	 * non-empty for getUserID to work.
	 */
	public JGroupTrekker getTrekker(String userid) {
		for (JGroupTrekker gt : trekkers) {
			if (userid.equals(gt.getUserID())) {
				return gt;
			}
		}
		return null;
	}

	/**
	 * Returns the trekker right after the user in iteration order, which is the next rank number.
	 * With ranks 1, 2 and 3 and the user at 2, this gives the rank-3 trekker. Returns null if the
	 * user is last or is not in the set.
	 */
	public JGroupTrekker getMyTrailer(String userid) {
		JGroupTrekker gt, next = null;
		boolean found = false;
		Iterator<JGroupTrekker> iterator = trekkers.iterator();
		while (iterator.hasNext()) {
			gt = iterator.next();
			if (found) {
				next = gt;
				break;
			}
			if (userid.equals(gt.getUserID())) {
				found = true;
			}
		}
		return next;
	}
	
	/**
	 * Returns the trekker right before the user. With ranks 1, 2 and 3 and the user at 2, this
	 * gives the rank-1 trekker; it gives null when the user comes first. If the user is not found,
	 * the loop never breaks, so the last trekker is returned.
	 */
	public JGroupTrekker getMyLeader(String userid) {
		JGroupTrekker gt, prev = null;
		Iterator<JGroupTrekker> iterator = trekkers.iterator();
		while (iterator.hasNext()) {
			gt = iterator.next();
			if (userid.equals(gt.getUserID())) {
				break;
			} else {
				prev = gt;
			}
		}
		return prev;
	}

	public boolean isValid() {
		return true;
	}

	public static class JMetadata {

		private JUserBadge badge = null;
		private List<String> stringData = new ArrayList<String>();

		public JUserBadge getBadge() {
			return badge;
		}

		public List<String> getStringData() {
			return stringData;
		}
	}

	public static class JUserGroup {

		public static class GroupMember {

			private String id = null;
			private String name = null;
			private String image = null;
			private int steps = 0;
			private int distance = 0;

			public String getId() {
				return id;
			}

			public String getName() {
				return name;
			}

			public String getImage() {
				return image;
			}

			public int getSteps() {
				return steps;
			}

			public int getDistance() {
				return distance;
			}

		};

		private String id;
		private String name;
		/**
		 * GroupMember defines no equals or hashCode, so the HashSet compares members by identity
		 * and keeps two entries with the same id. Iteration order is not defined.
		 */
		private Set<GroupMember> users = new HashSet<GroupMember>();

		public Set<GroupMember> getUsers() {
			return users;
		}

		public String getName() {
			return name;
		}

		public String getId() {
			return id;
		}

	}

	/**
	 * A trekker is a JTrekData plus a rank and a user list. getUserID takes the first entry of
	 * that list, so it throws IndexOutOfBoundsException when the list is empty.
	 */
	public static class JGroupTrekker extends JTrekData {

		private int rank = 0;
		private List<String> user = new ArrayList<String>();

		public int getRank() {
			return rank;
		}

		public String getUserID() {
			return user.get(0);
		}

		public List<String> getUsers() {
			return user;
		}

		@Override
		public int hashCode() {
			// Folds the long trek ID into the int range; for example, trek ID 2147483650 gives 3.
			// Equal IDs always give equal hashes, which matches equals.
			return (int) (getTrekID() % Integer.MAX_VALUE);
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			// Requires an exact class match, so a JGroupTrekker never equals a plain JTrekData
			// with the same trek ID.
			if (getClass() != obj.getClass())
				return false;
			JGroupTrekker other = (JGroupTrekker) obj;
			if (getTrekID() != other.getTrekID())
				return false;
			return true;
		}

	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
