/*
 * Connects to a BLE device in stages: it bonds first if the device type requires it, then opens a
 * DeviceGATT connection, builds the device manager and, through the PIN listener subclass, checks
 * a PIN before the caller is told the device is ready. Bonding runs through a bond-state broadcast
 * receiver that doBonding registers and whose handling is posted to the main-looper handler. When
 * the bond completes, onBondSuccess creates and connects the GATT. The GATT first reports to a
 * wrapping listener, which creates the device manager and sets progress, then hands the GATT the
 * caller's listener directly. close releases the manager, receiver and GATT.
 */
package in.mpower.getactive.mapp.android.activity.device.ble;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import in.mpower.getactive.mapp.android.activity.CommonUtils;
import in.mpower.getactive.mapp.android.activity.R;
import in.mpower.getactive.mapp.android.common.utils.AndroidUtils;
import in.mpower.getactive.mapp.android.common.utils.GALogger;

import java.lang.reflect.Method;
import java.security.SecureRandom;

/**
 * this class takes care of 
 * 1. bonding (if the device type requires it)
 * 2. connecting to the device via GATT
 * 3. creating the device manager once the device is ready
 * 4. accepting listeners for connection events and progress updates
 */
public class DeviceConnector {
	protected static final String LOG_TAG = "DEVICE_CONNECT"; //$NON-NLS-1$

	
	/**
	 * Callbacks for the owner of the connection; this class passes DISCONNECT_BONDING_FAIL when
	 * bonding cannot be done and DISCONNECT_OPERATION_TIMEOUT when the PIN dialog runs out of
	 * time.
	 */
	public interface Listener {
		public static final int DISCONNECT_USER = 1;
		public static final int DISCONNECT_NORMAL = 2;	
		public static final int DISCONNECT_ERROR = 32;
		public static final int DISCONNECT_BONDING_FAIL = 6; //GA Defined
		public static final int DISCONNECT_OPERATION_TIMEOUT = 8;

		/**
		 * called if the bonding was successfully
		 */
		public void onBondSuccess();
		
		/**
		 * called when the device is ready to send commands
		 */
		public void onReady();
		
		/**
		 * called on disconnect
		 */
		public void onDisconnect(int reason);
	}
	
	/**
	 * Gets each progress value after setProgress has capped it at 100.
	 */
	public interface ProgressUpdateReciever {
		public void setProgress(int progress);
	}
	
	protected Context _ownerContext;
	protected Handler _handler;
	protected DeviceWrapper _deviceWrapper;

	protected ProgressUpdateReciever _progressUpdateReciever = null;

	/**
	 * Only set by PinEnabledEventListener.onReady on the path without a dialog; validatePin
	 * compares input against it, so it stays null until that path has run.
	 */
	private String pin;
	/**
	 * Set together with pin on the path without a dialog and used by validatePin to end the PIN
	 * notification.
	 */
	private TaskManager taskManager;


	/**
	 * The caller's listener; createEventListener captures its value when the GATT is created, so a
	 * listener set later reaches only the GATT, through setEventListner.
	 */
	protected Listener _eventListener = null;
	
	//Bonding variable
	protected boolean _removingBond = false;
	/**
	 * Read in PinEnabledEventListener.onReady to choose between showing the PIN dialog and only
	 * sending the PIN for a later validatePin call.
	 */
	private boolean shouldShowEnterPinDialog;

	
	public BLEDeviceManager getDeviceManager() {
		return _bleDeviceManager;
	}
	
	public DeviceWrapper getDeviceWrapper() {
		return _deviceWrapper;
	}

	public void setProgressUpdateReciever(ProgressUpdateReciever reciever) {
		_progressUpdateReciever = reciever;
	}

	public DeviceConnector(Context ownerContext, DeviceWrapper deviceWrapper) {
		_ownerContext = ownerContext;
		_deviceWrapper = deviceWrapper;
		// Bond broadcasts and PIN UI work are posted here, so they run in order on the main
		// thread.
		_handler = new Handler(ownerContext.getMainLooper());
	}
	
