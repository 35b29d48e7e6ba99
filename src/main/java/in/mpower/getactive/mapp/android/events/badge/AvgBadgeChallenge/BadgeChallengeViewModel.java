/*
 * Holds the current average badge challenge for one activity and formats its fields for the three
 * fragments. loadData copies the first entry of the badge challenge list from EventsDataManager
 * into challengeData, whose observers then repaint. Every getter reads that stored value, so each
 * one needs a successful load first. Day counts and the target percentage measure time from the
 * start date to the end date plus one day, cap the current time at that bound, and count days in
 * the challenge's own time zone.
 */
package in.mpower.getactive.mapp.android.events.badge.AvgBadgeChallenge;

import static android.text.format.DateUtils.DAY_IN_MILLIS;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;

import in.mpower.getactive.mapp.android.common.utils.CommonUtil;
import in.mpower.getactive.mapp.android.common.utils.DateUtils;
import in.mpower.getactive.mapp.android.common.utils.FormatterUtil;
import in.mpower.getactive.mapp.android.events.badge.DailyBadgeChallenge.BadgeChallenge;
import in.mpower.getactive.mapp.android.events.badge.DailyBadgeChallenge.JBadgeChallengeInfoResp;
import in.mpower.getactive.mapp.android.events.data.EventsData;
import in.mpower.getactive.mapp.android.events.data.EventsDataManager;

import java.text.SimpleDateFormat;
import java.util.List;

public class BadgeChallengeViewModel extends ViewModel {

    /**
     * It is public and mutable so fragments can observe it directly; challengeDetails returns the
     * same object typed as read-only LiveData.
     */
    public MutableLiveData<JBadgeChallengeInfoResp> challengeData = new MutableLiveData<>();
    /**
     * Formats with the device's default locale and time zone, not the challenge time zone used for
     * day counts.
     */
    private final SimpleDateFormat badgeChallengeDateFormat = new SimpleDateFormat("dd MMM yyyy");

    public void loadData() {
        fetchBadgeChallengeData();
    }

    public LiveData<JBadgeChallengeInfoResp> challengeDetails() {
        return challengeData;
    }

    private JBadgeChallengeInfoResp getChallengeData() {
        return challengeData.getValue();
    }

    /**
     * Returns whether a value was stored. When the events data or its badge challenge is null,
     * challengeData keeps its previous value. Only the first list entry is used, and an empty list
     * makes get(0) throw.
     */
    private boolean fetchBadgeChallengeData() {
        BadgeChallenge badgeChallenge = null;
        EventsData eventsData = EventsDataManager.getInstance().getData(null);
        if (eventsData != null) {
            badgeChallenge = eventsData.getBadgeChallenge();
        }

        if (badgeChallenge != null) {
            List<JBadgeChallengeInfoResp> dataList = badgeChallenge.getData();
            JBadgeChallengeInfoResp data = dataList.get(0);
            challengeData.setValue(data);
            return true;
        }

        return false;
    }

    /**
     * Both status checks compare enum constants by identity.
     */
    public boolean isCompleted(){
        return getChallengeData().getProgress().getStatus() == JBadgeChallengeInfoResp.STATUS.COMPLETED;
    }
    public boolean isLost(){
        return getChallengeData().getProgress().getStatus() == JBadgeChallengeInfoResp.STATUS.LOST;    }

    public String getStartDate(){
        return badgeChallengeDateFormat.format(getChallengeData().getDate().getStartDate());
    }

    public String getEndDate(){
        return badgeChallengeDateFormat.format(getChallengeData().getDate().getEndDate());
    }

    public String getDaysCompletedSuccessfully(){
        return FormatterUtil.formatNumber(getChallengeData().getProgress().getDaysCompletedSuccessfully());
    }
    public String getDaysCompleted(){
        long startDateInGmt = getChallengeData().getDate().getStartDate();
        // end date plus one day (24 hours in milliseconds)
        long endDateInGmt = getChallengeData().getDate().getEndDate() + DAY_IN_MILLIS;

        // Taking the smaller of now and the extended end keeps the count from growing after the
        // challenge has ended.
        long currentTime = DateUtils.getCurrentTimeEpocInGMT() <= endDateInGmt ? DateUtils.getCurrentTimeEpocInGMT() : endDateInGmt;

        int daysCompleted = DateUtils.getDaysOffset(startDateInGmt, currentTime, getTimezoneString());

        return FormatterUtil.formatNumber(daysCompleted);
    }

