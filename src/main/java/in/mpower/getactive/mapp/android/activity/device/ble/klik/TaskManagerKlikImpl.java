/*
 * Drives a Klik BLE device. Construction first derives the device ID from the MAC address, then
 * enables notifications on two characteristics, reads the battery and sets step mode. If ID or
 * notification setup fails, it queues a disconnect and builds no flows. Data syncs are posted as
 * FlowRunnables on the transaction pool, and each completion of the data sync flow resets the
 * device clock when needed and schedules another sync 60 s later. Requests go out on a write
 * characteristic and wait for a reply on its paired notify characteristic: af6 pairs with af7 for
 * device commands, and af1 pairs with af2 for fitness data.
 */
package in.mpower.getactive.mapp.android.activity.device.ble.klik;

import android.annotation.SuppressLint;
import android.content.Context;

import in.mpower.getactive.mapp.android.activity.device.ble.BLEConstants;
import in.mpower.getactive.mapp.android.activity.device.ble.BLEDeviceManager;
import in.mpower.getactive.mapp.android.activity.device.ble.BLEUtils;
import in.mpower.getactive.mapp.android.activity.device.ble.CountNotificationStrategy;
import in.mpower.getactive.mapp.android.activity.device.ble.DEVICE_MODE;
import in.mpower.getactive.mapp.android.activity.device.ble.EndOfNotifcationStrategy;
import in.mpower.getactive.mapp.android.activity.device.ble.FLOW_TYPE;
import in.mpower.getactive.mapp.android.activity.device.ble.IFlow;
import in.mpower.getactive.mapp.android.activity.device.ble.STATUS;
import in.mpower.getactive.mapp.android.activity.device.ble.SYSTEM_DEVICE_COMMAND;
import in.mpower.getactive.mapp.android.activity.device.ble.SynchronousGattReadWrite.Response;
import in.mpower.getactive.mapp.android.activity.device.ble.TRIGGER_SYNC_STATUS;
import in.mpower.getactive.mapp.android.activity.device.ble.TaskManagerImplBase;
import in.mpower.getactive.mapp.android.common.utils.GALogger;
import in.mpower.getactive.mapp.android.common.utils.ServerTimeSynchronizer;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Klik implementation of the task manager
 */
public class TaskManagerKlikImpl extends TaskManagerImplBase {


	protected static String LOG_TAG = "TASKMANAGER_KLIK";
	private KlikDataSyncFlow _dataSyncFlow = null;
	private KlikUserConfFlow _userConfFlow = null;
	
	protected boolean _isFirstSyncCompleted=false;
	protected SyncTask _syncTask= null;

	public TaskManagerKlikImpl(BLEDeviceManager bleDeviceManager) {
		super(bleDeviceManager);
		// On failure both flows stay null, so getFlowFromType and getDataFrame have nothing to
		// work with.
		if(!initialize()){
			// initial setup failed
			// do not do anything now
			_bleDeviceManager.addDisConnectTask(32);
		}else{
			_dataSyncFlow = new KlikDataSyncFlow(_bleDeviceManager.getAppContext(), _device);
			_dataSyncFlow.initialize(this);
			
			// the flows are created
			_userConfFlow = new KlikUserConfFlow(_bleDeviceManager.getAppContext(), _device);
			_userConfFlow.initialize(this);

		}
	}

	/**
	 * Initalize Device and do the initial set up and goto a continuing stage
	 *
	 */
	private boolean initialize() {

		// find ID
		if(!findDeviceID()){
			return false;
		}
		// enable notifications
		if(!enableNotification()){
			return false;
		}
		
		// read battery level
		getDeviceBattery();
		
		performInitalizationFunctions();
		// Set only after every required step succeeds; triggerSyncFlow refuses to run until it is
		// true.
		_continue = true;
		return true;
	}
	
	
	/**
	 * enable notifications
	 *
	 */
	private boolean enableNotification() {
		// Both subscriptions must succeed. The && stops after the first one fails, so the second
		// is then never attempted.
		return  _bleDeviceManager
			.getSynchronousGattReadWrite()
			.setCharacteristicNotificationWithResponse(_device.getDeviceAddress(), "00000af2-0000-1000-8000-00805f9b34fb", true).isSuccess()
			&&
			_bleDeviceManager
			.getSynchronousGattReadWrite()
			.setCharacteristicNotificationWithResponse(_device.getDeviceAddress(), "00000af7-0000-1000-8000-00805f9b34fb", true).isSuccess();
				
	}

