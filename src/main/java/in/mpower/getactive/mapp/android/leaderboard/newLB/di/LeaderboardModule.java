/*
 * Empty Dagger module with no bindings and no provider methods.
 */
package in.mpower.getactive.mapp.android.leaderboard.newLB.di;

import dagger.Module;

@Module
public class LeaderboardModule {
}
