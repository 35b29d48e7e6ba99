/*
 * Describes a grid-style reward: its dimension, a list of integer statuses, one per grid entry,
 * and an image URL. rewardType starts as "GRID", the name of RewardType.GRID, so it keeps that
 * value when Gson fills the object from JSON that omits the field. It is a plain bean with no
 * checks.
 */
package in.mpower.getactive.mapp.android.rewards.model.reward;

import java.util.List;

public class GridReward {

    private String rewardType = RewardType.GRID.name();
    private Dimension dimension;
    private List<Integer> gridStatusList;
    private String imageUrl;


    public void setDimension(Dimension dimension) {
        this.dimension = dimension;
    }

    public void setGridStatusList(List<Integer> gridStatusList) {
        this.gridStatusList = gridStatusList;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setRewardType(String rewardType) {
        this.rewardType = rewardType;
    }

    public String getRewardType() {
        return rewardType;
    }

    public Dimension getDimension() {
        return dimension;
    }

    public List<Integer> getGridStatusList() {
        return gridStatusList;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