	/**
	 * Find ID
	 */
	private boolean findDeviceID() {
		String macAddress = _device.getDeviceAddress();
		if(macAddress==null){
			return false;
		}else{
			// The ID is the MAC address with its colons removed, so "AA:BB:CC:DD:EE:FF" becomes
			// "AABBCCDDEEFF".
			_device.setDeviceId(macAddress.replace(":", ""));
			return true;
		}
		
	}

	/**
	 * Used to launch a data sync flow
	 */
	@Override
	public TRIGGER_SYNC_STATUS triggerSyncFlow(TASK_PRIORITY priority) {
		if (!_continue) {
			return TRIGGER_SYNC_STATUS.DEVICE_NOT_CONNECTED;
		}
		// kill timer
		if(_syncTask!=null){
			_syncTask.disable();
			_syncTask = null;
		}
		_bleTxnThreadPool.postTask(new FlowRunnable(_dataSyncFlow, SYSTEM_DEVICE_COMMAND.DATA_SYNC, priority));
		return TRIGGER_SYNC_STATUS.SUCCESS;

	}

	@Override
	public void onFlowComplete(IFlow flow, STATUS result) {
		// Only completions of the data sync flow are acted on; other flows end silently.
		if (flow.getFlowType() == _dataSyncFlow.getFlowType()) {
			if (result == STATUS.SUCCESS) {
				// update current status information
				_bleDeviceManager.onDeviceStatusUpdated();
				// After a success the clock is corrected first. The next sync runs at HIGH
				// priority after the first success and at MEDIUM after later ones, because the
				// flag is set only after scheduling.
				setTime();
				scheduleDataSync(60000L, _isFirstSyncCompleted? TASK_PRIORITY.MEDIUM : TASK_PRIORITY.HIGH);
				_isFirstSyncCompleted = true;
			} else {
				// A failed sync is retried after the same 60 s delay at MEDIUM priority.
				scheduleDataSync(60000L, TASK_PRIORITY.MEDIUM);
			}
		}

	}
	
	private String toDateString(long d){
		SimpleDateFormat sdf =new SimpleDateFormat("HH:mm:ss");
		return sdf.format(new Date(d));
	}
	
	@Override
	protected void scheduleDataSync(long _delayInMs, TASK_PRIORITY priority) {
		
		GALogger.info(LOG_TAG, "Scheduled Sync : Scheduling with a delay %d s", _delayInMs/1000);
		// Keeps only the latest task, which is the one triggerSyncFlow and close will disable.
		_syncTask  = new SyncTask(priority);
		_bleTxnThreadPool.postTaskDelayed(_syncTask, _delayInMs);
		
	}

	@Override
	protected IFlow getFlowFromType(FLOW_TYPE flowType) {
		// Maps the two supported flow types to their flows; any other type yields null.
		switch (flowType) {
		case STEP_SYNC:
			return _dataSyncFlow;
		case USER_CONF:
			return _userConfFlow;
		default:
			return null;
		}

	}
	
	/*
	 * Carry out performInitalizationFunctions
	 */
	private void performInitalizationFunctions() {
		// set mode flow
		_device._mode = DEVICE_MODE.STEPS;
		
	}
	
	@Override
	public boolean doDeviceReset() {
		// doFactoryReset always returns true. This therefore re-enables notifications, ignoring
		// that result, and returns whatever setTime returns.
		if(!doFactoryReset()){
			// failed
			return false;
		}
		// enable notification again
		enableNotification();
		
		return setTime();
		
	}
	

	
	private boolean doFactoryReset() {
		// factory reset is not performed on this device
		return true;
		
	}
	

