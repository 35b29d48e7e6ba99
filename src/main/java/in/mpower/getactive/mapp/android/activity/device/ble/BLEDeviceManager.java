/*
 * Manages one BLE device's connection lifecycle. It owns a DeviceGATT whose listener callbacks
 * drive the state, builds a TaskManager once the link is up, and starts sync. On ready it either
 * bonds (the bond receiver later forces a disconnect so the disconnect handler reconnects) or
 * starts the sync flow. On disconnect it closes the task manager and either hands itself to the
 * factory for termination or queues a reconnect, on API 23+ possibly through a backoff-retrying
 * scanner. Status updates persist details, check the battery and broadcast within the app package,
 * and close() tears everything down.
 */
package in.mpower.getactive.mapp.android.activity.device.ble;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;

import in.mpower.getactive.mapp.android.activity.R;
import in.mpower.getactive.mapp.android.activity.device.DeviceServiceComponentContext;
import in.mpower.getactive.mapp.android.activity.device.DeviceServiceInterface;
import in.mpower.getactive.mapp.android.common.utils.AndroidUtils;
import in.mpower.getactive.mapp.android.common.utils.Assert;
import in.mpower.getactive.mapp.android.common.utils.GALogger;
import in.mpower.getactive.mapp.android.common.utils.communication.CommunicationHandler;
import in.mpower.getactive.mapp.android.common.utils.json.DataException;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

public class BLEDeviceManager {
	
	private static final String LOG_TAG = "DEVICE_MGR";
	
	/**
	 * Used with the device address as the notification tag, so each device has at most one
	 * low-battery notification, and a new one replaces the old.
	 */
	private static final int _lowBatteryNotificationId = 1001167;
	
	private AtomicLong _currentCount = new AtomicLong(0);
	/**
	 * Wall-clock millis of the latest connect: set when a background connect task runs, but when
	 * addConnectTask queues its task.
	 */
	private long _connectInitiateTime;
	
	/**
	 * Latch that stops checkBatteryStatus from notifying again while the battery stays at or below
	 * 20%; it clears only once the level rises above 20.
	 */
	private boolean _lowBatteryNotificationSent = false;
	
	private final Context _context;
	private final DeviceDetails _device;
	private final DeviceServiceInterface _deviceServInterface;
	private final DeviceServiceComponentContext _componentContext;
	/**
	 * Set by close(); the bond receiver checks it so late broadcasts are ignored after shutdown.
	 */
	private boolean _isShutdown = false;
	private boolean _isFlowInitiated = false;
	
	/**
	 * Stays -1 until saveDeviceDetails first succeeds, then holds the millis of the last
	 * successful store update.
	 */
	private long lastUpdatedTime = -1;
	
	public TaskManager getTaskManager() {
		return _taskManager;
	}

	private DeviceWrapper _deviceWrapper;
	
	
	// Will be created if ready to initiate 
	// connection interactions
	TaskManager _taskManager;
	
	private DeviceGATT _deviceGATT  = null;
	
	/**
	 * Gates the scan-based reconnect path in connectInBackground and onAppResume; the scan path
	 * also needs API 23+.
	 */
	private boolean _scanForConnection = true;
	
	/**
	 * When false, a found device does not trigger a connect, so connectInBackground queues a
	 * direct connect alongside the scan.
	 */
	private boolean _connectToDeviceOnScan = true;
	
