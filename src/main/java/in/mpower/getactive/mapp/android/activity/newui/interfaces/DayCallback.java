/*
 * Callback that receives a day label as a string.
 */
package in.mpower.getactive.mapp.android.activity.newui.interfaces;

public interface DayCallback{

    void onDay(String dateLabel);
}
