/*
 * Carries the two figures for the points summary card: the all-time total and the total for today.
 */
package in.mpower.getactive.mapp.android.activity.points.Data;

public class PointsCardData {
    long totalPointsAchieved;
    long todaysPoints;

    public void setTodaysPoints(long todaysPoints) {
        this.todaysPoints = todaysPoints;
    }

    public void setTotalPointsAchieved(long totalPointsAchieved) {
        this.totalPointsAchieved = totalPointsAchieved;
    }

    public PointsCardData() {
    }

    public PointsCardData(long totalPointsAchieved, long todaysPoints) {
        this.totalPointsAchieved = totalPointsAchieved;
        this.todaysPoints = todaysPoints;
    }

    public long getTotalPointsAchieved() {
        return totalPointsAchieved;
    }

    public long getTodaysPoints() {
        return todaysPoints;

    }
}
