/*
 * Connects to the NXT band through the shared DeviceConnector flow and changes only the event
 * listener it hands that flow.
 */
package in.mpower.getactive.mapp.android.activity.device.ble.nxt;

import android.app.Activity;

import in.mpower.getactive.mapp.android.activity.R;
import in.mpower.getactive.mapp.android.activity.device.ble.DeviceConnector;
import in.mpower.getactive.mapp.android.activity.device.ble.DeviceWrapper;

public class DeviceConnectorNxt extends DeviceConnector {
    public DeviceConnectorNxt(Activity activity, DeviceWrapper deviceWrapper) {
        super(activity, deviceWrapper);
    }

    @Override
    protected Listener createEventListener() {
        // Wraps the inherited _eventListener so pairing shows a PIN with its digits split by
        // spaces, under the NXT pairing label, and returns the wrapper as this connector's
        // listener.
        PinEnabledEventListener pinEnabledEventListener = new PinEnabledEventListener(_eventListener);
        pinEnabledEventListener.setSeparatePINDigitsWithSpace(true);
        pinEnabledEventListener.setPinLabel(R.string.ble_pair_pin_nxt);
        return pinEnabledEventListener;
    }
}
