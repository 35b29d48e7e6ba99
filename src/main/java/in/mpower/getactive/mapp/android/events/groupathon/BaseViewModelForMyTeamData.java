/*
 * Holds a team's summary values as LiveData for views to observe, and fills them from a Groupathon
 * when a subclass calls handleInitialData. The getters expose the same instances as read-only
 * LiveData, so only this class and its subclasses can change them. All values are published with
 * setValue, so handleInitialData has to run on the main thread.
 */
package in.mpower.getactive.mapp.android.events.groupathon;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;
import android.support.annotation.NonNull;

import in.mpower.getactive.mapp.android.common.auth.AuthManager;
import in.mpower.getactive.mapp.android.common.utils.UnitSystemUtils;
import in.mpower.getactive.mapp.android.events.data.Groupathon;
import in.mpower.getactive.mapp.android.events.groupathon.model.GroupathonUserAPIResponse;
import in.mpower.getactive.mapp.android.events.groupathon.util.GroupathonUtil;

public class BaseViewModelForMyTeamData extends ViewModel {

    private MutableLiveData<String> rankLiveData;
    private MutableLiveData<String> teamNameLiveData;
    private MutableLiveData<String> totalDistanceLiveData;
    private MutableLiveData<String> distancePendingLiveData;
    private MutableLiveData<String> completionPercentageLiveData;
    private MutableLiveData<Boolean> userInStealthModeLiveData;

    public BaseViewModelForMyTeamData() {
        this.rankLiveData = new MutableLiveData<>();
        this.teamNameLiveData = new MutableLiveData<>();
        this.totalDistanceLiveData = new MutableLiveData<>();
        this.distancePendingLiveData = new MutableLiveData<>();
        this.completionPercentageLiveData = new MutableLiveData<>();
        this.userInStealthModeLiveData = new MutableLiveData<>();
    }

    public LiveData<String> getRankLiveData() {
        return rankLiveData;
    }

    public LiveData<String> getTeamNameLiveData() {
        return teamNameLiveData;
    }

    public LiveData<String> getTotalDistanceLiveData() {
        return totalDistanceLiveData;
    }

    public LiveData<String> getDistancePendingLiveData() {
        return distancePendingLiveData;
    }

    public LiveData<String> getCompletionPercentageLiveData() {
        return completionPercentageLiveData;
    }

    public LiveData<Boolean> getUserInStealthModeLiveData() {
        return userInStealthModeLiveData;
    }

    /**
     * Reads the group info from the trek data. When it is null, only the total route distance is
     * published, and the other five LiveData keep whatever value they already had, or stay unset.
     */
    protected void handleInitialData(@NonNull Groupathon groupathon) {
        String distancePending, totalDistance, completionPercentage, teamName;

        GroupathonUserAPIResponse.MyGroupInfo myGroupInfo = groupathon.getTrekData().getGroup();

        if (myGroupInfo != null) {
            // The rank is followed by a space and two tab characters, so observers get padded text
            // rather than the bare number.
            rankLiveData.setValue(String.format("%s \t\t", myGroupInfo.getRank()));
            teamName = myGroupInfo.getName();

            teamNameLiveData.setValue(teamName);

            distancePending = UnitSystemUtils.distanceToString(myGroupInfo.getSteps().getLeft()
                    .getDistance());

            distancePendingLiveData.setValue(distancePending);

            // intValue truncates the percentage toward zero, so a contribution of 67.9 is shown as
            // "67".
            completionPercentage = String.valueOf(myGroupInfo.getCsteps().getContributionPercentage()
                    .intValue());

            completionPercentageLiveData.setValue(completionPercentage);

        }

        // The route distance goes through km2Meters, is truncated to an int, and is then
        // formatted. It does not depend on group info, so it is set even when myGroupInfo is null.
        totalDistance = UnitSystemUtils.distanceToString(UnitSystemUtils.km2Meters(groupathon.getTrekData()
                .getTrekRoute().getDistance()).intValue());
        totalDistanceLiveData.setValue(totalDistance);

        if (myGroupInfo != null) {
            // The stealth flag compares the group's user list against the user AuthManager reports
            // as currently logged in.
            boolean userInStealthMode = GroupathonUtil.isCurrentUserInStealthMode(myGroupInfo.getUsers(),
                    AuthManager.getInstance().getCurrentLoggedInUser());

            userInStealthModeLiveData.setValue(userInStealthMode);
        }
    }
}
