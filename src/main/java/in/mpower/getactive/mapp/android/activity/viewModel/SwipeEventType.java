package in.mpower.getactive.mapp.android.activity.viewModel;

/**
 * Enumtype for the Swipe Event
 */
public enum SwipeEventType {
    /**
     * Declaration order sets the ordinal() values.
     */
    LEFT, RIGHT, TOP, BOTTOM, NOTHING
}
