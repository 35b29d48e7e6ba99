/*
 * Plain holder for one stamp challenge's figures (daily target, total and penalty points, duration
 * and tile count), which the challenge rules dialog reads; the values can come from the full
 * constructor or from the setters.
 */
package in.mpower.getactive.mapp.android.rewards;

public class StampChallengeEventInfo {

    private int dailyTarget;

    private int totalPoints;

    private int penaltyPoints;

    /**
     * The only long field. Its unit is not fixed here, and the dialog shows it as a bare number.
     */
    private long duration;

    private int tileCount;

    public void setDailyTarget(int dailyTarget) {
        this.dailyTarget = dailyTarget;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setPenaltyPoints(int penaltyPoints) {
        this.penaltyPoints = penaltyPoints;
    }

    public void setTileCount(int tileCount) {
        this.tileCount = tileCount;
    }

    public void setTotalPoints(int totalPoints) {
        this.totalPoints = totalPoints;
    }

    public StampChallengeEventInfo(int dailyTarget, int totalPoints, int penaltyPoints, long duration, int tileCount) {
        this.dailyTarget = dailyTarget;
        this.totalPoints = totalPoints;
        this.penaltyPoints = penaltyPoints;
        this.duration = duration;
        this.tileCount = tileCount;
    }

    /**
     * Leaves every field at 0 until the setters are called.
     */
    public StampChallengeEventInfo(){
    }

    public int getDailyTarget() {
        return dailyTarget;
    }

    public int getTotalPoints() {
        return totalPoints;
    }

    public int getPenaltyPoints() {
        return penaltyPoints;
    }

    public long getDuration() {
        return duration;
    }

    public int getTileCount() {
        return tileCount;
    }
}
