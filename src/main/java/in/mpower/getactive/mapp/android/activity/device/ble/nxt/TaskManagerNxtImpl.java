/*
 * Runs one Nxt BLE device on top of TaskManagerImplBase. The constructor connects the device step
 * by step: it builds the device id from the BLE address, turns on notifications, reads the battery
 * and checks the connection settings. Only if all of that works does it create the data-sync flow
 * and the user-config flow and hand them this manager. Each command is written to the ff21
 * characteristic, and replies come back as notifications collected by a CountNotificationStrategy.
 * A finished data sync sets the device clock and books the next sync. The _continue flag decides
 * whether syncs may start, and close clears it.
 */
package in.mpower.getactive.mapp.android.activity.device.ble.nxt;

import android.content.Context;

import in.mpower.getactive.mapp.android.activity.device.ble.BLEDeviceManager;
import in.mpower.getactive.mapp.android.activity.device.ble.BLEUtils;
import in.mpower.getactive.mapp.android.activity.device.ble.CountNotificationStrategy;
import in.mpower.getactive.mapp.android.activity.device.ble.DEVICE_MODE;
import in.mpower.getactive.mapp.android.activity.device.ble.FLOW_TYPE;
import in.mpower.getactive.mapp.android.activity.device.ble.IFlow;
import in.mpower.getactive.mapp.android.activity.device.ble.STATUS;
import in.mpower.getactive.mapp.android.activity.device.ble.SYSTEM_DEVICE_COMMAND;
import in.mpower.getactive.mapp.android.activity.device.ble.SynchronousGattReadWrite.Response;
import in.mpower.getactive.mapp.android.activity.device.ble.TRIGGER_SYNC_STATUS;
import in.mpower.getactive.mapp.android.activity.device.ble.TaskManager;
import in.mpower.getactive.mapp.android.activity.device.ble.TaskManagerImplBase;
import in.mpower.getactive.mapp.android.activity.device.ble.USER_DEVICE_COMMAND;
import in.mpower.getactive.mapp.android.common.utils.GALogger;
import in.mpower.getactive.mapp.android.common.utils.ServerTimeSynchronizer;

import java.util.Calendar;
import java.util.List;

public class TaskManagerNxtImpl extends TaskManagerImplBase {
	private NxtDataSyncFlow _dataSyncFlow = null;
	private NxtUserConfFlow _userConfFlow = null;
	
	/**
	 * Set after the first successful sync. From then on, rescheduled syncs use MEDIUM priority
	 * instead of HIGH.
	 */
	private boolean _isFirstSyncCompleted = false;
	/**
	 * Only a successful initialize sets this to true, and close sets it back. While it is false,
	 * triggerSyncFlow returns DEVICE_NOT_CONNECTED.
	 */
	private boolean _continue = false;
	
	public TaskManagerNxtImpl(BLEDeviceManager bleDeviceManager) {
		super(bleDeviceManager);
		// On failure both flows stay null. The disconnect task is queued, and _continue stays
		// false so no sync is posted.
		if (!initialize()) {
			GALogger.severe(LOG_TAG, "Failed on Task Manager initialze. Will disconnect device for now");
			_bleDeviceManager.addDisConnectTask(32);
		} else {
			_dataSyncFlow = new NxtDataSyncFlow(_bleDeviceManager.getAppContext(), _device);
			_dataSyncFlow.initialize(this);
			_userConfFlow = new NxtUserConfFlow(_bleDeviceManager.getAppContext(), _device);
			_userConfFlow.initialize(this);
		}
	}
	
	private boolean initialize(){
		GALogger.debug(LOG_TAG, "Initilalizing...");
		//Get the device Id from Ble address
		if (!findDeviceID()) {
			return false;
		} else {
			//Enable notification
			enableNotification();
			// Waits 300 ms after turning on notifications, before the first command that expects a
			// notified reply.
			giveSlowNxtABreak();
			getDeviceBattery();
			performInitalizationFunctions();
		}
		_continue = true;
		GALogger.info(LOG_TAG, "Initilalized...");
		return true;
	}
	
	void giveSlowNxtABreak() {
		giveSlowNxtABreak(300);
	}
	
	void giveSlowNxtABreak(long delay) {
		try{
			// Any exception, including an interrupt, is ignored, so the wait may end early.
			Thread.sleep(delay);
		}catch(Exception e){/*Ignore...*/}
	}
	
	private void enableNotification() {
		_bleDeviceManager.getSynchronousGattReadWrite().setCharacteristicNotification(
				_device.getDeviceAddress(), "0000ff22-0000-1000-8000-00805f9b34fb", true);
	}
	
