/*
 * Lists the states a reward can be in: eligible, claimed or expired.
 */
package in.mpower.getactive.mapp.android.rewards.model.reward;

public enum RewardStatus {
    ELIGIBLE, CLAIMED, EXPIRED
}
