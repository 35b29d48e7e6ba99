/*
 * Levels that ActivityVMUtils.getActivityLevelForDay chooses; GRAY marks zero or fewer steps.
 */
package in.mpower.getactive.mapp.android.activity.viewModel;

public enum ColorType {
    RED, GREEN, YELLOW, GRAY
}
