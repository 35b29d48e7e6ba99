/*
 * Builds the content of the result screen for a steps-countdown event. After
 * setStepsCountdownEventResponse, processData compares the organisation's step total with the
 * target to decide won or lost, then posts a styled title and the matching status. It then posts
 * the start and end dates in dd MMM yyyy form and the top leaderboard. Every output goes through
 * postValue into LiveData fields the screen observes.
 */
package in.mpower.getactive.mapp.android.events.stepsCountdown.viewmodel;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.MutableLiveData;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;

import in.mpower.getactive.mapp.android.events.stepsCountdown.StepsCountdownResultActivity;
import in.mpower.getactive.mapp.android.events.stepsCountdown.datamodel.StepsCountdownEventResponse;
import in.mpower.getactive.mapp.android.leaderboard.newLB.LeaderboardResponse;

import java.text.SimpleDateFormat;

public class StepsCountdownResultViewModel extends AndroidViewModel {
    private StepsCountdownEventResponse stepsCountdownEventResponse;
    private MutableLiveData<String> startDateMutableLiveData = new MutableLiveData<>();
    private MutableLiveData<String> endDateMutableLiveData = new MutableLiveData<>();
    private final String DISPLAY_DATE_FORMAT = "dd MMM yyyy";
    private MutableLiveData<SpannableStringBuilder> titleMutableLiveData = new MutableLiveData<>();
    private MutableLiveData<LeaderboardResponse> leaderboardResponseMutableLiveData = new MutableLiveData<>();
    private MutableLiveData<StepsCountdownResultActivity.StepsCountdownResultStatus> stepsResultStatusMutableLiveData = new MutableLiveData<>();

    public StepsCountdownResultViewModel(@NonNull Application application) {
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

    public MutableLiveData<SpannableStringBuilder> getTitleMutableLiveData() {
        return titleMutableLiveData;
    }

    public MutableLiveData<LeaderboardResponse> getLeaderboardResponseMutableLiveData() {
        return leaderboardResponseMutableLiveData;
    }

    public MutableLiveData<StepsCountdownResultActivity.StepsCountdownResultStatus> getStepsResultStatusMutableLiveData() {
        return stepsResultStatusMutableLiveData;
    }

    /**
     * The lost title has two lines: a first line at 0.8 relative size in one color, then a
     * full-size second line in another color. Each builder's spans cover its whole text and travel
     * with it when appended.
     */
    private SpannableStringBuilder getLoosingTitle() {

        SpannableStringBuilder stringBuilder1 = new SpannableStringBuilder("Awww shucks!\n");
        // INCLUSIVE_EXCLUSIVE means text later inserted at a span's start joins it, while text
        // appended at its end does not. The appended second line therefore carries only its own
        // color.
        stringBuilder1.setSpan(new ForegroundColorSpan(Color.parseColor("#f58967")), 0, stringBuilder1.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        stringBuilder1.setSpan(new RelativeSizeSpan(0.8f), 0, stringBuilder1.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        SpannableStringBuilder stringBuilder2 = new SpannableStringBuilder("TOO BAD YOU FOLKS COULDN'T\nCOMPLETE IT.");
        stringBuilder2.setSpan(new ForegroundColorSpan(Color.parseColor("#e64a19")), 0, stringBuilder2.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        stringBuilder1.append(stringBuilder2);
        return stringBuilder1;
    }

    /**
     * The won title is a 0.8-size lead-in line, then name at 1.2 size, then " steps" in the same
     * color as name but at normal size because the size span ends where name ends. The caller
     * passes the target as plain digits, so a target of 500000 reads "500000 steps" with no
     * grouping.
     */
    private SpannableStringBuilder getWinningTitle(String name) {
        SpannableStringBuilder stringBuilder1 = new SpannableStringBuilder("Congrats. You folks successfully completed\n");

        stringBuilder1.setSpan(new RelativeSizeSpan(0.8f), 0, stringBuilder1.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        stringBuilder1.setSpan(new ForegroundColorSpan(Color.parseColor("#9ccd66")), 0, stringBuilder1.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        SpannableStringBuilder stringBuilder2 = new SpannableStringBuilder(name);
        stringBuilder2.setSpan(new RelativeSizeSpan(1.2f), 0, stringBuilder2.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        stringBuilder2.setSpan(new ForegroundColorSpan(Color.parseColor("#467018")), 0, stringBuilder2.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        SpannableStringBuilder stringBuilder3 = new SpannableStringBuilder(" steps");
        stringBuilder3.setSpan(new ForegroundColorSpan(Color.parseColor("#467018")), 0, stringBuilder3.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        // stringBuilder3 joins stringBuilder2 before that is appended to stringBuilder1, so the
        // appended text stays outside name's enlarged span.
        stringBuilder2.append(stringBuilder3);
        stringBuilder1.append(stringBuilder2);


        return stringBuilder1;
    }

    /**
     * Requires a response with non-null date and stats, because both are dereferenced without
     * checks. A date string EventDate cannot parse throws out of this method. MMM yields a short
     * month name from the default locale, and the formatter uses the device's default zone.
     */
    public void processData() {
        SimpleDateFormat dateFormat = new SimpleDateFormat(DISPLAY_DATE_FORMAT);
        if (getResultStatus() == StepsCountdownResultActivity.StepsCountdownResultStatus.WON) {
            // The number shown in the winning title is the target, not the total actually reached.
            titleMutableLiveData.postValue(getWinningTitle(String.valueOf(stepsCountdownEventResponse.getTarget())));
            stepsResultStatusMutableLiveData.postValue(StepsCountdownResultActivity.StepsCountdownResultStatus.WON);
        } else {
            titleMutableLiveData.postValue(getLoosingTitle());
            stepsResultStatusMutableLiveData.postValue(StepsCountdownResultActivity.StepsCountdownResultStatus.LOST);
        }
        startDateMutableLiveData.postValue(dateFormat.format(stepsCountdownEventResponse.getDate().getStartDate()));
        endDateMutableLiveData.postValue(dateFormat.format(stepsCountdownEventResponse.getDate().getEndDate()));
        leaderboardResponseMutableLiveData.postValue(stepsCountdownEventResponse.getTop());
    }

    /**
     * Returns WON when the org total reaches or exceeds the target: with a target of 100000, an
     * org total of exactly 100000 wins and 99999 loses. The Long from getOrg is unboxed for the
     * comparison, so stats must be present.
     */
    private StepsCountdownResultActivity.StepsCountdownResultStatus getResultStatus() {
        if (stepsCountdownEventResponse.getStats().getOrg() >= stepsCountdownEventResponse.getTarget()) {
            return StepsCountdownResultActivity.StepsCountdownResultStatus.WON;
        }
        return StepsCountdownResultActivity.StepsCountdownResultStatus.LOST;
    }


}
