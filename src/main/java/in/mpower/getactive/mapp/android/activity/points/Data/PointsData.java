package in.mpower.getactive.mapp.android.activity.points.Data;

import lombok.Getter;
import lombok.Setter;

/**
 * Points total of one period (a month or a year): its start time, its title and the total.
 */
@Getter
@Setter
public class PointsData {
    private long dateTime;
    private String name;
    private long totalPoints;
}
