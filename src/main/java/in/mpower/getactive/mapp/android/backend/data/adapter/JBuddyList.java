/*
 * Holds a buddy list as Gson fills it from JSON: the list's ids and counts, one MemberData per
 * member, and the results of buddy treks with their podium positions. Each field keeps its initial
 * value (-1, 0, an empty list or null) when the JSON omits its key, and nothing here changes the
 * fields after parsing.
 */
package in.mpower.getactive.mapp.android.backend.data.adapter;

import java.util.ArrayList;
import java.util.List;

public class JBuddyList extends JSONAdapter {

	private long buddylistid = -1;
	private long trekRouteID = -1;
	private int count = 0, maxcount = 0;
	private List<MemberData> members = new ArrayList<MemberData>();
	private List<BuddyTrekResultAdapter> trekresults = new ArrayList<BuddyTrekResultAdapter>();

	public long getBuddylistid() {
		return buddylistid;
	}

	public long getTrekRouteID() {
		return trekRouteID;
	}

	public int getCount() {
		return count;
	}

	/**
	 * The cast holds because the field starts as an ArrayList, and Gson also builds an ArrayList
	 * for a List field.
	 */
	public ArrayList<MemberData> getMembers() {
		return (ArrayList<MemberData>) members;
	}

	public boolean isValid() {
		return true;
	}

	public static class MemberData {

		/**
		 * User details come as a list of strings, not a single id, following the JSON shape.
		 */
		private List<String> user = new ArrayList<String>();
		private JStepsData steps = null;
		private JTrekData personaltrek = null, buddytrek = null;
		private List<JUserBadge> badges = new ArrayList<JUserBadge>();

		public List<String> getUser() {
			return user;
		}

		public JStepsData getSteps() {
			return steps;
		}

		public JTrekData getPersonaltrek() {
			return personaltrek;
		}

		public JTrekData getBuddytrek() {
			return buddytrek;
		}

		public List<JUserBadge> getBadges() {
			return badges;
		}
	}

	public static class BuddyTrekResultAdapter {

		private long trekrouteid = -1;
		private String trekname = null;
		private long startdate = -1, enddate = -1;
		/**
		 * Nested string lists are kept exactly as the JSON arrays give them, in the same order.
		 */
		private List<List<String>> podiumpos = new ArrayList<List<String>>();

		public long getTrekrouteid() {
			return trekrouteid;
		}

		public String getTrekname() {
			return trekname;
		}

		public long getStartdate() {
			return startdate;
		}

		public long getEnddate() {
			return enddate;
		}

		public List<List<String>> getPodiumpos() {
			return podiumpos;
		}
	}

	public int getMaxcount() {
		return maxcount;
	}

}