	private boolean findDeviceID() {
		String ble_address = _device.getDeviceAddress();
		if (ble_address == null) {
			GALogger.warning(LOG_TAG, "Nxt:TaskManager:Initialize No device address founs in DeviceDetails ");
			return false;
		} else {
			// The device id is the address with every colon removed, so the hex digit pairs become
			// one string.
			_device.setDeviceId(ble_address.replace(":", ""));
			GALogger.debug(LOG_TAG, "Nxt:TaskManager:Initialize DeviceID=%s", _device.getDeviceId());
			return true;
		}
	}

	@Override
	public TRIGGER_SYNC_STATUS triggerSyncFlow(TASK_PRIORITY priority) {
		if(!_continue){
			return TRIGGER_SYNC_STATUS.DEVICE_NOT_CONNECTED;//skipping for now
		}
		// Any task held in _syncTask is disabled and cleared before the new run is posted.
		if(_syncTask != null) {
			_syncTask.disable();
			_syncTask = null;//resetting now it in execution so that next sync can be called
		}
		_bleTxnThreadPool.postTask(new FlowRunnable(_dataSyncFlow, 
				SYSTEM_DEVICE_COMMAND.DATA_SYNC, priority));
		return TRIGGER_SYNC_STATUS.SUCCESS;
	}

	@Override
	public void onFlowComplete(IFlow flow, STATUS status) {
		// Only results from the data-sync flow are handled. Completions from the user-config flow
		// do nothing here.
		if(flow.getFlowType() == _dataSyncFlow.getFlowType()) {
			if(status == STATUS.SUCCESS) {
				//Update the UI data
				_bleDeviceManager.onDeviceStatusUpdated();
				// After a success, the device clock is checked and the next sync is booked for 60
				// seconds later.
				setTime();//time sync
				//schedule next sync
				scheduleDataSync(60 * 1000,
						(_isFirstSyncCompleted ? 
								TaskManager.TASK_PRIORITY.MEDIUM : TaskManager.TASK_PRIORITY.HIGH));
				_isFirstSyncCompleted = true;
			} else if(status != STATUS.ANOTHER_OP_INPROGRESS) { 
				//other failure scheduling for a minute later
				scheduleDataSync(60 * 1000, TaskManager.TASK_PRIORITY.MEDIUM);
			}
		}
	}

	@Override
	protected IFlow getFlowFromType(FLOW_TYPE flowType) {
		IFlow flow = null;
		// Any flow type other than STEP_SYNC and USER_CONF returns null.
		switch(flowType) {
			case STEP_SYNC:
				flow = _dataSyncFlow;
				break;
			case USER_CONF:
				flow = _userConfFlow;
				break;
		}
		return flow;
	}
	
	private void performInitalizationFunctions() {
		_device._mode = DEVICE_MODE.STEPS;
		// The write is skipped only when the reply has at least 6 bytes and byte 4 is 0. No reply,
		// a short reply or a nonzero byte 4 all lead to writing the set request.
		Response r = readNxtData(NxtRequestPayLoads.getBLEParamsReq());
		if(r != null) {
			byte[] arr = r.getCharacteristicsValue();
			if(arr != null && arr.length >= 6 && (arr[4] & 0xFF) == 0)
			{
				//Connection parameters already as wanted
				return;
			}
		}
		writeNxtData(NxtRequestPayLoads.getSetBLEParamsReq());//Set the new parameter
	}
	
	@Override
	public boolean doDeviceReset() {
		// Stops with false if the reset write fails. Otherwise it turns call and message alerts
		// back on, turns notifications on again, resets the config flow and sets the clock, with
		// 300 ms pauses in between.
		if (!doFactoryReset())
			return false;
		//Reset notification
		_userConfFlow.setNotificationState(USER_DEVICE_COMMAND.SET_CALL_NOTIF, true, null);
		_userConfFlow.setNotificationState(USER_DEVICE_COMMAND.SET_MSG_NOTIF, true, null);
		giveSlowNxtABreak();
		enableNotification();
		giveSlowNxtABreak();
		_userConfFlow.doDeviceReset();
		giveSlowNxtABreak();
		return setTime();
	}
	
	@Override
	public byte[] getDataFrame() {
		return _dataSyncFlow.getDataFrameforSwitch();
	}
	
	private boolean doFactoryReset() {
		return writeNxtData(NxtRequestPayLoads.getFactoryResetReq());
	}
	
	private Calendar getTime()
	{
		Response r = readNxtData(NxtRequestPayLoads.getTimeReq());
		if(r == null)
		{
			GALogger.info(LOG_TAG, "getTime: Failed to get the time");
			return null;
		}
		byte[] data = r.getCharacteristicsValue();
		//12 aa 1f 06 0b 03 17 00 04 12 08
		if(data.length < 10) return null;
		//year= 2000+ d[4],month=d[5],date=d[6]+1,hr=d[7],mm=d[8] ss=d[9]
		Calendar temp = Calendar.getInstance();
		
		// Built in the default time zone, so getTimeInMillis can be compared directly with the
		// epoch time used in setTime.
		temp.set(data[4] + 2000,data[5], data[6] + 1, data[7], data[8], data[9]);
		temp.set(Calendar.MILLISECOND, 0);
		return temp;
	}
	
