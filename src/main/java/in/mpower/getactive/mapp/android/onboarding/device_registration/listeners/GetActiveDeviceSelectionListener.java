/*
 * Argument-free callback interface with the single method onGetActiveDeviceOptionSelected.
 */
package in.mpower.getactive.mapp.android.onboarding.device_registration.listeners;

public interface GetActiveDeviceSelectionListener {
    void onGetActiveDeviceOptionSelected();
}
