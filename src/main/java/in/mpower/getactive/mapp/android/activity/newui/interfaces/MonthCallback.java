/*
 * Callback that receives a month label as a string.
 */
package in.mpower.getactive.mapp.android.activity.newui.interfaces;

public interface MonthCallback {

    void onMonth(String monthLabel);
}
