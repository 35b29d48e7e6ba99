/*
 * Runs a screen that scans for nearby Bluetooth LE devices, lists them, and pairs with the one the
 * user picks. After pairing it asks a server whether that device is registered. Based on the
 * answer it either stores the device locally, or uploads leftover data and resets the device
 * before moving to user registration, or unpairs and shows an error. Control passes in order
 * through BLEEnabler, then BLEDeviceScanner callbacks filling LeDeviceListAdapter, then a
 * DeviceConnector made on tap, then DeviceStatusCheckAsyncTask, then the status callback. Shared
 * fields such as _isPairingInProgress, _selectedViewHolder, _bleDeviceConnector, _errorMessageId
 * and the static MSG carry state between these steps. Most failure paths end in resetAndRescan,
 * which clears the list and scans again.
 */
package in.mpower.getactive.mapp.android.activity.device.ble;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import in.mpower.getactive.mapp.android.activity.CommonUtils;
import in.mpower.getactive.mapp.android.activity.R;
import in.mpower.getactive.mapp.android.activity.device.DeviceServiceInterface;
import in.mpower.getactive.mapp.android.activity.device.NewUserNoGADeviceActivity;
import in.mpower.getactive.mapp.android.activity.device.ResidualDataHandler;
import in.mpower.getactive.mapp.android.common.AbstractBaseActivity;
import in.mpower.getactive.mapp.android.common.auth.AuthManager;
import in.mpower.getactive.mapp.android.common.data.DataStoreManager;
import in.mpower.getactive.mapp.android.common.profile.DeviceSwitchInfo;
import in.mpower.getactive.mapp.android.common.utils.AndroidUtils;
import in.mpower.getactive.mapp.android.common.utils.Assert;
import in.mpower.getactive.mapp.android.common.utils.GALogger;
import in.mpower.getactive.mapp.android.common.utils.ThreadPool;
import in.mpower.getactive.mapp.android.common.utils.communication.CommunicationHandler;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

public class DeviceScanActivity extends AbstractBaseActivity implements AdapterView.OnItemClickListener, BLEEnabler.Callback {

  private static final String LOG_TAG = "DEVICE_ADD";

  /**
   * Scan timeout in milliseconds (30 s), handed to the scanner once in createScanner.
   */
  private static final long SCAN_PERIOD = 30000;
  /**
   * Upper bound on rows shown by getCount; the adapter's list itself may hold more entries than
   * this.
   */
  private static final int MAX_DEVICES_DISCOVERED = 8;
  private static final long TIMEOUT_ADD_MOBILE_OPTION = 3000;

  /**
   * Created and registered only in the STATUS_NOT_REGISTERED branch of the status callback; it
   * unregisters itself on the end broadcast, and onDestroy unregisters it again while ignoring the
   * not-registered error.
   */
  private BroadcastReceiver _syncDataBroadcastReceiver;
  /**
   * Caches one list row's text views and is stored as the row view's tag; the row tapped for
   * pairing is kept as _selectedViewHolder so its status text can change to Paired.
   */
  static class ViewHolder {
    TextView deviceName;
    TextView pairStatus;
    TextView rssi;
  }

  /**
   * Created lazily by createDeviceListAdapter, so it stays null until the first scan is started
   * through the BLE-enabled or Bluetooth-on paths.
   */
  private LeDeviceListAdapter _deviceListAdapter;
  /**
   * Mirrors whether the scanner is running; onCreateOptionsMenu reads it to choose between the
   * scan and stop items, and the scanner callbacks clear it on the UI thread.
   */
  boolean _scanning;
  /**
   * Built in onCreate on the main thread, so each Runnable posted through it runs on the main
   * thread.
   */
  private Handler _uiHandler;
  /**
   * Indicates whether or not user is logged in
   */
  private boolean _isUserLoggedIn = false;
  /**
   * Indicates whether device pairing is in progress
   */
  private boolean _isPairingInProgress = false;
  /**
   * Indicates whether activity exited via Back Press navigation
   */
  private boolean _exitViaBackPressed = false;

  /**
   * Set true in onPause and false in onResumeImpl.
   */
  private boolean _activityPaused = false;
  /**
   * Indicates whether BLE re-scan called while device is connected and paired
   */
  private boolean _disconnectViaReScan = false;

  /**
   * Created once by onResumeImpl and reused across resumes, so the type filter it was given stays
   * fixed for the activity's life.
   */
  private BLEDeviceScanner _scanner = null;
  /**
   * Keeps the running server status check so onStop and onDestroy can cancel it.
   */
  private AsyncTask<Void, Void, Boolean> _deviceStausCheckTask = null;

