/*
 * Argument-free callback that ThirdPartyDeviceSelectionFragment fires for its Garmin radio option.
 */
package in.mpower.getactive.mapp.android.onboarding.device_registration.listeners;

public interface GarminDeviceSelectionListener {
    void onGarminDeviceOptionSelected();
}
