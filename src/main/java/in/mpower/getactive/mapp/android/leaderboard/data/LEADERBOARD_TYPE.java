/*
 * Lists the nine leaderboard kinds a search or screen can target.
 */
package in.mpower.getactive.mapp.android.leaderboard.data;

public enum LEADERBOARD_TYPE {
  ACTIVITY, BUDDY, POINTS, BUDDYPOINTS, WALKATHON, GROUPATHON, BOUNTYHUNTER, RUN,STEPCOUNTDOWN
}
