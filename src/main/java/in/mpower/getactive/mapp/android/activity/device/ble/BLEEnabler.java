/*
 * Walks the user through making BLE scanning possible in three stages: turning Bluetooth on,
 * granting location permission, then turning location services on. Each outcome reaches Callback
 * as a (STAGE, STATUS) pair. start runs the first stage on the UI thread. Each later stage is
 * triggered by a result the host Activity must forward: onActivityResult for the Bluetooth
 * request, onPermissionResult for the permission request, and onActivityResume after the location
 * settings screen. A denial ends the sequence with USER_DENIED at that stage, while final success
 * reports DONE. close() sets a flag that turns every later step into a no-op.
 */
package in.mpower.getactive.mapp.android.activity.device.ble;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;

import in.mpower.getactive.mapp.android.activity.R;
import in.mpower.getactive.mapp.android.activity.device.DeviceServiceInterface;
import in.mpower.getactive.mapp.android.common.utils.AndroidUtils;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Helps initialize BLE with appropriate user interaction
 * Based on sequence
 * 1. User enable bluetooth
 * 2. Location enable
 */

public class BLEEnabler {
    public static final int ACTIVITY_REQUEST_CODE_ENABLE_BT = 1025;
    public static final int ACTIVITY_REQUEST_CODE_LOCATION_PERMISSION = 1026;
    /**
     * Used when opening location settings. That outcome is read in onActivityResume from the live
     * location state, not through onActivityResult.
     */
    public static final int ACTIVITY_REQUEST_CODE_ENABLE_LOCATION = 1027;
    private Activity _ownerActivity;
    private DeviceServiceInterface _deviceServiceInterface;
    private Callback _callback;
    /**
     * Atomic, so a close() from another thread is visible to steps already queued with
     * runOnUiThread.
     */
    private AtomicBoolean _isClosed = new AtomicBoolean(false);
    /**
     * Set only after the settings screen is launched and consumed once by onActivityResume, so
     * ordinary resumes do nothing.
     */
    protected boolean _askedForLocationEnable = false;      // Specifies whether asked for location enable
    private boolean _enableBluetoothOnly = false;
    private UserMessages _userMessages = new UserMessages();

    public static enum STAGE {
        BLUETOOTH_ENABLE,
        LOCATION_PERMISSION,
        LOCATION_ENABLE,
        DONE
    }

    public static enum STATUS {
        SUCCESS,
        USER_DENIED,
        NO_SUPPORT,
        ERROR
    }

    /**
     * String resource IDs for the dialogs' titles and messages; all three titles default to the
     * same resource. Replace them through setUserMessages before start to change the text.
     */
    public static class UserMessages {
        public int bt_enable_title = R.string.ble_start_title_scan_activity,
                bt_enable_msg = R.string.ble_start_message_scan_activity,
                loc_enable_title = R.string.ble_start_title_scan_activity,
                loc_enable_msg = R.string.ble_start_message_location_enable,
                loc_permission_title = R.string.ble_start_title_scan_activity,
                loc_permission_msg = R.string.ble_start_message_location_perm;
    }

    public interface Callback {
        /***
         * Success/Failure of the BLE enable method
         */
        void onBLEEnableResult(STAGE stage, STATUS status);
    }

    public BLEEnabler(Activity owner, DeviceServiceInterface deviceServiceInterface, Callback cb) {
        _ownerActivity = owner;
        _deviceServiceInterface = deviceServiceInterface;
        _callback = cb;
    }

    public UserMessages getUserMessages() {
        return _userMessages;
    }

    public void setUserMessages(UserMessages um) {
        _userMessages = um;
    }

    public boolean isEnableBluetoothOnly() {
        return _enableBluetoothOnly;
    }

    /**
     * Call this to enable only bluetooth. Do not call for any BLE enabling.
     */
    @Deprecated
    public void setEnableBluetoothOnly(boolean enableBluetoothOnly) {
        // When true, a successful Bluetooth stage reports DONE at once and the location stages are
        // skipped.
        _enableBluetoothOnly = enableBluetoothOnly;
    }

