/*
 * Describes one trek: ids, covered and remaining steps and distance, a status code, and start and
 * end dates, plus a fetch request and a list wrapper. Status is stored as a string and mapped to
 * the STATUS enum through getByCode on each read, so an unknown or absent code reads as null. The
 * covered-distance accessors reach into steps, which the JSON must have filled first.
 */
package in.mpower.getactive.mapp.android.backend.data.adapter;

import java.util.ArrayList;
import java.util.List;

public class JTrekData extends JSONAdapter {
	
	public static class JStepsDistance {
		
		/**
		 * Both values stay -1 when the JSON omits them and the object was built by the no-arg
		 * constructor, which Gson uses.
		 */
		public int steps = -1, distance = -1;
		
		public JStepsDistance() {
			
		}
		
		public JStepsDistance(int steps, int distance) {
			this.steps = steps; this.distance = distance;
		}
		
	}
	
	public static class JTrekSteps {
		
		/**
		 * Both halves stay null unless the JSON or the four-argument constructor sets them.
		 */
		public JStepsDistance covered = null;
		public JStepsDistance left = null;
		
		public JTrekSteps(int covSteps, int covDist,
				int leftSteps, int leftDist) {
			
			covered = new JStepsDistance(covSteps, covDist); left = new JStepsDistance(leftSteps, leftDist);
		}
	}
	
	public static class FetchReq extends JSONAdapter {
		public long trekid = -1;
		public String type = null;
		
		/**
		 * An absent type is accepted; otherwise it must match a code exactly, so "active" passes
		 * and "Active" fails.
		 */
		public boolean isValid() {
			return (type == null || JTrekData.STATUS.getByCode(type) != null);
		}
		
		public long getTrekid() {
			return trekid;
		}
		
		public STATUS getStatus() {
			return (type == null) ? null : JTrekData.STATUS.getByCode(type);
		}
		
	}
	
	public static enum STATUS {
		/**
		 * get and getByCode below match the ids and codes by hand, so a new constant needs a
		 * branch in each. Codes are case-sensitive and not uniform in case: NONE is "None" and
		 * FORFIETED is all upper case.
		 */
		NONE(0, "None"), ACTIVE(1, "active"), COMPLETED(2, "completed"), ABANDONED(3, "abandoned"), ABANDON_REQUEST(4, "abandonrequest") , FORFIETED(5, "FORFIETED"), SCHEDULED(6, "scheduled");
		
		private int id;
		private String code;
		
		private STATUS(int id, String code) {
			this.id = id;
			this.code = code;
		}
		
		public int getID() {
			return id;
		}
		
		public String getCode() {
			return code;
		}
		
		/**
		 * Any number outside 0 to 6 gives null; for example, get(7) returns null.
		 */
		public static STATUS get(int status) {
			STATUS st = null;
			switch(status) {
			case 0: st = NONE; break;
			
			case 1: st = ACTIVE; break;
			
			case 2: st = COMPLETED; break;
			
			case 3: st = ABANDONED; break;
			
			case 4: st = ABANDON_REQUEST; break;
			
			case 5: st = FORFIETED; break;
			
			case 6: st = SCHEDULED; break;
			}
			return st;
		}
		
		/**
		 * Null input and unknown codes both return null. The codes are distinct, so at most one
		 * branch matches.
		 */
		public static STATUS getByCode(String status) {
			STATUS st = null;
			if (status != null) {
				if (NONE.getCode().equals(status)) {
					st = NONE;
				} else if (ACTIVE.getCode().equals(status)) {
					st = ACTIVE;
				} else if (COMPLETED.getCode().equals(status)) {
					st = COMPLETED;
				} else if (ABANDONED.getCode().equals(status)) {
					st = ABANDONED;
				} else if (ABANDON_REQUEST.getCode().equals(status)) {
					st = ABANDON_REQUEST;
				} else if (FORFIETED.getCode().equals(status)) {
					st = FORFIETED;
				} else if (SCHEDULED.getCode().equals(status)) {
					st = SCHEDULED;
				}
			}
			return st;
		}
	}
	
	public static class TrekDataList extends JSONAdapter {

		private List<JTrekData> treks = new ArrayList<JTrekData>();

		public boolean isValid() {
			return true;
		}

		/**
		 * Appends without checks, so null entries and duplicates are kept.
		 */
		public void add(JTrekData jTrekData) {
			treks.add(jTrekData);
		}
	}

	private long trekID = -1, trekRouteID = -1;
	private JTrekSteps steps = null;
	private String status = null;
	private long startDate = -1, endDate = -1;
	
	public long getTrekID() {
		return trekID;
	}
	
	public void setTrekID(long trekID) {
		this.trekID = trekID;
	}
	
	public long getTrekRouteID() {
		return trekRouteID;
	}
	
	public void setTrekRouteID(long trekRouteID) {
		this.trekRouteID = trekRouteID;
	}

	/**
	 * Throws NullPointerException when steps or steps.covered is null, as happens after parsing
	 * JSON with no steps object.
	 */
	public int getDistanceCovered() {
		return steps.covered.distance;
	}
	
	/**
	 * Writes into the covered object in place, so, like the getter, it needs steps to have been
	 * filled.
	 */
	public void setDistanceCovered(int distanceCovered) {
		steps.covered.distance = distanceCovered;
	}
	
	public int getStepsTaken() {
		return steps.covered.steps;
	}
	
	public boolean isValid() {
		return true;
	}
	
	public STATUS getStatus() {
		return STATUS.getByCode(status);
	}
	
	public long getStartDate() {
		return startDate;
	}
	
	public void setStartDate(long startDate) {
		this.startDate = startDate;
	}
	
	public long getEndDate() {
		return endDate;
	}
	
	public void setEndDate(long endDate) {
		this.endDate = endDate;
	}

}
