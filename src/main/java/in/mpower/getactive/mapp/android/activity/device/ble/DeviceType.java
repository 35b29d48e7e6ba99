/*
 * Base class that each supported device kind extends. Subclasses decide whether a scanned device
 * is theirs and give a service UUID for scan filtering. They also name devices and create the task
 * manager, data parser and connector used for that kind. Subclasses set the protected fields,
 * which the concrete getters return unchanged; bonding counts as required unless a subclass clears
 * _bondingRequired.
 */
package in.mpower.getactive.mapp.android.activity.device.ble;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.os.ParcelUuid;

import java.util.List;
import java.util.UUID;

/** Abstract Device Type to provide capabilities of specific device types
 * supported by the app
 */
@SuppressWarnings("deprecation")
public abstract class DeviceType {
    protected DeviceCapabilities _devCap = null;
    protected String _name = null;
    protected String _displayName = null;
    protected String _providerName = null;
    protected boolean _bondingRequired = true;
    

    public abstract TaskManager createTaskManager(BLEDeviceManager bleDeviceManager);
    public abstract DeviceDataParser getDataParser();
    public abstract DeviceConnector createDeviceConnector(Activity activity, DeviceWrapper defaultDeviceWrapper);

    /**
     * DeviceTypeFilterImpl asks each type in turn, and the first that returns true is taken as the
     * device's type.
     */
    public abstract boolean isMyType(BluetoothDevice dev, List<ParcelUuid> uuids);
    /**
     * A null return leaves this type without a scan filter, so it can only be matched in isMyType.
     */
    public abstract UUID getFilterableServiceUUID();
    /**
     * Names one scanned device, unlike getDisplayName() below, which names the whole type.
     */
    public abstract String getDisplayName(BluetoothDevice dev);
    public abstract String getAddressFromID(String id);
    
    public DeviceCapabilities getDeviceCapabilities(){
        return _devCap;
    }

    public String getCommmonName(){
    	return _name;
    }
    
    public String getProviderName(){
    	return _providerName;
    }
    
    /**
     * DeviceStatusCheckAsyncTask compares this value case-insensitively with garmin, fitbit and
     * gfit to decide which request fields to send.
     */
    public String getDisplayName(){
    	return _displayName;
    }

    public boolean isBLEBondingRequired(){
        return _bondingRequired;
    }
}