    public void close() {
        // No method clears this flag, so a closed instance can't be restarted.
        _isClosed.set(true);
    }

    // Stage1: enable bluetooth
    // enable on UI thread
    public void start() {
        _ownerActivity.runOnUiThread(() -> enableBluetooth());
    }

    private void enableBluetooth() {
        if (_isClosed.get()) return;
        // If Bluetooth is already on, or forceEnableBLE turns it on without asking, the stage
        // succeeds directly. Only otherwise is the user asked; Yes launches the system enable
        // request, whose outcome arrives via onActivityResult.
        if (!_deviceServiceInterface.isBLEEnabled()) {
            if (!_deviceServiceInterface.forceEnableBLE()) {
                doAlertDialog(_userMessages.bt_enable_title, _userMessages.bt_enable_msg, new Runnable() {
                            @Override
                            public void run() {
                                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                _ownerActivity.startActivityForResult(enableBtIntent, ACTIVITY_REQUEST_CODE_ENABLE_BT);
                            }
                        },
                        new Runnable() {
                            @Override
                            public void run() {
                                // Pressing No, or cancelling the dialog, is treated like a
                                // cancelled system request and yields BLUETOOTH_ENABLE /
                                // USER_DENIED.
                                handleEnableBTResult(Activity.RESULT_CANCELED);
                            }
                        });
            } else {
                handleEnableBTResult(Activity.RESULT_OK);
            }
        } else {
            handleEnableBTResult(Activity.RESULT_OK);
        }
    }

