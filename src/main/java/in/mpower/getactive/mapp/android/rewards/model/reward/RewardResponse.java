/*
 * Groups a challenge's rewards by kind into three lists: stamp, grid and point rewards. Gson reads
 * them from JSON keys named STAMP, GRID and POINT, which match the RewardType names but are fixed
 * here, so renaming an enum constant does not change them. A list stays null when its key is
 * absent.
 */
package in.mpower.getactive.mapp.android.rewards.model.reward;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmList;

public class RewardResponse {

    @SerializedName("STAMP")
    private RealmList<StampReward> stampRewards;

    @SerializedName("GRID")
    private RealmList<GridReward> gridRewards;
    @SerializedName("POINT")
    private RealmList<PointReward> pointRewards;

    public void setGridRewards(RealmList<GridReward> gridRewards) {
        this.gridRewards = gridRewards;
    }

    public void setPointRewards(RealmList<PointReward> pointRewards) {
        this.pointRewards = pointRewards;
    }

    public void setStampRewards(RealmList<StampReward> stampRewards) {
        this.stampRewards = stampRewards;
    }

    public RealmList<PointReward> getPointRewards() {
        return pointRewards;
    }

    public RealmList<StampReward> getStampRewards() {
        return stampRewards;
    }

    public RealmList<GridReward> getGridRewards() {
        return gridRewards;
    }
}
