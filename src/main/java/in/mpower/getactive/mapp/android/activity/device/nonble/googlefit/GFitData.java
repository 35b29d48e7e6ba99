/*
 * Serializable step record for one day: a total count plus an optional list of samples at minute
 * offsets. When samples exist, setSteps ignores its argument and recomputes the total as their
 * sum, so addData calls must come before setSteps for the total to include them.
 */
package in.mpower.getactive.mapp.android.activity.device.nonble.googlefit;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GFitData implements Serializable {

    private int steps = 0;

    //if there is no extended data, this will be null;
    private List<GFitDataExtended> extended = null;

    public GFitData() {
    }

    public GFitData(int steps, List<GFitDataExtended> data) {
        this.steps = steps;
        this.extended = data;
    }

    public void setSteps(int steps) {
        // Example: with samples of 100 and 250 steps, setSteps(999) stores 350. With no samples it
        // stores 999. Null entries add nothing.
        this.steps = extended == null ? steps : 0;
        if (extended != null) {
            for (GFitDataExtended extendedData : extended) {
                if(extendedData!=null)
                    this.steps += extendedData.getS();
            }
        }
    }

    public void addData(GFitDataExtended data) {
        if (extended == null) {
            // The list is created lazily, so getExtended returns null until the first addData.
            extended = new ArrayList<>();
        }
        extended.add(data);
    }

    public void addData(long t, int s) {
        addData(new GFitDataExtended(t, s));
    }

    public List<GFitDataExtended> getExtended() {
        return extended;
    }

    public int getSteps() {
        return steps;
    }
}
