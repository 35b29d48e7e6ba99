/*
 * A leaderboard row used in memory: rank, id, name, images, steps and distance. Lombok's @Setter
 * generates a setter for each field. Because id is marked lombok.NonNull, setId throws
 * NullPointerException when given null. toLeaderboardEntry builds one of these rows from a stored
 * LeaderboardPersistence row.
 */
package in.mpower.getactive.mapp.android.leaderboard.newLB.model;

import lombok.NonNull;
import lombok.Setter;

@Setter
public class LeaderboardEntry {
    private int rank;
    @NonNull
    private String id;
    private String name;
    private String image;
    private String imageURL;
    private long steps;
    private long distance;

    public LeaderboardEntry() {
    }

    public int getRank() {
        return rank;
    }

    @NonNull
    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }

    public String getImageURL() {
        return imageURL;
    }

    public long getSteps() {
        return steps;
    }

    public long getDistance() {
        return distance;
    }

    /**
     * Copies all seven shared fields from the stored row. Lombok rejects a null lbpObject with
     * NullPointerException, and setId does the same when the stored id is null.
     */
    public static LeaderboardEntry toLeaderboardEntry(@NonNull LeaderboardPersistence lbpObject) {
        LeaderboardEntry le = new LeaderboardEntry();
        le.setId(lbpObject.getId());
        le.setRank(lbpObject.getRank());
        le.setSteps(lbpObject.getSteps());
        le.setDistance(lbpObject.getDistance());
        le.setImage(lbpObject.getImage());
        le.setImageURL(lbpObject.getImageURL());
        le.setName(lbpObject.getName());
        return le;
    }


}
