/*
 * Names the three kinds of reward; GridReward and PointReward default their type text to these
 * names.
 */
package in.mpower.getactive.mapp.android.rewards.model.reward;

public enum RewardType {

    POINT, STAMP, GRID

}
