/*
 * Holds the team details screen state as separate LiveData fields that the fragment observes.
 * loadData fills the team figures at once from the selected leaderboard item. When the device is
 * online it then fetches the members on the IO scheduler and delivers them on the main thread;
 * when offline it raises the no-internet flag. Subscriptions go into a CompositeDisposable, which
 * is disposed when the ViewModel is cleared.
 */
package in.mpower.getactive.mapp.android.events.groupathon.leaderboard.team_details;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.support.annotation.NonNull;
import android.util.Pair;

import in.mpower.getactive.mapp.android.common.utils.AndroidUtils;
import in.mpower.getactive.mapp.android.common.utils.UnitSystemUtils;
import in.mpower.getactive.mapp.android.events.data.JGroupTrekData;
import in.mpower.getactive.mapp.android.events.groupathon.leaderboard.LeaderboardItemSelectedData;
import in.mpower.getactive.mapp.android.events.groupathon.util.GroupathonUtil;
import in.mpower.getactive.mapp.android.leaderboard.data.JLeaderboardPage;

import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

public class LeaderboardTeamDetailsViewModel extends AndroidViewModel {
    private MutableLiveData<String> rankLiveData;
    private MutableLiveData<String> teamNameLiveData;
    private MutableLiveData<String> totalDistanceLiveData;
    private MutableLiveData<String> trekCompletedLiveData;
    private MutableLiveData<String> distancePendingLiveData;
    private MutableLiveData<Integer> teamProgressLiveData;
    private MutableLiveData<Pair<Boolean, Integer>> secondaryProgressLiveData;
    private MutableLiveData<List<JGroupTrekData.JUserGroup.GroupMember>> groupMembersLiveData;
    private MutableLiveData<Boolean> noInternetLiveData;

    /**
     * Collects the member fetch subscriptions so that onCleared can cancel them.
     */
    private CompositeDisposable compositeDisposable;

    public LeaderboardTeamDetailsViewModel(@NonNull Application application) {
        super(application);

        rankLiveData = new MutableLiveData<>();
        teamNameLiveData = new MutableLiveData<>();
        totalDistanceLiveData = new MutableLiveData<>();
        trekCompletedLiveData = new MutableLiveData<>();
        distancePendingLiveData = new MutableLiveData<>();
        teamProgressLiveData = new MutableLiveData<>();
        secondaryProgressLiveData = new MutableLiveData<>();
        groupMembersLiveData = new MutableLiveData<>();
        noInternetLiveData = new MutableLiveData<>();

        compositeDisposable = new CompositeDisposable();
    }

    LiveData<String> getRankLiveData() {
        return rankLiveData;
    }

    LiveData<String> getTeamNameLiveData() {
        return teamNameLiveData;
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

    LiveData<List<JGroupTrekData.JUserGroup.GroupMember>> getGroupMembersLiveData() {
        return groupMembersLiveData;
    }

    LiveData<Boolean> getNoInternetLiveData() {
        return noInternetLiveData;
    }

    /**
     * Values are posted with setValue, so this must be called on the main thread. The team figures
     * are shown even when the member fetch is skipped or fails.
     */
    void loadData(@NonNull LeaderboardItemSelectedData data) {
        showTeamData(data);
        // When offline, no request is made at all.
        if (AndroidUtils.isOnline(getApplication().getApplicationContext())) {
            loadTeamMembersData(data.getLeaderboardEntry(), data.getLeaderBoardId());
        } else {
            noInternetLiveData.setValue(true);
        }
    }

    private void showTeamData(@NonNull LeaderboardItemSelectedData data) {
        // The rank is followed by a space and two tabs, which separate it from the name that the
        // fragment appends.
        rankLiveData.setValue(String.format("%s \t\t", data.getLeaderboardEntry().getRank()));
        teamNameLiveData.setValue(data.getLeaderboardEntry().getName());
        totalDistanceLiveData.setValue(UnitSystemUtils.distanceToString(data.getTotalDistance().intValue()));

        int trekCompletedPercentage = GroupathonUtil.getGroupathonCompletionPercentage(
                data.getLeaderboardEntry().getDistance(), data.getTotalDistance().intValue() / 1000.0d);
        trekCompletedLiveData.setValue(String.valueOf(trekCompletedPercentage));
        teamProgressLiveData.setValue(trekCompletedPercentage);
        // The pending figure is the int total minus the entry's distance, formatted by
        // distanceToString.
        distancePendingLiveData.setValue(UnitSystemUtils.distanceToString(data.getTotalDistance().intValue() - data.getLeaderboardEntry().getDistance()));
        // The marker flag is true only when the viewer is not a spectator and this is not the
        // viewer's own team. The second value carries the viewer's team distance for the secondary
        // progress.
        secondaryProgressLiveData.setValue(new Pair<>(!data.isSpectator() && !data.isCurrentTeam(), data.getDistanceCoveredByMyTeam()));
    }

    private void loadTeamMembersData(@NonNull JLeaderboardPage.Entry entry, @NonNull String trekId) {
        // The entry id is passed as the group id and the leaderboard id as the trek id. The
        // blocking download runs on the IO scheduler and its result is delivered on the main
        // thread, where setValue is allowed.
        LeaderTeamDetailsRepository.getGroupMembersData(entry.getId(), trekId).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<List<JGroupTrekData.JUserGroup.GroupMember>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Registering the subscription lets onCleared cancel a request still in
                        // flight.
                        compositeDisposable.add(d);
                    }

                    @Override
                    public void onSuccess(List<JGroupTrekData.JUserGroup.GroupMember> groupMemberList) {
                        if (!compositeDisposable.isDisposed()) {
                            groupMembersLiveData.setValue(groupMemberList);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (!compositeDisposable.isDisposed()) {
                            // Every error, including a failed response and not only lost
                            // connectivity, is shown as the no-internet message.
                            noInternetLiveData.setValue(true);
                        }
                    }
                });
    }

    @Override
    protected void onCleared() {
        super.onCleared();

        // Disposing cancels any pending member fetch, and the isDisposed guards above then skip
        // updates that arrive late.
        compositeDisposable.dispose();
    }
}
