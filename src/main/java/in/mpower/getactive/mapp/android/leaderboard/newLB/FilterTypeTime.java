/*
 * Models a leaderboard fetch request as an object filled by a builder, with public setters so it
 * can still be changed after construction. Callers chain the setters on LBRequestBuilder and then
 * pass the builder to the LeaderboardRequest constructor, which copies its nine fields. No field
 * is checked, so a request may carry null strings or zero counts. Builder and request share no
 * state once the constructor returns.
 */
package in.mpower.getactive.mapp.android.leaderboard.newLB;

public enum FilterTypeTime {
    M, // MONTH
    W; // WEEK
}
