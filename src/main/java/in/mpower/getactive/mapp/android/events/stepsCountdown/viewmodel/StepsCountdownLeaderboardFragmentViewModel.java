/*
 * Turns a leaderboard response into display strings for the top three places. The caller stores
 * the response with setLeaderboardResponse, calls processData, and observes nine LiveData fields
 * holding the name, rank and formatted steps for first, second and third place. processData copies
 * every rank entry into a private LeaderboardData, sorts the copies by ascending rank and posts
 * the first three. The values are sent with postValue, so processData can run off the main thread
 * and observers receive them later.
 */
package in.mpower.getactive.mapp.android.events.stepsCountdown.viewmodel;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.MutableLiveData;
import android.support.annotation.NonNull;

import in.mpower.getactive.mapp.android.leaderboard.newLB.LeaderboardResponse;
import in.mpower.getactive.mapp.android.leaderboard.newLB.model.LeaderboardEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

public class StepsCountdownLeaderboardFragmentViewModel extends AndroidViewModel {

    private MutableLiveData<String> firstRankNameMutableLiveData = new MutableLiveData<>();
    private MutableLiveData<String> firstRankMutableLiveData = new MutableLiveData<>();
    /**
     * Kept only as input for processData; observers never see it directly, only the strings
     * derived from it.
     */
    private LeaderboardResponse leaderboardResponse;

    public void setLeaderboardResponse(LeaderboardResponse leaderboardResponse) {
        this.leaderboardResponse = leaderboardResponse;
    }

    public LeaderboardResponse getLeaderboardResponse() {
        return leaderboardResponse;
    }

    private MutableLiveData<String> secondRankNameMutableLiveData = new MutableLiveData<>();
    private MutableLiveData<String> secondRankMutableLiveData = new MutableLiveData<>();

    private MutableLiveData<String> thirdRankNameMutableLiveData = new MutableLiveData<>();
    private MutableLiveData<String> thirdRankMutableLiveData = new MutableLiveData<>();

    private MutableLiveData<String> firstRankStepsMutableLiveData = new MutableLiveData<>();
    private MutableLiveData<String> secondRankStepsMutableLiveData = new MutableLiveData<>();
    private MutableLiveData<String> thirdRankStepsMutableLiveData = new MutableLiveData<>();

    public StepsCountdownLeaderboardFragmentViewModel(@NonNull Application application) {
        super(application);
    }

    public MutableLiveData<String> getFirstRankNameMutableLiveData() {
        return firstRankNameMutableLiveData;
    }

    public MutableLiveData<String> getFirstRankMutableLiveData() {
        return firstRankMutableLiveData;
    }

    public MutableLiveData<String> getSecondRankNameMutableLiveData() {
        return secondRankNameMutableLiveData;
    }

    public MutableLiveData<String> getSecondRankMutableLiveData() {
        return secondRankMutableLiveData;
    }

    public MutableLiveData<String> getThirdRankNameMutableLiveData() {
        return thirdRankNameMutableLiveData;
    }

    public MutableLiveData<String> getThirdRankMutableLiveData() {
        return thirdRankMutableLiveData;
    }

    public MutableLiveData<String> getFirstRankStepsMutableLiveData() {
        return firstRankStepsMutableLiveData;
    }

    public MutableLiveData<String> getSecondRankStepsMutableLiveData() {
        return secondRankStepsMutableLiveData;
    }

    public MutableLiveData<String> getThirdRankStepsMutableLiveData() {
        return thirdRankStepsMutableLiveData;
    }

    /**
     * Requires setLeaderboardResponse to have been called first. No response (a fragment the system
     * restored) or an empty rank map returns early, leaving any previously posted values in place.
     */
    public void processData() {
        if (leaderboardResponse == null || leaderboardResponse.getRankData().size() == 0) {
            return;
        }
        List<LeaderboardData> ranks = new ArrayList<>();
        // Only the map's values are read, and their iteration order is irrelevant because the list
        // is sorted next.
        for (LeaderboardEntry leaderboardEntry : leaderboardResponse.getRankData().values()) {
            ranks.add(new LeaderboardData(leaderboardEntry.getRank(), leaderboardEntry.getName(), leaderboardEntry.getSteps()));
        }

        // Orders by ascending rank so rank 1 comes first; for example, ranks 3, 1, 2 become 1, 2,
        // 3. Equal ranks compare as 0, and Collections.sort is stable, so tied entries keep the
        // order the map produced.
        Collections.sort(ranks, (leaderboardData, t1) -> {

            return leaderboardData.getRank() < t1.getRank() ? -1 : (leaderboardData.getRank() == t1.getRank() ? 0 : 1);
        });

        // Math.min bounds the loop by the list size. With only two entries, first and second are
        // posted and the third-place fields keep whatever they last held.
        for (int i = 0; i < Math.min(3, ranks.size()); i++) {
            LeaderboardData leaderboardData = ranks.get(i);
            switch (i) {
                case 0:
                    firstRankNameMutableLiveData.postValue(leaderboardData.getName());
                    firstRankMutableLiveData.postValue(String.valueOf(leaderboardData.getRank()));
                    // %,d groups digits with the default locale's separator, so 12345 steps is
                    // shown as "12,345" under an English locale.
                    firstRankStepsMutableLiveData.postValue(String.format("%,d", leaderboardData.getSteps()));
                    break;
                case 1:
                    secondRankNameMutableLiveData.postValue(leaderboardData.getName());
                    secondRankStepsMutableLiveData.postValue(String.format("%,d", leaderboardData.getSteps()));
                    secondRankMutableLiveData.postValue(String.valueOf(leaderboardData.getRank()));
                    break;
                case 2:
                    thirdRankNameMutableLiveData.postValue(leaderboardData.getName());
                    thirdRankStepsMutableLiveData.postValue(String.format("%,d", leaderboardData.getSteps()));
                    thirdRankMutableLiveData.postValue(String.valueOf(leaderboardData.getRank()));
                    break;
                // i stays between 0 and 2, so this branch is never taken.
                default:
                    break;

            }
        }

    }

    @Data
    @AllArgsConstructor
    private class LeaderboardData {
        private int rank;
        private String name;
        private long steps;
    }
}