    /**
     * Remaining days are the total minus the elapsed days, both measured by getDaysOffset in the
     * challenge time zone. If those give 10 and 3, the result is 7. After the end, the capped
     * current time equals the end bound, so elapsed equals total and the result is 0.
     */
    public String getDaysRemaining(){
        long startDateInGmt = getChallengeData().getDate().getStartDate();
        long endDateInGmt = getChallengeData().getDate().getEndDate() + DAY_IN_MILLIS;
        long currentTime = DateUtils.getCurrentTimeEpocInGMT() > endDateInGmt ? endDateInGmt : DateUtils.getCurrentTimeEpocInGMT();

        int daysKnownCompleted = DateUtils.getDaysOffset(startDateInGmt, currentTime, getTimezoneString());
        int daysTotal = DateUtils.getDaysOffset(startDateInGmt, endDateInGmt, getTimezoneString());
        int daysRemaining = daysTotal - daysKnownCompleted;

        return FormatterUtil.formatNumber(daysRemaining);
    }

    public String getDailyAvg(){
        return FormatterUtil.formatNumber(getChallengeData().getDailyAvg());
    }

    public String getCurrentAvgPerDay(){
        return FormatterUtil.formatNumber(getChallengeData().getProgress().getAchievedAvgAsInt());
    }

    public String getName() {
        // toUpperCase uses the default locale.
        return getChallengeData().getName().toUpperCase();
    }

    public String getTotalCompetitors(){
        return FormatterUtil.formatNumber(getChallengeData().getProgress().getTotalCompetitorsAsInt());
    }
    public String getActiveCompetitors(){
        return FormatterUtil.formatNumber(getChallengeData().getProgress().getActiveCompetitorsAsInt());
    }
    public String getCompetitorsWon(){
        return FormatterUtil.formatNumber(getChallengeData().getProgress().getCompetitorsWonAsInt());
    }

    public String getBadgeUrl() {
        return CommonUtil.getImageUrl(getChallengeData().getRewardSettings().getString("badgeURL"));
    }

    private String getTimezoneString() {
        return getChallengeData().getDate().getTimeZone();
    }

    /**
     * Counts the current day as begun. With 2 of 10 days elapsed the result is (100 * 3) / 10 =
     * 30, and with 0 of 7 it is 100 / 7 = 14 by integer division. Once elapsed reaches the total
     * the result is fixed at 100. That branch also catches a zero total when the elapsed count is
     * not negative, so the division is not reached in that case.
     */
    public int getTargetPercent(){
        long startDateInGmt = getChallengeData().getDate().getStartDate();
        long endDateInGmt = getChallengeData().getDate().getEndDate() + DAY_IN_MILLIS;
        long currentTime = DateUtils.getCurrentTimeEpocInGMT() > endDateInGmt ? endDateInGmt : DateUtils.getCurrentTimeEpocInGMT();

        int daysKnownCompleted = DateUtils.getDaysOffset(startDateInGmt, currentTime, getTimezoneString());
        int daysTotal = DateUtils.getDaysOffset(startDateInGmt, endDateInGmt, getTimezoneString());

        int percentComplete;
        if(daysKnownCompleted >= daysTotal){
            percentComplete = 100;
        }else{
            daysKnownCompleted += 1;
            percentComplete = (100* daysKnownCompleted)/daysTotal;
        }
        return percentComplete;
    }

    /**
     * Unlike the target percentage, this value is taken as reported in the challenge progress,
     * with no calculation here.
     */
    public int getCompletedPercent(){
        return getChallengeData().getProgress().getCompletePercentage();
    }
}
