/*
 * Prepares the live progress screen of a steps-countdown event, or signals that the result screen
 * should open instead. After setStepsCountdownEventResponse, processData checks that the end date
 * has not passed and that the organisation is still short of its target. Only then does it post
 * the dates, both step totals, the percentage done, the top leaderboard and the event name.
 * Otherwise it posts true to the launch-result LiveData and leaves every display field unchanged.
 */
package in.mpower.getactive.mapp.android.events.stepsCountdown.viewmodel;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.MutableLiveData;
import android.support.annotation.NonNull;

import in.mpower.getactive.mapp.android.events.stepsCountdown.datamodel.StepsCountdownEventResponse;
import in.mpower.getactive.mapp.android.leaderboard.newLB.LeaderboardResponse;

import java.text.SimpleDateFormat;

public class StepsCountdownViewModel extends AndroidViewModel {

    private final String DISPLAY_DATE_FORMAT = "dd MMM yyyy";
    public StepsCountdownEventResponse stepsCountdownEventResponse;
    private MutableLiveData<String> startDateMutableLiveData = new MutableLiveData<>();
    private MutableLiveData<String> endDateMutableLiveData = new MutableLiveData<>();
    private MutableLiveData<String> totalStepsByYouMutableLiveData = new MutableLiveData<>();
    private MutableLiveData<String> totalStepsByAllMutableLiveData = new MutableLiveData<>();
    private MutableLiveData<Long> percentCompletedMutableLiveData = new MutableLiveData<>();
    private MutableLiveData<LeaderboardResponse> leaderboardResponseMutableLiveData = new MutableLiveData<>();
    private MutableLiveData<String> stepsChallengeNameMutableLiveData = new MutableLiveData<>();
    private MutableLiveData<Boolean> launchResultActivityMutableLiveData = new MutableLiveData<>();

    public StepsCountdownViewModel(@NonNull Application application) {
        super(application);
    }

    public String getDISPLAY_DATE_FORMAT() {
        return DISPLAY_DATE_FORMAT;
    }

    public void setStepsCountdownEventResponse(StepsCountdownEventResponse stepsCountdownEventResponse) {
        this.stepsCountdownEventResponse = stepsCountdownEventResponse;
    }

    public StepsCountdownEventResponse getStepsCountdownEventResponse() {
        return stepsCountdownEventResponse;
    }

    public MutableLiveData<String> getStartDateMutableLiveData() {
        return startDateMutableLiveData;
    }

    public MutableLiveData<String> getEndDateMutableLiveData() {
        return endDateMutableLiveData;
    }

    public MutableLiveData<String> getTotalStepsByYouMutableLiveData() {
        return totalStepsByYouMutableLiveData;
    }

    public MutableLiveData<String> getTotalStepsByAllMutableLiveData() {
        return totalStepsByAllMutableLiveData;
    }

    public MutableLiveData<Long> getPercentCompletedMutableLiveData() {
        return percentCompletedMutableLiveData;
    }

    public MutableLiveData<LeaderboardResponse> getLeaderboardResponseMutableLiveData() {
        return leaderboardResponseMutableLiveData;
    }

    public MutableLiveData<String> getStepsChallengeNameMutableLiveData() {
        return stepsChallengeNameMutableLiveData;
    }

    public MutableLiveData<Boolean> getLaunchResultActivityMutableLiveData() {
        return launchResultActivityMutableLiveData;
    }

    public void processData() {
        SimpleDateFormat dateFormat = new SimpleDateFormat(DISPLAY_DATE_FORMAT);
        // getEndDate is midnight at the start of the end day in the event's zone, and the event
        // stays live while that instant is not yet past. Reaching the target also ends it early: a
        // target of 100000 with an org total of 100000 opens the result screen even with time
        // remaining.
        if (stepsCountdownEventResponse.getDate().getEndDate().getTime() >= System.currentTimeMillis()
                && stepsCountdownEventResponse.getStats().getOrg() < stepsCountdownEventResponse.getTarget()) {
            startDateMutableLiveData.postValue(dateFormat.format(stepsCountdownEventResponse.getDate().getStartDate()));
            endDateMutableLiveData.postValue(dateFormat.format(stepsCountdownEventResponse.getDate().getEndDate()));
            // Both totals are formatted with grouping, so 1234567 shows as "1,234,567" under an
            // English locale.
            totalStepsByAllMutableLiveData.postValue(String.format("%,d", stepsCountdownEventResponse.getStats().getOrg()));
            totalStepsByYouMutableLiveData.postValue(String.format("%,d", stepsCountdownEventResponse.getStats().getUser()));
            // Multiplying before dividing keeps the whole percentage, which is then truncated:
            // 45678 of 100000 gives 4567800 / 100000 = 45. This branch requires org < target, so
            // the value stays under 100. A target of 0 never reaches this line while org is
            // non-negative.
            percentCompletedMutableLiveData.postValue((stepsCountdownEventResponse.getStats().getOrg() * 100) / stepsCountdownEventResponse.getTarget());
            leaderboardResponseMutableLiveData.postValue(stepsCountdownEventResponse.getTop());
            stepsChallengeNameMutableLiveData.postValue(stepsCountdownEventResponse.getName());
        } else {
            // Only true is ever posted; the screen treats it as the cue to move on.
            launchResultActivityMutableLiveData.postValue(true);
        }
    }

}
