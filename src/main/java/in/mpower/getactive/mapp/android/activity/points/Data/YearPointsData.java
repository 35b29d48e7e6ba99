/*
 * Carries year-level points data, adding a list of month labels to the shared points fields.
 */
package in.mpower.getactive.mapp.android.activity.points.Data;

import java.util.List;

public class YearPointsData extends PointsData {
    List<String> monthList;


}
