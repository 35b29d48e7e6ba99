/*
 * Holds the current user's own standing in a walkathon as display-ready LiveData. A subclass
 * passes a Walkathon to handleInitialData. That method turns the user's walk entry into strings
 * for rank, name, remaining distance and completion percentage. It also sets the route's total
 * distance and the stealth flag. Observers get only read-only LiveData views through the getters,
 * so only this class and its subclasses can change the values.
 */
package in.mpower.getactive.mapp.android.events.walkathon;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;
import android.support.annotation.NonNull;

import in.mpower.getactive.mapp.android.common.utils.CommonUtil;
import in.mpower.getactive.mapp.android.common.utils.UnitSystemUtils;
import in.mpower.getactive.mapp.android.events.walkathon.model.WalkathonUserAPIResponse;

public class BaseViewModelForMyData extends ViewModel {

    private MutableLiveData<String> rankLiveData = new MutableLiveData<>();
    private MutableLiveData<String> nameLiveData = new MutableLiveData<>();
    private MutableLiveData<String> totalDistanceLiveData = new MutableLiveData<>();
    private MutableLiveData<String> distancePendingLiveData = new MutableLiveData<>();
    private MutableLiveData<String> completionPercentageLiveData = new MutableLiveData<>();
    private MutableLiveData<Boolean> userInStealthModeLiveData = new MutableLiveData<>();

    public LiveData<String> getRankLiveData() {
        return rankLiveData;
    }

    public LiveData<String> getNameLiveData() {
        return nameLiveData;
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
     * This uses setValue, so it must run on the main thread. When the walkathon has no user walk
     * entry, rank, name, pending distance and percentage keep whatever values they had before.
     * Total distance is still updated, and the stealth flag becomes null.
     */
    protected void handleInitialData(@NonNull Walkathon walkathon) {
        final WalkathonUserAPIResponse.MyWalkInfo myWalkInfo = walkathon.getUserTrek();
        if (myWalkInfo != null) {
            // The rank is followed by a space and two tabs, so rank 7 becomes "7 \t\t".
            rankLiveData.setValue(String.format("%s \t\t", myWalkInfo.getRank()));
            nameLiveData.setValue(CommonUtil.getFormattedUserName(myWalkInfo.getUser().getName()));

            final int distancePending = myWalkInfo.getSteps().getLeft().getDistance();
            distancePendingLiveData.setValue(UnitSystemUtils.distanceToString(distancePending));
            // intValue drops the fraction, so a contribution of 42.9 is shown as "42".
            completionPercentageLiveData.setValue(String.valueOf(myWalkInfo.getCsteps().getContributionPercentage().intValue()));
        }
        // The route distance is converted from kilometres to metres, then cut to whole metres by
        // intValue before formatting.
        final int totalDistance = UnitSystemUtils.km2Meters(walkathon.getTrekData().getTrekRoute().getDistance()).intValue();
        totalDistanceLiveData.setValue(UnitSystemUtils.distanceToString(totalDistance));
        userInStealthModeLiveData.setValue(myWalkInfo != null ? myWalkInfo.getOnStealth() : null);
    }
}
