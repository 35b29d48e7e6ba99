/*
 * Carries what the team details screen needs about a tapped leaderboard row: the entry, its
 * leaderboard, the viewer's relation to it and two distances. The constructor fills every field at
 * once, setters change single values later, and getters return them as stored.
 */
package in.mpower.getactive.mapp.android.events.groupathon.leaderboard;

import in.mpower.getactive.mapp.android.leaderboard.data.JLeaderboardPage;

public class LeaderboardItemSelectedData {

    private JLeaderboardPage.Entry leaderboardEntry;
    private String leaderBoardId;
    private boolean spectator;
    /**
     * Set by the leaderboard only when the viewer is not a spectator and the entry ID matches the
     * viewer's group ID.
     */
    private boolean isCurrentTeam;
    /**
     * Boxed, so it can be null; the leaderboard fills it with the groupathon distance after
     * km2Meters and intValue.
     */
    private Integer totalDistance;
    /**
     * Filled from the viewer's own trek covered distance, even when the tapped row is another
     * team.
     */
    private Integer distanceCoveredByMyTeam;

    public void setCurrentTeam(boolean currentTeam) {
        isCurrentTeam = currentTeam;
    }

    public void setDistanceCoveredByMyTeam(Integer distanceCoveredByMyTeam) {
        this.distanceCoveredByMyTeam = distanceCoveredByMyTeam;
    }

    public void setLeaderBoardId(String leaderBoardId) {
        this.leaderBoardId = leaderBoardId;
    }

    public void setLeaderboardEntry(JLeaderboardPage.Entry leaderboardEntry) {
        this.leaderboardEntry = leaderboardEntry;
    }

    public void setSpectator(boolean spectator) {
        this.spectator = spectator;
    }

    public void setTotalDistance(Integer totalDistance) {
        this.totalDistance = totalDistance;
    }

    public LeaderboardItemSelectedData(JLeaderboardPage.Entry leaderboardEntry, String leaderBoardId, boolean spectator, boolean isCurrentTeam, Integer totalDistance, Integer distanceCoveredByMyTeam) {
        this.leaderboardEntry = leaderboardEntry;
        this.leaderBoardId = leaderBoardId;
        this.spectator = spectator;
        this.isCurrentTeam = isCurrentTeam;
        this.totalDistance = totalDistance;
        this.distanceCoveredByMyTeam = distanceCoveredByMyTeam;
    }

    public JLeaderboardPage.Entry getLeaderboardEntry() {
        return leaderboardEntry;
    }

    public String getLeaderBoardId() {
        return leaderBoardId;
    }

    public boolean isSpectator() {
        return spectator;
    }

    public boolean isCurrentTeam() {
        return isCurrentTeam;
    }

    public Integer getTotalDistance() {
        return totalDistance;
    }

    public Integer getDistanceCoveredByMyTeam() {
        return distanceCoveredByMyTeam;
    }
}
