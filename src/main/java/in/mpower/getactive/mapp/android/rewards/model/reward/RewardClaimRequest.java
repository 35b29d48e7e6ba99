/*
 * Carries one reward request: the challenge, task execution and reward it concerns, whether to
 * claim or redeem, the reward type, and an optional integer payload. The constructor sets every
 * field once and there are no setters, so an instance cannot change after it is built.
 */
package in.mpower.getactive.mapp.android.rewards.model.reward;

public class RewardClaimRequest {

    private String challengeId;
    private String taskExecutionId;
    private String rewardRef;
    private RewardAction action;
    private RewardType type;
    /**
     * Boxed Integer, so it may be null when a request carries no payload.
     */
    private Integer data;


    public RewardClaimRequest(String challengeId, String taskExecutionId, String rewardRef, RewardAction action, RewardType type, Integer data) {
        this.challengeId = challengeId;
        this.taskExecutionId = taskExecutionId;
        this.rewardRef = rewardRef;
        this.action = action;
        this.type = type;
        this.data = data;
    }

    public String getChallengeId() {
        return challengeId;
    }

    public String getTaskExecutionId() {
        return taskExecutionId;
    }

    public String getRewardRef() {
        return rewardRef;
    }

    public RewardAction getAction() {
        return action;
    }

    public RewardType getType() {
        return type;
    }

    public Integer getData() {
        return data;
    }
}
