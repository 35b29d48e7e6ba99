/*
 * Callback fired when the reschedule sheet's confirm button is pressed, carrying a boolean result
 * flag.
 */
package in.mpower.getactive.mapp.android.events.healthCheckUp.interfaces;

public interface RescheduleBottomSheetConfirmButtonListener {

   public void didPressConfirmButton(boolean isRescehduled);

}
