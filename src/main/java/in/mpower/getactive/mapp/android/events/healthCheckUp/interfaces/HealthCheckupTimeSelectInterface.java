/*
 * Callback delivering a chosen checkup date, a time string and an integer id.
 */
package in.mpower.getactive.mapp.android.events.healthCheckUp.interfaces;

public interface HealthCheckupTimeSelectInterface {
    public void timeSelected(String date, String time,Integer id);
}
