/*
 * Argument-free callback that ThirdPartyDeviceSelectionFragment fires for its Fitbit radio option.
 */
package in.mpower.getactive.mapp.android.onboarding.device_registration.listeners;

public interface FitBitDeviceSelectionListener {
    void onFitBitDeviceOptionSelected();
}
