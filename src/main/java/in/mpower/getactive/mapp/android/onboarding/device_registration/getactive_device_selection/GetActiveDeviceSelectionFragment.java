/*
 * Scans for nearby Bluetooth LE devices and shows up to four of them as animated icons that the
 * user can tap to pick one. On each resume, checkSystemAndInitiateScanning registers a Bluetooth
 * state receiver and creates the scanner once. On the first resume it runs BLEEnabler, whose
 * result comes back through onBLEEnableResult; on later resumes it scans directly. The scanner
 * callback fills the icon slots in order, using the static counter numberOfDevicesScanned as the
 * next slot index, and stores each BLEScanRecord in the slot view's tag. A tap stops scanning and
 * hands that record to the selection listener, while every failure path goes to the "do not have a
 * device" listener instead.
 */
package in.mpower.getactive.mapp.android.onboarding.device_registration.getactive_device_selection;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.arch.lifecycle.ViewModelProviders;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.Toast;

import in.mpower.getactive.mapp.android.activity.CommonUtils;
import in.mpower.getactive.mapp.android.activity.device.DeviceServiceInterface;
import in.mpower.getactive.mapp.android.activity.device.ble.BLEDeviceScanner;
import in.mpower.getactive.mapp.android.activity.device.ble.BLEEnabler;
import in.mpower.getactive.mapp.android.activity.device.ble.BLEScanRecord;
import in.mpower.getactive.mapp.android.activity.device.ble.DeviceTypeFilter;
import in.mpower.getactive.mapp.android.common.utils.GALogger;
import in.mpower.getactive.mapp.android.onboarding.R;
import in.mpower.getactive.mapp.android.onboarding.custom_views.CustomPulsatorLayout;
import in.mpower.getactive.mapp.android.onboarding.device_registration.DeviceRegistrationViewModel;
import in.mpower.getactive.mapp.android.onboarding.device_registration.listeners.BLEDeviceSelectedListener;
import in.mpower.getactive.mapp.android.onboarding.device_registration.listeners.DoNotHaveGetActiveDeviceListener;

import javax.annotation.Nonnull;

public class GetActiveDeviceSelectionFragment extends Fragment implements BLEEnabler.Callback {
  private static final String LOG_TAG = "DEVICE_ADD";
  /**
   * Timeout for each scan pass, handed to the scanner in createScanner; when a pass ends,
   * onScanStopped decides whether to start another.
   */
  private static final long SCAN_PERIOD = 30000;
  /**
   * Matches the four slot image views; onScanStopped keeps restarting passes until the counter
   * reaches this value.
   */
  private static final int MAX_NUMBER_OF_DISCOVERABLE_DEVICE = 4;

  private BLEEnabler bleEnabler = null;
  /**
   * Set once the enabler has been started, so later resumes call scanLeDevice directly instead of
   * running the enabler again.
   */
  private boolean bleEnablerStarted = false;
  /**
   * Holds the boolean returned by startScan; pause, the state receiver, selection and
   * onScanStopped all read it to decide whether to stop or restart.
   */
  boolean isScanning = false;

  private DeviceTypeFilter deviceTypeFilter = null;
  BLEDeviceScanner scanner = null;
  private DeviceServiceInterface deviceServiceInterface = null;

  private CustomPulsatorLayout ripplePl;
  ImageView firstFoundDeviceIv, secondFoundDeviceIv
      , thirdFoundDeviceIv, fourthFoundDeviceIv;

  Activity activity;

  /**
   * Static, so the listeners are shared by every instance and the last getInstance call wins;
   * onCreate refills them from the activity's view model when they are null.
   */
  private static BLEDeviceSelectedListener bleDeviceSelectedListener;
  private static DoNotHaveGetActiveDeviceListener doNotHaveGetActiveDeviceListener;

  /**
   * Static index of the next free slot, so it outlives a fragment instance; onViewCreated and each
   * selection reset it to 0.
   */
  static int numberOfDevicesScanned = 0;

