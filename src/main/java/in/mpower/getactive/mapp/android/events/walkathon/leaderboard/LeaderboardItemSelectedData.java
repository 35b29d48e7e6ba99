/*
 * Carries one tapped leaderboard row from the walkathon leaderboard list to the details screen,
 * together with the context that screen needs: the leaderboard id, whether the viewer is only a
 * spectator, whether the row is the viewer's own team, the route's total distance and the viewer's
 * own team figure. The list fragment builds it with the constructor, Gson turns it into JSON
 * inside fragment arguments, and the details view model reads it back through the getters. Gson
 * fills the fields directly, so renaming a field changes the JSON keys used in both places.
 */
package in.mpower.getactive.mapp.android.events.walkathon.leaderboard;

import in.mpower.getactive.mapp.android.leaderboard.data.JLeaderboardPage;

public class LeaderboardItemSelectedData {
    private JLeaderboardPage.Entry leaderboardEntry;
    private String leaderBoardId;
    private boolean spectator;
    /**
     * True only when the viewer is not a spectator and the row's id equals the viewer's user id,
     * as the list fragment computes it.
     */
    private boolean isCurrentTeam;
    /**
     * The details view model converts this to meters and reads it with intValue, so it must be
     * non-null by then.
     */
    private Integer totalDistance; //distance in KMs
    /**
     * The list fragment fills this with the viewer's own completion percentage, and the details
     * view model uses it as the progress bar's secondary position.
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

    public LeaderboardItemSelectedData(JLeaderboardPage.Entry leaderboardEntry,
                                       String leaderBoardId,
                                       boolean spectator,
                                       boolean isCurrentTeam,
                                       Integer totalDistance,
                                       Integer distanceCoveredByMyTeam) {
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
