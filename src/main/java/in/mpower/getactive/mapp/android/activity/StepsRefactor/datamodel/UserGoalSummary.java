/*
 * Holds one goal's result: index, status, target value and achieved amount. There are no setters,
 * so instances get their fields from JSON parsing or from getDefaultInstance.
 */
package in.mpower.getactive.mapp.android.activity.StepsRefactor.datamodel;

public class UserGoalSummary {
    private int index;
    private UserGoalStatus status;
    private int value;
    private float achieved;

    public int getIndex() {
        return index;
    }

    public UserGoalStatus getStatus() {
        return status;
    }

    public int getValue() {
        return value;
    }

    public float getAchieved() {
        return achieved;
    }

    public String getColor(){
        // Switching on a null status throws NullPointerException, so status must be set before
        // this is called.
        switch (status){
            case GREEN :  return "#5b921b";
            case YELLOW :  return "#f7dd13";
            case RED :  return "#ff5302";
            case GREY :  return "#d0d0d0";
        }
        // Unreachable with the four current values, but Java still needs a return after a switch
        // that has no default.
        return "#d0d0d0";
    }

    /**
     * Sets only index, to -1. Value and achieved stay 0 and status stays null, so getColor must
     * not be called on it.
     */
    public static UserGoalSummary getDefaultInstance() {
        UserGoalSummary summary = new UserGoalSummary();
        summary.index = -1;

        return summary;
    }
}
