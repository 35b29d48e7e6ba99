/*
 * A callback that asks the listener to refresh its check-ins.
 */
package in.mpower.getactive.mapp.android.activity.checkIn;

public interface CheckInUpdateListener {

  void updateCheckIns();
}
