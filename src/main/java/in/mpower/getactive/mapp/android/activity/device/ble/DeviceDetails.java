/*
 * Holds the record for one paired device, with its identity, owner, creation and sync times,
 * firmware and battery, on top of the JSON adapter base. It also holds transient runtime state:
 * connection flag, mode, capabilities, the resolved type object, switch info and org code. The
 * DeviceType object is looked up from the BLE manager factory by the type string, either in the
 * full constructor or lazily on the first getDeviceTypeObj call. isCapableOfDeviceSettings
 * combines the BLE flag with feature flags from DeviceCapabilities.
 */
package in.mpower.getactive.mapp.android.activity.device.ble;

import in.mpower.getactive.mapp.android.common.profile.DeviceSwitchInfo;
import in.mpower.getactive.mapp.android.common.profile.JDeviceInfo;
import in.mpower.getactive.mapp.android.common.utils.json.JSONAdapter;

public class DeviceDetails extends JSONAdapter {
    public String _deviceAddress;
    public String _deviceId;
    public String _deviceName;
    public String _displayName;
    public String _deviceType = "";
    public String _userEmailId;
    public long _createdOn;
    // last sync time
    public long _lastSyncTime;
    public boolean _isBLE = true;
    public String _clientToken = null;
    public int _currentFirmwareVersion;
    /**
     * Created eagerly, so getBatteryLevel and setBatteryLevel can delegate to it without a null
     * check.
     */
    public DeviceBatteryStatus _batterystatus = new DeviceBatteryStatus();
    private boolean _isUserLoggedIn =false;

    /**
     * Transient runtime state. When an instance is built with the no-argument constructor,
     * _deviceTypeObj stays null until getDeviceTypeObj resolves it.
     */
    public transient boolean _isConnected = false;
    public transient DEVICE_MODE _mode = DEVICE_MODE.UNKNOWN;
    public transient DeviceCapabilities _deviceCapabilities = new DeviceCapabilities();
    public transient DeviceType _deviceTypeObj = null;

    public transient DeviceSwitchInfo deviceSwitchInfo = null;

    public transient String orgCode = null;

    /**
     * Only sets the sync time. The type object is not looked up here and is resolved later on
     * demand.
     */
    public DeviceDetails() {
        _lastSyncTime = -1;
    }

    public DeviceDetails(String deviceAddress, String deviceId, String deviceName,
                         String deviceType, long createdOn) {
        this._deviceAddress = deviceAddress;
        this._deviceId = deviceId;
        this._deviceName = deviceName;
        this._lastSyncTime = -1;
        _createdOn = createdOn;
        _deviceType = deviceType;
        // Runs after _deviceType is assigned and after the _isBLE initializer has set it to true,
        // so the lookup is attempted.
        processDeviceTypeObj();
    }

    public DeviceDetails(String deviceAddress, String deviceId, String deviceName,
                         String deviceType) {
        // Stamps the creation time with the current wall-clock milliseconds.
        this(deviceAddress, deviceId, deviceName, deviceType, System.currentTimeMillis());
    }

    public DeviceDetails(JDeviceInfo deviceInfo){
        // The device id fills both the address and the id, and the device type fills both the name
        // and the type.
        this(deviceInfo.getDevid(), deviceInfo.getDevid(), deviceInfo.getDeviceType(), deviceInfo.getDeviceType(), System.currentTimeMillis());
    }

    /**
     * Leaves _deviceTypeObj unchanged when the type string is null, the device is not BLE, or the
     * factory has no instance. In those cases it can stay null.
     */
    private void processDeviceTypeObj(){
        if (_deviceType != null) {
            if(_isBLE) {
                BLEDeviceManagerFactory instance = BLEDeviceManagerFactory
                        .getInstance();
                if (instance != null) {
                    _deviceTypeObj = instance.getDeviceType(_deviceType);
                }
            }
        }
    }

    public DeviceBatteryStatus getBatteryStatus() {
        return _batterystatus;
    }

    /**
     * Lazy lookup checked twice, inside and outside the lock, so concurrent first calls resolve it
     * once. If the factory has no match, the result stays null and every later call repeats the
     * lookup.
     */
    public DeviceType getDeviceTypeObj() {
        if (_deviceTypeObj == null) {
            synchronized (this) {
                if(_deviceTypeObj == null) {
                    processDeviceTypeObj();
                }
            }
        }
        return _deviceTypeObj;
    }

