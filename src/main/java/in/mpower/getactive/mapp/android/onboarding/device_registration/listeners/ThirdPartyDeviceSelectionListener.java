package in.mpower.getactive.mapp.android.onboarding.device_registration.listeners;

/**
 * Called when the user chooses the third-party device option.
 */
public interface ThirdPartyDeviceSelectionListener {
    void onThirdPartyDeviceOptionSelected();
}
