/*
 * Converts a distance covered in meters into a whole-number percentage of a course length given in
 * kilometers.
 */
package in.mpower.getactive.mapp.android.events.walkathon.util;

public class WalkathonUtil {
    public static int getWalkathonCompletionPercentage(long walkathonCompletedDistanceInMeters,
                                                       double walkathonDistanceInKilometers) {
        // For example, 2500 m on a 5 km course gives 2500 / 5000 * 100 = 50. intValue truncates,
        // so 49.9 becomes 49.
        return Double.valueOf(walkathonCompletedDistanceInMeters / (walkathonDistanceInKilometers * 1000)
                * 100).intValue();
    }
}
