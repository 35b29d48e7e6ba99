package in.mpower.getactive.mapp.android.rewards.model.reward;

/**
 * This can be mapped to {@link PointReward}
 */
public enum ClaimStrategy {
    /**
     * PointReward.claimStrategy holds one of these as a plain String, matched by name.
     */
    ON_CLAIM, ON_COMPLETE, ON_PARTICIPATION

}
