/*
 * Turns a groupathon's team list into display strings for the first three leaderboard rows.
 * handleData takes teams in the order getAllTreksSortedByRank returns them. For as many of the top
 * three as exist, it posts rank, name and completion percentage, each row to its own LiveData that
 * the card fragment observes. Rows with no team are not posted.
 */
package in.mpower.getactive.mapp.android.events.groupathon.groupathon_cards.leadeboard_card;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;
import android.support.annotation.NonNull;

import in.mpower.getactive.mapp.android.common.utils.Triplet;
import in.mpower.getactive.mapp.android.events.data.Groupathon;
import in.mpower.getactive.mapp.android.events.groupathon.model.GroupathonUserAPIResponse;
import in.mpower.getactive.mapp.android.events.groupathon.util.GroupathonUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class LeaderBoardCardViewModel extends ViewModel {

    /**
     * Each row holds rank, team name and a percentage string such as 85%, in that order.
     */
    private MutableLiveData<Triplet<String, String, String>> firstTeamDetailsLiveData = new MutableLiveData<>();
    private MutableLiveData<Triplet<String, String, String>> secondTeamDetailsLiveData = new MutableLiveData<>();
    private MutableLiveData<Triplet<String, String, String>> thirdTeamDetailsLiveData = new MutableLiveData<>();
    /**
     * The # pattern prints the number without grouping separators or decimals.
     */
    private final DecimalFormat percentageFormat = new DecimalFormat("#");

    LiveData<Triplet<String, String, String>> getFirstTeamDetailsLiveData() {
        return firstTeamDetailsLiveData;
    }

    LiveData<Triplet<String, String, String>> getSecondTeamDetailsLiveData() {
        return secondTeamDetailsLiveData;
    }

    LiveData<Triplet<String, String, String>> getThirdTeamDetailsLiveData() {
        return thirdTeamDetailsLiveData;
    }

    /**
     * Must run on the main thread because rows are posted with setValue. The list is copied before
     * reading, and an empty list returns before any row is posted.
     */
    void handleData(@NonNull Groupathon groupathon, double groupathonDistance, boolean isSpectator) {
        List<GroupathonUserAPIResponse.GroupInfo> treks = new ArrayList<>(groupathon.getAllTreksSortedByRank());
        if (treks.isEmpty())
            return;
        // With two teams, rows one and two are posted and the third LiveData keeps its earlier
        // value, which is none for a fresh model.
        processFirstTeamDetails(treks.get(0), groupathonDistance);
        if (treks.size() >= 2)
            processSecondTeamDetails(treks.get(1), groupathonDistance);
        if (treks.size() >= 3)
            processThirdTeamDetails(treks.get(2), groupathonDistance);
    }

    private void processFirstTeamDetails(@NonNull GroupathonUserAPIResponse.GroupInfo groupInfo, double groupathonDistance) {
        final int firstTeamRank = groupInfo.getRank();
        final String firstTeamName = groupInfo.getName();
        // Completion comes from the team's covered distance against the groupathon distance. The
        // three process methods differ only in which LiveData receives the result.
        final int firstTeamPercentage = GroupathonUtil.getGroupathonCompletionPercentage(groupInfo.getSteps().getCovered().getDistance(), groupathonDistance);
        firstTeamDetailsLiveData.setValue(createTeamData(firstTeamRank, firstTeamName, firstTeamPercentage));
    }

    private void processSecondTeamDetails(@NonNull GroupathonUserAPIResponse.GroupInfo groupInfo, double groupathonDistance) {
        final int secondTeamRank = groupInfo.getRank();
        final String secondTeamName = groupInfo.getName();
        final int secondTeamPercentage = GroupathonUtil.getGroupathonCompletionPercentage(groupInfo.getSteps().getCovered().getDistance(), groupathonDistance);
        secondTeamDetailsLiveData.setValue(createTeamData(secondTeamRank, secondTeamName, secondTeamPercentage));
    }

    private void processThirdTeamDetails(@NonNull GroupathonUserAPIResponse.GroupInfo groupInfo, double groupathonDistance) {
        final int thirdTeamRank = groupInfo.getRank();
        final String thirdTeamName = groupInfo.getName();
        final int thirdTeamPercentage = GroupathonUtil.getGroupathonCompletionPercentage(groupInfo.getSteps().getCovered().getDistance(), groupathonDistance);
        thirdTeamDetailsLiveData.setValue(createTeamData(thirdTeamRank, thirdTeamName, thirdTeamPercentage));
    }

    private Triplet<String, String, String> createTeamData(int teamRank, @NonNull String teamName, int teamCompletionPercentage) {
        // Rank 2 and completion 85 give the strings "2" and "85%"; the doubled percent sign in the
        // format string prints a literal %.
        return new Triplet<>(String.valueOf(teamRank), teamName, String.format("%s%%", percentageFormat.format(teamCompletionPercentage)));
    }

}
