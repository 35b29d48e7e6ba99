/*
 * Callback that receives the int index of a horizontal selection.
 */
package in.mpower.getactive.mapp.android.activity.points;

public interface HorizontalSelectionListener {
    public void selectedIndex(int index);
}
