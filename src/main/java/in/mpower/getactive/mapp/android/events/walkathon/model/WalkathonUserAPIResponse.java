/*
 * Holds one walkathon's data as read-only values: its id, route, date, status and name, the
 * current user's walk, and a set of top walkers. WalkInfo carries each walker's rank, status,
 * steps and user. MyWalkInfo extends it with the user's contribution figures and stealth flag.
 * Only getters are declared, and nothing in these classes assigns the fields.
 */
package in.mpower.getactive.mapp.android.events.walkathon.model;

import in.mpower.getactive.mapp.android.events.data.JTrekData;
import in.mpower.getactive.mapp.android.events.data.JTrekRoute;
import in.mpower.getactive.mapp.android.events.groupathon.model.EventDate;
import in.mpower.getactive.mapp.android.events.groupathon.model.GroupathonUserAPIResponse;
import in.mpower.getactive.mapp.android.events.groupathon.model.TrekSteps;

import java.util.Set;

public class WalkathonUserAPIResponse {
    private Long id;
    private JTrekRoute trekRoute;
    private EventDate date;
    private JTrekData.STATUS status;
    private String name;
    private MyWalkInfo walk;
    /**
     * A Set keeps no order, so a walker's position comes from WalkInfo.rank. WalkInfo declares no
     * equals or hashCode, so entries are told apart by identity.
     */
    private Set<WalkInfo> topWalkers;


    public Long getId() {
        return id;
    }

    public JTrekRoute getTrekRoute() {
        return trekRoute;
    }

    public EventDate getDate() {
        return date;
    }

    public JTrekData.STATUS getStatus() {
        return status;
    }

    public String getName() {
        return name;
    }

    public MyWalkInfo getWalk() {
        return walk;
    }

    public Set<WalkInfo> getTopWalkers() {
        return topWalkers;
    }


    public static class WalkInfo {
        protected String id;
        protected Integer rank;
        protected JTrekData.STATUS status;
        protected TrekSteps steps;
        protected GroupathonUserAPIResponse.UserInfo user;

        public String getId() {
            return id;
        }

        public Integer getRank() {
            return rank;
        }

        public JTrekData.STATUS getStatus() {
            return status;
        }

        public TrekSteps getSteps() {
            return steps;
        }

        public GroupathonUserAPIResponse.UserInfo getUser() {
            return user;
        }


        /**
         * Returns 0.0 when steps or its covered value is missing, and clamps negative distances to
         * 0. For example, -12 gives 0.0 while 3400 gives 3400.0.
         */
        public Double getDistanceCovered() {
            if (steps == null)
                return 0.0;

            if (steps.getCovered() == null)
                return 0.0;

            return (double) Math.max(steps.getCovered().getDistance(), 0);
        }
    }


    /**
     * Describes the requesting user's own walk: everything in WalkInfo plus csteps and the
     * onStealth flag.
     */
    public static class MyWalkInfo extends WalkInfo {

        private GroupathonUserAPIResponse.StepsAndDistanceX csteps;
        private Boolean onStealth;

        public GroupathonUserAPIResponse.StepsAndDistanceX getCsteps() {
            return csteps;
        }

        public Boolean getOnStealth() {
            return onStealth;
        }

    }

}