  /**
   * Follows adapter state changes: turning Bluetooth on starts a scan whenever a scanner exists,
   * and turning it off stops a running one.
   */
  private final BroadcastReceiver bluetoothStateChangeReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
        final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
        switch (state) {
          case BluetoothAdapter.STATE_ON: {
            if (null != scanner) {
              scanLeDevice(true);
            }
          }
          break;
          case BluetoothAdapter.STATE_OFF: {
            if (null != scanner && isScanning) {
              scanLeDevice(false);
            }
          }
          break;
        }
      }
    }
  };

  /**
   * Stores both listeners in the static fields before returning a fresh fragment, so they must be
   * set through here (or onCreate's fallback) before any click or enabler result.
   */
  public static GetActiveDeviceSelectionFragment getInstance(@NonNull BLEDeviceSelectedListener bleDeviceSelectedListener
      , @Nonnull DoNotHaveGetActiveDeviceListener doNotHaveGetActiveDeviceListener) {
    GetActiveDeviceSelectionFragment.bleDeviceSelectedListener = bleDeviceSelectedListener;
    GetActiveDeviceSelectionFragment.doNotHaveGetActiveDeviceListener = doNotHaveGetActiveDeviceListener;
    return new GetActiveDeviceSelectionFragment();
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (null == bleDeviceSelectedListener) {
      // Recreated after process death: getInstance sets the host's view model as both listeners.
      DeviceRegistrationViewModel host = ViewModelProviders.of(getActivity()).get(DeviceRegistrationViewModel.class);
      getInstance(host, host);
    }
  }

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.layout_getactive_device_selection, null, false);
    initializeView(view);
    return view;
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    activity = getActivity();
    // Resets the shared counter so a new view starts filling from the first slot even if an
    // earlier instance left it at, say, 3.
    numberOfDevicesScanned = 0;
  }

  @Override
  public void onResume() {
    super.onResume();
    checkSystemAndInitiateScanning();
  }

  @Override
  public void onPause() {
    // Stops the running scan and drops the receiver while paused; onResume restores both through
    // checkSystemAndInitiateScanning.
    if (null != scanner && isScanning) {
      scanLeDevice(false);
    }
    try {
      getActivity().unregisterReceiver(bluetoothStateChangeReceiver);
    } catch (Exception e) {
      e.printStackTrace();
    }
    super.onPause();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    try {
      getActivity().unregisterReceiver(bluetoothStateChangeReceiver);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void initializeView(@NonNull final View view) {
    ripplePl = view.findViewById(R.id.ripple_pl);
    // Waits for the first layout pass so the ripple and icon have real heights. The listener
    // removes itself because calculateRippleDimensionsDynamically sets new layout params, which
    // triggers another layout and would otherwise resize the ripple again on each pass.
    ripplePl.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        ImageView deviceExploreIv = view.findViewById(R.id.device_explore_iv);
        startRotationAnimation(deviceExploreIv);
        calculateRippleDimensionsDynamically(ripplePl, deviceExploreIv);
        ripplePl.start();
        ripplePl.getViewTreeObserver().removeOnGlobalLayoutListener(this);
      }
    });

    firstFoundDeviceIv = view.findViewById(R.id.first_found_device_iv);
    secondFoundDeviceIv = view.findViewById(R.id.second_found_device_iv);
    thirdFoundDeviceIv = view.findViewById(R.id.third_found_device_iv);
    fourthFoundDeviceIv = view.findViewById(R.id.fourth_found_device_iv);

    // Each slot's click passes on the BLEScanRecord that onDeviceFound stored in that view's tag.
    firstFoundDeviceIv.setOnClickListener((View v) -> notifyBLEDeviceSelection((BLEScanRecord) firstFoundDeviceIv.getTag()));
    secondFoundDeviceIv.setOnClickListener((View v) -> notifyBLEDeviceSelection((BLEScanRecord) secondFoundDeviceIv.getTag()));
    thirdFoundDeviceIv.setOnClickListener((View v) -> notifyBLEDeviceSelection((BLEScanRecord) thirdFoundDeviceIv.getTag()));
    fourthFoundDeviceIv.setOnClickListener((View v) -> notifyBLEDeviceSelection((BLEScanRecord) fourthFoundDeviceIv.getTag()));

    view.findViewById(R.id.back_iv).setOnClickListener((View v) -> getActivity().onBackPressed());
    // Skips scanning entirely and reports through the second listener.
    view.findViewById(R.id.do_not_have_get_active_option_tv).setOnClickListener((View v) -> doNotHaveGetActiveDeviceListener.onDoNotHaveGetActiveDevice());
  }

  final void startFirstDeviceFoundAnimation() {
    startDeviceVisibilityAnimation(firstFoundDeviceIv);
  }

  final void startSecondDeviceFoundAnimation() {
    startDeviceVisibilityAnimation(secondFoundDeviceIv);
  }

  final void startThirdDeviceFoundAnimation() {
    startDeviceVisibilityAnimation(thirdFoundDeviceIv);
  }

  final void startFourthDeviceFoundAnimation() {
    startDeviceVisibilityAnimation(fourthFoundDeviceIv);
  }

  private void startRotationAnimation(@NonNull View view) {
    // Spins the explore icon from 0 to 360 degrees every 1500 ms, restarting forever; nothing here
    // cancels it.
    ObjectAnimator rotateAnimator = ObjectAnimator.ofFloat(view, "rotation", 0f, 360f);
    rotateAnimator.setRepeatCount(ObjectAnimator.INFINITE);
    rotateAnimator.setRepeatMode(ObjectAnimator.RESTART);
    rotateAnimator.setDuration(1500);
    rotateAnimator.start();
  }

  private void startDeviceVisibilityAnimation(@NonNull View view) {
    // Scale X, scale Y and alpha all go from 0 to 1 in one set, so the slot icon grows and fades
    // in together; the set's 1500 ms duration applies to all three.
    ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(view, "scaleX", 0f, 1f);
    scaleXAnimator.setRepeatCount(0);

    ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(view, "scaleY", 0f, 1f);
    scaleYAnimator.setRepeatCount(0);

    ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(view, "alpha", 0f, 1f);
    alphaAnimator.setRepeatCount(0);

    AnimatorSet animatorSet = new AnimatorSet();
    animatorSet.playTogether(scaleXAnimator, scaleYAnimator, alphaAnimator);
    animatorSet.setDuration(1500);
    animatorSet.start();
  }

  private void calculateRippleDimensionsDynamically(@NonNull CustomPulsatorLayout rippleLayout, @NonNull View exploreImageView) {
    //Ripple height is twice the layout height plus the explore icon and its margin
    int ripplePulsationHeight = 2 * (rippleLayout.getHeight() + exploreImageView.getHeight() + (int) getResources().getDimension(R.dimen.margin_8));
    int ripplePulsationWidth = rippleLayout.getMeasuredWidth();
    ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(ripplePulsationWidth, ripplePulsationHeight);
    rippleLayout.setLayoutParams(layoutParams);
  }

  private void notifyBLEDeviceSelection(@NonNull BLEScanRecord selectedScanRecord) {
    // The scan is stopped before the listener runs so no further onDeviceFound calls fill slots
    // after the choice; the counter is then reset for the next display.
    if (null != scanner && isScanning) {
      scanLeDevice(false);
    }
    bleDeviceSelectedListener.onBLEDeviceSelected(selectedScanRecord);
    numberOfDevicesScanned = 0;
  }

  private BLEDeviceScanner.Callback bleScanCallback = new BLEDeviceScanner.Callback() {
    @Override
    public void onScanStopped() {
      //Perform auto scan repeated if number of devices scanned array is not full
      // A scan pass ends after SCAN_PERIOD, and a new pass starts while fewer than four slots are
      // filled. So scanning repeats until four devices are found or it is stopped.
      if (isScanning && MAX_NUMBER_OF_DISCOVERABLE_DEVICE > numberOfDevicesScanned)
        isScanning = scanner.startScan();
      else
        isScanning = false;
    }

    @Override
    public void onDeviceFound(BLEScanRecord result) {
      // Results arriving before onViewCreated sets the activity are dropped. Views are touched
      // only inside runOnUiThread, which posts the update to the UI thread.
      if (null != activity) {
        final BLEScanRecord scanRecord = result;
        activity.runOnUiThread(() -> {
          if (MAX_NUMBER_OF_DISCOVERABLE_DEVICE >= numberOfDevicesScanned) {
            // Example: with the counter at 2, the record goes into the third slot's tag, that slot
            // animates in, and the counter becomes 3.
            switch (numberOfDevicesScanned) {
              case 0:
                firstFoundDeviceIv.setTag(scanRecord);
                startFirstDeviceFoundAnimation();
                break;
              case 1:
                secondFoundDeviceIv.setTag(scanRecord);
                startSecondDeviceFoundAnimation();
                break;
              case 2:
                thirdFoundDeviceIv.setTag(scanRecord);
                startThirdDeviceFoundAnimation();
                break;
              case 3:
                fourthFoundDeviceIv.setTag(scanRecord);
                startFourthDeviceFoundAnimation();
                break;
            }
            numberOfDevicesScanned++;
          } else {
            // Reached once the counter exceeds the limit; it ends the scan rather than filling
            // more slots.
            scanLeDevice(false);
          }
        });
      }
    }

    @Override
    public void onScanFailed(int errorCode) {
      // Clearing the flag stops onScanStopped from starting a new pass, and pause or Bluetooth-off
      // then skip stopScan.
      isScanning = false;
    }
  };

  @Override
  public void onBLEEnableResult(BLEEnabler.STAGE stage, BLEEnabler.STATUS status) {
    // A scan starts only when the enabler reports DONE with SUCCESS; a user denial and every other
    // outcome both fall back to the "do not have a device" listener.
    if (stage == BLEEnabler.STAGE.DONE && status == BLEEnabler.STATUS.SUCCESS) {
      scanLeDevice(true);
    } else if (status == BLEEnabler.STATUS.USER_DENIED) {
      doNotHaveGetActiveDeviceListener.onDoNotHaveGetActiveDevice();
    } else {
      doNotHaveGetActiveDeviceListener.onDoNotHaveGetActiveDevice();
    }
  }

  protected void checkSystemAndInitiateScanning() {
    GALogger.debug(LOG_TAG, "onResumeImpl:bleEnablerStarted=%b", bleEnablerStarted);
    // On API 18 or later without the BLE system feature, the flow jumps straight to the fallback
    // listener and registers nothing.
    if (!getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
      doNotHaveGetActiveDeviceListener.onDoNotHaveGetActiveDevice();
    } else {
      // Fetched before createScanner, because the scanner and the enabler are both built with this
      // interface.
      deviceServiceInterface = CommonUtils.getDeviceServiceInterface();
      IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
      // The receiver is registered on every resume and unregistered on pause and in onDestroy.
      // Unregistering throws if the receiver is not registered, and the catch absorbs that.
      getActivity().registerReceiver(bluetoothStateChangeReceiver, filter);

      // The scanner is built once per fragment instance and reused on every later resume.
      if (scanner == null) {
        createScanner();
      }

      // Only a toast; the flow continues to the enabler or the scan either way.
      if (!scanner.isBLESupported()) {
        Toast.makeText(getContext(), in.mpower.getactive.mapp.android.activity.R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
      }

      // The first resume goes through the enabler, which answers through onBLEEnableResult; later
      // resumes scan at once.
      if (!bleEnablerStarted) {
        if (!deviceServiceInterface.isBLEEnabled()) {
          Toast.makeText(getContext(), "Enabling bluetooth...", Toast.LENGTH_SHORT).show();
        }
        startBLEEnabler();
      } else {
        scanLeDevice(true);
      }
    }
  }

  private void startBLEEnabler() {
    // Passes this fragment as the callback, so the enabler's result lands in onBLEEnableResult.
    bleEnabler = new BLEEnabler(getActivity(), this.deviceServiceInterface, this);
    bleEnablerStarted = true;
    bleEnabler.start();
  }

  private void createScanner() {
    scanner = new BLEDeviceScanner(getActivity(), deviceServiceInterface, null, deviceTypeFilter);
    scanner.setScanTimeout(SCAN_PERIOD);
    scanner.setScanCallback(this.bleScanCallback);
  }

  /**
   * Needs the scanner created. Stopping clears the flag before stopScan, so an onScanStopped
   * arriving after the stop sees false and does not begin another pass.
   */
  final void scanLeDevice(boolean enable) {
    if (enable) {
      isScanning = scanner.startScan();
    } else {
      isScanning = false;
      scanner.stopScan();
    }
  }
}