	private boolean setTime() 
	{
		//Set time in correct format
		Calendar temp = getTime();
		// A server time of 0 means none is available.
		long serverTime = ServerTimeSynchronizer.getServerTime(_bleDeviceManager.getAppContext());
		if(serverTime == 0) serverTime += System.currentTimeMillis();  //No server time available, use the local clock
		//if shoes time is within 30 seconds of server time then no need to reset time
		if(temp != null && Math.abs(temp.getTimeInMillis() - serverTime) <= (30 * 1000)) return true;
		return writeNxtData(NxtRequestPayLoads.getSetTimeReq());
	}
	
	private int getDeviceBattery() {
		GALogger.debug(LOG_TAG, "getDeviceBattery");
		Response r = readNxtData(NxtRequestPayLoads.getBatteryReq());
		if(r == null)
		{
			GALogger.debug(LOG_TAG, "getDeviceBattery:Failed to read battery");
			return -1;
		}
		byte []arr = r.getCharacteristicsValue();
		if(arr == null || arr.length == 0) {
			return -1;
		}
		
		// The battery level is the single byte at index 4. It is stored on the device and then the
		// manager is told.
		int bat = BLEUtils.decodeInt(arr, 4, 1);
		_device.setBatteryLevel(bat);
		GALogger.info(LOG_TAG, "getDeviceBattery:value=%d", bat);
		_bleDeviceManager.onDeviceStatusUpdated();
		return bat;
	}
	
	boolean writeNxtData(byte data[])
	{
		return _bleDeviceManager.getSynchronousGattReadWrite().writeCharacteristics("0000ff21-0000-1000-8000-00805f9b34fb", 
				data, false).isSuccess();
	}
	
	Response readNxtData(byte data[]) {
		CountNotificationStrategy wantedCallback = 
				new CountNotificationStrategy(1,5000);
		// Writes the request and collects the notified replies. One reply is expected, with a
		// timeout of 5000.
		List<Response> res = _bleDeviceManager.getSynchronousGattReadWrite().writeAndReadDataFromNotify("0000ff21-0000-1000-8000-00805f9b34fb", 
				data, false, wantedCallback);
		// Returns null when nothing came back. Otherwise it returns only the first reply.
		if(res.size() == 0) return null;
		return res.get(0);
	}
	
	List<Response> readNxtData(byte data[], int expectedNotification, long timeout) {
		CountNotificationStrategy wantedCallback = 
				new CountNotificationStrategy(expectedNotification,timeout);
		List<Response> res = _bleDeviceManager.getSynchronousGattReadWrite().writeAndReadDataFromNotify("0000ff21-0000-1000-8000-00805f9b34fb", 
				data, false, wantedCallback);
		// Returns null instead of an empty list, so callers must check for null.
		if(res.isEmpty()) return null;
		return res;
	}
	
	BLEDeviceManager getBLEDeviceManager() {
		return _bleDeviceManager;
	}
	
	@Override
	public String getDeviceId() {
		return _device.getDeviceId();
	}

	/**
	 * Passes the raw sync data up to the device manager.
	 */
	void onDeviceSyncDataRead(byte[] array)
	{
		_bleDeviceManager.onDeviceSyncDataRead(array);
	}
	
	void onDeviceSyncDataUpload(DEVICE_SYNC_UPLOAD_STATUS status, byte data[])
	{ 
		_bleDeviceManager.onDeviceSyncDataUploaded(status, data); 
	}	
	
	@Override
	public String getFirmwareVersion() {
		// Always returns this fixed string, because the firmware version is never read from the
		// device.
		return "_UNKNOWN_";
	}
	
	@Override
	public void doCustomUI(Context context) {
		//No custom UI for shoes
	}
	
	@Override
	public void onAppRegister() {
		//No-op for shoes
	}
	@Override
	public void close() {
		// Closes the data flow and clears _continue so no new sync can start. It then disables the
		// pending task, unregisters the ff22 notification listener, and finally lets the base
		// class close.
		if(_dataSyncFlow != null) {
			_dataSyncFlow.close();
		}
		_continue = false;
		if(_syncTask != null) {
			_syncTask.disable();
			_syncTask = null;
		}
		_bleDeviceManager.getDeviceGATT().unRegisterListner("0000ff22-0000-1000-8000-00805f9b34fb");
		super.close();//Call at last
	}
}
