package in.mpower.getactive.mapp.android.rewards.model.reward;

/**
 * The stamp given for a challenge: its image.
 */
public class StampReward {

    private String imageUrl;

    public String getImageUrl() {
        return imageUrl;
    }
}
