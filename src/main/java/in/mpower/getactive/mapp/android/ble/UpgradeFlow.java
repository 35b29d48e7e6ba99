/*
 * Implements IFlow for FLOW_TYPE.UPGRADE with no steps: getNextTask returns null on every call,
 * isInterruptible returns false, and resetFlow, interruptFlow and handleDisconnect do nothing. The
 * constructor keeps the passed context in a field.
 */
package in.mpower.getactive.mapp.android.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import in.mpower.getactive.mapp.android.ble.BLEConstants.FLOW_TYPE;
import in.mpower.getactive.mapp.android.ble.BLEDeviceManager.FlowResponse;

/**
 * Flow for device upgrade; currently it issues no tasks.
 */
public class UpgradeFlow implements IFlow {

	private Context _context;
	
	public UpgradeFlow(Context p_appContext) {
		this._context = p_appContext;
	}
	
	@Override
	public FlowResponse getNextTask(BluetoothGattCharacteristic p_lastCharacteristic, int p_lastTaskStatus) {
		return null;
	}
	public void resetFlow(){
		
	}
	@Override
	public boolean isInterruptible() {
		return false;
	}
	@Override
	public void interruptFlow() {
		
	}
	@Override
	public FLOW_TYPE getFlowType() {
		return FLOW_TYPE.UPGRADE;
	}
	@Override
	public void handleDisconnect() {
		
	}
	
}
