/*
 * Holds one trek's progress as a JSON-mapped object: trek and route IDs, start and end times, a
 * raw status code and a step and distance tally split into covered and left. STATUS converts
 * between numeric IDs, string codes and constants, and getStatus runs the stored code through it
 * on each call. The nested classes carry a list of treks and a fetch request whose type must be a
 * known status code.
 */
package in.mpower.getactive.mapp.android.events.data;

import in.mpower.getactive.mapp.android.common.utils.json.JSONAdapter;

import java.util.ArrayList;
import java.util.List;

public class JTrekData extends JSONAdapter {

    public enum STATUS {
        NONE(0, "None"),
        ACTIVE(1, "active"),
        COMPLETED(2, "completed"),
        ABANDONED(3, "abandoned"),
        ABANDON_REQUEST(4, "abandonrequest"),
        FORFIETED(5, "FORFIETED"),
        SCHEDULED(6, "scheduled");

        private int id = -1;
        private String code = null;


        STATUS(int id, String code) {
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
         * Maps an ID back to its constant. Any ID outside 0 to 6, such as 7 or -1, gives null
         * rather than an exception.
         */
        public static STATUS get(int statusID) {
            switch(statusID) {
                case 0: return NONE;
                case 1: return ACTIVE;
                case 2: return COMPLETED;
                case 3: return ABANDONED;
                case 4: return ABANDON_REQUEST;
                case 5: return  FORFIETED;
                case 6 : return SCHEDULED;
                default: return null;
            }
        }

        /**
         * Matching is exact and case-sensitive, so "None" gives NONE while "none" gives null, and
         * "FORFIETED" matches only in upper case. A null or unknown code also gives null.
         */
        public static STATUS getByCode(String code) {
            if(code == null)    return null;
            if(NONE.getCode().equals(code)) return NONE;
            if(ACTIVE.getCode().equals(code)) return ACTIVE;
            if(COMPLETED.getCode().equals(code)) return COMPLETED;
            if(ABANDONED.getCode().equals(code)) return ABANDONED;
            if(ABANDON_REQUEST.getCode().equals(code)) return ABANDON_REQUEST;
            if(FORFIETED.getCode().equals(code)) return FORFIETED;
            if(SCHEDULED.getCode().equals(code)) return SCHEDULED;

            return null;
        }
    }

    private long trekID = -1;
    private long trekRouteID = -1;
    private JTrekSteps steps = null;
    /**
     * Kept as the raw code string. An unrecognised code is stored as it is and only shows up later
     * as null from getStatus.
     */
    private String status = null;
    private long startDate = -1;
    private long endDate = -1;

    public long getTrekID() {
        return trekID;
    }

    public void setTrekID( long trekID) {
        this.trekID = trekID;
    }

    public long getTrekRouteID() {
        return trekRouteID;
    }

    public void setTrekRouteID(long trekRouteID) {
        this.trekRouteID = trekRouteID;
    }

    /**
     * With no steps object, both counters report 0 instead of the -1 that JStepsDistance starts
     * with.
     */
    public int getDistanceCovered() {
        return steps == null ? 0 : steps.covered.distance;
    }

    public int getStepsTaken() {
        return steps == null ? 0 : steps.covered.steps;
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

    public static class JStepsDistance {
        public int steps = -1;
        public int distance = -1;

        public JStepsDistance() {}
        public JStepsDistance(int steps, int distance) {
            this.steps = steps;
            this.distance = distance;
        }
    }

    public static class JTrekSteps {
        public JStepsDistance covered = null;
        public JStepsDistance left = null;

        public JTrekSteps(int coveredSteps, int coveredDistance, int leftSteps, int leftDistance) {
            covered = new JStepsDistance(coveredSteps, coveredDistance);
            left = new JStepsDistance(leftSteps, leftDistance);
        }
    }

    /**
     * Wraps a list of treks for JSON. add appends without checking for duplicates, even though
     * treks with the same trekID compare equal.
     */
    public static class TrekDataList extends JSONAdapter {
        private List<JTrekData> treks = new ArrayList<>();

        public void add(JTrekData data) {
            treks.add(data);
        }

        public boolean isValid() {
            return true;
        }
    }

    public static class FetchReq extends JSONAdapter {
        public long trekid = -1;
        public String type = null;

        /**
         * A missing type passes. A present type must be a STATUS code: "active" passes and
         * "Active" fails.
         */
        public boolean isValid() {
            return type == null || STATUS.getByCode(type) != null;
        }

        public long getTrekid() {
            return trekid;
        }

        public STATUS getStatus() {
            return type == null ? null : STATUS.getByCode(type) ;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        // Comparing classes instead of using instanceof means a subclass instance never equals a
        // plain JTrekData with the same trekID.
        if (o.getClass() != getClass()) {
            return false;
        }

        return getTrekID() == ((JTrekData)o).getTrekID();
    }

    @Override
    public int hashCode() {
        // The cast keeps the low 32 bits, so trekID 4294967297 hashes to 1, the same as trekID 1.
        // Equal IDs still always hash alike, which is all equals needs.
        return (int) trekID;
    }

    @Override
    public boolean isValid() {
        return true;
    }
}
