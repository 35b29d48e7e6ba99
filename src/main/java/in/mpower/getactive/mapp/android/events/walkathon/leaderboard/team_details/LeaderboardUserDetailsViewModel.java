/*
 * Turns one LeaderboardItemSelectedData into the display values for the leaderboard details screen
 * and publishes each value through its own LiveData. The fragment observes the getters and then
 * calls loadData. That call computes every value in one pass on the calling thread, because
 * setValue is used. Values stay in the LiveData for as long as the view model lives, so a
 * recreated view receives them again without another calculation.
 */
package in.mpower.getactive.mapp.android.events.walkathon.leaderboard.team_details;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.support.annotation.NonNull;
import android.util.Pair;

import in.mpower.getactive.mapp.android.common.utils.CommonUtil;
import in.mpower.getactive.mapp.android.common.utils.UnitSystemUtils;
import in.mpower.getactive.mapp.android.events.walkathon.leaderboard.LeaderboardItemSelectedData;
import in.mpower.getactive.mapp.android.events.walkathon.util.WalkathonUtil;

import io.reactivex.disposables.CompositeDisposable;

public class LeaderboardUserDetailsViewModel extends AndroidViewModel {
    /**
     * The formatted rank with a trailing tab gap. The fragment appends the name after it.
     */
    private MutableLiveData<String> rankLiveData;
    private MutableLiveData<String> nameLiveData;
    private MutableLiveData<String> totalDistanceLiveData;
    private MutableLiveData<String> trekCompletedLiveData;
    private MutableLiveData<String> distancePendingLiveData;
    private MutableLiveData<Integer> teamProgressLiveData;
    /**
     * first says whether the viewer's own team marker is shown, and second is the marker's
     * position.
     */
    private MutableLiveData<Pair<Boolean, Integer>> secondaryProgressLiveData;

    private CompositeDisposable compositeDisposable;

    public LeaderboardUserDetailsViewModel(@NonNull Application application) {
        super(application);

        rankLiveData = new MutableLiveData<>();
        nameLiveData = new MutableLiveData<>();
        totalDistanceLiveData = new MutableLiveData<>();
        trekCompletedLiveData = new MutableLiveData<>();
        distancePendingLiveData = new MutableLiveData<>();
        teamProgressLiveData = new MutableLiveData<>();
        secondaryProgressLiveData = new MutableLiveData<>();
        compositeDisposable = new CompositeDisposable();
    }

    LiveData<String> getRankLiveData() {
        return rankLiveData;
    }

    LiveData<String> getNameLiveData() {
        return nameLiveData;
    }

    LiveData<String> getTotalDistanceLiveData() {
        return totalDistanceLiveData;
    }

    LiveData<String> getTrekCompletedLiveData() {
        return trekCompletedLiveData;
    }

    LiveData<String> getDistancePendingLiveData() {
        return distancePendingLiveData;
    }

    LiveData<Integer> getTeamProgressLiveData() {
        return teamProgressLiveData;
    }

    LiveData<Pair<Boolean, Integer>> getSecondaryProgressLiveData() {
        return secondaryProgressLiveData;
    }

    void loadData(@NonNull LeaderboardItemSelectedData leaderboardItemSelectedData) {
        showTeamData(leaderboardItemSelectedData);
    }

    private void showTeamData(@NonNull LeaderboardItemSelectedData leaderboardItemSelectedData) {
        // The route total is stored in kilometers, so 10 km becomes 10000 meters here.
        // getTotalDistance must be non-null.
        int totalDistanceInMeters = (UnitSystemUtils.km2Meters(leaderboardItemSelectedData.getTotalDistance())).intValue();
        // The entry's distance is taken as meters. With a 10000 m route and an entry at 4200,
        // pending is 5800. An entry past the route total gives a negative value, which is passed
        // on as it is.
        int distancePending = totalDistanceInMeters - Long.valueOf(leaderboardItemSelectedData.getLeaderboardEntry().getDistance()).intValue();

        // The two tabs separate the rank from the name that the fragment appends, so rank 3
        // becomes "3 \t\t".
        rankLiveData.setValue(String.format("%s \t\t", leaderboardItemSelectedData.getLeaderboardEntry().getRank()));
        nameLiveData.setValue(CommonUtil.getFormattedUserName(leaderboardItemSelectedData.getLeaderboardEntry().getName()));
        totalDistanceLiveData.setValue(UnitSystemUtils.distanceToString(totalDistanceInMeters));
        // One value feeds both the percentage text and the primary progress, so the two always
        // agree.
        int trekCompleted = WalkathonUtil.getWalkathonCompletionPercentage(leaderboardItemSelectedData.getLeaderboardEntry().getDistance(),
                                                                           leaderboardItemSelectedData.getTotalDistance().intValue());
        trekCompletedLiveData.setValue(String.valueOf(trekCompleted));
        teamProgressLiveData.setValue(trekCompleted);
        distancePendingLiveData.setValue(UnitSystemUtils.distanceToString(distancePending));
        // The marker is shown only when the viewer is a participant looking at another team's row.
        // For a spectator, or for the viewer's own row, first is false.
        secondaryProgressLiveData.setValue(new Pair<>(!leaderboardItemSelectedData.isSpectator() && !leaderboardItemSelectedData.isCurrentTeam(),
                                                      leaderboardItemSelectedData.getDistanceCoveredByMyTeam()));
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // Releases any subscriptions held in compositeDisposable once the view model is cleared.
        compositeDisposable.dispose();
    }
}