	/**
	 * Installed on whichever DeviceGATT this manager uses, whether created or injected; these
	 * callbacks are the main drivers of connection state.
	 */
	private DeviceConnector.Listener _eventListener 
          = new DeviceConnector.Listener() {
		
		@Override
		public void onReady() {
			_device.setIsConnected(true);
			
			// A pending reconnection scan is no longer needed once connected; stopping it keeps
			// its callbacks from issuing another connect.
			closeScannerForReconnection();
			
			// Bonding branch: no task manager yet. The bond receiver later disconnects,
			// onDisconnect reconnects, and the next onReady sees isBonded() and takes the else
			// branch.
			if (_device.getDeviceTypeObj().isBLEBondingRequired() 
					&& !_deviceWrapper.isBonded()) {
				doBonding();
			}
			else {
				initTaskManager();
				sendDeviceUpdateBroadcast();

				// initTaskManager assigns only when the GATT reports connected, so _taskManager
				// can still be null here.
				if (_taskManager != null) {
					_taskManager.triggerSyncFlow(TaskManager.TASK_PRIORITY.MEDIUM);
				}
			}
		}

		@Override
		public void onBondSuccess() {			
		}
		
		public void onDisconnect(int reason) {
			GALogger.info(LOG_TAG, "Handling Device disconnect event by BLEDM, reason=%d, _terminateOnDisconnect=%b", 
					           reason, _terminateOnDisconnect);
			
			// Marked disconnected first so the broadcast below and later isConnected checks, such
			// as the rescan runnable, see the new state.
			_device.setIsConnected(false);
			
			if (_taskManager != null) {
				GALogger.info(LOG_TAG, "TASKMANAGER_BASE:Closing Task Manager on device disconnect");				
				_taskManager.close();
			}
			
			// Termination path: no broadcast and no reconnect; the factory is told to dispose of
			// this manager.
			if (_terminateOnDisconnect) {
				if (_deviceServInterface != null && 
						_deviceServInterface.getBleDeviceManagerFactory() != null) {
					_deviceServInterface.getBleDeviceManagerFactory()
					                       .onBLEDMTerminate(BLEDeviceManager.this);
				}
				
				return;
			}
			
			// Device disconnected..update device details
			sendDeviceUpdateBroadcast();
						
			// Reconnect after a link loss (2) or a failed/completed bonding (32)
			if (reason == DeviceConnector.Listener.DISCONNECT_NORMAL
				|| reason == DeviceConnector.Listener.DISCONNECT_ERROR){
				// Reconnect only while phone Bluetooth is on; any other reason leaves the device
				// disconnected until something such as onPhoneBLEOn calls connectInBackground.
				if (_deviceServInterface.isBLEEnabled()) {
					GALogger.info(LOG_TAG, "Issuing a reconnect task");
					addConnectInBackground();
				}
			}
		}
	};
	
	
	/**
	 * Set only by setTerminateOnDisconnect; no method here clears it.
	 */
	private boolean _terminateOnDisconnect = false;
	
	
	public BLEDeviceManager(DeviceServiceComponentContext componentContext,
			DeviceWrapper deviceWrapper) 
	{
		this(componentContext, deviceWrapper, null);
	}
	
	/**
	 * An injected GATT gets this manager's listener here, while a created one gets it in
	 * createDeviceGATT. If the link is already up, the details are marked connected and a task
	 * manager is built at once, without starting sync or sending a broadcast.
	 */
	public BLEDeviceManager(DeviceServiceComponentContext componentContext,
			DeviceWrapper deviceWrapper, DeviceGATT deviceGatt) 
	{		
		_deviceWrapper = deviceWrapper;
		
		GALogger.info(LOG_TAG, "Creating new BLEDeviceManager for %s of type %s", 
				        deviceWrapper.getDeviceDetails().getDeviceAddress(),
				        deviceWrapper.getDeviceDetails().getDeviceType());
		
		_context = componentContext.getContext();
		_device = deviceWrapper.getDeviceDetails(); 
		_deviceServInterface = componentContext.getDeviceServiceInterface();
		_terminateOnDisconnect = false;
		
		_componentContext = componentContext;
		
		if (deviceGatt == null) {
			this._deviceGATT = createDeviceGATT(deviceWrapper);
		}
		else {
			this._deviceGATT = deviceGatt;
			this._deviceGATT.setEventListener(_eventListener);
		}
		
		boolean connected =  this._deviceGATT.isConnected();
		if (connected) {
			_device.setIsConnected(true);
			initTaskManager();
		}
	}
	
	
	
