/*
 * Models one group trek parsed from JSON: its route, dates, status, group and a set of trekkers
 * ordered by rank. The constructor installs a TreeSet ordered by rank and then by trek ID, and the
 * lookup methods rely on that iteration order. getMyLeader and getMyTrailer find a user's
 * neighbours by walking the set from the top rank down. JGroupTrekker equality and hashing use
 * only the trek ID.
 */
package in.mpower.getactive.mapp.android.events.data;

import in.mpower.getactive.mapp.android.common.utils.json.JSONAdapter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class JGroupTrekData extends JSONAdapter
{
    private String type = null;

    /**
     * Numeric fields start at -1 to mark them as unset.
     */
    private long trekRouteID = -1;

    private long startDate = -1;

    private long endDate = -1;

    private String status = null;

    private String name = null;

    private String id = null;

    private JMetadata metadata = null;

    private JTrekData trekData = null;

    private Set<JGroupTrekker> trekkers;

    private JUserGroup group;

    public JGroupTrekData() {
        // trekkers are kept ordered by rank
        trekkers = new TreeSet<JGroupTrekker>(new Comparator<JGroupTrekker>() {
            @Override
            public int compare(JGroupTrekker first, JGroupTrekker second) {
                // Lower rank sorts first: ranks 1 and 3 give -2, so rank 1 leads the iteration.
                int diff = first.rank - second.rank;
                if (diff != 0) {
                    return diff;
                }
                // same rank: keep both unless they are the same trek
                long a = first.getTrekID();
                long b = second.getTrekID();
                // Equal rank and equal trek ID compare as 0, and the TreeSet then keeps only the
                // first of the two.
                return (a < b) ? -1 : ((a == b) ? 0 : 1);
            }
        });
    }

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
     * Returns the first trekker with that rank in set order, or null; this is a linear walk over
     * the set.
     */
    public JGroupTrekker getTrekker(int rank) {
        for (JGroupTrekker trekker : trekkers) {
            if (trekker.getRank() == rank) {
                return trekker;
            }
        }
        return null;
    }

    /**
     * userID must be non-null, since equals is called on it; each trekker's getUserID reads its
     * first user entry.
     */
    public JGroupTrekker getTrekker(String userID) {
        for (JGroupTrekker trekker : trekkers) {
            if (userID.equals(trekker.getUserID())) {
                return trekker;
            }
        }
        return null;
    }

    /**
     * Returns the trekker just behind the user. If the
     * user is the lowest in ranking, then a null is returned
     * 
     * @param userID
     */
    public JGroupTrekker getMyTrailer(String userID) {
        // Once the user is matched, the next iteration returns the following trekker, which has
        // the next lower rank; if the user is last or absent, the loop ends and null is returned.
        boolean found = false;
        JGroupTrekker ret = null;
        for (JGroupTrekker trekker : trekkers) {
            if (found) {
                return trekker;
            }

            if (userID.equals(trekker.getUserID())) {
                found = true;
            }
        }
        return ret;
    }

    /**
     * Returns the trekker just ahead of the user. If the
     * user is the top ranker in the list, then a null is returned
     * 
     * @param userID
     */
    public JGroupTrekker getMyLeader(String userID) {
        // Tracks the last trekker seen before the user's entry. If the user is first, the loop
        // breaks before any assignment and null is returned; if no trekker matches, the last
        // trekker in the set is returned.
        JGroupTrekker ret = null;
        for (JGroupTrekker trekker : trekkers) {
            if (userID.equals(trekker.getUserID()) == true)
                break;

            ret = trekker;
        }
        return ret;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * No field is checked, so every parsed instance passes validation.
     */
    @Override
    public boolean isValid() {
        return true;
    }

    /**
     * 
     * Two trekkers are said to be same if they have the same trek ID
     * 
     */
    public static class JGroupTrekker extends JTrekData
    {
        /**
         * Rank drives the ordering of the enclosing trekkers set; changing it after insertion
         * leaves the TreeSet out of order.
         */
        private int rank = 0;

        private List<String> user = new ArrayList<String>();

        public int getRank() {
            return rank;
        }

        /**
         * Only the first entry of the user list is used; an empty list makes List.get throw
         * IndexOutOfBoundsException.
         */
        public String getUserID() {
            return user.get(0);
        }

        public List<String> getUsers() {
            return user;
        }

        @Override
        public int hashCode() {
            // Reduces the long trek ID into int range, for example Integer.MAX_VALUE + 5 gives 5.
            // It stays consistent with equals because both depend only on the trek ID.
            return (int) (getTrekID() % Integer.MAX_VALUE);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            // The exact class check means a JGroupTrekker never equals a plain JTrekData with the
            // same trek ID.
            if (getClass() != obj.getClass()) {
                return false;
            }
            JGroupTrekker other = (JGroupTrekker) obj;
            if (getTrekID() != other.getTrekID()) {
                return false;
            }
            return true;
        }
    }

    public static class JMetadata
    {
        private List<String> stringData = new ArrayList<String>();

        public List<String> getStringData() {
            return stringData;
        }
    }

    public static class JUserGroup
    {
        private String name;

        private String id;

        private String chatID;

        /**
         * Held in a HashSet; GroupMember does not override equals or hashCode, so membership is by
         * identity.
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

        public String getChatID() {
            return chatID;
        }

        public static class GroupMember
        {
            private String id = null;

            private String name = null;

            private String image = null;

            private int steps = 0;

            private int distance = 0;

            private long lastSync = -1l;

            private boolean maxContributionReached = false;

            private double contributionPercentage = 0.0;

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

            public long getLastSync() {
                return lastSync;
            }

            public boolean isMaxContributionReached() {
                return maxContributionReached;
            }

            public double getContributionPercentage() {
                return contributionPercentage;
            }
        }
    }
}
