/*
 * Contributed versus actual steps and distance, as nullable Integers. Each field stays null when
 * no value was set.
 */
package in.mpower.getactive.mapp.android.events.groupathon.model;

public class StepsAndDistance {
    private Integer contributedSteps;
    private Integer contributedDistance;
    private Integer actualSteps;
    private Integer actualDistance;

    public Integer getContributedSteps() {
        return contributedSteps;
    }

    public Integer getContributedDistance() {
        return contributedDistance;
    }

    public Integer getActualSteps() {
        return actualSteps;
    }

    public Integer getActualDistance() {
        return actualDistance;
    }
}