	/**
	 * Creates the device task manager if the GATT connection is up
	 */
	private void initTaskManager() {
		
		// A live GATT link is the precondition; the device type picks the concrete TaskManager,
		// and each successful call replaces _taskManager with a new instance.
		boolean ready = (_deviceGATT != null) && _deviceGATT.isConnected();
		if (ready) {
			_taskManager = _deviceWrapper.getDeviceType().createTaskManager(BLEDeviceManager.this);
    	}
	}


	public DeviceGATT getDeviceGATT() {
		return _deviceGATT;
	}

	private DeviceGATT createDeviceGATT(DeviceWrapper deviceWrapper) {
		// From the constructor _deviceGATT is still null at this point, so a new instance is
		// created there.
		if (_deviceGATT != null) {
			return _deviceGATT;
		}
		
		GALogger.debug(LOG_TAG, "Creating DeviceGATT instance");
		
		DeviceGATT dcm = new DeviceGATT(deviceWrapper, this);
		dcm.setEventListener(_eventListener);
		return dcm;
	}

	public Context getAppContext() {
		return this._context;
	}

	public SynchronousGattReadWrite getSynchronousGattReadWrite() {
		
		return this._deviceGATT.getSynchronousGattReadWrite();
	}

	public DeviceDetails getDeviceDetails() {
		return this._device;
	}
	
	public String getDeviceAddress() {
		return this._device._deviceAddress;
	}
	
	
	public boolean isDeviceConnected() {
		return _device.isConnected();
	}
	
	public void noResponseProceed() {
		noResponseProceed(null);
	}
	
	public void noResponseProceed(BluetoothGattCharacteristic bluetoothGattCharacteristic) {
	}



	public void handleTaskFailed() {
	}
	
	
	public void doUserDeviceCommand(FLOW_TYPE type,
			                         USER_DEVICE_COMMAND command, Object commandData,
			                         UserDeviceCommandCallback callback){
				
		// _taskManager is null until the link is ready, so callers should check hasTaskManager()
		// first.
		this._taskManager.doUserDeviceCommand(type,command,commandData,callback);
	}
	
	
	/**
	 * The receiver is registered before createBond so no bond-state broadcast is missed; it
	 * unregisters itself once bonding ends in success or failure.
	 */
	protected void doBonding() {
		IntentFilter filter = new IntentFilter("android.bluetooth.device.action.BOND_STATE_CHANGED");
		_context.registerReceiver(this._bondStateChangedActionReceiver, filter);
		createBond();			
	}
	
	protected boolean createBond() {
		// API 23+ calls the public createBond directly; API 19–22 first calls
		// setPairingConfirmation(false). Older versions use reflection and return the invoked
		// result if it is a Boolean, else true, or false if lookup or invocation throws.
		if (Build.VERSION.SDK_INT >= 23) {
			return _deviceWrapper.getDevice().createBond();
		}
		else if (Build.VERSION.SDK_INT >= 19) {
			_deviceWrapper.getDevice().setPairingConfirmation(false);
			return _deviceWrapper.getDevice().createBond();
		}

		GALogger.debug(LOG_TAG, "Older version of android, using reflection to create bond");

		try {
			Method createBondMethod = _deviceWrapper.getDevice().getClass().getMethod("createBond", (Class[]) null);
		    
			if (createBondMethod != null) {
				Object objRet = createBondMethod.invoke(_deviceWrapper.getDevice(), (Object[]) null);
				if (objRet instanceof Boolean && objRet != null) {
					return (Boolean)objRet;
				}
				return true;
			}
			else {
				GALogger.detail(LOG_TAG, "too old version of android, no create bond method");
			}
		}				
        catch(Exception ex) {
        	GALogger.detail(LOG_TAG, "create bond method via reflection failed with exception", ex);
		}

		return false;
	}

	private BroadcastReceiver _bondStateChangedActionReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(final Context context, final Intent intent) {

			// The work is handed to _componentContext.runTask instead of running inside onReceive.
			_componentContext.runTask(new Runnable() {
				
				@Override
				public void run() {
					onReceiveImpl(context, intent);					
				}
			});
		}
		
