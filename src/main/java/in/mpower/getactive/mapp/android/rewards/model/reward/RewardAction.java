/*
 * Lists what a request can ask to do with a reward.
 */
package in.mpower.getactive.mapp.android.rewards.model.reward;

public enum RewardAction {
    CLAIM, REDEEM
}
