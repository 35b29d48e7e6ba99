/*
 * Holds the parsed buddy-list response: list id, trek route id, counts and one BuddyData entry per
 * buddy, each with user strings and an optional Total of activity figures. isValid always returns
 * true.
 */
package in.mpower.getactive.mapp.android.buddies.data;

import in.mpower.getactive.mapp.android.common.utils.json.JSONAdapter;

import java.util.ArrayList;
import java.util.List;

public class JBuddyList extends JSONAdapter<JBuddyList> {

    public static class BuddyData {
        private List<String> user;
        private Total total;

        public BuddyData() {
            user = new ArrayList<String>();

            total = null;
        }

        public List<String> getUser() {
            return user;
        }

        /**
         * A missing Total counts as zero steps instead of failing.
         */
        public long getTotalSteps() {

            return (total == null) ? 0 : total.getSteps();
        }

    }

    public static class Total {
        private long steps;
        private long calories;
        private long distance;
        private long duration;

        public long getSteps() {
            return steps;
        }

        public long getCalories() {
            return calories;
        }

        public long getDistance() {
            return distance;
        }

        public long getDuration() {
            return duration;
        }
    }

    private long buddylistid;
    private long trekRouteID;
    private int count;
    private int maxCount;

    private List<BuddyData> buddies;

    /**
     * Ids start at -1 and counts at 0, and the buddies list starts empty instead of null.
     */
    public JBuddyList() {
        buddylistid = -1;
        trekRouteID = -1;
        count = 0;
        maxCount = 0;

        buddies = new ArrayList<BuddyData>();


    }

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
     * Returns the stored list itself, not a copy, so changes by the caller show in this object;
     * the cast holds for the ArrayList made in the constructor.
     */
    public ArrayList<BuddyData> getBuddies() {
        return (ArrayList<JBuddyList.BuddyData>) buddies;
    }

    public int getMaxCount() {
        return maxCount;
    }

    @Override
    public boolean isValid() {
        return true;
    }

}