	protected DeviceGATT _deviceGATT = null;
	public void startProcess(boolean enterPin) {
		// The device type decides the path: with bonding, the GATT is created only after the bond
		// receiver reports success; without it, the GATT connects at once.
		boolean doBonding = _deviceWrapper.getDeviceType().isBLEBondingRequired();
		this.shouldShowEnterPinDialog = enterPin;
		GALogger.detail(LOG_TAG, String.format("Entering startProcess, bleBondingRequired=%b, current device bond state=%d", //$NON-NLS-1$
				 doBonding, _deviceWrapper.getDevice().getBondState()));
		

		if (doBonding) {
			// Progress moves from 0 to 1 here; the receiver later sets 15 while re-bonding and 25
			// on completion.
			incrementProgress(1);
			doBonding(true); //the restart if needed is managed by the bond state changed BroadcastReceiver
		} else {
			setProgress(5);
			// The flag passed to connect is false here and in the already-bonded fallback, but
			// true after a fresh bond in onBondSuccess.
			_deviceGATT = new DeviceGATT(_deviceWrapper, null);
			_deviceGATT.setEventListener(createEventListener());
			_deviceGATT.connect(_ownerContext,false);
		}
	}
	
	/**
	 * The wrapper lets this class set progress and create the device manager before onReady
	 * reaches the caller; subclasses can return PinEnabledEventListener instead.
	 */
	protected Listener createEventListener() {
		return new ThisEventListener(_eventListener);
	}

	protected int _progress = 0;
	/**
	 * Only the upper end is capped, e.g. incrementProgress(5) from 98 gives 103, stored and
	 * reported as 100.
	 */
	protected void setProgress(int progress) {
		_progress = progress;
		if (_progress > 100) {
			_progress = 100;
		}
		if (_progressUpdateReciever != null) {
			_progressUpdateReciever.setProgress(_progress);
		}
	}
	protected void incrementProgress(int byAmount) {
		setProgress(_progress+ byAmount);
	}
	
	/**
	 * The retry count is reset so a later doBonding starts fresh; unregisterReceiver throws
	 * IllegalArgumentException when the receiver is not registered, as after bonding finished or
	 * when no bonding was done.
	 */
	public void close() {
		_bondingRetryCount =0;
		if (_bleDeviceManager != null) {
			_bleDeviceManager.close();
		}
		try {
			_ownerContext.unregisterReceiver(_bondStateChangedActionReceiver);
		} catch (IllegalArgumentException e) {
			//ignore
		}
		if (_deviceGATT != null) {
			_deviceGATT.close();
		}
	}
	
	/**
	 * sets the event listener
	 */
	public void setEventListner(Listener eventListener) {
		// The GATT gets the caller's listener directly, bypassing ThisEventListener, so an onReady
		// after this call skips progress updates and device-manager creation.
		_eventListener = eventListener;
		if (_deviceGATT != null) {
			_deviceGATT.setEventListener(_eventListener);
		}
	}
	
	public DeviceGATT getDeviceGATT() {
		return _deviceGATT;
	}
	