    public String getClientToken() {
        return _clientToken;
    }

    public void setClientToken(String clientToken) {
        this._clientToken = clientToken;
    }

    public int getFirmwareVersion() {
        return _currentFirmwareVersion;
    }

    public void setFirmwareVersion(int firmwareVersion) {
        this._currentFirmwareVersion = firmwareVersion;
    }

    public String getDeviceAddress() {
        return _deviceAddress;
    }

    public void setDeviceAddress(String deviceAddress) {
        this._deviceAddress = deviceAddress;
    }

    public String getDeviceId() {
        return _deviceId;
    }

    public void setDeviceId(String deviceId) {
        this._deviceId = deviceId;
    }

    public String getDeviceName() {
        return _deviceName;
    }

    public void setDeviceName(String deviceName) {
        this._deviceName = deviceName;
    }

    public String getDisplayName() {
        return _displayName;
    }

    public DeviceDetails setDisplayName(String displayName) {
        this._displayName = displayName;
        return this;
    }

    public String getDeviceType() {
        return _deviceType;
    }

    public void setDeviceType(String deviceType) {
        this._deviceType = deviceType;
    }

    public String getUserEmailId() {
        return _userEmailId;
    }

    public void setUserEmailId(String userEmailId) {
        this._userEmailId = userEmailId;
    }

    public long getCreatedOn() {
        return _createdOn;
    }

    public void setCreatedOn(long createdOn) {
        this._createdOn = createdOn;
    }

    public long getLastSyncTime() {
        return _lastSyncTime;
    }

    public void setLastSyncTime(long lastSyncTime) {
        this._lastSyncTime = lastSyncTime;
    }

    public int getBatteryLevel() {
        return _batterystatus.getBatteryPercentage();
    }

    public void setBatteryLevel(int batteryLevel) {
        _batterystatus.setBatteryPercentage(batteryLevel);
    }

    public DEVICE_MODE getMode() {
        return _mode;
    }

    public void setMode(DEVICE_MODE mode) {
        this._mode = mode;
    }

    public DeviceCapabilities getDeviceCapabilities() {
        return _deviceCapabilities;
    }

    public void setDeviceCapabilities(DeviceCapabilities deviceCapabilities) {
        this._deviceCapabilities = deviceCapabilities;
    }

    /**
     * Sets the object and the string together, taking the string from the type's common name. A
     * null argument throws NullPointerException.
     */
    void setDeviceType(DeviceType deviceTypeObj) {
        _deviceTypeObj = deviceTypeObj;
        _deviceType = deviceTypeObj.getCommmonName();
    }

    public void setIsConnected(boolean isConnected) {
        this._isConnected = isConnected;
    }

    public boolean isConnected() {
        return _isConnected;
    }

    public boolean isUserLoggedIn() {
        return _isUserLoggedIn;
    }

    public void setUserLoggedIn(boolean _isUserLoggedIn) {
        this._isUserLoggedIn = _isUserLoggedIn;
    }

    public DeviceSwitchInfo getDeviceSwitchInfo() {
        return deviceSwitchInfo;
    }

    public void setDeviceSwitchInfo(DeviceSwitchInfo deviceSwitchInfo) {
        this.deviceSwitchInfo = deviceSwitchInfo;
    }

    @Override
    public boolean isValid() {
        // Applies no checks, so every instance counts as valid.
        return true;
    }

    @Override
    public String toString() {
        // For id 42, address X and type T this gives "42:X:T". Null fields print as "null".
        return _deviceId + ":" + _deviceAddress + ":" + _deviceType;
    }

    public boolean isBLE() {
        return _isBLE;
    }

    /**
     * True only for a BLE device with non-null capabilities where at least one of the five flags
     * is set. For example, only supportsPowerMode set gives true. A non-BLE device always gives
     * false.
     */
    public boolean isCapableOfDeviceSettings(){
        boolean isCapable = false;
        if(_isBLE
                && _deviceCapabilities != null){
            isCapable = _deviceCapabilities.supportsAlarm;
            isCapable |= _deviceCapabilities.supportsCallNotif;
            isCapable |= _deviceCapabilities.supportsMsgNotif;
            isCapable |= _deviceCapabilities.supportsPowerMode;
            isCapable |= _deviceCapabilities.supportsSedentaryAlert;
        }
        return isCapable;
    }

    public void setBLE(boolean _isBLE) {
        this._isBLE = _isBLE;
    }

}
