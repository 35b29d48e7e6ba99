/*
 * Mutable holder for a task's measure, chrono type, duration and target; Lombok's @Getter
 * generates the getters, and the explicit setters let each field be filled in.
 */
package in.mpower.getactive.mapp.android.rewards.model.task;

import lombok.Getter;

@Getter
public class Task {

    private String measure;
    private String chronoType;
    private int duration;
    private int target;

    public void setChronoType(String chronoType) {
        this.chronoType = chronoType;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setMeasure(String measure) {
        this.measure = measure;
    }

    public void setTarget(int target) {
        this.target = target;
    }
}
