/*
 * Immutable holder for four integer activity totals: steps, calories, distance and duration. The
 * day, month and year records store it as a JSON string and rebuild it with a new instance on
 * every read.
 */
package in.mpower.getactive.mapp.android.activity.StepsRefactor.datamodel;

public class Total {
    private final int steps;
    private final int calories;
    private final int distance;
    private final int duration;

    public Total(int steps, int calories, int distance, int duration) {
        this.steps = steps;
        this.calories = calories;
        this.distance = distance;
        this.duration = duration;
    }

    public int getSteps() {
        return steps;
    }

    public int getCalories() {
        return calories;
    }

    public int getDistance() {
        return distance;
    }

    public int getDuration() {
        return duration;
    }
}