   /**
    * True from onResumeImpl until onPause or onStop; onDisconnect reads it so that a bonding
    * failure only shows a dialog while the screen is in front.
    */
   private AtomicBoolean isVisible = new AtomicBoolean(false);
   private BLEEnabler _bleEnabler = null;
   /**
    * Once set, later resumes skip the enabler and rescan directly; startBLEEnabler is the only
    * place that sets it.
    */
   private boolean _bleEnablerStarted = false;
   /**
    * Stays null when BLE is unavailable or the launching intent has no valid SCAN_FILTER_TYPE
    * extra.
    */
   private DeviceTypeFilter _deviceTypeFilter = null;
   /**
    * Each callback hands its work to the UI thread because the adapter and the options menu may
    * only be touched there.
    */
   private BLEDeviceScanner.Callback _scanCallback = new BLEDeviceScanner.Callback() {

    @Override
    public void onScanStopped() {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          _scanning = false;
          invalidateOptionsMenu();
        }
      });
    }

    @Override
    public void onDeviceFound(final BLEScanRecord bleScanRecord) {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          // Merges the record into the list, updating RSSI for a device already present, then
          // redraws the rows.
          _deviceListAdapter.addHelper(bleScanRecord);
          _deviceListAdapter.notifyDataSetChanged();
        }
      });
    }

    @Override
    public void onScanFailed(int errorCode) {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          _scanning = false;
          invalidateOptionsMenu();
        }
      });
    }
  };

  /**
   * Posted one second after the first device appears, to swap the pulsing locating view for the
   * device list.
   */
  private Runnable hideRunnable = new Runnable() {
    @Override
    public void run() {
      hideLocatingLayout();
    }
  };


  /**
   * Fetched in onCreate and used for BLE state checks, the enabler, the scanner and storing device
   * data for later screens.
   */
  DeviceServiceInterface _deviceServiceInterface = null;

  /**
   * Registered on each resume and removed in onPause; it restarts scanning when the adapter turns
   * on and stops it when the adapter turns off.
   */
  private final BroadcastReceiver _bluetoothStateReceiver = new BroadcastReceiver() {

    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
        final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
        switch (state) {
          case BluetoothAdapter.STATE_ON:
            // The scanner exists only after onResumeImpl has run, so a state change that arrives
            // earlier is ignored.
            if (_scanner != null) {
              // The adapter must exist before scanning starts, because onDeviceFound writes into
              // it.
              createDeviceListAdapter();
              scanLeDevice(true);
            }
            break;
          case BluetoothAdapter.STATE_TURNING_OFF:
            break;
          case BluetoothAdapter.STATE_OFF:
            // Only stops a scan that is running, so an idle scanner is left untouched.
            if (_scanner != null && _scanning) {
              scanLeDevice(false);
            }
            break;
          case BluetoothAdapter.STATE_TURNING_ON:
            break;
        }
      }
    }
  };

  /**************************************** overrides ***************************************/

  @Override
  protected void handleDataRefresh() {

  }

  /**************************************** animation fields **************************************/
  private ImageView image;
  private ImageView image1;
  private ImageView image2;
  private ImageView image3;


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // hide android support action bar
    // show our own titler
    getSupportActionBar().setDisplayShowCustomEnabled(true);
    getSupportActionBar().setDisplayShowHomeEnabled(false);
    getSupportActionBar().setDisplayUseLogoEnabled(false);
    getSupportActionBar().hide();


    _uiHandler = new Handler();
    _exitViaBackPressed = false;

    this.setContentView(R.layout.ble_device_scan);
    AndroidUtils.changeFontsWithTags(this, (ViewGroup) findViewById(android.R.id.content), AndroidUtils.Font.CABIN);

    _listView = (ListView) findViewById(R.id.ble_device_scan_list);
    _progressBar = (ProgressBar) findViewById(R.id.ble_scan_progress);
    // Whether the user is logged in decides later whether pairing leads to switchOrAddDevice or to
    // the new-user registration screen.
    _isUserLoggedIn = getIntent().getBooleanExtra(INTENT_EXTRA_USER_LOGGED_IN, false);
    _addDeviceMode = getIntent().getStringExtra(INTENT_EXTRA_ADD_DEVICE_MODE);

    // An email stored from an earlier registration, if any; it is sent with the status check and
    // to NewUserDetailsActivity, and stays null when nothing is stored.
    DataStoreManager.StoredItem storedItem = DataStoreManager.getFromFile("in.mpower.ga.data.device.registration", "in.mpower.ga.registeredEmailId");
    if (storedItem != null) {
      emailID = (String) storedItem.getData();
    }

    // With no mode extra the mode defaults to NEW; only ADD and SWITCH make a device the server
    // reports as registered be refused.
    if (_addDeviceMode==null) {
      _addDeviceMode = ADD_DEVICE_MODE_NEW;
    }

    // finish does not return early, so the rest of onCreate still runs after the toast when the
    // device is offline.
    if (!AndroidUtils.isOnline(getApplicationContext())) {
      Toast.makeText(this, R.string.ble_scan_no_inet, Toast.LENGTH_SHORT).show();
      finish();
    }

    _deviceServiceInterface = CommonUtils.getDeviceServiceInterface();
    // The type filter is read only when the service interface reports BLE available; otherwise the
    // scanner is built with a null filter.
    if (_deviceServiceInterface != null && _deviceServiceInterface.isBLEAvailable()) {
      _deviceTypeFilter = getDeviceTypeFilterFromIntent(getIntent());
    }
    setAnimationViews();

  }

  /**
   * The four image views are the dots of the locating animation, started and cleared as a group.
   */
  private void setAnimationViews() {
    image = (ImageView) findViewById(R.id.loadingGifImage);
    image1 = (ImageView) findViewById(R.id.loadingGifImage1);
    image2 = (ImageView) findViewById(R.id.loadingGifImage2);
    image3 = (ImageView) findViewById(R.id.loadingGifImage3);
  }

  /**
   * Start offsets of 0, 500, 1000 and 1500 ms make the four dots fade in one after another.
   */
  private void startAnimationForScan() {
    Animation alphaAnim1 = getAnimation(0);
    alphaAnim1.setAnimationListener(getAnimationListener(image));
    image.startAnimation(alphaAnim1);
    Animation alphaAnim2 = getAnimation(500);
    alphaAnim2.setAnimationListener(getAnimationListener(image1));
    image1.startAnimation(alphaAnim2);
    Animation alphaAnim3 = getAnimation(1000);
    alphaAnim3.setAnimationListener(getAnimationListener(image2));
    image2.startAnimation(alphaAnim3);
    Animation alphaAnim4 = getAnimation(1500);
    alphaAnim4.setAnimationListener(getAnimationListener(image3));
    image3.startAnimation(alphaAnim4);

  }

  private void stopAnimationForScan() {
    image.clearAnimation();
    image1.clearAnimation();
    image2.clearAnimation();
    image3.clearAnimation();
  }

  /**
   * Each dot's listener resets the start offset to 1500 ms on its first repeat; the inequality
   * check makes this happen only once, because later repeats already see 1500.
   */
  private Animation.AnimationListener getAnimationListener(final ImageView imageView) {
    return new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {
      }

      @Override
      public void onAnimationEnd(Animation animation) {
      }

      @Override
      public void onAnimationRepeat(Animation animation) {
        if (animation.getStartOffset() != 1500) {
          animation.setStartOffset(1500);
          imageView.setAnimation(animation);
        }
      }
    };
  }

  /**
   * Builds an endless fade from 20% to full opacity over 500 ms with an accelerating curve; it
   * only stops when stopAnimationForScan clears it.
   */
  private Animation getAnimation(long startOffset) {
    final AlphaAnimation fadeIn = new AlphaAnimation(0.2f, 1.0f);
    fadeIn.setInterpolator(new AccelerateInterpolator());
    fadeIn.setDuration(500);
    fadeIn.setStartOffset(startOffset);
    fadeIn.setRepeatCount(Animation.INFINITE);
    return fadeIn;
  }


  /**
   * Maps the SCAN_FILTER_TYPE string through the device manager factory to one DeviceType and
   * wraps it as a single-entry filter; returns null when Assert.isValid rejects the string.
   */
  private DeviceTypeFilter getDeviceTypeFilterFromIntent(Intent intent) {

    String deviceTypeStr = intent.getStringExtra("SCAN_FILTER_TYPE");

    if (Assert.isValid(deviceTypeStr)) {
      DeviceType deviceType = CommonUtils.getBLEDeviceManagerFactory().getDeviceType(deviceTypeStr);
      return new DeviceTypeFilterImpl(Arrays.asList(deviceType));
    }

    return null;
  }


  @Override
  public void onStart() {
    super.onStart();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // The enabler is told about the resume before onResumeImpl decides whether to start scanning.
    if (_bleEnabler != null) {
        _bleEnabler.onActivityResume();
    }
    onResumeImpl();
  }

    /**
     * Does nothing unless the platform has the Bluetooth LE feature and API level 18 or higher, so
     * on other devices neither the receiver nor a scan is started.
     */
    protected void onResumeImpl() {
        GALogger.debug(LOG_TAG, "onResumeImpl:bleEnablerStarted=%b", _bleEnablerStarted);
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {

            IntentFilter intent = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            // Registered again on every resume, matching the unregister done in each onPause.
            registerReceiver(_bluetoothStateReceiver, intent);

            if (_scanner == null) {
                createScanner();
            }

            // finish does not return, so the code below still runs after the toast.
            if (!_scanner.isBLESupported()) {
                Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
                finish();
            }

            isVisible.set(true);
            _activityPaused = false;

            // If currently pairing state then do not proceed further
            if (_isPairingInProgress) {
                return;
            }

            // On the first resume the enabler is started and onBLEEnableResult begins the scan
            // when it succeeds; on later resumes the adapter is ensured and scanning restarts
            // right away.
            if (!_bleEnablerStarted) {
                if (!_deviceServiceInterface.isBLEEnabled()) {
                    Toast.makeText(DeviceScanActivity.this, "Enabling bluetooth...", Toast.LENGTH_SHORT).show();
                }
                startBLEEnabler();
            } else {
              createDeviceListAdapter();
              scanLeDevice(true);
            }
        }
    }

  /**
   * Only the first call creates the adapter and attaches it and the click listener to the
   * ListView; later calls do nothing, so the ListView keeps one adapter.
   */
  private synchronized void createDeviceListAdapter() {
    if (_deviceListAdapter == null) {
      _deviceListAdapter = new LeDeviceListAdapter();
      _listView.setAdapter(_deviceListAdapter);
      _listView.setOnItemClickListener(this);
    }
  }


  /**
   * Each call builds a fresh enabler and replaces the earlier one; the Yes button of the
   * explanation dialog also comes through here.
   */
  private void startBLEEnabler() {
    this._bleEnabler = new BLEEnabler(this, _deviceServiceInterface, this);
    this._bleEnablerStarted = true;
    this._bleEnabler.start();
  }

  /**
   * The scanner receives the type filter, the 30 s timeout and the callback that feeds the
   * adapter.
   */
  private void createScanner() {
    _scanner = new BLEDeviceScanner(this, _deviceServiceInterface, null, _deviceTypeFilter);
    _scanner.setScanTimeout(SCAN_PERIOD);
    this._scanner.setScanCallback(this._scanCallback);
  }


  /**
   * Permission results go only to the enabler, which requested them.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String permissions[], int[] grantResults) {
      if (_bleEnabler != null) {
        this._bleEnabler.onPermissionResult(requestCode, permissions, grantResults);
      }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (_bleEnabler != null) {
      this._bleEnabler.onActivityResult(requestCode, resultCode, data);
    }
    super.onActivityResult(requestCode, resultCode, data);
  }



  /**
   * Runs again after each invalidateOptionsMenu; while scanning the stop item and the progress bar
   * are shown, otherwise the scan item is shown and the bar is hidden.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.ble_menu, menu);
    if (!_scanning) {
      menu.findItem(R.id.menu_stop).setVisible(false);
      menu.findItem(R.id.menu_scan).setVisible(true);
      if (_progressBar != null) _progressBar.setVisibility(View.GONE);
    } else {
      menu.findItem(R.id.menu_stop).setVisible(true);
      menu.findItem(R.id.menu_scan).setVisible(false);
      if (_progressBar != null) _progressBar.setVisibility(View.VISIBLE);
    }

    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.menu_scan:
        // Rescanning clears the list and the selected row, so the next tap creates a new
        // connector.
        if (_deviceListAdapter!=null) _deviceListAdapter.clear();
        _disconnectViaReScan = true;
        resetState();
        scanLeDevice(true);
        break;
      case R.id.menu_stop:
        scanLeDevice(false);
        break;
    }
    return true;
  }

  /**
   * Removes both receivers and ignores IllegalArgumentException, which is thrown when a receiver
   * is not registered; the disconnect receiver is only registered after a pairing tap. It stops
   * the scan and empties the list unless pairing is running. The outer catch swallows any other
   * exception.
   */
  @Override
  protected void onPause() {
    super.onPause();
    isVisible.set(false);
    _activityPaused = true;

    try {
      try {
        unregisterReceiver(_bluetoothStateReceiver);
      } catch (IllegalArgumentException e) {
        // ignore
      }
      try {
        unregisterReceiver(_deviceDisconnectedBroadcastReceiver);
      } catch (IllegalArgumentException e) {
        // ignore Receiver not registered
      }

      scanLeDevice(false);
      if (!_isPairingInProgress) {
        _deviceListAdapter.clear();
        _deviceListAdapter.notifyDataSetChanged();
      }
    }catch (Exception e){
      // ignore
    }
  }

  @Override
  protected void onStop() {
    super.onStop();
    isVisible.set(false);
    // While pairing, the connection and progress dialog are left in place so pairing can finish in
    // the background.
    if (this._isPairingInProgress) { // do not stop if in pairing process
        return;
    }

    // Back navigation has already called disconnect in onBackPressed, so it is not repeated here.
    if (!_exitViaBackPressed) {
      disconnect();
    }

    if (_scanner != null) {
      this._scanner.stopScan();
    }
    // From here on the activity counts as not pairing, the status check is cancelled and the
    // connector is closed.
    _isPairingInProgress = false;
    if (_deviceStausCheckTask != null) {
      _deviceStausCheckTask.cancel(true);
    }
    dismissConnectProgress();
    if (_bleDeviceConnector != null) {
      _bleDeviceConnector.close();
    }
  }

  /**
   * Cleans up receivers, the status task, the connector and the progress dialog, and drops the
   * dialog reference so a later showConnectProgress builds a new one.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();

    if (_syncDataBroadcastReceiver != null) {
      try {
        unregisterReceiver(_syncDataBroadcastReceiver);
      } catch (IllegalArgumentException e) {
        // ignore Receiver not registered
      }
    }

    // The list is cleared here only when onPause skipped clearing it because pairing was running.
    if (_isPairingInProgress) {
      _isPairingInProgress = false;

      if (_deviceListAdapter != null) {
        _deviceListAdapter.clear();
        _deviceListAdapter.notifyDataSetChanged();
      }
    }

    if (_deviceStausCheckTask != null) {
      _deviceStausCheckTask.cancel(true);
    }
    if (_bleDeviceConnector != null) {
      _bleDeviceConnector.close();
    }
    dismissConnectProgress();
    _progressDialog = null;

    disconnect();
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    // Makes onStop skip its own disconnect, because it was already requested here.
    _exitViaBackPressed = true;
    disconnect();
  }

  /**
   * The scanner must already exist. On start, _scanning is set true and then replaced by the start
   * result, so a scan that fails to start leaves it false. Each path refreshes the menu.
   */
  private void scanLeDevice(final boolean enable) {

    if (enable) {
      showLocatingLayout();
      _scanning = true;
      _scanning = this._scanner.startScan();
    } else {
      hideLocatingLayout();
      this._scanner.stopScan();
      _scanning = false;
    }
    invalidateOptionsMenu();
  }

  /**
   * Hides the action bar, starts the dot animation and shows the locating view in place of the
   * list; the visibility checks only change views that are not already in the wanted state.
   */
  private void showLocatingLayout() {
    getSupportActionBar().hide();
    LinearLayout locatingDeviceLayout = (LinearLayout) findViewById(R.id.locatingDeviceLayout);
    startAnimationForScan();
    if (locatingDeviceLayout.getVisibility() == View.GONE) {
      locatingDeviceLayout.setVisibility(View.VISIBLE);
    }
    LinearLayout scanListLayout = (LinearLayout) findViewById(R.id.scanListLayout);
    if (scanListLayout.getVisibility() == View.VISIBLE) {
      scanListLayout.setVisibility(View.GONE);
    }
  }

  /**
   * Reverses showLocatingLayout: shows the action bar, clears the animation and shows the list
   * again.
   */
  private void hideLocatingLayout() {
    getSupportActionBar().show();
    LinearLayout locatingDeviceLayout = (LinearLayout) findViewById(R.id.locatingDeviceLayout);
    stopAnimationForScan();
    if (locatingDeviceLayout.getVisibility() == View.VISIBLE) {
      locatingDeviceLayout.setVisibility(View.GONE);
    }
    LinearLayout scanListLayout = (LinearLayout) findViewById(R.id.scanListLayout);
    if (scanListLayout.getVisibility() == View.GONE) {
      scanListLayout.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Clearing the selected row lets onItemClick build a fresh connector on the next tap, and the
   * error message goes back to the generic Bluetooth failure text.
   */
  private void resetState() {
    _selectedViewHolder = null;
    resetPartial();
  }

  private void resetPartial() {
    _errorMessageId = R.string.ble_scan_disconnect_ble_fail;
  }

  /*********** fields for pairing ********************************/
  private final static String ADD_DEVICE_MODE_SWITCH = "ADD_DEVICE_MODE_SWITCH";
  private final static String ADD_DEVICE_MODE_NEW    = "ADD_DEVICE_MODE_NEW";
  private final static String ADD_DEVICE_MODE_ADD    = "ADD_DEVICE_MODE_ADD";
  private static final String INTENT_EXTRA_ADD_DEVICE_MODE = "in.mpower.ga.ADD_DEVICE_MODE";
  private static final String INTENT_EXTRA_USER_LOGGED_IN = "in.mpower.ga.USER_LOGGED_IN";
  private static final String INTENT_EXTRA_REGISTERED_EMAIL_ID = "in.mpower.ga.registeredEmailId";
  private String _addDeviceMode;

  private ListView _listView;

  private ProgressBar _progressBar;
  private AlertDialog _alertDialog;
  private EditText _pwdTextBox;

  private String _password;
  /**
   * Static message id shared by all instances. disconnectWithMsg sets it; disconnect and
   * resetAndRescan clear it to 0; handleDeviceDisconnect chooses between a dialog and a silent
   * rescan from it.
   */
  private static int MSG;

  private ViewHolder _selectedViewHolder = null;
  /**
   * Message id shown by the int form of showErrorMessage and by handleDeviceDisconnect; branches
   * that fail set it first.
   */
  int _errorMessageId = R.string.ble_scan_disconnect_ble_fail;
  /**
   * Created per tap in onItemClick and closed on disconnect, on stop, on destroy and after the
   * device details have been handed on.
   */
  DeviceConnector _bleDeviceConnector = null;
  private ProgressDialog _progressDialog = null;
  private String emailID;
  /**
   * Set only when the tapped entry has a BluetoothDevice with a non-empty address;
   * unpairDisconnectDevice uses it to remove the bond.
   */
  protected BluetoothDevice _device;


  /**
   * A logged-in user goes to switchOrAddDevice. Otherwise the device details are read from the
   * connector and handed to the service interface before the connector is closed.
   * NewUserDetailsActivity then starts with the email, mode and login flag, and this screen
   * finishes.
   */
  final void startUserRegistrationActivity() {
        GALogger.info(LOG_TAG, "Starting UserRegistrationActivity");

    if (_isUserLoggedIn) {
      // User is already logged-in, just switch device
      switchOrAddDevice();
    } else {
      Intent newUserReg = new Intent(this, NewUserDetailsActivity.class);
      newUserReg.putExtra(INTENT_EXTRA_REGISTERED_EMAIL_ID, emailID);
      newUserReg.putExtra(INTENT_EXTRA_ADD_DEVICE_MODE, _addDeviceMode);
      DeviceWrapper deviceWrapper = this._bleDeviceConnector.getDeviceWrapper();
      DeviceDetails deviceDetails = deviceWrapper.getDeviceDetails();
      _deviceServiceInterface.setIntermediateDeviceDetailsObject(deviceDetails);
      _bleDeviceConnector.close();
      newUserReg.putExtra(INTENT_EXTRA_USER_LOGGED_IN, _isUserLoggedIn);
      startActivity(newUserReg);
      finish();
    }
  }

  /**
   * Runs ValidatePasswordAsyncTask with the mode, the current user only when logged in, the
   * entered password and the connector's device details. The connector is closed right after
   * execute, since the details were read while building the task.
   */
  private void switchOrAddDevice() {
    ValidatePasswordAsyncTask validatePwdAsyncTask = null;

    validatePwdAsyncTask = new ValidatePasswordAsyncTask(
        _addDeviceMode,
        _isUserLoggedIn ? AuthManager.getInstance().getCurrentLoggedInUser() : null,
        _password,
        this._bleDeviceConnector.getDeviceWrapper().getDeviceDetails(),
        this,
        _isUserLoggedIn,
        new Runnable() {
          @Override
          public void run() {
          }
        });
    validatePwdAsyncTask.execute();
    _bleDeviceConnector.close();
  }

  /**
   * Stores the dialog in _alertDialog and the password field in _pwdTextBox; onAlertCancel and
   * onAlertContinue read those fields, so they need this dialog to have been built first.
   */
  private void showPasswordDialog() {
    LayoutInflater inflater = getLayoutInflater();
    View layout = inflater.inflate(R.layout.switch_user_dialog, null);
    _pwdTextBox = (EditText) layout.findViewById(R.id.password);
    TextView cap = (TextView) layout.findViewById(R.id.switch_user_dialog_cap);
    cap.setText(R.string.ble_device_release_title_message);

    AndroidUtils.changeFonts(this, (ViewGroup) layout, AndroidUtils.Font.CABIN);

    _alertDialog = new AlertDialog.Builder(this).setView(layout).create();

    _alertDialog.show();
  }

  public void onAlertCancel(View view) {
    _alertDialog.dismiss();
  }

  /**
   * An empty password only shows a message and leaves the flow stopped; a non-empty one continues
   * into switchOrAddDevice.
   */
  public void onAlertContinue(View view) {
    _alertDialog.dismiss();
    _password = _pwdTextBox.getText().toString();
    if (_password == null || _password.length() == 0) {
      AlertDialog alertDialog = new AlertDialog.Builder(DeviceScanActivity.this).setTitle("Message").setMessage(R.string.ble_new_device_switch_user_dialog_password_invalid).setNeutralButton("OK", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface arg0, int arg1) {
                /*
         * User has clicked on OK button
				 */
        }
      }).create();

      alertDialog.show();
    }
    else {
      switchOrAddDevice();
    }
  }

  /**************************************** BLE connect related methods ************************************************/
    private DeviceConnector.Listener _eventListner = new DeviceConnector.Listener() {
    @Override
    public void onReady() {

      // The row text is changed on the UI thread because the connector may call back from another
      // thread.
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          if (_selectedViewHolder != null) {
            _selectedViewHolder.pairStatus.setText("Paired");
            _selectedViewHolder.pairStatus.setTextColor(ContextCompat.getColor(DeviceScanActivity.this.getApplicationContext(), R.color.g2_green));
          }
        }
      });
      // Clearing the flag here means onStop and onPause no longer treat the activity as pairing,
      // even though the server check still has to run.
      _isPairingInProgress = false;
      // check device status
      String appVersion = AndroidUtils.getAppVersion(DeviceScanActivity.this);
      // For example a model of X1 on release 8.0 gives the string X1_8.0.
      String deviceInfo = Build.MODEL + "_" + Build.VERSION.RELEASE;
      setProgressDialogMessage("   Contacting Server...");
      // The task is kept so it can be cancelled; its answer comes back through
      // _deviceStausCheckCallback.
      _deviceStausCheckTask = new DeviceStatusCheckAsyncTask(_bleDeviceConnector.getDeviceWrapper(), appVersion, deviceInfo, _deviceStausCheckCallback,emailID).execute();

    }
    // Posts to the UI thread because the progress dialog must be updated there.
    private void setProgressDialogMessage(final String msg) {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          showConnectProgress(msg);
        }
      });
    }

    @Override
    public void onBondSuccess() {
    }

    // Only a bonding failure while the screen is visible is handled here; other disconnect reasons
    // arrive through _deviceDisconnectedBroadcastReceiver.
    @Override
    public void onDisconnect(int reason) {
      if(isVisible.get() && reason == DeviceConnector.Listener.DISCONNECT_BONDING_FAIL) {
          handleConnectFailed(reason);
      }
    }

  };

  /**
   * Progress values are received but the posted work does nothing with them.
   */
  private DeviceConnector.ProgressUpdateReciever _progressUpdateReciever = new DeviceConnector.ProgressUpdateReciever() {
    @Override
    public void setProgress(final int percentage) {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          // currently not updating progressbar
        }
      });

    }
  };

  /**
   * Registered when the user confirms pairing and unregistered after its first matching broadcast.
   * A missing reason extra counts as DISCONNECT_USER, which makes handleConnectFailed rescan
   * without a dialog.
   */
  private final BroadcastReceiver _deviceDisconnectedBroadcastReceiver = new BroadcastReceiver() {
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if (action.equals("in.mpower.ga.DEVICE_DISCONNECTED")) {
        int disconnectReason = intent.getIntExtra("in.mpower.ga.DEVICE_DISCONNECTED_REASON", DeviceConnector.Listener.DISCONNECT_USER);
        handleConnectFailed(disconnectReason);
        unregisterReceiver(_deviceDisconnectedBroadcastReceiver);
      }
      }
  };


  protected DeviceStatusCheckAsyncTask.DeviceStatusCheckCallback _deviceStausCheckCallback = new DeviceStatusCheckAsyncTask.DeviceStatusCheckCallback() {
      // Kept between calls and refreshed from the connector only when a connector exists.
      BLEDeviceManager deviceManager;
      @Override
      public void handleDeviceStatusCheckResult(final int code, final CheckDevRegResponse responseObj) {
          // The status task reports off the UI thread, so the result is handled on the UI thread,
          // where dialogs can be shown.
          runOnUiThread(new Runnable() {
              @Override
              public void run() {
                  handleDeviceStatusCheckResultImpl(code, responseObj);
              }
          });

      }

      private void handleDeviceStatusCheckResultImpl(int code, CheckDevRegResponse responseObj) {
          CheckDevRegResponse.Message message = null;
          dismissConnectProgress();
          if(_bleDeviceConnector != null)
            deviceManager = _bleDeviceConnector.getDeviceManager();

          //Sanity check, throw up error
          if (deviceManager == null) {
              DeviceScanActivity.this.disconnect();
              handleDeviceDisconnect(R.string.ble_scan_disconnect_ble_fail);
              return;
          }

          switch (code) {
              case DeviceStatusCheckAsyncTask.STATUS_REGISTERED:

                  // In ADD or SWITCH mode a device the server already knows is refused: its bond
                  // is removed and the cannot-switch message shown.
                  if (ADD_DEVICE_MODE_ADD.equals(_addDeviceMode) || ADD_DEVICE_MODE_SWITCH.equals(_addDeviceMode)) {
                      unpairDisconnectDevice(_device, R.string.ble_switch_user_cant_swtch_reg_dev);
                      return;
                  }

                  // The device counts as usable only if it is still connected and has a task
                  // manager; either one missing ends in the disconnect path.
                  boolean isDeviceConnected = deviceManager.isDeviceConnected() == true
                          && deviceManager.hasTaskManager() == true
                          ? true : false;

                  if (isDeviceConnected == false) {
                      DeviceScanActivity.this.disconnect();
                      handleDeviceDisconnect(R.string.ble_scan_disconnect_ble_fail);
                      return;
                  }

                  // The device is told the app registered it before it is stored locally.
                  deviceManager.getTaskManager().onAppRegister();

                  onRegisteredDevicePaired();
                  break;
              case DeviceStatusCheckAsyncTask.STATUS_NOT_REGISTERED:
                  // An unregistered device first has leftover data uploaded.
                  // DataSyncBroadcastReceiver waits for the start and end broadcasts of that run
                  // and, once it ends, either resets the device or asks it to disconnect.
                  GALogger.detail (LOG_TAG, "Doing device reset");

                  isDeviceConnected = deviceManager.isDeviceConnected() == true
                          && deviceManager.hasTaskManager() == true
                          ? true : false;

                  if(isDeviceConnected == false) {
                      DeviceScanActivity.this.disconnect();
                      handleDeviceDisconnect(R.string.ble_scan_disconnect_ble_fail);
                      return;
                  }

                  _syncDataBroadcastReceiver = new DataSyncBroadcastReceiver(deviceManager, responseObj);
                  IntentFilter filter = new IntentFilter("in.mpower.ga.acti on.rdh.start");
                  filter.addAction("in.mpower.ga.action.rdh.end");
                  registerReceiver(_syncDataBroadcastReceiver,filter);
                  showConnectProgress("Uploading old device data...");
                  CommunicationHandler.getInstance().performAction("RDH_RUN_FORCE");
                  break;
              // With a known BluetoothDevice the bond is removed and the disconnect dialog used;
              // otherwise only the error dialog appears, and the link is left open.
              case DeviceStatusCheckAsyncTask.STATUS_INVALID_DEVICE:
                  _errorMessageId = R.string.ble_scan_disconnect_device_not_valid;
                  if (_device != null) {
                      unpairDisconnectDevice(_device, _errorMessageId);
                  } else {
                      showErrorMessage(_errorMessageId);
                  }
                  break;
              case DeviceStatusCheckAsyncTask.STATUS_INVALID_ORG_CODE:
                  _errorMessageId = R.string.ble_scan_wrong_org_code;
                  if (_device != null) {
                      unpairDisconnectDevice(_device, _errorMessageId);
                  } else {
                      showErrorMessage(_errorMessageId);
                  }
                  break;
              case DeviceStatusCheckAsyncTask.STATUS_WHITELIST_FAILED:
                  // Shows the server's message text only when one is present, then drops the
                  // connection without rescanning.
                  message = responseObj.getMessage();
                  if(message != null && Assert.isValid(message.getData())) {
                      showErrorMessage(message.getData());
                  }
                  disconnect();
                  break;
              // Server errors and unknown errors share the network failure message.
              case DeviceStatusCheckAsyncTask.STATUS_SERVER_ERROR:
                  _errorMessageId = R.string.ble_scan_disconnect_inet_fail;
                  if (_device != null) {
                      unpairDisconnectDevice(_device, _errorMessageId);
                  } else {
                      showErrorMessage(_errorMessageId);
                  }
                  break;
              case DeviceStatusCheckAsyncTask.STATUS_UNKNOWN_ERROR:
                  _errorMessageId = R.string.ble_scan_disconnect_inet_fail;
                  if (_device != null) {
                      unpairDisconnectDevice(_device,_errorMessageId);
                  } else {
                      showErrorMessage(_errorMessageId);
                  }
                  break;
              // Any other status code gets the generic confirmation error message.
              default:
                  _errorMessageId = R.string.ble_new_device_confirm_inet_error_generic;
                  if (_device != null) {
                      unpairDisconnectDevice(_device,_errorMessageId);
                  } else {
                      showErrorMessage(_errorMessageId);
                  }
                  break;
          }
      }

      // Reads the device details before closing the connector. addDevice returning false is logged
      // as another device already being stored. Either way a non-cancellable dialog closes the
      // screen; on success with a logged-in user, OK also broadcasts NEW_DEVICE_ADDED with the
      // device address.
      private void onRegisteredDevicePaired() {
          boolean deviceAdded = false;
          final DeviceDetails deviceDetails = _bleDeviceConnector.getBleDeviceManager().getDeviceDetails();
          _bleDeviceConnector.close();
          if (_deviceServiceInterface.getBleDeviceManagerFactory().addDevice(deviceDetails)) {
              deviceAdded = true;
              GALogger.info(LOG_TAG,"Stored the device to local");
          } else {
              GALogger.info(LOG_TAG,"Failed to Stored the device to local. Another device is already there");
          }
          dismissConnectProgress();
            if(deviceAdded) {
                // Show prompt for successfully registered dev
                AlertDialog regPrompt = new AlertDialog.Builder(DeviceScanActivity.this)
                        .setTitle("Device Added.")
                        .setMessage(_isUserLoggedIn ?
                                R.string.ble_scan_pre_reg_add_success_logged_in : R.string.ble_scan_pre_reg_add_success)
                        .setCancelable(false)
                        .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                if (_isUserLoggedIn) {
                                    Intent intent = new Intent("in.mpower.ga.NEW_DEVICE_ADDED");
                                    intent.putExtra("in.mpower.ga.DEVICE_ADDRESS", deviceDetails.getDeviceAddress());
                                    sendBroadcast(intent);
                                }
                                finish();       // close the activity
                            }                                                        }).create();
                regPrompt.show();
            }
            else {
                AlertDialog regPrompt = new AlertDialog.Builder(DeviceScanActivity.this)
                        .setTitle("Fail.")
                        .setMessage("Failed to register the device. You may need to try again")
                        .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                finish();       // close the activity
                            }
                        }).create();
                regPrompt.show();
            }
        }
  };

  /**
   * Shows the text of _errorMessageId; every caller passes that same field, set just before.
   */
  private void showErrorMessage(int messageId) {
    AlertDialog alertDialog = new AlertDialog.Builder(DeviceScanActivity.this)
            .setTitle("Error")
            .setMessage(_errorMessageId)
            .setCancelable(false)
            .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                  /*
                   * User has clicked on OK button
                   */
                }
            })
            .create();
    alertDialog.show();
  }

  /**
   * Shows a message string as given, used for the whitelist text from the server.
   */
  private void showErrorMessage(String message) {
    AlertDialog alertDialog = new AlertDialog.Builder(DeviceScanActivity.this)
            .setTitle("Error")
            .setMessage(message)
            .setCancelable(false)
            .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                  /*
                   * User has clicked on OK button
				           */
                }
            })
            .create();
    alertDialog.show();
  }

  /**
   * Looks up the tapped entry. The first tap with no row selected builds a connector and asks for
   * confirmation, and the OK button then starts pairing. A tap while a row is still selected only
   * shows a reconnect toast.
   */
  @Override
  public void onItemClick(AdapterView<?> adapterView, final View view, int pos, long id) {
    final DeviceWrapper devWrapper = _deviceListAdapter.getHelper(pos);
    if (devWrapper == null) {
      GALogger.warning(LOG_TAG, "No device wrapper found at given position "+pos);
      Toast.makeText(this, "Unknown error, try again", Toast.LENGTH_SHORT).show();
      return;
    }

    GALogger.info(LOG_TAG, "Adding device w/ address="+devWrapper.getDeviceDetails().getDeviceAddress());

    // create a device connector and save it for later use
    if (_selectedViewHolder == null) {
      if (_bleDeviceConnector != null) {
        // should be closing already, but do the extra call
        GALogger.detail(LOG_TAG, "Closing previuos BLEDeviceConnector");
        _bleDeviceConnector.close();
      }
      _bleDeviceConnector = devWrapper.getDeviceType().createDeviceConnector(this, devWrapper);
      _bleDeviceConnector.setEventListner(_eventListner);
      GALogger.debug(LOG_TAG, "Got a DeviceConnector Instance");
    }


    // A row left selected from an earlier attempt blocks a new connection. The current connector
    // is then left as it is.
    if (_selectedViewHolder != null) {
      Toast.makeText(this, R.string.ble_scan_reconnect, Toast.LENGTH_SHORT).show();
    } else {
      new AlertDialog.Builder(this)
              .setCancelable(false)
              .setMessage(R.string.ble_scan_onclick_time_message)
              .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                  dialog.dismiss();
                }
              })
              .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, int which) {
                  GALogger.info(LOG_TAG, "Starting device connect sequence");

                  // Scanning stops before connecting and the progress dialog covers the screen
                  // while pairing runs.
                  scanLeDevice(false);
                  showConnectProgress("   Pairing...");
                  if (devWrapper.getDevice()!=null && !TextUtils.isEmpty(devWrapper.getDevice().getAddress()))  {
                    _device = devWrapper.getDevice();
                  }
                  // The receiver is registered before startProcess, so a disconnect broadcast sent
                  // once pairing starts is caught.
                  registerReceiver(_deviceDisconnectedBroadcastReceiver, new IntentFilter("in.mpower.ga.DEVICE_DISCONNECTED"));
                  _bleDeviceConnector.setProgressUpdateReciever(_progressUpdateReciever);
                  // start the connection
                  _bleDeviceConnector.startProcess(true);
                  // Starts the 60 s watchdog before the flag is set; the watchdog only acts if the
                  // flag is still set when it fires.
                  startPairTimeoutHandler();
                  _isPairingInProgress = true;
                  // The row's tag is the ViewHolder that getView stored, so this is the tapped
                  // row; keeping it blocks further taps until resetState.
                  _selectedViewHolder = (ViewHolder) view.getTag();
                  if (_selectedViewHolder != null) {
                    _selectedViewHolder.pairStatus.setText("Pairing...");
                  }
                }
              }).create().show();
    }
  }

    /**
     * After 60000 ms, if pairing is still marked as running, it clears the flag and dismisses the
     * progress dialog; it does not disconnect, rescan or reset the selected row. Nothing cancels
     * it once posted.
     */
    private void startPairTimeoutHandler() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(!_isPairingInProgress) {
                    return;
                }
                _isPairingInProgress = false;
                dismissConnectProgress();
            }
        }, 60000);
    }

    /**
     * Builds the non-cancellable spinner dialog once and reuses it, only changing its text;
     * onDestroy drops it so the next call builds a new one.
     */
    private void showConnectProgress(String message) {
    if(_progressDialog == null) {
      _progressDialog=new ProgressDialog(DeviceScanActivity.this);
      _progressDialog.setCancelable(false);
      _progressDialog.setCanceledOnTouchOutside(false);
      _progressDialog.setIndeterminate(true);
      _progressDialog.setMessage(message);
      _progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    } else {
      _progressDialog.setMessage(message);
    }
    _progressDialog.show();
  }




  /**
   * Safe to call with no dialog built or none showing.
   */
  final void dismissConnectProgress() {
    if (_progressDialog == null) {
      return;
    }
      if(_progressDialog.isShowing()) {
          _progressDialog.dismiss();
      }

  }

  /**
   * Runs on the main thread through _uiHandler. DISCONNECT_USER rescans without a dialog.
   * DISCONNECT_OPERATION_TIMEOUT shows the timeout text, and any other reason shows the generic
   * failure text; OK in either dialog rescans.
   */
  private void handleConnectFailed(int reason) {
    final int disconnectReason = reason;
    _uiHandler.post(new Runnable() {
      @Override
      public void run() {
        _isPairingInProgress = false;
        dismissConnectProgress();
        int messageId;
        if(disconnectReason == DeviceConnector.Listener.DISCONNECT_USER) {
          resetAndRescan();
          return;
        } else if (disconnectReason == DeviceConnector.Listener.DISCONNECT_OPERATION_TIMEOUT) {
          messageId = R.string.operation_timeout;
        } else {
          messageId = R.string.ble_scan_disconnect_ble_fail;
        }
        new AlertDialog.Builder(DeviceScanActivity.this)
                .setMessage(messageId)
                .setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    resetAndRescan();
                  }
                }).create().show();
      }
    });
  }

  /**
   * Passes 0, so the outcome depends only on MSG.
   */
  private void handleDeviceDisconnect() {
    handleDeviceDisconnect(0);
  }

  /**
   * The outcome follows the static MSG rather than the argument. For example
   * unpairDisconnectDevice with the cannot-switch id sets MSG through disconnectWithMsg, so that
   * text is shown and OK rescans. After disconnect, MSG is 0 and the list rescans with no dialog.
   * A MSG of ble_cancel also rescans silently.
   */
  final void handleDeviceDisconnect(final int messageId) {
    _uiHandler.post(new Runnable() {
      @Override
      public void run() {
        _isPairingInProgress = false;
        dismissConnectProgress();
        if (MSG != 0) {
          _errorMessageId = MSG;
        }
        if (MSG != 0 && MSG != R.string.ble_cancel) {
          new AlertDialog.Builder(DeviceScanActivity.this)
                  .setMessage(_errorMessageId)
                  .setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                      resetAndRescan();
                    }
                  }).create().show();
        } else {
          resetAndRescan();
        }
      }
    });
  }

  /**
   * Clears MSG and the selected row, empties the list and scans again when a scanner exists; the
   * adapter must already exist, since it is used without a null check.
   */
  private void resetAndRescan() {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        MSG = 0;
        resetState();
        _deviceListAdapter.clear();
        _deviceListAdapter.notifyDataSetChanged();
        if (_scanner != null) {
          scanLeDevice(true);
        }
      }
    });
  }

  /**
   * Resets MSG to 0, then on the UI thread disconnects the GATT link if one exists and closes the
   * connector. It does not rescan or reset the list; a missing connector makes it a no-op.
   */
  private void disconnect() {
    MSG = 0;
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (_bleDeviceConnector == null) {
          return;
        }
        DeviceGATT gatt = _bleDeviceConnector.getDeviceGATT();
        if (gatt != null) {
          gatt.disconnect();
        }
        _bleDeviceConnector.close();
      }
    });
  }

  /**
   * MSG is set before posting, so handleDeviceDisconnect sees this id and shows its dialog. The
   * connector is used without a null check, so one must exist.
   */
  private void disconnectWithMsg(final int flag) {
    MSG = flag;
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
          DeviceGATT gatt = _bleDeviceConnector.getDeviceGATT();
          if (gatt != null) {
            gatt.disconnect();
          }
          handleDeviceDisconnect(flag);
      }
    });
  }

  //************************************Connecting BT**************************************************

  final void unpairDisconnectDevice(BluetoothDevice device, int msg) {
    try {
      Method m = device.getClass().getMethod("removeBond", (Class[]) null);
      m.invoke(device, (Object[]) null);
    } catch (Exception e) {
      Log.e("unable to unpair", e.getMessage());
    }
    finally {
      if (msg != 0) {
        disconnectWithMsg(msg);
      } else {
        disconnect();
      }
    }
  }

  /**
   * DONE with SUCCESS starts scanning. USER_DENIED shows an explanation chosen by the stage where
   * the user said no, with anything but the Bluetooth and permission stages using the
   * location-enable text. Any other result shows a non-cancellable error that closes the screen.
   */
  @Override
  public void onBLEEnableResult(BLEEnabler.STAGE stage, BLEEnabler.STATUS status) {
    GALogger.info(LOG_TAG, "onBLEEnableResult:stage=%s, status=%s", stage.name(), status.name());
    if (stage == BLEEnabler.STAGE.DONE && status == BLEEnabler.STATUS.SUCCESS) {
      createDeviceListAdapter();
      scanLeDevice(true);
    } else if (status == BLEEnabler.STATUS.USER_DENIED) {
      // it is depend on which stage user denied the request
      if (stage == BLEEnabler.STAGE.BLUETOOTH_ENABLE) {
        doWhyShouldYouTurnOnBLEDialog(R.string.ble_start_message_ble_enable_why);
      } else if (stage == BLEEnabler.STAGE.LOCATION_PERMISSION) {
        doWhyShouldYouTurnOnBLEDialog(R.string.ble_start_message_loc_permission_why);
      } else {
        doWhyShouldYouTurnOnBLEDialog(R.string.ble_start_message_loc_enable_why);
      }
    } else {
      AlertDialog alertDialog = new AlertDialog.Builder(DeviceScanActivity.this)
              .setTitle("Error!")
              .setMessage("We have encountered an unexpected error. You may have to try again later")
              .setCancelable(false)
              .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                    finish();
                }
              })
              .create();
      alertDialog.show();
    }
  }

  /**
   * Yes restarts the whole enable sequence with a new BLEEnabler; No closes the screen.
   */
  private void doWhyShouldYouTurnOnBLEDialog(int messageId) {
    AlertDialog alertDialog = new AlertDialog.Builder(DeviceScanActivity.this)
            .setTitle(getResources().getString(R.string.ble_start_title_scan_activity))
            .setMessage(getResources().getString(messageId))
            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                startBLEEnabler();
              }
            })
            .setNegativeButton("No", new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                DeviceScanActivity.this.finish();
              }
            })
            .create();
    alertDialog.show();
  }

  /**
   * Reuses the intent that opened this screen, with all its extras, sends it to
   * NewUserNoGADeviceActivity, and finishes this screen.
   */
  public void openNoGADeviceScreen(View view) {
    Intent intent = getIntent();
    intent.setClass(this, NewUserNoGADeviceActivity.class);
    startActivity(intent);
    finish();
  }

  /*********************** Device List Adapter ***********************/
  class LeDeviceListAdapter extends BaseAdapter {
    private ArrayList<DeviceWrapper> _leDeviceWrappers;
    private LayoutInflater mInflator;

    public LeDeviceListAdapter() {
      super();
      _leDeviceWrappers = new ArrayList<>();
      mInflator = DeviceScanActivity.this.getLayoutInflater();
    }

    /**
     * A device already listed, compared with BluetoothDevice.equals, only gets its RSSI updated
     * and the list is not re-sorted. A new device gets a DeviceDetails built from the scan record,
     * is added, and the whole list is sorted in reverse natural order.
     */
    public void addHelper(BLEScanRecord record) {
      DeviceWrapper deviceWrapper = null;


      boolean found = false;
      for(DeviceWrapper helper : _leDeviceWrappers) {
        if (helper.getDevice() != null && helper.getDevice().equals(record.getDevice())) {
          helper.setRssi(record.getRSSI());
          found = true;
          break;
        }
      }

      if (!found) {

        DeviceDetails deviceDetails = new DeviceDetails();
        deviceDetails.setDeviceAddress(record.getDevice().getAddress());
        deviceDetails.setDeviceName(record.getDisplayName());
        deviceDetails.setDeviceType(record.getDevicetype().getCommmonName());
        deviceDetails.setDeviceCapabilities(record.getDevicetype().getDeviceCapabilities());

        deviceWrapper = new DeviceWrapper(record.getDevice(), record.getRSSI(), record.getDevicetype(), deviceDetails);
        _leDeviceWrappers.add(deviceWrapper);
        Collections.sort(_leDeviceWrappers, Collections.reverseOrder());
        // The size is 1 only on the first insert after the list was empty, so the locating view is
        // hidden once per scan.
        if (_leDeviceWrappers.size() == 1) {
          GALogger.info(LOG_TAG, "Hiding runnable");
          _uiHandler.postDelayed(hideRunnable, 1000);
        }
      }
    }

    public DeviceWrapper getHelper(int i) {
      return _leDeviceWrappers.get(i);
    }

    public void clear() {
      _leDeviceWrappers.clear();
    }

    /**
     * For example 12 found devices give 8 rows, and 5 give 5; entries past index 7 stay in the
     * list but are never drawn.
     */
    @Override
    public int getCount() {
      return (_leDeviceWrappers.size() < MAX_DEVICES_DISCOVERED)?_leDeviceWrappers.size():MAX_DEVICES_DISCOVERED;
    }

    @Override
    public Object getItem(int i) {
      return _leDeviceWrappers.get(i);
    }

    @Override
    public long getItemId(int i) {
      return i;
    }

    /**
     * Reuses a recycled row and its ViewHolder when given, otherwise inflates one and stores a new
     * holder as the row's tag.
     */
    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
      ViewHolder viewHolder;
      // General ListView optimization code.
      if (view == null) {
        view = mInflator.inflate(R.layout.ble_listitem_device, null);
        viewHolder = new ViewHolder();
        viewHolder.deviceName = (TextView) view.findViewById(R.id.device_name);
        viewHolder.pairStatus = (TextView) view.findViewById(R.id.pairing_state);
        viewHolder.rssi = (TextView) view.findViewById(R.id.rssi);

        AndroidUtils.changeFonts(DeviceScanActivity.this, (ViewGroup) view, AndroidUtils.Font.CABIN);
        view.setTag(viewHolder);
      } else {
        viewHolder = (ViewHolder) view.getTag();
      }

      final DeviceWrapper deviceWrapper = _leDeviceWrappers.get(i);

      final String deviceName = deviceWrapper.getDeviceDetails().getDeviceName();
      // A null or empty name falls back to the unknown-device text.
      if (deviceName != null && deviceName.length() > 0)
        viewHolder.deviceName.setText(deviceName);
      else
        viewHolder.deviceName.setText(R.string.unknown_device);
      // Entries of type gfit hide the pair status. Every other row is redrawn as Not Paired in
      // red, so a redraw replaces the Paired text set in onReady.
      if (deviceWrapper.getDeviceDetails().getDeviceType().equals("gfit")) {
        viewHolder.pairStatus.setVisibility(View.GONE);
      } else {
        viewHolder.pairStatus.setVisibility(View.VISIBLE);
        viewHolder.pairStatus.setText("Not Paired");
      }
      viewHolder.rssi.setText("" + deviceWrapper.getRssi());
      viewHolder.pairStatus.setTextColor(ContextCompat.getColor(DeviceScanActivity.this.getApplicationContext(), R.color.g2_red));
      return view;
    }

  }

  /**
   * Holds the device manager and server response for the wait on the leftover-data run. On the end
   * broadcast it dismisses the progress dialog and unregisters itself. If data is still left it
   * queues a disconnect task with argument 1, and otherwise it resets the device.
   */
  private class DataSyncBroadcastReceiver extends BroadcastReceiver {
    private BLEDeviceManager deviceManager;
    private CheckDevRegResponse responseObj;
    private boolean syncCompleted = false;

    public DataSyncBroadcastReceiver(BLEDeviceManager deviceManager, CheckDevRegResponse responseObj) {
      this.deviceManager = deviceManager;
      this.responseObj = responseObj;
    }

    public void onReceive(Context context, Intent intent) {
      if(intent.getAction().equals("in.mpower.ga.acti on.rdh.start")) {
        GALogger.debug(LOG_TAG, "Track Me : Got ACTION_RDH_START broadcast");
      } else if(intent.getAction().equals("in.mpower.ga.action.rdh.end") ) {
        if(ResidualDataHandler.hasResidualData(context)) {
          dismissConnectProgress();
          unregisterReceiver(_syncDataBroadcastReceiver);
          deviceManager.addDisConnectTask(1);
        } else {
          dismissConnectProgress();
          unregisterReceiver(_syncDataBroadcastReceiver);
          resetDevice(deviceManager, responseObj);
        }
      }
    }
  }

  /**
   * Runs the reset on a pool thread. Success needs both a true reset result and a non-null data
   * frame. Then the switch info, with the current time and that frame, goes into the device
   * details, the connector gets a new wrapper holding them, the response is stored, and
   * registration starts on the UI thread. Otherwise the bond is removed with a plain disconnect
   * and handleDeviceDisconnect runs, which with MSG at 0 rescans silently.
   */
  private void resetDevice(final BLEDeviceManager manager, final CheckDevRegResponse response) {
    showConnectProgress("Resetting device...");
    ThreadPool.get().postTask(new Runnable() {
      @Override
      public void run() {

        boolean result = manager.getTaskManager().doDeviceReset();
        DeviceSwitchInfo deviceSwitchInfo = new DeviceSwitchInfo();
        // The time is recorded before the reset result is known but is kept only on the success
        // path.
        deviceSwitchInfo.setLastDataFrameTime(new Date());
        byte[] dataFrame = manager.getTaskManager().getDataFrame();
        if(result == true && dataFrame != null) {
          deviceSwitchInfo.setLastDataFrame(dataFrame);
          DeviceWrapper deviceWrapper = _bleDeviceConnector.getDeviceWrapper();
          DeviceDetails deviceDetails = deviceWrapper.getDeviceDetails();
          deviceDetails.setDeviceSwitchInfo(deviceSwitchInfo);
          _bleDeviceConnector._deviceWrapper = new DeviceWrapper(deviceWrapper.getDevice(),
                  deviceWrapper.getRssi(),
                  deviceWrapper.getDeviceType(),
                  deviceDetails);
          _deviceServiceInterface.setIntermediateCheckDevRegResponse(response);
          dismissConnectProgress();
          runOnUiThread(() -> startUserRegistrationActivity()); // AsyncTask.execute must be invoked on the UI thread
        } else {
          dismissConnectProgress();
          GALogger.error(LOG_TAG,"Failed to do device reset. Cannot proceed with Registration");
          _errorMessageId = R.string.ble_scan_disconnect_ble_fail;
          if (_device != null) {
            unpairDisconnectDevice(_device, 0);
          }
          handleDeviceDisconnect(_errorMessageId);
        }
      }
    });
  }
}
