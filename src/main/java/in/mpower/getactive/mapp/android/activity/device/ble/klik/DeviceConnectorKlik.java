/*
 * Builds the connector for Klik devices, reusing the base connector and only changing the event
 * listener. The listener it returns wraps the inherited _eventListener in a PIN-aware listener
 * that shows Klik's own PIN label and separates PIN digits with spaces.
 */
package in.mpower.getactive.mapp.android.activity.device.ble.klik;

import android.app.Activity;

import in.mpower.getactive.mapp.android.activity.R;
import in.mpower.getactive.mapp.android.activity.device.ble.DeviceConnector;
import in.mpower.getactive.mapp.android.activity.device.ble.DeviceWrapper;

public class DeviceConnectorKlik extends DeviceConnector {

    public DeviceConnectorKlik(Activity activity, DeviceWrapper wrapper) {
        super(activity, wrapper);
    }

    @Override
    protected Listener createEventListener() {
        // Wraps the inherited listener so events still reach it, with PIN display settings added
        // on top.
        PinEnabledEventListener el = new PinEnabledEventListener(_eventListener);
        el.setSeparatePINDigitsWithSpace(true);
        el.setPinLabel(R.string.ble_pair_pin_klik);
        return el;
    }

}
