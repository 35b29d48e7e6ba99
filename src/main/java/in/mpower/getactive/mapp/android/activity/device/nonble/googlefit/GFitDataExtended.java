/*
 * Immutable serializable sample that pairs a minute offset within a day with its step count.
 * GFitDataParser turns the offset into an absolute timestamp.
 */
package in.mpower.getactive.mapp.android.activity.device.nonble.googlefit;

import java.io.Serializable;

public class GFitDataExtended implements Serializable {

    private long time = -1; //offset in minutes since start of the day
    private int steps = 0;

    public GFitDataExtended(long time, int steps) {
        this.time = time;
        this.steps = steps;
    }

    public long getT() {
        return time;
    }

    public int getS() {
        return steps;
    }
}
