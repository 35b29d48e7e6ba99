/*
 * Argument-free callback interface with the single method onDoNotHaveGetActiveDevice.
 */
package in.mpower.getactive.mapp.android.onboarding.device_registration.listeners;

public interface DoNotHaveGetActiveDeviceListener {
    void onDoNotHaveGetActiveDevice();
}
