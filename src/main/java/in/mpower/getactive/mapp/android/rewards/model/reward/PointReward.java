/*
 * Describes a points reward: the points it offers, a penalty with the duration that triggers it,
 * and what the user actually earned and paid. rewardType defaults to "POINT", the name of
 * RewardType.POINT. The claim strategy is held as a string rather than as the ClaimStrategy enum,
 * so any text is accepted. The int fields read as zero when never set.
 */
package in.mpower.getactive.mapp.android.rewards.model.reward;

public class PointReward {

    private String rewardType = RewardType.POINT.name();
    /**
     * A strategy of claim.
     */
    private String claimStrategy;
    /**
     * Points the reward offers, kept apart from pointsEarned below.
     */
    private int point;

    private int penalty;
    /**
     * String indicating the duration when penalty is triggered.
     */
    private String penaltyDuration;
    /**
     * Actual number of points that user earned.
     */
    private int pointsEarned;
    /**
     * Amount of penalty that user paid.
     */
    private int penaltyPaid;


    public void setClaimStrategy(String claimStrategy) {
        this.claimStrategy = claimStrategy;
    }

    public void setPenalty(int penalty) {
        this.penalty = penalty;
    }

    public void setPenaltyDuration(String penaltyDuration) {
        this.penaltyDuration = penaltyDuration;
    }

    public void setPenaltyPaid(int penaltyPaid) {
        this.penaltyPaid = penaltyPaid;
    }

    public void setPoint(int point) {
        this.point = point;
    }

    public void setPointsEarned(int pointsEarned) {
        this.pointsEarned = pointsEarned;
    }

    public void setRewardType(String rewardType) {
        this.rewardType = rewardType;
    }

    public String getRewardType() {
        return rewardType;
    }

    public String getClaimStrategy() {
        return claimStrategy;
    }

    public int getPoint() {
        return point;
    }

    public int getPenalty() {
        return penalty;
    }

    public int getPointsEarned() {
        return pointsEarned;
    }

    public int getPenaltyPaid() {
        return penaltyPaid;
    }

    public String getPenaltyDuration() {
        return penaltyDuration;
    }
}
