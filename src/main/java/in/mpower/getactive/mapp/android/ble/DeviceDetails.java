/*
 * Holds one device's name, address, id, last sync time, firmware version and battery level text,
 * which starts as "unknown"; as a JSONAdapter its isValid always returns true, so every instance
 * passes validation.
 */
package in.mpower.getactive.mapp.android.ble;

import in.mpower.getactive.mapp.android.backend.data.adapter.JSONAdapter;

public class DeviceDetails extends JSONAdapter
{
	public String 	_deviceName;
	public String 	_deviceAddress;
	public String 	_deviceId;
	public long 	_lastSyncTime;
	public String 	_currentFirmwareVersion;
	
	public String	_batteryLevel	= "unknown";
	
	public DeviceDetails(String p_deviceAddress, String p_deviceId, String p_deviceName)
	{
		_deviceAddress = p_deviceAddress;
		_deviceId = p_deviceId;
		_deviceName = p_deviceName;
	}
	
	@Override
	public boolean isValid()
	{
		return true;
	}

}