		private void onReceiveImpl(Context context, Intent intent) {
			GALogger.debug(LOG_TAG, "recieved a bonding state changed broadcast");

			BluetoothDevice broadcastedDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        	
			// After close() the receiver has been unregistered or never registered, so a late
			// broadcast does nothing.
			if (_isShutdown) {
				return;
			}
			
			if (_deviceWrapper == null || _deviceGATT == null) {
        		GALogger.warning(LOG_TAG, "Objects have disappered. Will not proceed");
        		if (_context != null) {
        			_context.unregisterReceiver(_bondStateChangedActionReceiver);
        		}
        		return;
        	}

        	// Bond-state broadcasts cover every device; a different device is ignored and the
        	// receiver stays registered for ours.
        	if (!broadcastedDevice.equals(_deviceWrapper.getDevice())) {
        		GALogger.warning(LOG_TAG, String.format("Was expecting another device(%s), got %s", 
        				                        _deviceWrapper.getDevice().getAddress(),
        				                        broadcastedDevice.getAddress()));
        		
        		return;
        	}

        	// -100 marks a missing extra and is treated like BOND_NONE, i.e. a failure.
        	int currBondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -100);
        	int prevBondState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, -100);

        	GALogger.info(LOG_TAG, String.format("currBondState=%d, prevBondState=%d", 
        			currBondState, prevBondState) );

        	
        	// Failure: disconnect with DISCONNECT_ERROR, which onDisconnect treats as a reconnect
        	// reason, so a new connect-and-bond attempt follows while BLE is on.
        	if ((currBondState == -100) || (currBondState == BluetoothDevice.BOND_NONE)) {
        		GALogger.warning(LOG_TAG, "Bonding has failed with code:" + currBondState);

        		_context.unregisterReceiver(_bondStateChangedActionReceiver);

        		_deviceGATT.disconnect(DeviceConnector.Listener.DISCONNECT_ERROR);        		
        	}
        	else if (currBondState == BluetoothDevice.BOND_BONDING) {
        		// Just wait
        	}
        	else { // Must be BLuetoothDevice.BOND_BONDED
        		GALogger.info(LOG_TAG, "Bonding complete. Will disconnect. Let BLEDeviceManager do an auto reconnect");

        		_context.unregisterReceiver(_bondStateChangedActionReceiver);       		

        		// Success: DISCONNECT_NORMAL makes onDisconnect reconnect, and the next onReady
        		// finds the device bonded and starts the task manager.
        		_deviceGATT.disconnect(DeviceConnector.Listener.DISCONNECT_NORMAL);
        	}			
		}
    };

	/**
	 * The reconnection scanner is stopped before the GATT is told Bluetooth is off.
	 */
	void onPhoneBLEOff() {
		closeScannerForReconnection();
		_deviceGATT.onPhoneBLEOff();
	}

	private BLEDeviceScanner _scannerForReconnection = null;
	
	/**
	 * The field is cleared before stopScan, so any onScanStopped or onScanFailed raised by
	 * stopping sees scanner != _scannerForReconnection and neither rescans nor connects; the
	 * callback is then detached.
	 */
	private void closeScannerForReconnection() {
		GALogger.detail(LOG_TAG, "Closing scanner...");
		
		final BLEDeviceScanner oldScanner = _scannerForReconnection;
		_scannerForReconnection = null;
		if (oldScanner != null) {
			oldScanner.stopScan();
			oldScanner.setScanCallback(null);
		}
	}
	
	void onPhoneBLEOn() {
		connectInBackground();
	}
	
	/**
	 * Bonded devices, and cases with no location permission or with location services off, skip
	 * scanning and connect directly. Otherwise a scanner filtered to this device is created. Its
	 * callback compares the captured scanner with the field to drop stale callbacks.
	 */
	private void startScanForConnection(final boolean connectToDeviceOnScan) {		
		GALogger.detail(LOG_TAG, "startScanForConnection, isUITHread=%b", 
				              Looper.myLooper() == Looper.getMainLooper());
		
		closeScannerForReconnection();
		
		if (isMyDevicePaired()) {
			GALogger.detail(LOG_TAG, "startScanForConnection, MyDevice %s is paired. Will not scan, Will directly connect", 
									 _device.getDeviceAddress());
			
			addConnectInBackground();
			return;
		}
		
		if (!hasLocationPermission() 
				|| !AndroidUtils.isLocationEnabled(_context)){
			GALogger.detail(LOG_TAG, "startScanForConnection, " +
					     "No location permission granted or location services disabled. " +
					     "Will not scan");
			addConnectInBackground();
			return;
		}
		
		_scannerForReconnection = new BLEDeviceScanner(_context, _deviceServInterface, 
				_deviceWrapper.getDeviceDetails(), new SpecificDeviceFilter(this._device));
		
		final BLEDeviceScanner scanner = _scannerForReconnection;
		
		scanner.setScanTimeout(INITIAL_RECONNECTION_SCAN_TIMEOUT);
		scanner.setLowPowerMode(false);
		
		scanner.setNoResultFilter(true);
		scanner.setScanCallback(new BLEDeviceScanner.Callback() {
			
			// Backoff state is per scan session, so each startScanForConnection, including
			// onAppResume, restarts from the initial values.
			private int scanInterval = INITIAL_RECONNECTION_SCAN_INTERVAL;
			private long scanTimeout = INITIAL_RECONNECTION_SCAN_TIMEOUT;
			private int retries = 0;
			private boolean _deviceFound = false;

			public void onDeviceFound(BLEScanRecord scanRecord) {
				if (connectToDeviceOnScan)
				{
					GALogger.detail(LOG_TAG, "Reconnect: Found device on scanning. Issuing connect");
					if (scanner != _scannerForReconnection || !_deviceServInterface.isBLEEnabled()) {
						GALogger.detail(LOG_TAG, "Reconnect: Found device on scanning. Issuing connect:Oops Scanner has changed or BLE is disabled.");
						return;
					}
					
					// Mark found, stop and forget this scanner, and adopt the scanned
					// BluetoothDevice object before queuing the connect.
					_deviceFound = true;
					_scannerForReconnection.stopScan();
					_scannerForReconnection = null;
					_deviceWrapper.setBluetoothDevice(scanRecord.getDevice());
					
					addConnectInBackground();
				}
			}
			
		    public void onScanStopped() {
		    	
		    	if (scanner == _scannerForReconnection && _deviceServInterface.isBLEEnabled()) {
		    		
		    		// Timeout without a match: retry with backoff; after a match nothing more is
		    		// needed.
		    		if (!_deviceFound) {
		    			GALogger.info("TrackBLE", "onScanStopped:rescanning");
		    			rescan();    			
		    		}
		    		else {
		    			GALogger.info("TrackBLE", "onScanStopped:DeviceFoumd:Done");
		    		}
		    	}
		    	else {
		    		GALogger.info("TrackBLE", "onScanStopped:Another scan was started or BLE disabled:Not rescanning");
		    	}
		    }
			
			public void onScanFailed(int errorCode) {
				if (scanner == _scannerForReconnection && _deviceServInterface.isBLEEnabled()) {
		    		
					GALogger.detail(LOG_TAG, "Reconnect: Scan failure. code=%d", errorCode);
		    	
					rescan();
		    	}
			}
			
			private void rescan() {
				if (!_deviceServInterface.isBLEEnabled()) {
					return;
				}
				
				retries++;
				
				// Worked backoff: intervals 2000, 4000, 8000, 16000, 32000, 64000, 128000, then
				// 180000 from retry 8. Timeouts are 9000, 8000, 7000, 6000, then 5000 from retry 5
				// on. Low-power mode starts at retry 10.
				scanInterval = Math.min(scanInterval * 2, MAX_RECONNECTION_SCAN_INTERVAL);
    	
				scanTimeout = Math.max(scanTimeout - 1000, MIN_RECONNECTION_SCAN_TIMEOUT);
				
				GALogger.detail(LOG_TAG, "Scanner restarting, retry=%d,scanInterval=%d,scanTimeout=%d", 
    	    			 retries, scanInterval, scanTimeout);
				
				scanner.setScanTimeout(scanTimeout);
				
				if (retries > SWITCH_TO_LOW_POWER_SCAN_AFTER_RETRIES) {
	    			scanner.setLowPowerMode(true);
	    		}
    	    	
	    		// The restart is delayed by scanInterval on the UI thread and skipped if the
	    		// device connected meanwhile or a newer scanner replaced this one.
	    		_componentContext.runTaskOnUIThread(new Runnable() {
	    			public void run() {
	    				if  (!_device.isConnected() && scanner == _scannerForReconnection) {
	    					scanner.startScan();
	    				}
	    			}
				}, scanInterval);
			}
		});
		
		scanner.startScan();
	}
	
	public void connectInBackground() {
		// Scanning is used only on API 23+ with scanning enabled; otherwise a direct background
		// connect is queued.
		if (_scanForConnection && (Build.VERSION.SDK_INT >= 23)) {
			GALogger.info("TrackBLE", "Connecting by scanning");
			_componentContext.runTaskOnUIThread(new Runnable() {
				
				@Override
				public void run() {
					startScanForConnection(_connectToDeviceOnScan);
					if (!_connectToDeviceOnScan) {
						addConnectInBackground();
					}
				}
			});	
		}
		else {
			GALogger.info("TrackBLE", "Connecting normally");
			addConnectInBackground();
		}
	} 

	public void addConnectInBackground() {
		addConnectInBackground(0);
	}
	
	/**
	 * A delay of zero or less runs the task right away via runTask; the initiate time is recorded
	 * when the task runs, not when it is queued.
	 */
	public void addConnectInBackground(int delayInMillis) {
		
		Runnable task = new Runnable() {
			
			@Override
			public void run() {
				_connectInitiateTime = System.currentTimeMillis();
				_deviceGATT.connectInBackGround(_context);
			}
		};
		
		if (delayInMillis <= 0) {
			_componentContext.runTask(task);
		}
		else {
			_componentContext.runTask(task, delayInMillis);
		}
	}
	
	
	

	/**
	 * Unlike addConnectInBackground, this records the time when the task is queued and calls
	 * DeviceGATT.connect with true instead of connectInBackGround.
	 */
	public void addConnectTask() {	

		_connectInitiateTime = System.currentTimeMillis();
		
		_componentContext.runTask(new Runnable() {
			
			@Override
			public void run() {
				_deviceGATT.connect(_context, true);
				
			}
		});
	}
	
	public void addDisConnectTask(final int reason) {
		_componentContext.runTask(new Runnable() {
			
			@Override
			public void run() {
				_deviceGATT.disconnect(reason);
				
			}
		});
	}
	
	private boolean hasLocationPermission() {
		// Either coarse or fine location permission is enough for scanning here.
		return _context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
				|| _context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}
	
	/**
	 * Compares addresses case-insensitively against the adapter's bonded set; a missing service
	 * interface or an empty or null set gives false.
	 */
	private boolean isMyDevicePaired() {
		if (_deviceServInterface == null) {
			return false;
		}
		
		BluetoothAdapter bluetoothAdapter = _deviceServInterface.getBluetoothAdapter();
		
		Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
		
		if (bondedDevices == null || bondedDevices.isEmpty()) {
			return false;
		}
		
		for (BluetoothDevice bd : bondedDevices) {
			if (bd.getAddress().equalsIgnoreCase(_device.getDeviceAddress())){
				return true;
			}
		}
		
		return false;		
	}
	
	/**
	 * The bond receiver is registered only by doBonding and may already have unregistered itself,
	 * so IllegalArgumentException from unregistering is swallowed.
	 */
	public void close() {
		_isShutdown = true;
		closeScannerForReconnection();
		try {
			_context.unregisterReceiver(_bondStateChangedActionReceiver);
		} catch (IllegalArgumentException e) {
			// Not registered
		}
		this._deviceGATT.close();
		if (_taskManager != null) {
			_taskManager.close();
		}
	}
	
	public boolean isShutdown() {
		return _isShutdown;
	}
	
	/**
	 * Closes first, then calls the hidden removeBond through reflection on the device looked up by
	 * address; any failure is ignored.
	 */
	public void removeDevice() {
		close();
		
		BluetoothDevice device = _deviceServInterface.getBluetoothAdapter().getRemoteDevice(getDeviceAddress());
		try {
			Method removeBound = device.getClass().getMethod("removeBond", (Class[]) null);
			removeBound.invoke(device, (Object[]) null);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Notifies listeners that the device details or its connection state have changed.
	 */
	private void sendDeviceUpdateBroadcast() {
		// setPackage limits delivery to this app's own receivers.
		Intent intent = new Intent("in.mpower.ga.DEVICE_UPDATED");
		intent.putExtra("in.mpower.ga.DEVICE_ADDRESS", _device._deviceAddress);
		intent.putExtra("in.mpower.ga.extra.USER_EMAIL_ID", _device._userEmailId);
		intent.putExtra("in.mpower.ga.DEVICE_CONNECTED", _device.isConnected());
		intent.setPackage(_context.getPackageName());
		
		_context.sendBroadcast(intent);
	}
	
	private void sendDeviceLowBatteryBroadcast() {
		Intent intent = new Intent("in.mpower.ga.action.SYSTEM_NOTIFY_LOW_BATTERY");
		intent.putExtra("in.mpower.ga.extra.USER_EMAIL_ID", _device._userEmailId);
		intent.setPackage(_context.getPackageName());
		
		_context.sendBroadcast(intent);
		
	}
	
	/**
	 * Posted to the UI thread; details are persisted, then the battery is checked, then the update
	 * broadcast goes out.
	 */
	public void onDeviceStatusUpdated() {
		_componentContext.runTaskOnUIThread(new Runnable() {
			
			@Override
			public void run () {
				
				saveDeviceDetails();
				checkBatteryStatus();
				sendDeviceUpdateBroadcast();
			}
		});
	}
	
	private void checkBatteryStatus() {
		int batt = _device.getBatteryStatus().getBatteryPercentage();
		// -1 means unknown. Example: 18% notifies once, 15% does nothing, 25% clears the latch,
		// and a later 20% notifies again.
		if (batt != -1 && batt <= 20 && !_lowBatteryNotificationSent) {
			String text = ""; 
			
			// Example: no display name and no valid type name gives "Your device is low on
			// battery."
			if (_device.getDisplayName() != null) {
				text +=  _device.getDisplayName() + "'s ";
			}
			else {
				text +=  "Your ";
			}
			
			if (_device.getDeviceTypeObj() != null 
					&& Assert.isValid(_device.getDeviceTypeObj().getDisplayName())) {
				text += _device.getDeviceTypeObj().getDisplayName();
			}
			else {
				text += "device";
			}
			
			text +=  " is low on battery.";
			
			Notification noti = null;
			
			Notification.Builder builder = new Notification.Builder(_context)
					    .setContentTitle("Critical Battery")
					    .setContentText(text)
					    .setSmallIcon(R.drawable.icon_android)
					    .setAutoCancel(true);
			
			// On API 21+ the small icon set above is replaced.
			if (Build.VERSION.SDK_INT >= 21) {
				builder.setSmallIcon(R.drawable.g2_loading_logo);
			}
			
			if (Build.VERSION.SDK_INT >= 16) {
				noti = builder.build();
			}

			NotificationManager nm = (NotificationManager) _context.getSystemService(Context.NOTIFICATION_SERVICE);
                   
			nm.notify(_device._deviceAddress, _lowBatteryNotificationId,  noti);
			
			sendDeviceLowBatteryBroadcast();
			
			_lowBatteryNotificationSent = true;
		}
		else if (_lowBatteryNotificationSent && batt > 20) {
			_lowBatteryNotificationSent = false;
		}
	}
	
	/**
	 * A DataException is swallowed, so lastUpdatedTime advances only on a successful store update.
	 */
	public void saveDeviceDetails() {
		if (_deviceWrapper.getDeviceDetails() == null) {
			return;
		}
		
		try {
			DeviceStoreManager.updateDevice(_context, _deviceWrapper.getDeviceDetails());
			lastUpdatedTime = System.currentTimeMillis();
		} catch (DataException e) {
		}
	}
	
	public void onDeviceSyncDataUploaded(TaskManager.DEVICE_SYNC_UPLOAD_STATUS status, byte[] data) {
		GALogger.info(LOG_TAG, "onDeviceSyncDataUploaded:status=%s,datalength=%d", status.name(),
				                   data == null ? 0 : data.length);
		
		// Status refresh is posted to the UI thread first; the upload post and sync broadcast then
		// run on the calling thread.
		onDeviceStatusUpdated();
		
		handleOnDeviceSyncUpload(data, status);
		sendDeviceSyncBroadcast(status);
	}
	
	public void onDeviceSyncDataRead(byte[] data) {
	}



	private void handleOnDeviceSyncUpload(byte[] data, TaskManager.DEVICE_SYNC_UPLOAD_STATUS status) {
		// Nothing is posted for null or empty data, though the caller still sends the sync
		// broadcast.
		if (data == null || data.length == 0) {
			return;
		}
		
		Map<String,Object> postData = new HashMap<String, Object>();
		
		postData.put("data", 
						data);
		
		postData.put("deviceType", _device.getDeviceTypeObj());
		
		postData.put("status", status);
		
		// The data, device type object and status go in one map under the request key
		// "ACTIVITY_SDU".
		CommunicationHandler.getInstance().fetchData(
				"ACTIVITY_SDU", postData);
                 
	}
	
	private void sendDeviceSyncBroadcast(TaskManager.DEVICE_SYNC_UPLOAD_STATUS status) {
		Intent intent = new Intent("in.mpower.ga.action.ACTION_DEVICE_SYNC_DATA_AVLBL");
		// The extra is true only for UPLOAD_SUCCESS, asking receivers to reload from the server.
		intent.putExtra("in.mpower.ga.extra.DEVICE_SYNC_RELOAD_SERVER", 
				        status == TaskManager.DEVICE_SYNC_UPLOAD_STATUS.UPLOAD_SUCCESS);
		intent.setPackage(_context.getPackageName());
		
		_context.sendBroadcast(intent);
	}
	
	public void setTerminateOnDisconnect() {
		_terminateOnDisconnect = true;
	}

	public boolean hasTaskManager() {
		return (_taskManager != null);
	}

	/**
	 * Reconnection scan backoff values in milliseconds, used by startScanForConnection's rescan.
	 */
	private static final int INITIAL_RECONNECTION_SCAN_INTERVAL  = 1000;
	private static final int MAX_RECONNECTION_SCAN_INTERVAL      = 180000;
	private static final int INITIAL_RECONNECTION_SCAN_TIMEOUT   = 10000;
	private static final int MIN_RECONNECTION_SCAN_TIMEOUT       = 5000;
	private static final int SWITCH_TO_LOW_POWER_SCAN_AFTER_RETRIES = 9;

	void onAppResume() {
		// Scanning restarts only while disconnected, replacing any scan in progress with a fresh
		// one at the initial backoff values.
		if (!_device.isConnected() && _scanForConnection && (Build.VERSION.SDK_INT >= 23)) {		
			_componentContext.runTaskOnUIThread(new Runnable() {
				
				@Override
				public void run() {
					GALogger.detail(LOG_TAG, "startScanForConnection. Restarting with default values");
					startScanForConnection(_connectToDeviceOnScan);			
				}
			});	
		}
	}

	public long getLastUpdateTime() {
		return lastUpdatedTime;
	}
}
