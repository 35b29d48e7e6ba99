/*
 * Specializes the GFit device type with a fixed display name and short internal name, and returns
 * that display name whatever Bluetooth device is passed.
 */
package in.mpower.getactive.mapp.android.activity.device.nonble.googlefit.miband;

import android.bluetooth.BluetoothDevice;

import in.mpower.getactive.mapp.android.activity.device.nonble.googlefit.DeviceTypeGFit;

public class DeviceTypeMiBand extends DeviceTypeGFit {
	public DeviceTypeMiBand() {
		super();
		_displayName = "Mi Fit";
		_name = "GMIB";

	}

	@Override
	public String getDisplayName(BluetoothDevice d) {
		return getDisplayName();
	}

}
