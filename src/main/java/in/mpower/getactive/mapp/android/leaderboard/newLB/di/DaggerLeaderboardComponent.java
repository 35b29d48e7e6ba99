/*
 * Dagger component implementation with no modules or bindings. Both create() and builder().build()
 * return a new, stateless instance on every call.
 */
package in.mpower.getactive.mapp.android.leaderboard.newLB.di;

public final class DaggerLeaderboardComponent implements LeaderboardComponent {
  private DaggerLeaderboardComponent(Builder builder) {  }

  public static Builder builder() {
    return new Builder();
  }

  public static LeaderboardComponent create() {
    return builder().build();
  }

  public static final class Builder {
    private Builder() {
    }

    public LeaderboardComponent build() {
      return new DaggerLeaderboardComponent(this);
    }
  }
}
