package in.mpower.getactive.mapp.android.activity.device;

import in.mpower.getactive.mapp.android.common.data.JAbstractData;

/**
 * The user's activity as `act/fetch` returns it: steps, sleep and weight, each under its ctag
 * ("usersteps", "usersleep", "userweight"); dmode decides per part whether changes merge or replace.
 */
public class JActivityData extends JAbstractData<JActivityData> {

    private JStepsData steps = null;
    private JSleepData sleep = new JSleepData();
    private JWeight weight = null;

    public JStepsData getSteps() {
        return steps;
    }

    public JSleepData getSleep() {
        return sleep;
    }

    public JWeight getWeight() {
        return weight;
    }

    @Override
    public boolean merge(JActivityData other) {
        if (other == null) {
            return false;
        }
        boolean changed = false;
        if (other.getSteps() != null) {
            if (steps == null) {
                steps = other.getSteps();
                changed = true;
            } else {
                MergeResult<JStepsData> result = mergeJSONAdapterWithTagCheck(steps, other.getSteps(), other, "usersteps");
                steps = result.getData();
                changed |= result.isChanged();
            }
        }
        if (other.getSleep() != null) {
            if (sleep == null) {
                sleep = other.getSleep();
                changed = true;
            } else {
                MergeResult<JSleepData> result = mergeJSONAdapterWithTagCheck(sleep, other.getSleep(), other, "usersleep");
                sleep = result.getData();
                changed |= result.isChanged();
            }
        }
        if (other.getWeight() != null) {
            if (weight == null) {
                weight = other.getWeight();
                changed = true;
            } else {
                MergeResult<JWeight> result = mergeJSONAdapterWithTagCheck(weight, other.getWeight(), other, "userweight");
                weight = result.getData();
                changed |= result.isChanged();
            }
        }
        return changed;
    }

    /**
     * Sync data is added into the steps part, so it must exist with its goal, day and extended
     * containers; whatever is already held is kept.
     */
    public static JActivityData makeSureStepsObjectsAreCreated(JActivityData activityData) {
        if (activityData == null) {
            activityData = new JActivityData();
        }
        JStepsData steps = activityData.steps;
        if (steps == null || steps.getGoal() == null || steps.getSteps() == null || steps.getExtended() == null) {
            JStepsData full = JStepsData.createEmptyObject();
            full.merge(steps);
            activityData.steps = full;
        }
        return activityData;
    }
}
