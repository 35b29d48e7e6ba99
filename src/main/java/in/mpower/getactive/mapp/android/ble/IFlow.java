package in.mpower.getactive.mapp.android.ble;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * A multi-step exchange with a device. The caller asks for the next task after each characteristic
 * response and runs that task itself.
 */
public interface IFlow {

	/**
	 * Returns the Next Tasks to be executed. The Response can indicate one of the following tasks 
	 * @see FlowResponse
	 * 
	 * Note: It is the responsibility of the caller to actually "run" the task after this call
	 * @param p_characteristic
	 * @param p_responseCode
	 * @return Indicates the task to be executed
	 */
	BLEDeviceManager.FlowResponse getNextTask(BluetoothGattCharacteristic p_characteristic, int p_responseCode);
	
	/**
	 * Indicates if the task is interruptible or not
	 * 
	 * Note: A Non-Interruptible task must always finish even when the connection is lost 
	 * @return True/False indicating if the current task is interruptible or not
	 */
	boolean isInterruptible();
	
	/**
	 * Interrupt the Flow
	 */
	void interruptFlow();
	
	/**
	 * Indicates the flow to notify any related parties about disconnect.
	 */
	void handleDisconnect();
	
	/**
	 * Identifies which kind of flow this is.
	 */
	BLEConstants.FLOW_TYPE getFlowType();
}