    // Stage2: Location permission
    private void askForLocationPermission() {
        if (_isClosed.get()) return;
        // Reached only on M or later via handleEnableBTResult. A coarse permission that is already
        // granted goes straight to stage 3.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (_ownerActivity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                enableLocation();
            } else {
                // Both coarse and fine location are requested; onPermissionResult judges the
                // outcome by the first entry, the coarse one.
                _ownerActivity.requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, ACTIVITY_REQUEST_CODE_LOCATION_PERMISSION);
            }
        }
    }

    // Stage3: location enable
    private void enableLocation() {
        if (_isClosed.get()) return;
        // Check if location is switched off.
        if (isLocationEnabled(_ownerActivity)) {
            // Location already on completes the sequence without showing a dialog.
            doCallback(STAGE.DONE, STATUS.SUCCESS);
        } else {
            Runnable OnOKEnableLocation = () -> {
                // Start enable screen
                Intent locationSettingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                _ownerActivity.startActivityForResult(locationSettingsIntent, ACTIVITY_REQUEST_CODE_ENABLE_LOCATION);
                _askedForLocationEnable = true;
            };
            // The info dialog can't be dismissed without OK, so the user can only go on to the
            // settings screen.
            doInfoDialog(_userMessages.loc_enable_title, _userMessages.loc_enable_msg, OnOKEnableLocation);
        }
    }


    /**
     * The host Activity must forward its results here. Only the Bluetooth enable request code is
     * acted on, and handling moves to the UI thread.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        _ownerActivity.runOnUiThread(() -> {
            if (requestCode == ACTIVITY_REQUEST_CODE_ENABLE_BT) {
                handleEnableBTResult(resultCode);
            }
        });
    }

    public void onActivityResume() {
        if (_isClosed.get()) return;
        if (!_askedForLocationEnable) return;
        _askedForLocationEnable = false;
        // Success is judged by re-checking whether a location provider is now on, not by a
        // returned result code.
        _ownerActivity.runOnUiThread(() -> handleLocationEnableResult(isLocationEnabled(_ownerActivity) ? Activity.RESULT_OK : Activity.RESULT_CANCELED));
    }

    public void onPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        _ownerActivity.runOnUiThread(() -> {
            // Only the first permission and the first grant result decide. For a request of
            // {coarse, fine} where coarse is granted, stage 3 runs even if fine was denied. Other
            // request codes and empty arrays are ignored.
            if ((requestCode == ACTIVITY_REQUEST_CODE_LOCATION_PERMISSION) && (permissions != null) && (permissions.length > 0)) {
                if (permissions[0].equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    handleLocationPermissionResult((grantResults[0] == PackageManager.PERMISSION_GRANTED) ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
                }
            }
        });
    }

    // Stage3
    protected void handleLocationEnableResult(int result) {
        if (_isClosed.get()) return;
        if (result == Activity.RESULT_OK) {         // Not Sure if we should go ahead in case denied.
            doCallback(STAGE.DONE, STATUS.SUCCESS);
        } else {
            doCallback(STAGE.LOCATION_ENABLE, STATUS.USER_DENIED);
        }
    }

    // Stage2
    protected void handleLocationPermissionResult(int result) {
        if (_isClosed.get()) return;
        if (result == Activity.RESULT_OK) {
            enableLocation();
        } else {
            doCallback(STAGE.LOCATION_PERMISSION, STATUS.USER_DENIED);
        }
    }

    // Stage1
    protected void handleEnableBTResult(int result) {
        if (_isClosed.get()) return;
        if (result == Activity.RESULT_OK) {
            // Runtime permissions don't exist below M, so Bluetooth alone completes the sequence
            // there.
            if (_enableBluetoothOnly || !AndroidUtils.isAndroidMOrLater()) {
                doCallback(STAGE.DONE, STATUS.SUCCESS);
            } else {
                askForLocationPermission();
            }
        } else {
            doCallback(STAGE.BLUETOOTH_ENABLE, STATUS.USER_DENIED);
        }
    }

    private void doCallback(STAGE stage, STATUS status) {
        if (_callback != null) {
            _callback.onBLEEnableResult(stage, status);
        }
    }

    /**
     * Cancelling the dialog with back or a touch outside runs onNo, the same as pressing No.
     */
    private void doAlertDialog(final int titleResId, final int messageResId, final Runnable onYes, final Runnable onNo) {
        if (_isClosed.get()) return;
        _ownerActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(_ownerActivity)
                        .setTitle(_ownerActivity.getResources().getString(titleResId))
                        .setMessage(_ownerActivity.getResources().getString(messageResId))
                        .setOnCancelListener(dialog -> {
                            if (onNo != null) onNo.run();
                        })
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                                if (onYes != null) onYes.run();
                            }
                        }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        if (onNo != null) onNo.run();
                    }
                }).create().show();
            }
        });
    }

    /**
     * Not cancelable, so OK is the only way out and onOk runs once it is pressed.
     */
    private void doInfoDialog(final int titleResId, final int messageResId, final Runnable onOk) {
        if (_isClosed.get()) return;
        _ownerActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(_ownerActivity)
                        .setTitle(_ownerActivity.getResources().getString(titleResId))
                        .setMessage(_ownerActivity.getResources().getString(messageResId))
                        .setCancelable(false)
                        .setNeutralButton("OK",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (onOk != null) onOk.run();
                                    }
                                }
                        )
                        .create().show();
            }
        });
    }

    /**
     * Location counts as on if either the GPS or the network provider is enabled; a provider whose
     * check throws counts as off.
     */
    private boolean isLocationEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;

        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }

        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
        }

        return (gps_enabled | network_enabled);
    }

    private boolean isAirplaneModeOn(Context context) {
        // Reads the airplane-mode flag from System settings before JELLY_BEAN_MR1 and from Global
        // settings after. Any nonzero value means on, and a missing value means off.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 ? Settings.System.getInt(context.getContentResolver(),
                Settings.System.AIRPLANE_MODE_ON, 0) != 0 : Settings.Global.getInt(context.getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 0) != 0;

    }
}
