/*
 * Callback for a tap on a calendar item, identified by its position index.
 */
package in.mpower.getactive.mapp.android.activity.StepsRefactor;

public interface CalendarOnClickInterface {
    void clickedAtIndex(int index);
}