	/**
	 * onReceive posts to the handler, so bond handling runs on the main looper in the order the
	 * broadcasts arrive.
	 */
	private BroadcastReceiver _bondStateChangedActionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			_handler.post(new Runnable() {
				
				@Override
				public void run() {
					onReceiveImpl(context, intent);
				}
			});
		}
		
		private void onReceiveImpl(Context context, Intent intent) {
			GALogger.debug(LOG_TAG, "recieved a bondong state changed broadcast"); //$NON-NLS-1$
			BluetoothDevice device = (BluetoothDevice) intent
					.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			// The intent filter matches bond changes of any device, so broadcasts for other
			// devices are logged and dropped.
			if (!device.equals(_deviceWrapper.getDevice())) {
				GALogger.warning(LOG_TAG, String.format(
						"Was expecting another device(%s), got %s", //$NON-NLS-1$
						_deviceWrapper.getDevice().getAddress(), device
								.getAddress()));
				// ignore this
				return;
			}
			// -100 stands for a missing extra and is handled as a bonding failure below.
			int currBondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -100);
			int prevBondState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, -100);
			GALogger.info(LOG_TAG, String.format("currBondState=%d, prevBondState=%d", currBondState, prevBondState)); //$NON-NLS-1$
			switch(currBondState) {
			case -100:
			{
				GALogger.warning(LOG_TAG, "Bonding has failed with code -100"); //$NON-NLS-1$
				
				//bonding failed
				_ownerContext.unregisterReceiver(_bondStateChangedActionReceiver);
				handleConnectFailed(Listener.DISCONNECT_BONDING_FAIL);
			} break;
			case BluetoothDevice.BOND_NONE:
			{
				// BOND_NONE after our own removeBond call is expected; the flag is cleared so a
				// later BOND_NONE counts as a lost bond.
				if (_removingBond) {
					GALogger.detail(LOG_TAG, "Bonding removed. Wil create bond now"); //$NON-NLS-1$
					_removingBond = false;
					setProgress(15);
					createBond();
				} else {
					//the bond is gone without us removing it, retry once
					if (_bondingRetryCount == 0) {
						GALogger.info(LOG_TAG, "Bonding failed. Will try once again"); //$NON-NLS-1$
						// One retry per doBonding call: the first unrequested BOND_NONE moves the
						// count from 0 to 1 and bonds again, the second one reports
						// DISCONNECT_BONDING_FAIL.
						_bondingRetryCount++;
						setProgress(15);
						createBond();
					} else {
						GALogger.info(LOG_TAG, "Bonding is gone. And I didn't ask to remove it. Bonding failed"); //$NON-NLS-1$
						_ownerContext.unregisterReceiver(_bondStateChangedActionReceiver);
						handleConnectFailed(Listener.DISCONNECT_BONDING_FAIL);
					}
				}
			} break;
			case BluetoothDevice.BOND_BONDING:
			{
				//bonding in progress.
			} break;
			// Every state other than missing, BOND_NONE and BOND_BONDING, including BOND_BONDED,
			// is taken as success.
			default: 
			{
				GALogger.info(LOG_TAG, "Bonding complete"); //$NON-NLS-1$
				_ownerContext.unregisterReceiver(_bondStateChangedActionReceiver);
				setProgress(25);
				onBondSuccess();
			} break;
			} //end switch
				
		}
		
		// Reports straight to the caller's listener, since on this path the GATT has not been
		// created yet.
		private void handleConnectFailed(int reason) {
			if (_eventListener != null) {
				_eventListener.onDisconnect(reason);
			}
		}
	};
	/**
	 * Reset to 0 by doBonding and close, and raised only by the receiver's retry.
	 */
	protected int _bondingRetryCount = 0;
	
	/**
	 * does the bonding based on android version
	 * @param removeOnBonded if the bond is already created and removeOnBonded is true
	 * then we will try and remove the bond and redo the Bonding process
	 */
	public void doBonding(boolean removeOnBonded) {
		GALogger.info(LOG_TAG, "Doing BLE GAP Bonding"); //$NON-NLS-1$
		IntentFilter intentFilter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		// Registered before any bond call so that no state change is missed; it is unregistered
		// when bonding finishes or fails, or in close.
		_ownerContext.registerReceiver(_bondStateChangedActionReceiver, intentFilter);
	
		_bondingRetryCount = 0;
		_removingBond = false;
		if (_deviceWrapper.getDevice().getBondState() == BluetoothDevice.BOND_BONDED) {
			if (!removeOnBonded) {
				return;
			}
			/*
			 * We would remove the bond and we should be told (bond state changed)
			 * that the bond is removed and we can do the bond again.
			 */
			//Bond information already exists.
			// if on reflection to remove the bond fails. try connecting and let it fail.
			GALogger.detail(LOG_TAG, "Device already bonded. Will remake the bond"); //$NON-NLS-1$
			Method method;
			try {
				// removeBond is called by reflection; on success the method returns and bonding
				// resumes when the receiver sees BOND_NONE with _removingBond set.
				method = _deviceWrapper.getDevice().getClass().getMethod("removeBond", (Class[]) null); //$NON-NLS-1$
				if (method != null) {
					GALogger.detail(LOG_TAG, "Removing bond via reflection"); //$NON-NLS-1$
					// Set before the call so that the BOND_NONE broadcast, handled later on the
					// handler, finds the flag already true.
					_removingBond  = true;
					method.invoke(_deviceWrapper.getDevice(), (Object[]) null);
					//and bonding will be reissued on a BOND_NONE state event.
					return;
				}
			} catch (Exception e) {
				GALogger.warning(LOG_TAG, "Removing bond via reflection failed with error", e); //$NON-NLS-1$
			}
		}

		// Still bonded here only after removing the bond failed, because the bonded case without
		// removeOnBonded returned earlier; progress jumps to 75 and the GATT uses the existing
		// bond.
		if (_deviceWrapper.getDevice().getBondState() == BluetoothDevice.BOND_BONDED) {
			setProgress(75);
			//the bond could not be removed, still attempt to connect
			GALogger.info(LOG_TAG, "Device already bonded. Removing bond via reflection failed. Will continue with GATT connect"); //$NON-NLS-1$
			_deviceGATT = new DeviceGATT(_deviceWrapper, null);
			_deviceGATT.setEventListener(createEventListener());
			_deviceGATT.connect(_ownerContext, false);
		} else {
			// createBond returning false is reported at once; otherwise the outcome arrives
			// through the receiver.
			if (!createBond()) {
				// directly tell i cannot do it.
				if (_eventListener != null) {
					_eventListener.onDisconnect(Listener.DISCONNECT_BONDING_FAIL);
				}
			} else {
				GALogger.debug(LOG_TAG, "Initiated Bonding"); //$NON-NLS-1$
			}
		}
	}

	/**
	 * creates the bond with the created device
	 */
	protected boolean createBond() {
		// Android M and later call createBond directly; KITKAT up to M first calls
		// setPairingConfirmation(false); older versions look up createBond by reflection.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return _deviceWrapper.getDevice().createBond();
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			_deviceWrapper.getDevice().setPairingConfirmation(false);
			return _deviceWrapper.getDevice().createBond();
		} else {
			//older android versions
			//do this via reflection
			GALogger.debug(LOG_TAG, "Older version of android, using reflection to create bond"); //$NON-NLS-1$
			try {
				Method method = _deviceWrapper.getDevice().getClass().getMethod("createBond", (Class[]) null); //$NON-NLS-1$
				if (method != null) {
					Object ret = method.invoke(_deviceWrapper.getDevice(), (Object[]) null);
					// A Boolean result is returned as is; any other result is treated as a started
					// bond.
					if ((ret instanceof Boolean) && (ret != null)) {
						return (Boolean)ret;
					}
					return true; //it may have succeeded
				} else{
					GALogger.detail(LOG_TAG, "too old version of android, no create bond method"); //$NON-NLS-1$
				}
			} catch (Exception e) {
				GALogger.detail(LOG_TAG, "create bond method via reflection failed with exception", e); //$NON-NLS-1$
			}
			// Reached when the reflective call throws, so the caller reports
			// DISCONNECT_BONDING_FAIL.
			return false;
		}
	}

	/**
	 * Called from the receiver on the main thread; the wrapper forwards onBondSuccess to the
	 * caller's listener before the GATT connect starts.
	 */
	protected void onBondSuccess() {
		GALogger.debug(LOG_TAG, "Creating DeviceGATT object"); //$NON-NLS-1$
		_deviceGATT = new DeviceGATT(_deviceWrapper, null);
		Listener eventListener = createEventListener();
		_deviceGATT.setEventListener(eventListener);
		eventListener.onBondSuccess();
		_deviceGATT.connect(_ownerContext,true);
	}
	
	private BLEDeviceManager _bleDeviceManager;
	public BLEDeviceManager getBleDeviceManager() {
		return _bleDeviceManager;
	}
	
	public void setBleDeviceManager(BLEDeviceManager bleDeviceManager) {
		_bleDeviceManager = bleDeviceManager;
	}

	/**
	 * Synchronized so that the onReady paths create a single manager; the factory receives this
	 * connector, and later calls return the same instance.
	 */
	public synchronized BLEDeviceManager createDeviceManager() {
		if (_bleDeviceManager == null) {
			GALogger.detail(LOG_TAG, "Creating new Device Manager object"); //$NON-NLS-1$
			_bleDeviceManager = CommonUtils.getBLEDeviceManagerFactory()
		 			.createDeviceManager(this);
		}
		return _bleDeviceManager;
	}

	/**
	 * Used on the path without a dialog and needs pin and taskManager from
	 * PinEnabledEventListener.onReady. Empty input only shows a toast and keeps the link;
	 * otherwise the PIN notification is ended, the calling thread sleeps 500 ms and the input is
	 * compared.
	 */
	public void validatePin(@NonNull String enteredPin) {
		if (!enteredPin.isEmpty()) {
			//disable PIN
			taskManager.doUserDeviceCommand(FLOW_TYPE.USER_CONF, 
					USER_DEVICE_COMMAND.END_TRIGGER_PIN_NOTIF, null, null);
			try {Thread.sleep(500);} catch (Exception e) {}
			// The input must equal the generated digits exactly, without the spaces of the display
			// form; unlike the dialog, input is not trimmed here.
			if (!pin.equals(enteredPin)) {
				GALogger.info(LOG_TAG, "PIN doesn't match. will disconnect device"); //$NON-NLS-1$
				Toast.makeText(_ownerContext, "That is an incorrect PIN. Please try again", Toast.LENGTH_SHORT).show(); //$NON-NLS-1$
				_deviceGATT.disconnect();
			} else {
				Toast.makeText(_ownerContext, "Valid Pin. Processing...", Toast.LENGTH_SHORT).show(); //$NON-NLS-1$
				// On a match the GATT gets the caller's listener and onReady goes to it directly,
				// with no further progress update.
				_deviceGATT.setEventListener(_eventListener);
				_eventListener.onReady();
			}
		} else {
			Toast.makeText(_ownerContext, "Please enter the 3 digit number", Toast.LENGTH_SHORT).show(); //$NON-NLS-1$
		}
	}

	/**
	 * This is a Listener which introduce a small handling of its own for pin
	 *
	 */
	public class PinEnabledEventListener extends ThisEventListener {
		/**
		 * The dialog and its timeout timer are created together in popupPinDialog and are closed
		 * together by the buttons and the timer.
		 */
		protected AlertDialog _pinDialog = null;
		protected CountDownTimer _pinDialogCancelTimer = null;
		/**
		 * String resource shown above the PIN field; it can be changed with setPinLabel.
		 */
		protected int _pinLabel = R.string.ble_pair_pin_generic;
		protected boolean _separatePINDigitsWithSpace = false;
		
		public PinEnabledEventListener(Listener listener) {
			super(listener);
		}

		/**
		 * Unlike ThisEventListener, this neither sets progress nor forwards onReady: it creates
		 * the manager, then on the main thread shows the dialog or sends the PIN and stores it for
		 * validatePin, so the caller hears onReady only after the PIN is confirmed.
		 */
		@Override
		public void onReady() {
			GALogger.debug(LOG_TAG, "DeviceConnectorNxt: onReady, Creating DeviceManager"); //$NON-NLS-1$
			DeviceConnector.this.createDeviceManager();		
			_handler.post(new Runnable() {
				@Override
				public void run() {
					if (shouldShowEnterPinDialog) {
						preparePinDialog();
					} else {
						// Directly turn on PIN
						taskManager = getDeviceManager().getTaskManager();
						pin = createPIN();
						String displayPIN = ceateDisplayPIN(pin);
						taskManager.doUserDeviceCommand(FLOW_TYPE.USER_CONF, USER_DEVICE_COMMAND.START_TRIGGER_PIN_NOTIF, displayPIN, new UserDeviceCommandCallback() {
							@Override
							public void done(USER_DEVICE_COMMAND cmd, DeviceDetails details, UserDeviceCommandStatus status) {
							}
						});
					}
				}
			});

		}
		
		protected void preparePinDialog() {
			// These locals hide the fields of the same names, so the dialog checks against this
			// PIN and validatePin cannot see it.
			final TaskManager taskManager = getDeviceManager().getTaskManager();
			final String pin = createPIN();

			final String displayPIN = ceateDisplayPIN(pin);
			
			// The display form is sent to the device; the dialog opens only if the command reports
			// success, otherwise the link drops with DISCONNECT_BONDING_FAIL.
			taskManager.doUserDeviceCommand(FLOW_TYPE.USER_CONF, USER_DEVICE_COMMAND.START_TRIGGER_PIN_NOTIF, displayPIN, new UserDeviceCommandCallback() {
				
				@Override
				public void done(USER_DEVICE_COMMAND cmd, DeviceDetails details,
						UserDeviceCommandStatus status) {
					_handler.post(new Runnable() {
						@SuppressWarnings("synthetic-access")
						@Override
						public void run() {
							if (status.isSuccess()) {
								popupPinDialog(taskManager, pin);
							} else {
								GALogger.error(LOG_TAG, "Failed to switch PIN On"); //$NON-NLS-1$
								_deviceGATT.disconnect(Listener.DISCONNECT_BONDING_FAIL);
							}
						}
					});
				}
			});
		}

		
		/**
		 * key function to be overridden if needed
		 */
		protected String createPIN() {
			SecureRandom r = new SecureRandom();
			// nextInt(899) yields 0 to 898, so the PIN is always three digits from 100 to 998,
			// e.g. 0 gives "100" and 898 gives "998".
			int pin = 100 + r.nextInt(899);
			return String.valueOf(pin);
		}
		
		protected String ceateDisplayPIN(String pin) {
			// Each digit is prefixed by a space, so "123" becomes " 1 2 3" with a leading space;
			// comparisons always use the undecorated PIN.
			if (_separatePINDigitsWithSpace) {
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < pin.length(); i++) {
					sb.append(" ").append(pin.charAt(i)); //$NON-NLS-1$
				}
				return sb.toString();
			} else {
				return pin;
			}
		}

		protected void popupPinDialog(final TaskManager taskManager, final String pin) {
			LinearLayout pinDialogView = createPINDialogView(taskManager, pin);
    		_pinDialog = new AlertDialog.Builder(_ownerContext).setView(pinDialogView).create();
    		// Touches outside the dialog and the back key cannot close it, so only OK, Cancel or
    		// the timer end it.
    		_pinDialog.setCanceledOnTouchOutside(false);
    		_pinDialog.setCancelable(false);
    		_pinDialog.show();
    		// 20 s in total with 1 s ticks that do nothing; on finish the PIN notification ends,
    		// the thread waits 500 ms, the link drops with DISCONNECT_OPERATION_TIMEOUT, and the
    		// dialog is dismissed if still showing.
    		_pinDialogCancelTimer = new CountDownTimer(20000, 1000) {

				@Override
				public void onTick(long millisUntilFinished) {
				}

				@SuppressWarnings("synthetic-access")
				@Override
				public void onFinish() {
					//disable the PIN
					taskManager.doUserDeviceCommand(FLOW_TYPE.USER_CONF, USER_DEVICE_COMMAND.END_TRIGGER_PIN_NOTIF, null, null);
					try {Thread.sleep(500);} catch (Exception e) {}
					_deviceGATT.disconnect(Listener.DISCONNECT_OPERATION_TIMEOUT);
					if ((_pinDialog != null) && (_pinDialog.isShowing())) {
						_pinDialog.dismiss();
					}
				}
				
    		};
    		_pinDialogCancelTimer.start();
		}

		protected LinearLayout createPINDialogView(final TaskManager taskManager, final String pin) {
    		// The cast needs _ownerContext to be an Activity, as the inflater comes from it.
    		LinearLayout input = (LinearLayout) ((Activity)_ownerContext).getLayoutInflater()
                   .inflate(R.layout.dialog_device_pin, null);
    		//build the heading
    		((TextView)input.findViewById( R.id.pinLabel)).setText(_pinLabel);
    		input.findViewById(R.id.button_pin_ok)
    			.setOnClickListener(new View.OnClickListener(){
    				@SuppressWarnings({"synthetic-access"})
					@Override
    				public void onClick(View v) {
    					// The input is trimmed, so surrounding spaces do not cause a mismatch.
    					String enteredPin = ((EditText)input.findViewById(R.id.pin)).getText().toString().trim();
    					if (enteredPin.length() == 0) { 
    	        			Toast.makeText(_ownerContext, "Please enter the 3 digit number", Toast.LENGTH_SHORT).show(); //$NON-NLS-1$
    					} else {
    						//disable PIN
        					taskManager.doUserDeviceCommand(FLOW_TYPE.USER_CONF, 
        							USER_DEVICE_COMMAND.END_TRIGGER_PIN_NOTIF, null, null);
        					try {Thread.sleep(500);} catch (Exception e) {}
    	    				// Both outcomes cancel the timer so it cannot later disconnect again
    	    				// with a timeout reason.
    	    				if (!pin.equals(enteredPin)) {
    	    					GALogger.info(LOG_TAG, "PIN doesn't match. will disconnect device"); //$NON-NLS-1$
    	    					Toast.makeText(_ownerContext, "That is an incorrect PIN. Please try again", Toast.LENGTH_SHORT).show(); //$NON-NLS-1$
    	    					_deviceGATT.disconnect();
    	    					_pinDialog.dismiss();
    	    					_pinDialogCancelTimer.cancel();
    	    				} else {
    	    					_pinDialog.dismiss();
    	    					_pinDialogCancelTimer.cancel();
    	    					Toast.makeText(_ownerContext, "Valid Pin. Processing...", Toast.LENGTH_SHORT).show(); //$NON-NLS-1$
    	    					/*
    	    					 * - set the event listener
    	    					 * - notify the listner that we are ready, even if we did
    	    					 *   nothing with the DeviceGATT
    	    					 */
    	    					_deviceGATT.setEventListener(_listener);
    	    					_listener.onReady();
    	    				}
    					}
	    	        }
    			});
	    		input.findViewById(R.id.button_pin_cancel)
    			.setOnClickListener(new View.OnClickListener(){
    				@SuppressWarnings("synthetic-access")
					@Override
    				public void onClick(View v) {
	    				// The timer is cancelled first so it cannot fire during the 500 ms wait
	    				// below.
	    				_pinDialogCancelTimer.cancel();
    					//disable PIN
    					taskManager.doUserDeviceCommand(FLOW_TYPE.USER_CONF, 
    							USER_DEVICE_COMMAND.END_TRIGGER_PIN_NOTIF, null, null);
    					try {Thread.sleep(500);} catch (Exception e) {}
    					_deviceGATT.disconnect();
    					_pinDialog.dismiss();
	    	        }
    			});

	    		// Applies the CABIN font to the tagged views of the inflated layout.
	    		AndroidUtils.changeFontsWithTags((Activity)_ownerContext, input, AndroidUtils.Font.CABIN);
	    		return input;
		}
		
		public void setPinLabel(int resID) {
			_pinLabel = resID;
		}
		
		/**
		 * this helps when the PIN is formatted as long digits. we can separate them with space
		 */
		public void setSeparatePINDigitsWithSpace(boolean flag) {
			_separatePINDigitsWithSpace = flag;
		}
	}

	/**
	 * Forwards each event to the wrapped listener when it is not null; onReady first sets progress
	 * to 34, creates the device manager, gives the GATT the wrapped listener so later events skip
	 * this wrapper, sets progress 35, then forwards.
	 */
	protected class ThisEventListener implements Listener {
		protected Listener _listener;
		public ThisEventListener(Listener listener) {
			_listener = listener;
		}
		
		@Override
		public void onBondSuccess() {
			if (_listener != null) {
				_listener.onBondSuccess();
			}
		}

		@Override
		public void onReady() {
			setProgress(34);
			GALogger.debug(LOG_TAG, "DeviceConnector: onReady, Creating DeviceManager"); //$NON-NLS-1$
			createDeviceManager();
			_deviceGATT.setEventListener(_listener);
			setProgress(35);
			if (_listener != null) {
				_listener.onReady();
			}
		}

		@Override
		public void onDisconnect(int reason) {
			if (_listener != null) {
				_listener.onDisconnect(reason);
			}
		}
	}
}
