/*
 * Runs setup, sync scheduling and command traffic for one connected TAPP BLE device on behalf of
 * BLEDeviceManager. The constructor runs a blocking setup sequence over synchronous GATT calls:
 * authenticate, read the firmware version and device ID, derive capabilities, read battery and
 * mode, then enable notifications. Only after all of that succeeds does the _continue flag let
 * sync work run. Sync requests from callers, device notifications and an 18-minute timer all go
 * through triggerSyncFlow, which posts a FlowRunnable for the steps flow onto the shared thread
 * pool. When that flow succeeds, onFlowComplete chains a sleep or steps sync and re-arms the
 * timer.
 */
package in.mpower.getactive.mapp.android.activity.device.ble.tapp;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.util.Log;

import in.mpower.getactive.mapp.android.activity.device.ble.BLEDeviceManager;
import in.mpower.getactive.mapp.android.activity.device.ble.BLEUtils;
import in.mpower.getactive.mapp.android.activity.device.ble.DEVICE_COMMAND_MODE;
import in.mpower.getactive.mapp.android.activity.device.ble.DEVICE_MODE;
import in.mpower.getactive.mapp.android.activity.device.ble.DeviceBatteryStatus;
import in.mpower.getactive.mapp.android.activity.device.ble.DeviceDetails;
import in.mpower.getactive.mapp.android.activity.device.ble.FLOW_TYPE;
import in.mpower.getactive.mapp.android.activity.device.ble.IFlow;
import in.mpower.getactive.mapp.android.activity.device.ble.STATUS;
import in.mpower.getactive.mapp.android.activity.device.ble.SYSTEM_DEVICE_COMMAND;
import in.mpower.getactive.mapp.android.activity.device.ble.SynchronousGattReadWrite;
import in.mpower.getactive.mapp.android.activity.device.ble.TRIGGER_SYNC_STATUS;
import in.mpower.getactive.mapp.android.activity.device.ble.TaskManager;
import in.mpower.getactive.mapp.android.activity.device.ble.USER_DEVICE_COMMAND;
import in.mpower.getactive.mapp.android.activity.device.ble.UserDeviceCommandCallback;
import in.mpower.getactive.mapp.android.common.utils.GALogger;
import in.mpower.getactive.mapp.android.common.utils.ServerTimeSynchronizer;
import in.mpower.getactive.mapp.android.common.utils.ThreadPool;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class TaskManagerTappImpl implements TaskManager
{
	private BLEDeviceManager _bleDeviceManager = null;
	private DeviceDetails _device = null;

	/**
	 * Created and initialized in the constructor. It is the flow that triggerSyncFlow always runs
	 * and the only flow whose completion onFlowComplete acts on.
	 */
	private IFlow _stepsSyncFlow = null;
	/**
	 * Stays null until performInitalizationFunctions finds sleep support, so getFlowFromType
	 * returns null for SLEEP_SYNC on devices without it.
	 */
	private IFlow _sleepSyncFlow = null;
	private IFlow _upgradeFlow = null;

	/**
	 * Handle of the pending timer run. It is read and written only under the lock on this, in
	 * triggerSyncFlow, scheduleDataSync and close.
	 */
	private ScheduledFuture<?> _scheduledSyncTask = null;
	/**
	 * A single thread runs every timer callback, so two scheduled sync checks never run at the
	 * same time.
	 */
	private final ScheduledExecutorService _scheduler = Executors.newSingleThreadScheduledExecutor();
	
	private ThreadPool _threadPool;
	private static final String LOG_TAG = "TASKMANAGER";
	
	/**
	 * Gate for all background sync work. It is set true only as the last step of a successful
	 * initialize and cleared by close, and it is checked at the start of triggerSyncFlow,
	 * onFlowComplete and scheduleDataSync.
	 */
	private boolean _continue = false;

	/**
	 * Does all device setup synchronously, so the caller blocks until every GATT round trip in
	 * initialize has finished.
	 */
	public TaskManagerTappImpl(BLEDeviceManager bleDeviceManager)
	{
		_bleDeviceManager = bleDeviceManager;
		_device = _bleDeviceManager.getDeviceDetails();
		
		_stepsSyncFlow = new StepsSyncFlow(_bleDeviceManager.getAppContext(), _device);
		// The steps flow gets this object as its owner, which is how it later calls back into
		// onFlowComplete.
		_stepsSyncFlow.initialize(this);
		
		_threadPool = ThreadPool.get();
		
		// If setup fails, _continue stays false, so no sync can be triggered and the manager is
		// asked to disconnect.
		if(!initialize())
		{
			GALogger.severe(LOG_TAG, "Failed on Task Manager initialze. Will disconnect device for now");
			_bleDeviceManager.addDisConnectTask(32);
		}
	}

	/**
	 * The steps run in dependency order. Authentication, firmware version and device ID are
	 * mandatory and stop setup on failure. setDevCap needs the firmware version, and
	 * performInitalizationFunctions needs the supportsSleep capability it sets. The battery read,
	 * notification setup and mode read are not checked.
	 */
	private boolean initialize()
	{
		GALogger.debug(LOG_TAG, "Initilalizing...");
		
	    // authenticate device
		if(!doAuthenticate())
		{
			return false;
		}
		
	    // Get firmware version
		if(!findFWVersion())
		{
			return false;
		}
		
		if(!findDeviceID())
		{
			return false;
		}
	    
	    
	    setDevCap();
	    
	    getDeviceBattery();
        
        enableNotification();
        
        performInitalizationFunctions();
        
        // Set only after notifications are enabled. A notification that arrives earlier reaches
        // triggerSyncFlow but gets DEVICE_NOT_CONNECTED instead of starting a sync.
        _continue = true;
        
	    GALogger.info(LOG_TAG, "Initilalized...");
		
		return true;
	}
	
	void onDeviceSyncDataRead(byte[] data)
	{
		_bleDeviceManager.onDeviceSyncDataRead(data);
	}
	
	
	void onDeviceSyncDataUpload(DEVICE_SYNC_UPLOAD_STATUS status, byte[] data)
	{
		_bleDeviceManager.onDeviceSyncDataUploaded(status, data);
	}
	
	/**
	 * Turns on notifications for the FFF3 characteristic and registers this object as its
	 * listener, so onCharacteristicChanged receives its updates. close unregisters the same UUID.
	 */
	private void enableNotification()
	{
		_bleDeviceManager.getSynchronousGattReadWrite().setCharacteristicNotification(_device.getDeviceAddress(), "F000FFF3-0451-4000-B000-000000000000", true);
        _bleDeviceManager.getDeviceGATT().registerListner("F000FFF3-0451-4000-B000-000000000000", this);
	}
	
	private boolean findDeviceID()
	{
		SynchronousGattReadWrite.Response response = doGattRead("00002A23-0000-1000-8000-00805F9B34FB");
    	if(!response.isSuccess())
    	{
    		GALogger.error(LOG_TAG, "findDeviceID failed. Status=%s, code=%d", response.status.name(), response.code);
    		return false;
    	}
    	// The raw bytes are turned into a hex string by decodeDeviceId before being stored on the
    	// device details.
    	_device.setDeviceId(decodeDeviceId(response.getCharacteristicsValue()));
    	GALogger.info(LOG_TAG, "DeviceID=%s", _device.getDeviceId());
    		
    	return true;
	}

	@SuppressLint("NewApi")
	@Override
	public void onCharacteristicChanged(BluetoothGatt gatt,	BluetoothGattCharacteristic characteristic)
	{
		// Only FFF3 changes are handled; updates for any other characteristic are ignored.
		if(characteristic.getUuid().toString().equalsIgnoreCase("F000FFF3-0451-4000-B000-000000000000"))
		{
			final byte[] data = characteristic.getValue();
			handleNotification(data);
		}
	}
	
	@Override
	public TRIGGER_SYNC_STATUS triggerSyncFlow(TASK_PRIORITY priority)
	{
		// Refuses work before setup succeeds or after close. The returned status lets callers tell
		// this apart from a started sync.
		if(!_continue)
		{
			return TRIGGER_SYNC_STATUS.DEVICE_NOT_CONNECTED;
		}
		
		synchronized(this)
		{
			// Drops the pending timer run, because a sync is starting now and a successful
			// completion schedules a new timer. cancel(false) does not interrupt a run that is
			// already executing, which matters when the timer callback itself calls this method.
			if(_scheduledSyncTask != null)
			{
				GALogger.debug(LOG_TAG, "Cancelling Scheduled sync task");
				_scheduledSyncTask.cancel(false);
				_scheduledSyncTask = null;
			}
		}
		
		// The sync runs on the thread pool, not on the caller's thread. The method returns SUCCESS
		// once the task is posted, not when the sync finishes.
		_threadPool.postTask(new TaskManagerTappImpl.FlowRunnable(getFlowFromType(FLOW_TYPE.STEP_SYNC), SYSTEM_DEVICE_COMMAND.DATA_SYNC, priority));
		return TRIGGER_SYNC_STATUS.SUCCESS;
	}
	
	@Override
	public boolean doSystemDeviceCommand(FLOW_TYPE flowType, SYSTEM_DEVICE_COMMAND sysDevCommad)
	{
		// Returns false when no flow exists for the type, for example SLEEP_SYNC on a device
		// without sleep support.
		IFlow flow = getFlowFromType(flowType);
		if(flow == null)
			return false;
		
		if(_threadPool == null)
			return false;
		// System commands always go out at MEDIUM priority, while user commands in
		// doUserDeviceCommand go out at HIGH.
		_threadPool.postTask(new TaskManagerTappImpl.FlowRunnable(flow, sysDevCommad, TaskManager.TASK_PRIORITY.MEDIUM));
		
		return true;
	}
	
	@Override
	public boolean doUserDeviceCommand(FLOW_TYPE flowType, USER_DEVICE_COMMAND userDevCommand, Object data, UserDeviceCommandCallback callback)
	{
		IFlow flow = getFlowFromType(flowType);
		if(flow == null)
			return false;
		
		// Unlike doSystemDeviceCommand, this does not check _threadPool for null before posting.
		_threadPool.postTask(new TaskManagerTappImpl.FlowRunnable(flow, userDevCommand, data, callback, TaskManager.TASK_PRIORITY.HIGH));
		
		return true;
	}

	@Override
	public void onFlowComplete(IFlow flow, STATUS status)
	{
		if(!_continue)
		{
			return;
		}
		
		// Completions of other flows, and failed steps syncs, are ignored. Nothing is chained and
		// no timer is re-armed in those cases.
		if(flow.getFlowType() == _stepsSyncFlow.getFlowType())
		{
			if(status == STATUS.SUCCESS)
			{
				_bleDeviceManager.onDeviceStatusUpdated();
				
				// While the steps flow reports it is still out of sync, another steps sync is
				// queued at HIGH priority. The sleep sync runs only once steps are caught up.
				if(_stepsSyncFlow.isOutOfSyncFlow())
				{
					triggerSyncFlow(TaskManager.TASK_PRIORITY.HIGH);
				}
				else
				{
					// The boolean result is ignored. If no sleep flow exists, the chain simply
					// ends here.
					doSystemDeviceCommand(FLOW_TYPE.SLEEP_SYNC, SYSTEM_DEVICE_COMMAND.DATA_SYNC);
				}
				// Runs on both branches, so every successful steps sync re-arms the 18-minute
				// timer.
				scheduleDataSync();
			}
			
		}
	}

	/**
	 * Synchronized on this so the handle it stores does not interleave with the cancel in
	 * triggerSyncFlow or close. The _continue check also keeps it from scheduling on the executor
	 * after close has shut it down.
	 */
	private synchronized void scheduleDataSync()
	{
		if(!_continue)
		{
			return;
		}
		// resechule
		
		GALogger.info(LOG_TAG, "Scheduled Sync : Scheduling");
		
		// All calls share one single-thread executor. The handle is kept so that
		// triggerSyncFlow can cancel the pending run.
		_scheduledSyncTask =_scheduler.schedule(new Runnable(){

			@Override
			public void run()
			{
				// sync only if the last sync is older than 17 minutes
				long diff = System.currentTimeMillis() - _device._lastSyncTime;
				// 1020000 ms is 17 minutes, one less than the 18-minute delay, so a sync finished
				// just before the timer was armed still counts as due. For example, with the last
				// sync 10 minutes ago, diff is 600000, so the run is skipped.
				if(diff > 1020000L)
				{	
					GALogger.info(LOG_TAG, "Scheduled Sync : Triggering sync");
					triggerSyncFlow(TaskManager.TASK_PRIORITY.MEDIUM);
				}
				else
				{
					GALogger.info(LOG_TAG, "Scheduled Sync : Skipping as not yet time ");
				}
				
			}}, 18, TimeUnit.MINUTES);
	}
	
	/**
	 * Returns the flow field for the type. The result is null for an unlisted type or when the
	 * matching field has not been created.
	 */
	private IFlow getFlowFromType(FLOW_TYPE flowType)
	{
		IFlow flow = null;
		switch (flowType)
		{
			case STEP_SYNC:
				flow = _stepsSyncFlow;
				break;
			case SLEEP_SYNC:
				flow = _sleepSyncFlow;
				break;
			case UPGRADE:
				flow = _upgradeFlow;
				break;
			default:
				break;
		}
		return flow;
	}
	
	private void performInitalizationFunctions()
	{
	  // if sleep is not supported, set device mode to steps and
        // return.
        if (!_device._deviceCapabilities.supportsSleep)
        {
            _device._mode = DEVICE_MODE.STEPS;
        }
        else
        {
        	// The guard keeps the sleep flow from being created and initialized twice.
        	if(_sleepSyncFlow == null)
		    {
        		_sleepSyncFlow = new SleepSyncFlow(_bleDeviceManager.getAppContext(), _device);
        		_sleepSyncFlow.initialize(this);
		    }
        	
            // get device mode from flash if supported
        	SynchronousGattReadWrite.Response response = doGetActiveRead(BLEUuids.COMMAND_SLEEP);
        	// On a failed read, the mode falls back to steps, so sleep data is not synced even
        	// though the device supports it.
        	if (response.status != STATUS.SUCCESS)
        	{
        		GALogger.warning(LOG_TAG, "Device mode read failed. Status=%s, code=%d. Defaulting to steps mode", response.status.name(), response.code);
        		// default to steps mode
        		_device._mode = DEVICE_MODE.STEPS;
        	}
        	else
        	{
        		byte[] data = response.getCharacteristicsValue();
        		// With any payload length other than one byte, the method returns without setting
        		// _mode, so the device keeps whatever mode it already held.
        		if(data.length != 1)
        		{
        			return;
        		}
        		
        		// Only 0x01 means sleep mode; every other byte value is treated as steps mode.
        		_device._mode = (data[0] == 0x01) ? DEVICE_MODE.SLEEP : DEVICE_MODE.STEPS;
        		GALogger.info(LOG_TAG, "Device Mode=%s", _device._mode.name());
        	}
        }
	}
	
	/**
	 * Compares the stored firmware version with the two cut-in versions. initialize calls this
	 * after findFWVersion, and performInitalizationFunctions relies on the supportsSleep flag it
	 * sets.
	 */
	private void setDevCap()
	{
	    // set device capabilities based on firmware version
		int firmwareVersion = _device._currentFirmwareVersion;
        _device._deviceCapabilities.appPIN = firmwareVersion >= BLEUuids.TAPP_NOMITM_VERSION_CUTIN;
        _device._deviceCapabilities.supportsSleep = firmwareVersion >= BLEUuids.TAPP_SLEEP_VERSION_CUTIN;
        GALogger.info(LOG_TAG, "isAppPIN=%b, supportsSleep=%b", _device._deviceCapabilities.appPIN, _device._deviceCapabilities.supportsSleep);
	}
	
	/**
	 * Returns -1 when the command round trip fails or fewer than two bytes come back. Otherwise it
	 * returns the version decoded from the first two bytes.
	 */
	private int getFWVersion(int partition)
	{
		SynchronousGattReadWrite.Response response = doGetActiveRead(partition);
		if (response.status != STATUS.SUCCESS)
        {
            return -1;
        }

		byte[] data = response.getCharacteristicsValue();
        if (data.length < 2)
        {
        	 GALogger.warning(LOG_TAG, "findFWVersion: partition %d return bytes < 2 (%d)", partition, data.length);
            return -1;
        }

        int total = 0, shift = 0;
        // Builds a 16-bit value with data[0] as the low byte and data[1] as the high byte. Any
        // bytes past the second are ignored.
        for (int i = 0; i < 2; i++)
        {
            total |= (((data[i]) & 0xff) << shift);
            shift += 8;
        }
        
        // Drops the lowest bit and shifts the rest down. For example, bytes 0x0B,0x00 give 0x000B,
        // which masks to 10 and shifts to 5. Bytes 0xFF,0xFF give 0xFFFE shifted to 32767, the
        // value findFWVersion tests for.
        return ((total & (0xFFFE)) >> 1);

	}
	
	/**
	 * Chooses between the versions read from the two image partitions. It succeeds only if the
	 * chosen value is not -1.
	 */
	private boolean findFWVersion()
	{
		int firmwareVersionActive;
		int firmwareVersionBackup;

        firmwareVersionActive = getFWVersion(BLEUuids.COMMAND_IMAGE_A_VERSION);
        firmwareVersionBackup = getFWVersion(BLEUuids.COMMAND_IMAGE_B_VERSION);

        int firmwareVersion;

        // if the active partition holds no version, use the inactive partition
        if (firmwareVersionActive == 32767 && firmwareVersionBackup != 32767)
        {
            firmwareVersion = firmwareVersionBackup;
        }
        else if (firmwareVersionBackup == 32767 && firmwareVersionActive != 32767)
        {
            firmwareVersion = firmwareVersionActive;
        }
        else if (firmwareVersionActive > firmwareVersionBackup)
        {
            firmwareVersion = firmwareVersionActive;
        }
        else
        {
            firmwareVersion = firmwareVersionBackup;
        }
        
		GALogger.warning(LOG_TAG, "FWVersion %d", firmwareVersion);
		
		// A value of -1 means the chosen partition could not be read, so the version is not stored
		// and initialize stops.
		if(firmwareVersion > - 1)
		{
			_device.setFirmwareVersion(firmwareVersion);
			return true;
		}
		
		return false;
	}
	
	/**
	 * Authenticates by reading the FC01 characteristic and writing the same bytes straight back.
	 * Any failure in either step, or any exception, returns false, which aborts initialize.
	 */
	private boolean doAuthenticate()
    {
        try
        {
        	boolean authentication = false;
	        SynchronousGattReadWrite.Response response = _bleDeviceManager.getSynchronousGattReadWrite().readCharacteristics("F000FC01-0451-4000-B000-000000000000");
	        if(response.status != STATUS.SUCCESS)
	        {
	        	GALogger.warning(LOG_TAG, "Auth read failed. Status=%s, code=%d", response.status.name(), response.code);
	            authentication = false;
	        }
	        else
	        {
		        // write back the value read from the auth characteristic
		        byte[] authData = response.getCharacteristicsValue();
		        response = _bleDeviceManager.getSynchronousGattReadWrite().writeCharacteristics("F000FC01-0451-4000-B000-000000000000", authData);
		        if(response.status != STATUS.SUCCESS)
		        {
		        	authentication = false;
		        	GALogger.warning(LOG_TAG, "Auth write failed. Status=%s, code=%d", response.status.name(), response.code);
		        }
		        else
		        {
			        authentication = true;
			        GALogger.debug(LOG_TAG, "Authentication Success");
		        }
	        }
	        
	        return authentication;
	
	    } catch (Exception e)
	    {
	    	GALogger.error(LOG_TAG, "Exception while authenticating", e);
	        return false;
	    }
    }

	/**
	 * Command-read protocol: the command code is written as two bytes to FFF1, then the payload is
	 * read from FFF2. The read is attempted only if the write succeeded. The method returns the
	 * response of the first failing step, or the read response, so callers need to check only its
	 * status.
	 */
	public SynchronousGattReadWrite.Response doGetActiveRead(int commandTapp)
    {
		SynchronousGattReadWrite.Response response = _bleDeviceManager.getSynchronousGattReadWrite().writeCharacteristics("F000FFF1-0451-4000-B000-000000000000", BLEUtils.intToByteArray(commandTapp, 2));
		if(response.status != STATUS.SUCCESS)
		{
			GALogger.info(LOG_TAG, "doGetActiveRead command write failed. command=%d,status=%s,code=%d", commandTapp, response.status.name(), response.code);
		}
		else
		{
			response = _bleDeviceManager.getSynchronousGattReadWrite().readCharacteristics("F000FFF2-0451-4000-B000-000000000000");
			if(response.status != STATUS.SUCCESS)
			{
				GALogger.info(LOG_TAG, "doGetActiveRead data read failed. command=%d,status=%s,code=%d", commandTapp, response.status.name(), response.code);
			}
		}
		
		return response;
    }

	/**
	 * Same two-step protocol as doGetActiveRead, but the second step writes the payload to FFF2.
	 * Failures are logged to the platform log instead of GALogger.
	 */
	public SynchronousGattReadWrite.Response doGetActiveWrite(int commandTapp, byte[] data)
    {
		SynchronousGattReadWrite.Response response = _bleDeviceManager.getSynchronousGattReadWrite().writeCharacteristics("F000FFF1-0451-4000-B000-000000000000", BLEUtils.intToByteArray(commandTapp, 2));
		
		if(response.status != STATUS.SUCCESS)
		{
			Log.e("TRACE", "doGetActiveWrite command write failed. command=" + commandTapp + ",Status=" + response.status.name() + ",code=" + response.code);
		}
		else
		{
			response = _bleDeviceManager.getSynchronousGattReadWrite().writeCharacteristics("F000FFF2-0451-4000-B000-000000000000", data);
			
			if(response.status != STATUS.SUCCESS)
			{
				Log.e("TRACE", "doGetActiveWrite data write failed. command=" + commandTapp + ",Status=" + response.status.name() + ",code=" + response.code);
			}
		}
		
		return response;
    }
	
	public SynchronousGattReadWrite.Response doGattRead(String characteristic)
	{
		return _bleDeviceManager.getSynchronousGattReadWrite().readCharacteristics(characteristic);
	}
	
	public SynchronousGattReadWrite.Response doGattWrite(String characteristic, byte[] data)
	{
		return _bleDeviceManager.getSynchronousGattReadWrite().writeCharacteristics(characteristic, data);
	}
	
	/**
	 * The first two bytes form a little-endian notification code. For example, 0x02,0x01 give
	 * 0x0102. Notifications shorter than two bytes are dropped.
	 */
	private void handleNotification(byte[] data)
	{
		if(data == null || !(data.length >= 2))
			return;
        
        int notificationValue;
        notificationValue = (((data[0]) & 0xff) | ((data[1]) & 0xff) << 8);
        switch(notificationValue)
        {
        case BLEUuids.NV_PERIODIC_DATA_SYNCUP:
        	GALogger.info(LOG_TAG, "Notif value NV_PERIODIC_DATA_SYNCUP");
        	triggerSyncFlow(TaskManager.TASK_PRIORITY.MEDIUM);
        	break;
        case BLEUuids.NV_PERIODIC_BATTERY:
        	GALogger.info(LOG_TAG, "Notif value NV_PERIODIC_BATTERY");
        	// The battery notification carries percentage, charging status and critical level in
        	// bytes 3, 4 and 5. They are copied onto the shared battery status object before
        	// listeners are told.
        	byte batteryPercentage = data[3];
        	byte chargingStatus = data[4];
        	byte criticalLevel = data[5];
        	DeviceBatteryStatus batteryStatus = _bleDeviceManager.getDeviceDetails().getBatteryStatus();
        	batteryStatus.setBatteryCriticalLevel(criticalLevel);
        	batteryStatus.setBatteryPercentage(batteryPercentage);
        	batteryStatus.setChargingStatus(chargingStatus);
        	_bleDeviceManager.onDeviceStatusUpdated();
        	break;
        default:
        	break;
        }
	}

	/**
	 * The clock is set only after the factory-reset command succeeds. If the reset fails, the
	 * method returns false and the time is not written.
	 */
	@Override
	public boolean doDeviceReset()
	{
		if(!doFactoryReset())
		{
			return false;
		}
		
		return setTime();
	}

	@Override
	public void onServicesDiscovered(List<BluetoothGattService> services)
	{
		
	}

	@Override
	public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
	{
	}

	@Override
	public void onCharacteristicWrite(BluetoothGatt gatt,BluetoothGattCharacteristic characteristic, int status)
	{
		
	}

	@Override
	public void onDescriptorWrite(BluetoothGatt gatt,
			BluetoothGattDescriptor descriptor, int status)
	{
		
	}
	
	@Override
	public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
	{
		
	}
	
	/**
	 * Always returns a new empty array.
	 */
	@Override
	public byte[] getDataFrame()
	{
		return new byte[0];
	}
	
	/**
	 * Carries one posted flow request. The constructor used decides whether it applies a user
	 * command with its data and callback, or a system command, before triggering the flow.
	 */
	public static class FlowRunnable implements Runnable
    {
		private DEVICE_COMMAND_MODE _commandMode = null;
		private USER_DEVICE_COMMAND _userCommand = null;
		private SYSTEM_DEVICE_COMMAND _sysCommand = null;
		private TaskManager.TASK_PRIORITY _priority;
		private IFlow _flow = null;
		private Object _data;
		private UserDeviceCommandCallback _callback = null;

        // System command task
        public FlowRunnable(IFlow flow, SYSTEM_DEVICE_COMMAND systemCommand, TaskManager.TASK_PRIORITY priority)
        {
            _flow = flow;
            _commandMode = DEVICE_COMMAND_MODE.SYSTEM;
            _sysCommand = systemCommand;
            _priority = priority;
        }

        // User command task
        public FlowRunnable(IFlow flow, USER_DEVICE_COMMAND userCommand, Object data, UserDeviceCommandCallback callback, TaskManager.TASK_PRIORITY priority)
        {
            _flow = flow;
            _data = data;
            _callback = callback;
            _priority = priority;
            _commandMode = DEVICE_COMMAND_MODE.USER;
            _userCommand = userCommand;
        }
        
        @Override
        public void run()
        {
            if(_commandMode == DEVICE_COMMAND_MODE.USER)            // USER_DEVICE_COMMAND
            {
                _flow.setUserCommand(_userCommand, _data, _callback);
            }
            else if(_commandMode == DEVICE_COMMAND_MODE.SYSTEM)     // SYSTEM_DEVICE_COMMAND
            {
                _flow.setSystemCommand(_sysCommand);
            }
            // The flow is triggered in both modes, even if no command was set, and it always gets
            // null as its second argument.
            _flow.trigger(_priority, null);
        }
    }
	
	private boolean doFactoryReset()
	{
		// The command payload is a single byte with the value 1.
		return doGetActiveWrite(BLEUuids.COMMAND_FACTORY_RESET, BLEUtils.intToByteArray(1, 1)).isSuccess();
	}
	
	private boolean setTime()
	{
		long time  = ServerTimeSynchronizer.getServerTime(_bleDeviceManager.getAppContext());
		// A server time of 0 is treated as unavailable, and the phone's own clock is written to
		// the device instead.
		if(time == 0)
		{
			time = System.currentTimeMillis();
		}

        return doGetActiveWrite(BLEUuids.COMMAND_RTC, BLEUtils.getRTCTime(time)).isSuccess();
	}
	
	public boolean PINDisplayOn()
	{
		return doGetActiveWrite(BLEUuids.COMMAND_DISPLAY_ON, BLEUtils.intToByteArray(1, 1)).isSuccess();
	}
	
	public boolean PINDisplayOff()
	{
		return doGetActiveWrite(BLEUuids.COMMAND_DISPLAY_OFF, BLEUtils.intToByteArray(1, 1)).isSuccess();
	}
	
	/**
	 * Reads the first payload byte as an unsigned level from 0 to 255, stores it and notifies the
	 * manager. It returns -1 on failure, and initialize ignores the return value.
	 */
	private int getDeviceBattery()
	{
    	SynchronousGattReadWrite.Response response = doGetActiveRead(BLEUuids.COMMAND_BATTERY_VALUE);
    	if(response.status != STATUS.SUCCESS)
    	{
    		return -1;
    	}
    	
    	byte[] data = response.getCharacteristicsValue();
    	if(data.length < 1)
    	{
    		GALogger.warning(LOG_TAG, "getDeviceBattery: returned 0 bytes", data.length );
    		return -1;
    	}
    	
    	int batteryLevel = (((data[0]) & 0xff));
    	_device.setBatteryLevel(batteryLevel);
    	_bleDeviceManager.onDeviceStatusUpdated();
    
		return batteryLevel;
	}

	@Override
	public void doCustomUI(Context context)
	{
		
	}

	@Override
	public String getFirmwareVersion()
	{
		// Returns the decimal text form of the stored firmware version.
		return String.valueOf(_device.getFirmwareVersion());
	}
	
	@Override
	public String getDeviceId()
	{
		return _device.getDeviceId();
	}
	
	/**
	 * Writes the bytes in reverse order as two uppercase hex digits each, with no separator; trim
	 * removes the space that the format adds. For example, bytes 0x01,0xAB give "AB01", and an
	 * empty array gives an empty string.
	 */
	private String decodeDeviceId(byte[] data)
	{
		StringBuilder sb = new StringBuilder();
		for(int i = data.length - 1; i >= 0 ; i--)
		{
			sb.append(String.format("%02X ", data[i]).trim());
		}
		return sb.toString();
	}
	
	private byte[] getNewAuthWriteValue()
	{
		byte[] authData = new byte[4];
		authData[0] = 0x12;                
		authData[1] = 0x34;
		authData[2] = 0x56;
		authData[3] = 0x78; 
		return authData;
	}

	@Override
	public void onAppRegister()
	{
	}

	/**
	 * Tears down sync for this device. The GATT listener registered in enableNotification is
	 * removed last.
	 */
	@Override
	public void close()
	{
		// Clearing this makes later triggers, flow completions and scheduled runs do nothing. The
		// timer is cancelled and its executor shut down here.
		_continue = false;
		synchronized(this)
		{
			if(_scheduledSyncTask != null)
			{
				_scheduledSyncTask.cancel(false);
				_scheduledSyncTask = null;
			}
			// shutdownNow also drops any other queued timer run. After close, this object cannot
			// schedule timer syncs again.
			_scheduler.shutdownNow();
		}
		_bleDeviceManager.getDeviceGATT().unRegisterListner("F000FFF3-0451-4000-B000-000000000000");
	}

}
