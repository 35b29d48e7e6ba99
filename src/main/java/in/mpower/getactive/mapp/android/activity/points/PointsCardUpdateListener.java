/*
 * Callback with no arguments asking an implementer to refresh its points data.
 */
package in.mpower.getactive.mapp.android.activity.points;

public interface PointsCardUpdateListener {

    public void updatePointsData();

}
