/*
 * Holds the values for a stamp challenge's details in one mutable object: a caller fills it
 * through the setters in any order and reads them back through the matching getters. No method
 * validates, converts or cross-checks a value, so each getter returns exactly what was last set,
 * or the field's initial value if its setter was never called. Nothing is synchronized, so sharing
 * one instance across threads depends on the caller.
 */
package in.mpower.getactive.mapp.android.rewards.stamp_details;

import in.mpower.getactive.mapp.android.rewards.StampChallengeEventInfo;
import in.mpower.getactive.mapp.android.rewards.model.reward.Dimension;

import java.util.List;

public class StampDetailsViewData {
    private StampChallengeEventInfo stampChallengeEventInfo;
    /**
     * Each flag starts false and is set on its own; nothing stops isEventInProgress and
     * isEventCompleted from both being true, so a reader must choose which one wins.
     */
    private boolean isDataLoaded = false;
    private boolean isEventInProgress = false;
    private boolean isEventCompleted = false;
    /**
     * These two strings start empty rather than null, so they can be read before being set without
     * a null check. pendingTarget, targetAchieved, challengeTarget and stampImageUrl stay null
     * until set.
     */
    private String timeSpanMissed = "";
    private String longestStreak = "";
    /**
     * Unset ints read as 0, which cannot be told apart from a value that was set to zero.
     */
    private int pointsEarned;
    private int penaltyPaid;
    private String stampImageUrl;
    private Dimension gridDimension;
    private List<Integer> gridStatus;
    private String pendingTarget;
    private String targetAchieved;
    private int challengeProgress;
    private String challengeTarget;
    /**
     * Reads as 0L until setChallengeExpiryTime is called; the unit is whatever the caller passes.
     */
    private long challengeExpiryTime = 0L;
    private boolean isPreviousTaskUnclaimed = false;

    public void setChallengeExpiryTime(long challengeExpiryTime) {
        this.challengeExpiryTime = challengeExpiryTime;
    }

    public void setChallengeProgress(int challengeProgress) {
        this.challengeProgress = challengeProgress;
    }

    public void setChallengeTarget(String challengeTarget) {
        this.challengeTarget = challengeTarget;
    }

    public void setDataLoaded(boolean dataLoaded) {
        isDataLoaded = dataLoaded;
    }

    public void setEventCompleted(boolean eventCompleted) {
        isEventCompleted = eventCompleted;
    }

    public void setEventInProgress(boolean eventInProgress) {
        isEventInProgress = eventInProgress;
    }

    public void setGridDimension(Dimension gridDimension) {
        this.gridDimension = gridDimension;
    }

    /**
     * The list is stored by reference, not copied, so later changes the caller makes to it show up
     * through getGridStatus.
     */
    public void setGridStatus(List<Integer> gridStatus) {
        this.gridStatus = gridStatus;
    }

    public void setLongestStreak(String longestStreak) {
        this.longestStreak = longestStreak;
    }

    public void setPenaltyPaid(int penaltyPaid) {
        this.penaltyPaid = penaltyPaid;
    }

    public void setPendingTarget(String pendingTarget) {
        this.pendingTarget = pendingTarget;
    }

    public void setPointsEarned(int pointsEarned) {
        this.pointsEarned = pointsEarned;
    }

    public void setPreviousTaskUnclaimed(boolean previousTaskUnclaimed) {
        isPreviousTaskUnclaimed = previousTaskUnclaimed;
    }

    public void setStampChallengeEventInfo(StampChallengeEventInfo stampChallengeEventInfo) {
        this.stampChallengeEventInfo = stampChallengeEventInfo;
    }

    public void setStampImageUrl(String stampImageUrl) {
        this.stampImageUrl = stampImageUrl;
    }

    public void setTargetAchieved(String targetAchieved) {
        this.targetAchieved = targetAchieved;
    }

    public void setTimeSpanMissed(String timeSpanMissed) {
        this.timeSpanMissed = timeSpanMissed;
    }

    /**
     * False on a new instance; setting other fields does not change it, so it turns true only
     * through setDataLoaded.
     */
    public boolean isDataLoaded() {
        return isDataLoaded;
    }

    public boolean isEventInProgress() {
        return isEventInProgress;
    }

    public boolean isEventCompleted() {
        return isEventCompleted;
    }

    public String getTimeSpanMissed() {
        return timeSpanMissed;
    }

    public String getLongestStreak() {
        return longestStreak;
    }

    public int getPointsEarned() {
        return pointsEarned;
    }

    public int getPenaltyPaid() {
        return penaltyPaid;
    }

    public String getStampImageUrl() {
        return stampImageUrl;
    }

    public Dimension getGridDimension() {
        return gridDimension;
    }

    /**
     * Returns the same list that was set, or null if setGridStatus was never called, so edits made
     * through the returned list change this object's state.
     */
    public List<Integer> getGridStatus() {
        return gridStatus;
    }

    public String getPendingTarget() {
        return pendingTarget;
    }

    public String getTargetAchieved() {
        return targetAchieved;
    }

    public int getChallengeProgress() {
        return challengeProgress;
    }

    public String getChallengeTarget() {
        return challengeTarget;
    }

    public long getChallengeExpiryTime() {
        return challengeExpiryTime;
    }

    public StampChallengeEventInfo getStampChallengeEventInfo() {
        return stampChallengeEventInfo;
    }

    /**
     * False unless setPreviousTaskUnclaimed(true) was called.
     */
    public boolean isPreviousTaskUnclaimed() {
        return isPreviousTaskUnclaimed;
    }
}
