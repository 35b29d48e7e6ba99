/*
 * Connects to a Tapp and puts an app-level PIN check between service discovery and the caller's
 * own listener. After bonding succeeds, a self-rescheduling progress task starts, and a delayed
 * task creates the GATT connection if `_deviceGATT` is still null. `createGATT` wraps the caller's
 * listener in `MyEventListener`, so this class sees `onReady` first. There it creates the device
 * manager and, for firmware 34 or higher, posts the PIN dialog. On a correct PIN, or for older
 * firmware, the GATT's listener is switched back to the caller's and that listener's `onReady` is
 * called.
 */
package in.mpower.getactive.mapp.android.activity.device.ble.tapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.DialogInterface;
import android.os.CountDownTimer;
import android.text.InputFilter;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import in.mpower.getactive.mapp.android.activity.R;
import in.mpower.getactive.mapp.android.activity.device.ble.DeviceConnector;
import in.mpower.getactive.mapp.android.activity.device.ble.DeviceGATT;
import in.mpower.getactive.mapp.android.activity.device.ble.DeviceWrapper;
import in.mpower.getactive.mapp.android.common.utils.GALogger;

/**
 * <code>DeviceConnectorTapp</code> is Tapp specific implementation for
 * connecting to the device. Most of the common functionalities are implemented
 * in base class.
 * <p>
 * This performs the following Tapp specific tasks on top of base class:<br>
 * 1. Creating DeviceGATT object<br>
 * 2. Handling onBondSuccess callback and create GATT<br>
 * 3. Popping up and handling the device specific PIN<br>
 * 4. Preparing TaskManger
 * <p>
 * If the GATT connection has not been created 7 seconds after bonding
 * succeeded, it is created then. On successful connect and discovery of
 * services (onReady), Tapps with fw >= 34 get an app level PIN check: the PIN
 * is shown on the device and has to be entered in a dialog within 20 seconds.
 */
public class DeviceConnectorTapp extends DeviceConnector {
  public DeviceConnectorTapp(Activity ownerContext, DeviceWrapper deviceWrapper) {
    super(ownerContext, deviceWrapper);
  }

  private static final long RECONNECT_POST_BOND_TIMEOUT = 7000;

