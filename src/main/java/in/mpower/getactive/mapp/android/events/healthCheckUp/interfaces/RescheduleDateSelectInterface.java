/*
 * Callback delivering the date picked for rescheduling, as a string.
 */
package in.mpower.getactive.mapp.android.events.healthCheckUp.interfaces;

public interface RescheduleDateSelectInterface {
    public void dateSelected(String date);
}
