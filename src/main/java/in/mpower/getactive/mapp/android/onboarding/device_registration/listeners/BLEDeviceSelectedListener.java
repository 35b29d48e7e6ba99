/*
 * Single-method callback interface; implementers receive a BLEScanRecord, annotated non-null,
 * through onBLEDeviceSelected.
 */
package in.mpower.getactive.mapp.android.onboarding.device_registration.listeners;

import android.support.annotation.NonNull;

import in.mpower.getactive.mapp.android.activity.device.ble.BLEScanRecord;

public interface BLEDeviceSelectedListener {
    void onBLEDeviceSelected(@NonNull BLEScanRecord deviceScanRecord);
}
