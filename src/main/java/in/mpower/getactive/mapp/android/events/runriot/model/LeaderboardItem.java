package in.mpower.getactive.mapp.android.events.runriot.model;

import lombok.Getter;

/**
 * One runner on the run's leaderboard, keyed by rank in RunRiotLeaderboardResponse.
 */
@Getter
public class LeaderboardItem {
    private String id;
    private String name;
    private String imageURL;
    private Double avgSpeed;
    private Integer distanceCovered;
    private Long duration;
}