	/*
	 * Get the data frame for debugging. Implementation specific
	 */
	@Override
	public byte[] getDataFrame() {
		return _dataSyncFlow.getDataFrameforSwitch();
	}

	@Override
	public String getFirmwareVersion() {
		return "_UNKNOWN_";
	}
	
	/***************************************************************************/
	/* 															*/
	/*              Read/Write device functions  */
	/*   															   */
	/***************************************************************************/
	
	Calendar getTime() {

		// The reply holds year in bytes 2-3, a 1-based month in byte 4, then day, hour, minute and
		// second in bytes 5-8. At least 9 bytes are required, and the Calendar uses the default
		// time zone.
		Response response = readKlikDeviceData(
				KlikRequestPayLoads.getTimeReq());
		if (response == null) {
			GALogger.warning(LOG_TAG, "getTime: Failed to get the time. No response");
			return null;
		}
		// else get the data
		byte data[] = response.getCharacteristicsValue();
		if (data == null || data.length < 9) {
			return null;
		}
		// response. decode time
		int year = BLEUtils.decodeInt(data, 2, 2);
		int month = data[4]-1;
		int date = data[5];
		int hr = data[6];
		int min = data[7];
		int sec = data[8];

		Calendar cal = Calendar.getInstance();
		cal.set(year, month, date, hr, min, sec);
		cal.set(Calendar.MILLISECOND, 0);
		GALogger.debug(LOG_TAG, "getTime:%s", cal.toString());
		return cal;

	}

	/**
	 * Get battery
	 * @return battery value or -1 if battery reading fails
	 */
	private int getDeviceBattery() {
		GALogger.debug(LOG_TAG, "getDeviceBattery");
		// get response
		Response response = readKlikDeviceData(
				KlikRequestPayLoads.getBatteryReq());
		if (response == null) {
			return -1;
		}
		// else get the data
		byte data[] = response.getCharacteristicsValue();
		// The battery level sits in byte 7, but the reply is accepted only when it has at least 10
		// bytes. Any failure returns -1 without touching the device.
		if (data == null || data.length < 10) {
			return -1;
		}
		// else decode the battery
		int battery = BLEUtils.decodeInt(data, 7, 1);
		// update
		_device.setBatteryLevel(battery);
		GALogger.info(LOG_TAG, "getDeviceBattery:value=%d", battery);
		// update battery
		_bleDeviceManager.onDeviceStatusUpdated();
		return battery;
	}

	
	private boolean setTime() {
		
		// get if setting time is really ncessary
		Calendar deviceCal = getTime();
		// The reference time is the server time, falling back to the local clock when the
		// synchronizer returns 0.
		long tmStamp = ServerTimeSynchronizer.getServerTime(_bleDeviceManager
				.getAppContext());
		if (tmStamp == 0) {
			tmStamp = System.currentTimeMillis();
		}
		// if within 30 s of server time dont do it
		if (deviceCal != null
				&& Math.abs(deviceCal.getTimeInMillis() - tmStamp) <= BLEConstants.RTC_TIME_MAX_ALLOWED_DEVIATION_MILLIS) {
			return true;
		}
		// else set time

		Response response = readKlikDeviceData(
				KlikRequestPayLoads.getSetTimeReq(tmStamp));
		// Success needs both a reply notification and a successful response status.
		if (response == null || !response.isSuccess()) {
			GALogger.warning(LOG_TAG, "setTime: Failed to set the time.");
			return false;
		}
		return true;
	}

	boolean writeKlikDeviceData(byte[] data) {
		return _bleDeviceManager
				.getSynchronousGattReadWrite()
				.writeCharacteristics("00000af6-0000-1000-8000-00805f9b34fb", data,true)
				.isSuccess();

	}
	
	boolean writeKlikFitnessData(byte[] data) {
		return _bleDeviceManager
				.getSynchronousGattReadWrite()
				.writeCharacteristics("00000af1-0000-1000-8000-00805f9b34fb", data,true)
				.isSuccess();

	}

