/*
 * Argument-free callback that ThirdPartyDeviceSelectionFragment fires for its Mi radio option.
 */
package in.mpower.getactive.mapp.android.onboarding.device_registration.listeners;

public interface MIBandSelectionListener {
    void onMIBandOptionSelected();
}
