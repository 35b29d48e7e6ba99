/*
 * Dagger component that installs only AndroidInjectionModule and exposes nothing.
 */
package in.mpower.getactive.mapp.android.leaderboard.newLB.di;

import dagger.Component;
import dagger.android.AndroidInjectionModule;

@Component(modules = AndroidInjectionModule.class)
public interface LeaderboardComponent {
}