  /**
   * Starts the progress animation, then waits `RECONNECT_POST_BOND_TIMEOUT` ms. The `_deviceGATT`
   * null check makes the delayed task do nothing if a GATT already exists by then.
   */
  @Override
  protected void onBondSuccess() {
    startProgressTimer();
    _handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        if (_deviceGATT == null) {
          GALogger.debug("DEVICE_CONNECT", "DeviceConnectorTapp: Reconnecting via timer");
          createGATT();
        }
      }
    }, RECONNECT_POST_BOND_TIMEOUT);
  }

  /**
   * The step is fixed from the progress at start: from 30 every call passes 30 + 50/10 = 35. The
   * task reposts itself every 700 ms while `_progress` is below 80.
   */
  private void startProgressTimer() {
    final int startingProgress = _progress;
    _handler.postDelayed(new Runnable() {
      public void run() {
        incrementProgress(startingProgress + (80 - startingProgress) / 10);
        if (_progress < 80) {
          _handler.postDelayed(this, 700);
        }
      }
    }, 700);
  }

  /**
   * Synchronized, with a null check, so the delayed task and the connection-state handler cannot
   * both build a GATT; only the first caller while `_deviceGATT` is null creates one.
   */
  private synchronized void createGATT() {
    if (_deviceGATT == null) {
      GALogger.detail("DEVICE_CONNECT", "DeviceConnectorTapp: Handling onBondSuccess");
      _deviceGATT = new DeviceGATT(_deviceWrapper, null);
      // The wrapper is installed before connecting, so the first `onReady` goes through the PIN
      // logic instead of straight to the caller.
      MyEventListener myListener = new MyEventListener(_eventListener);
      _deviceGATT.setEventListener(myListener);
      myListener.onBondSuccess();
      setProgress(86);
      _deviceGATT.connect(_ownerContext, false);
    }
  }

  /**
   * On connected it asks the base class to bond; on disconnected it goes through `createGATT`,
   * which does nothing unless `_deviceGATT` is null.
   */
  @SuppressLint("NewApi")
  private void connHandler(BluetoothGatt gatt, int status, int newState) {
    GALogger.debug("DEVICE_CONNECT",
        String.format("createBond: Connection state callback for %s, status=%d, newState=%d", gatt.getDevice().getAddress(), status,
            newState));
    if (newState == BluetoothProfile.STATE_CONNECTED) {
      GALogger.debug("DEVICE_CONNECT", String.format("createBond: connected: will do bonding now"));
      super.createBond();
    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
      GALogger.detail("DEVICE_CONNECT", "createBond: disconnected: will do reconnecting now");
      createGATT();
    }
  }

  /**
   * Listener installed during the PIN phase. It forwards bond and disconnect events unchanged and
   * holds the dialog, its timer and the last entered PIN.
   */
  private class MyEventListener implements Listener {
    private CountDownTimer timer;
    /**
     * Keeps the last parsed entry; an empty entry leaves it unchanged and shows the dialog again.
     */
    int pin = 0;
    private AlertDialog alert = null;
    private Listener _listener;

    public MyEventListener(Listener listener) {
      super();
      _listener = listener;
    }

    @Override
    public void onBondSuccess() {
      _listener.onBondSuccess();
    }

    /**
     * The firmware version decides the path. At 34 or higher the dialog is posted to `_handler`,
     * so it runs on that handler's thread; otherwise the caller's listener is restored and told at
     * once.
     */
    @Override
    public void onReady() {
      GALogger.debug("DEVICE_CONNECT", "DeviceConnectorTapp: onReady, Creating DeviceManager");
      createDeviceManager();
      int fwVersion = getDeviceWrapper().getDeviceDetails().getFirmwareVersion();
      if (fwVersion >= 34) {
        GALogger.info("DEVICE_CONNECT", "DeviceConnectorTapp: fwversion more than 33. Will popup PIN");
        _handler.post(new Runnable() {
          @Override
          public void run() {
            popUpAppLevelPinDialog();
          }
        });
      } else {
        GALogger.info("DEVICE_CONNECT", "DeviceConnectorTapp: fwversion %d. No PIN. Will proceed", fwVersion);
        _deviceGATT.setEventListener(_listener);
        _listener.onReady();
      }
    }

    /*
     * Devices with fw version >= 34 show a PIN. This will popup pin dialog and
     * will verify the entered pin against the pin derived from the device
     * address.
     */
    protected void popUpAppLevelPinDialog() {
      final EditText input = new EditText(_ownerContext);
      input.setHint(R.string.ble_hint_pin);
      input.setInputType(InputType.TYPE_CLASS_NUMBER);
      // Digits only, at most 4, so `Integer.parseInt` below always fits an int and covers every
      // PIN `getDevicePin` can return (1000 to 9191).
      input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(4) });
      final TaskManagerTappImpl taskManager = (TaskManagerTappImpl) getDeviceManager().getTaskManager();

      // Short delay before switching the PIN display on
      try {
        Thread.sleep(100);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
      // If the device will not show its PIN, the attempt ends with a bonding-fail disconnect and
      // no dialog appears.
      if (taskManager.PINDisplayOn() == false) {
        GALogger.error("DEVICE_CONNECT", "Failed to switch PIN On");
        _deviceGATT.disconnect(Listener.DISCONNECT_BONDING_FAIL);
        return;
      }
      AlertDialog.Builder adb = new AlertDialog.Builder(_ownerContext).setTitle("Add Device").setMessage(" ").setView(input)
          .setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
              String s = input.getText().toString();
              // An empty entry cancels this dialog's timer and calls the method again. That builds
              // a new dialog and a new 20-second timer and switches the PIN display on again.
              if ((s != null) && (s.length() > 0)) {
                pin = Integer.parseInt(input.getText().toString());
              } else {
                Toast.makeText(_ownerContext, "Please enter valid pin", Toast.LENGTH_SHORT).show();
                timer.cancel();
                popUpAppLevelPinDialog();
                return;
              }
              // A mismatch turns the device PIN display off, disconnects and closes the dialog. A
              // match restores the caller's listener before calling its `onReady`, so later GATT
              // events bypass this wrapper.
              if (pin != getDevicePin()) {
                GALogger.info("DEVICE_CONNECT", "PIN doesn't match. will disconnect device");
                Toast.makeText(_ownerContext, "Invalid Pin.", Toast.LENGTH_SHORT).show();
                taskManager.PINDisplayOff();
                _deviceGATT.disconnect();
                alert.dismiss();
                timer.cancel();
              } else {
                timer.cancel();
                Toast.makeText(_ownerContext, "Valid Pin. Processing...", Toast.LENGTH_SHORT).show();
                taskManager.PINDisplayOff();
                _deviceGATT.setEventListener(_listener);
                _listener.onReady();
              }
            }
          });

      adb.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
          timer.cancel();
          taskManager.PINDisplayOff();
          _deviceGATT.disconnect();
          alert.dismiss();
        }
      });

      alert = adb.create();
      alert.setView(input);
      alert.setCanceledOnTouchOutside(false);
      // Not cancelable, even by touching outside, so the dialog closes only through OK, Cancel or
      // the timer.
      alert.setCancelable(false);
      alert.show();
      // Counts 20 s with ticks every second that do nothing. Expiry switches the PIN display off
      // and disconnects with an operation-timeout code.
      timer = new CountDownTimer(20000, 1000) {
        public void onFinish() {
          taskManager.PINDisplayOff();
          _deviceGATT.disconnect(Listener.DISCONNECT_OPERATION_TIMEOUT);
          alert.dismiss();
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }
      }.start();
    }

    /**
     * The PIN comes from the last two address octets, with the last as the high byte, masked to 13
     * bits and offset by 1000. Example: last octet 0x12, fifth 0x34 gives 0x1234 & 0x1FFF = 4660,
     * plus 1000 = 5660. Any address not split into exactly six parts gives 0.
     */
    private int getDevicePin() {
      String[] address = _deviceWrapper.getDeviceDetails().getDeviceAddress().split(":");
      if (address == null || address.length != 6) {
        return 0;
      }
      int lmpid1 = Integer.parseInt(address[6 - 1], 16);
      int lmpid2 = Integer.parseInt(address[6 - 2], 16);
      int pinBits = (lmpid2 | (lmpid1 << 8));
      pinBits = pinBits & 0x1FFF;
      return pinBits + 1000;
    }

    @Override
    public void onDisconnect(int errorCode) {
      _listener.onDisconnect(errorCode);
    }
  }
}
