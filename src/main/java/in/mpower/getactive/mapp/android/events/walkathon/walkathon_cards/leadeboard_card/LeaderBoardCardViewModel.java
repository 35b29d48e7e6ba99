/*
 * Turns a walkathon's rank-sorted walks into display text for the top three leaderboard rows.
 * handleData reads the sorted walks and publishes one rank, name and percentage triplet to each of
 * three LiveData fields, one per row. A row gets a value only when an entry exists at that
 * position. Each triplet is built from the walk's rank, user name and covered distance, with the
 * percentage computed by WalkathonUtil.
 */
package in.mpower.getactive.mapp.android.events.walkathon.walkathon_cards.leadeboard_card;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;
import android.support.annotation.NonNull;

import in.mpower.getactive.mapp.android.common.utils.CommonUtil;
import in.mpower.getactive.mapp.android.common.utils.FormatterUtil;
import in.mpower.getactive.mapp.android.common.utils.Triplet;
import in.mpower.getactive.mapp.android.events.walkathon.Walkathon;
import in.mpower.getactive.mapp.android.events.walkathon.model.WalkathonUserAPIResponse.WalkInfo;
import in.mpower.getactive.mapp.android.events.walkathon.util.WalkathonUtil;

import java.util.ArrayList;
import java.util.List;

public class LeaderBoardCardViewModel extends ViewModel {
    /**
     * Holds the first-place rank, name and completion text. It stays without a value if the
     * leaderboard is empty.
     */
    private MutableLiveData<Triplet<String, String, String>> firstIndividualLiveData = new MutableLiveData<>();
    private MutableLiveData<Triplet<String, String, String>> secondIndividualLiveData = new MutableLiveData<>();
    private MutableLiveData<Triplet<String, String, String>> thirdIndividualLiveData = new MutableLiveData<>();

    /**
     * Exposed as read-only LiveData so only this view model can set values.
     */
    LiveData<Triplet<String, String, String>> getFirstIndividualLiveData() {
        return firstIndividualLiveData;
    }

    LiveData<Triplet<String, String, String>> getSecondIndividualLiveData() {
        return secondIndividualLiveData;
    }

    LiveData<Triplet<String, String, String>> getThirdIndividualLiveData() {
        return thirdIndividualLiveData;
    }

    /**
     * Must be called on the main thread, because it publishes with setValue. The course length is
     * in kilometers, while covered distances are in meters.
     */
    void handleData(@NonNull Walkathon walkathon, double walkathonDistanceInKilometers, boolean isSpectator) {
        // Copies the walks into an ArrayList so that they can be read by position in rank order.
        List<WalkInfo> walkInfoList = new ArrayList<>(walkathon.getAllTreksSortedByRank());
        // With no walks, none of the three LiveData fields is set, and the card keeps its layout
        // text.
        if (walkInfoList.isEmpty()) {
            return;
        }
        processFirstIndividualDetails(walkInfoList.get(0), walkathonDistanceInKilometers);
        // For example, two walks fill the first and second rows and leave the third unset.
        if (walkInfoList.size() >= 2) {
            processSecondIndividualDetails(walkInfoList.get(1), walkathonDistanceInKilometers);
        }
        if (walkInfoList.size() >= 3) {
            processThirdIndividualDetails(walkInfoList.get(2), walkathonDistanceInKilometers);
        }
    }

    private void processFirstIndividualDetails(@NonNull WalkInfo walkInfo,
                                               double walkathonDistance) {
        // Covered distance is in meters and the course length is in kilometers, which is the unit
        // pair getWalkathonCompletionPercentage expects.
        firstIndividualLiveData.setValue(createIndividualData(walkInfo.getRank(), walkInfo.getUser().getName(),
                WalkathonUtil.getWalkathonCompletionPercentage(walkInfo.getSteps().getCovered().getDistance(),
                        walkathonDistance)));
    }

    private void processSecondIndividualDetails(@NonNull final WalkInfo walkInfo,
                                                double walkathonDistance) {
        secondIndividualLiveData.setValue(createIndividualData(walkInfo.getRank(), walkInfo.getUser().getName(),
                WalkathonUtil.getWalkathonCompletionPercentage(walkInfo.getSteps().getCovered().getDistance(),
                        walkathonDistance)));
    }

    private void processThirdIndividualDetails(@NonNull final WalkInfo walkInfo,
                                               double walkathonDistance) {
        thirdIndividualLiveData.setValue(createIndividualData(walkInfo.getRank(), walkInfo.getUser().getName(),
                WalkathonUtil.getWalkathonCompletionPercentage(walkInfo.getSteps().getCovered().getDistance(),
                        walkathonDistance)));
    }

    /**
     * Packs one row as strings: rank, formatted name and percentage.
     */
    private Triplet<String, String, String> createIndividualData(int rank, @NonNull String name, int completionPercentage) {
        String rankStr = String.valueOf(rank);
        String nameStr = CommonUtil.getFormattedUserName(name);
        // %% emits a literal percent sign, so a completion of 50 becomes FormatterUtil's text for
        // 50 followed by %.
        String completionPercentageStr = String.format("%s%%",
                FormatterUtil.formatNumber(completionPercentage));
        return new Triplet<>(rankStr, nameStr, completionPercentageStr);
    }
}
