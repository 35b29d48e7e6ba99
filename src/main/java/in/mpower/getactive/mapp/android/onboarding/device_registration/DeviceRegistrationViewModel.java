/*
 * Acts as a hub that turns user choices and registration outcomes into LiveData events. It
 * implements a set of listener interfaces, and each callback does one thing: it sets one matching
 * MutableLiveData. Option and "no device" callbacks always post true. Outcome callbacks pass their
 * payload through unchanged, except successful registration, which reduces the token response to
 * true. Observers get read-only LiveData through the getters. Because LiveData keeps its last
 * value, an observer that attaches later receives the most recent event again.
 */
package in.mpower.getactive.mapp.android.onboarding.device_registration;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;
import android.support.annotation.NonNull;
import android.util.Pair;

import in.mpower.getactive.mapp.android.activity.device.ble.BLEScanRecord;
import in.mpower.getactive.mapp.android.common.auth.GenTokenResp;
import in.mpower.getactive.mapp.android.common.utils.Triplet;
import in.mpower.getactive.mapp.android.onboarding.device_registration.data.DeviceDetails;
import in.mpower.getactive.mapp.android.onboarding.device_registration.listeners.BLEDeviceSelectedListener;
import in.mpower.getactive.mapp.android.onboarding.device_registration.listeners.DeviceAlreadyInUseListener;
import in.mpower.getactive.mapp.android.onboarding.device_registration.listeners.DeviceCannotBeUsedWithEmailListener;
import in.mpower.getactive.mapp.android.onboarding.device_registration.listeners.DoNotHaveGetActiveDeviceListener;
import in.mpower.getactive.mapp.android.onboarding.device_registration.listeners.EmailAlreadyRegisteredListener;
import in.mpower.getactive.mapp.android.onboarding.device_registration.listeners.FitBitDeviceSelectionListener;
import in.mpower.getactive.mapp.android.onboarding.device_registration.listeners.GarminDeviceSelectionListener;
import in.mpower.getactive.mapp.android.onboarding.device_registration.listeners.GetActiveDeviceSelectionListener;
import in.mpower.getactive.mapp.android.onboarding.device_registration.listeners.MIBandSelectionListener;
import in.mpower.getactive.mapp.android.onboarding.device_registration.listeners.RegistrationSuccessListener;
import in.mpower.getactive.mapp.android.onboarding.device_registration.listeners.ThirdPartyDeviceSelectionListener;
import in.mpower.getactive.mapp.android.onboarding.registration.data.UserData;

import javax.annotation.Nonnull;

/**
 * Holds no Application reference and makes no network calls; anything that holds the listener
 * interfaces reaches this state only by calling the callbacks below.
 */