	Response readKlikFitnessData(byte[] data) {
		// Writes to af1 and waits for one notification from af2, for up to 5000 ms. It returns the
		// first reply, or null if none came.
		MyCountNotificationStrategy strategy = new MyCountNotificationStrategy("00000af2-0000-1000-8000-00805f9b34fb", 1, 5000);
		List<Response> responses = _bleDeviceManager
				.getSynchronousGattReadWrite().writeAndReadDataFromNotify(
						"00000af1-0000-1000-8000-00805f9b34fb", data, true,strategy);
		if (responses.size() == 0) {
			return null;	
		}
		return responses.get(0);
	}
	
	Response readKlikDeviceData(byte[] data) {
		MyCountNotificationStrategy strategy = new MyCountNotificationStrategy("00000af7-0000-1000-8000-00805f9b34fb", 1, 5000);
		List<Response> responses = _bleDeviceManager
				.getSynchronousGattReadWrite().writeAndReadDataFromNotify(
						"00000af6-0000-1000-8000-00805f9b34fb", data, true,strategy);
		if (responses.size() == 0) {
			return null;	
		}
		return responses.get(0);
	}
	
	/**
	 * Returns null rather than an empty list, so callers must check for null.
	 */
	List<Response> readKlikData(byte[] data,int numRetries,long timeoutInMs) {
		MyCountNotificationStrategy strategy = new MyCountNotificationStrategy("00000af7-0000-1000-8000-00805f9b34fb", numRetries, timeoutInMs);
		List<Response> responses = _bleDeviceManager
				.getSynchronousGattReadWrite().writeAndReadDataFromNotify(
						"00000af6-0000-1000-8000-00805f9b34fb", data, true,strategy);
		if (responses.isEmpty()) {
			return null;	
		}
		return responses;
	}
	
	/**
	 * The caller's strategy decides when to stop collecting fitness notifications on af1 writes.
	 */
	List<Response> readKlikFitnessData(byte[] data,EndOfNotifcationStrategy strategy) {
		
		List<Response> responses = _bleDeviceManager
				.getSynchronousGattReadWrite().writeAndReadDataFromNotify(
						"00000af1-0000-1000-8000-00805f9b34fb", data, true,strategy);
		if (responses.isEmpty()) {
			return null;	
		}
		return responses;
	}
	
	BLEDeviceManager getBLEDeviceManager(){
		return _bleDeviceManager;
	}

	@Override
	public void doCustomUI(Context context) {
		
		
	}

	@Override
	public String getDeviceId() {
		return _device.getDeviceId();
	}

	public static class MyCountNotificationStrategy extends CountNotificationStrategy{

		private String _notifyUUID = null;
		
		public MyCountNotificationStrategy(String notifyUUID,int count,long timeoutInMs) {
			super(count,timeoutInMs);
			_notifyUUID = notifyUUID;
		}
		
		@SuppressLint("NewApi")
		@Override
		public boolean handleNewNotify(
				Response response) {
			// only consider notification
			if(!response.getGATTCharacteristics().getUuid().toString().equalsIgnoreCase(_notifyUUID)){
				return false;
			}
			return super.handleNewNotify(response);
		}
		
	}
	/**
	 * Flow callbacks are relayed unchanged to the device manager.
	 */
	void onDeviceSyncDataRead(byte[] data) {
		_bleDeviceManager.onDeviceSyncDataRead(data);
		
	}
	
	void onDeviceSyncDataUpload(DEVICE_SYNC_UPLOAD_STATUS status,byte[] data) {
		_bleDeviceManager.onDeviceSyncDataUploaded(status,data);
	}

	@Override
	public void onAppRegister() {
		// not used 
		
	}
	
	@Override
	public void close(){
		// Closes the sync flow and disables any pending timer. It then clears _continue so later
		// triggers report the device as not connected, and finally runs the base close.
		if(_dataSyncFlow!=null){
			_dataSyncFlow.close();
			
		}
		if(_syncTask!=null){
			_syncTask.disable();
			_syncTask = null;
		}
		_continue = false;
		super.close();
	}
	
}