public class DeviceRegistrationViewModel extends ViewModel implements GetActiveDeviceSelectionListener,
        ThirdPartyDeviceSelectionListener, MIBandSelectionListener,
        GarminDeviceSelectionListener, FitBitDeviceSelectionListener, BLEDeviceSelectedListener,
        DoNotHaveGetActiveDeviceListener, DeviceAlreadyInUseListener,
        DeviceCannotBeUsedWithEmailListener, EmailAlreadyRegisteredListener,
        RegistrationSuccessListener {

    /**
     * These option flags only ever receive true, and setValue notifies observers even when the
     * value has not changed, so selecting the same option twice fires twice.
     */
    private MutableLiveData<Boolean> thirdPartyOptionLiveData = new MutableLiveData<>();
    private MutableLiveData<Boolean> getactiveOptionLiveData = new MutableLiveData<>();
    private MutableLiveData<Boolean> fitbitOptionLiveData = new MutableLiveData<>();
    private MutableLiveData<Boolean> garminOptionLiveData = new MutableLiveData<>();
    private MutableLiveData<Boolean> miBandOptionLiveData = new MutableLiveData<>();
    private MutableLiveData<BLEScanRecord> bleScanRecordMutableLiveData = new MutableLiveData<>();
    private MutableLiveData<Boolean> noBleDeviceLiveData = new MutableLiveData<>();
    private MutableLiveData<UserData> deviceAlreadyInUseLiveData = new MutableLiveData<>();
    private MutableLiveData<Triplet<UserData, DeviceDetails, String>> deviceCannotBeUsedWithEmailLiveData = new MutableLiveData<>();
    private MutableLiveData<Pair<UserData, DeviceDetails>> emailAlreadyRegisteredLiveData = new MutableLiveData<>();
    /**
     * Holds only a success flag; the token response given to onSuccessfulRegistration is not kept
     * here.
     */
    private MutableLiveData<Boolean> registrationSuccessfulLiveData = new MutableLiveData<>();

    @Override
    public void onFitBitDeviceOptionSelected() {
        fitbitOptionLiveData.setValue(true);
    }

    @Override
    public void onGarminDeviceOptionSelected() {
        garminOptionLiveData.setValue(true);
    }

    @Override
    public void onGetActiveDeviceOptionSelected() {
        getactiveOptionLiveData.setValue(true);
    }

    @Override
    public void onMIBandOptionSelected() {
        miBandOptionLiveData.setValue(true);
    }

    @Override
    public void onBLEDeviceSelected(@NonNull BLEScanRecord record) {
        // setValue must be called on the main thread, so callers of these listener methods have to
        // run there.
        bleScanRecordMutableLiveData.setValue(record);
    }

    @Override
    public void onDoNotHaveGetActiveDevice() {
        noBleDeviceLiveData.setValue(true);
    }

    @Override
    public void onThirdPartyDeviceOptionSelected() {
        thirdPartyOptionLiveData.setValue(true);
    }

    /**
     * These outcome callbacks mirror the LiveData that BaseDeviceViewModel exposes, keeping the
     * same payload types so values can be forwarded without conversion.
     */
    @Override
    public void onDeviceAlreadyInUse(@Nonnull UserData userData) {
        deviceAlreadyInUseLiveData.setValue(userData);
    }

    @Override
    public void onDeviceCannotBeUsedWithEmail(@Nonnull Triplet<UserData, DeviceDetails, String> data) {
        // The Triplet is stored as it arrives, server message included, so observers read the
        // explanation text from its third element.
        deviceCannotBeUsedWithEmailLiveData.setValue(data);
    }

    @Override
    public void onEmailAlreadyRegistered(@Nonnull Pair<UserData, DeviceDetails> pair) {
        emailAlreadyRegisteredLiveData.setValue(pair);
    }

    @Override
    public void onSuccessfulRegistration(@Nonnull GenTokenResp genTokenResp) {
        // The genTokenResp argument is ignored; observers learn only that registration succeeded
        // and must get token data from elsewhere.
        registrationSuccessfulLiveData.setValue(true);
    }

    /**
     * Each getter returns its field typed as LiveData, so only this class can post values while
     * observers can only read them.
     */
    public LiveData<Boolean> getThirdPartyOptionLiveData() {
        return thirdPartyOptionLiveData;
    }

    public LiveData<Boolean> getGetactiveOptionLiveData() {
        return getactiveOptionLiveData;
    }

    public LiveData<Boolean> getFitbitOptionLiveData() {
        return fitbitOptionLiveData;
    }

    public LiveData<Boolean> getGarminOptionLiveData() {
        return garminOptionLiveData;
    }

    public LiveData<Boolean> getMIBandOptionLiveData() {
        return miBandOptionLiveData;
    }

    /**
     * Despite its name this returns the read-only LiveData view of the selected BLE scan record.
     */
    public LiveData<BLEScanRecord> getBleScanRecordMutableLiveData() {
        return bleScanRecordMutableLiveData;
    }

    public LiveData<Boolean> getNoBleDeviceLiveData() {
        return noBleDeviceLiveData;
    }

    public LiveData<UserData> getDeviceAlreadyInUseLiveData() {
        return deviceAlreadyInUseLiveData;
    }

    public LiveData<Boolean> getRegistrationSuccessfulLiveData() {
        return registrationSuccessfulLiveData;
    }

    public LiveData<Pair<UserData, DeviceDetails>> getEmailAlreadyRegisteredLiveData() {
        return emailAlreadyRegisteredLiveData;
    }

    public LiveData<Triplet<UserData, DeviceDetails, String>> getDeviceCannotBeUsedWithEmailLiveData() {
        return deviceCannotBeUsedWithEmailLiveData;
    }
}
