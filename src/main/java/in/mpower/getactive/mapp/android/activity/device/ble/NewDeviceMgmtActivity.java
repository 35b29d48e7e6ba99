/*
 * Shows and edits the settings of the user's activity-tracking device. Device details come from
 * the BLE manager, the device manager factory, or the saved profile, and are rendered as image,
 * name, connection state, battery and last sync time. A switch is built only for each capability
 * the device reports. Toggling a switch sends a USER_CONF command through the BLE task manager,
 * and a failed command flips the switch back. Two receivers, registered in onResume and removed in
 * onPause, redraw the screen on device and status broadcasts. On pause, changed local preferences
 * are saved and uploaded in the background.
 */
package in.mpower.getactive.mapp.android.activity.device.ble;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import in.mpower.getactive.mapp.android.activity.CommonUtils;
import in.mpower.getactive.mapp.android.activity.R;
import in.mpower.getactive.mapp.android.activity.data.ActivityData;
import in.mpower.getactive.mapp.android.activity.data.ActivityDataManager;
import in.mpower.getactive.mapp.android.activity.device.NewAlarmFragment;
import in.mpower.getactive.mapp.android.activity.device.NewUserNoGADeviceActivity;
import in.mpower.getactive.mapp.android.activity.device.SedentaryAlarmFragment;
import in.mpower.getactive.mapp.android.activity.device.nonble.googlefit.GFitConstants;
import in.mpower.getactive.mapp.android.common.AbstractBaseActivity;
import in.mpower.getactive.mapp.android.common.profile.AlarmTime;
import in.mpower.getactive.mapp.android.common.profile.JAppPreferences;
import in.mpower.getactive.mapp.android.common.profile.ProfileDataManager;
import in.mpower.getactive.mapp.android.common.profile.ProfileSettingHandler;
import in.mpower.getactive.mapp.android.common.profile.SedentaryAlertTime;
import in.mpower.getactive.mapp.android.common.profile.TIME_MODE;
import in.mpower.getactive.mapp.android.common.profile.UserProfile;
import in.mpower.getactive.mapp.android.common.utils.AndroidUtils;
import in.mpower.getactive.mapp.android.common.utils.BroadcastManager;
import in.mpower.getactive.mapp.android.common.utils.GALogger;
import in.mpower.getactive.mapp.android.common.utils.UnitSystemUtils;
import in.mpower.getactive.mapp.android.common.utils.communication.CommunicationHandler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * The activity is its own listener for the capability switches and the back button, so
 * onCheckedChanged and onClick tell their sources apart by view identity or id.
 */
public class NewDeviceMgmtActivity extends AbstractBaseActivity implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    private static final String LOG_TAG = "DMGMT";
    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult collects grants only
     * under this code, so a result with any other code counts as nothing granted.
     */
    private static final int PERMISSION_REQUEST_CODE = 1024;
    private Switch alarmSwitch;
    private Switch sedentarySwitch;
    private Switch callNotifSwitch;
    private Switch msgNotifSwitch;
    private Switch powerModeSwitch;
    private Switch timeFormatSwitch;
    private TextView sedentaryTextView;
    private TextView alarmTextView;
    private Switch infoBarSwitch;
    /**
     * Bar whose width setBatteryDisplay scales to the battery percentage, relative to the
     * background bar's width.
     */
    private View batteryPerncentView;
    /**
     * Capabilities of the shown device, set by setDeviceInfo; while null, no capability layout is
     * shown and toggleSwitches leaves every switch alone.
     */
    private DeviceCapabilities _devCap;
    private TIME_MODE timeFormat = null;
    /**
     * Snapshot of local preferences taken when the capability switches are built; onPause compares
     * it with the current local copy to decide whether to upload.
     */
    private JAppPreferences oldAppPreferences = null;
    /**
     * Decides whether turning the alarm switch on opens the alarm dialog; when false, turning it
     * on sends nothing to the device.
     */
    private AtomicBoolean showAlarmDialog = new AtomicBoolean(true);
    private DeviceDetails details;
    /**
     * Current alarm, handed to NewAlarmFragment and replaced by the value the device returns after
     * a successful SET_ALARM; null when preferences hold no alarm.
     */
    public static AlarmTime alarmTime;
    /**
     * Current sedentary alert, handed to SedentaryAlarmFragment; null when the stored alert value
     * is zero or less.
     */
    public static SedentaryAlertTime sedAlertTime;

    /**
     * Handles the three status actions registered in onResume; each boolean extra is read under
     * the same key as its action, and a missing extra counts as false.
     */
    BroadcastReceiver alarmReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action.equals("ALARM_STATUS")){
                boolean status = intent.getBooleanExtra("ALARM_STATUS", false);
                if(status){
                    // A true status redraws the label from the static alarmTime, so that value
                    // must already hold the new alarm when this broadcast arrives.
                    processAlarmTextView(_devCap);
                }else{
                    alarmTextView.setVisibility(View.INVISIBLE);
                }
                // Reset on both outcomes, so the next time the user turns the switch on the alarm
                // dialog opens again.
                showAlarmDialog.set(true);
                // setCheckedForSwitch detaches the listener while setting, so reporting state here
                // never sends a command back to the device.
                setCheckedForSwitch(alarmSwitch, status);
            }else if(action.equals("SED_ALARM_STATUS")){
                boolean status = intent.getBooleanExtra("SED_ALARM_STATUS", false);
                if(status){
                    processSedAlertTextView(_devCap);
                }else{
                    sedentaryTextView.setVisibility(View.INVISIBLE);
                }
                setCheckedForSwitch(sedentarySwitch, status);
            }else if(action.equals("TIME_FORMAT_MODE")){
                // In this class a checked time format switch stands for 24-hour mode, matching the
                // H_24 and H_12 mapping in onCheckedChanged.
                boolean timeMode = intent.getBooleanExtra("TIME_FORMAT_MODE", false);
                setCheckedForSwitch(timeFormatSwitch,timeMode);
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initializeView, whose findViewById calls read from it.
        setContentView(R.layout.new_device_setting_screen);
        initializeView();
    }

    /***
     * initialize the view used in layout
     */
    private void initializeView() {
        // The back button routes to this activity's onClick, which finishes the screen.
        ImageButton ibBack = (ImageButton) findViewById(R.id.ibBack);
        ibBack.setOnClickListener(this);

        alarmSwitch = (Switch)findViewById(R.id.alarmSwitch);
        alarmTextView = (TextView)findViewById(R.id.alarmText);
        sedentarySwitch = (Switch)findViewById(R.id.sedentarySwitch);
        sedentaryTextView = (TextView)findViewById(R.id.sedentaryText);
        timeFormatSwitch = (Switch)findViewById(R.id.timeFormatSwitch);
        callNotifSwitch = (Switch)findViewById(R.id.callNotifSwitch);
        msgNotifSwitch = (Switch)findViewById(R.id.msgNotifSwitch);
        powerModeSwitch = (Switch)findViewById(R.id.powerModeSwitch);
        batteryPerncentView = findViewById(R.id.battery_percent_view);
        infoBarSwitch =(Switch)findViewById(R.id.infoBarSwitch);

        // Details are fetched before initData, which falls back to the saved profile when this
        // returns null.
        details = getDeviceDetails();
        initData();
        initInfoBar();
        handleRadioButton();
    }

    /**
     * fetchData must return a non-null Boolean for "SDN_STATUS", since the cast value is unboxed
     * for setChecked.
     */
    private void initInfoBar() {
        infoBarSwitch.setChecked((Boolean)CommunicationHandler.getInstance().fetchData("SDN_STATUS"));
        NewDeviceMgmtActivity activity = this;
        // Every change calls the toggle action and then sets the switch to the status it returns,
        // not to the user's choice; turning it on while the returned status is false shows a toast
        // and leaves it off.
        infoBarSwitch.setOnCheckedChangeListener((button, isChecked) ->{
            boolean sdnStatus = CommunicationHandler.getInstance().performAction("SDN_TOGGLE");
            if(isChecked && !sdnStatus){
                Toast.makeText(activity.getApplicationContext(),"You are not using any device.Notification can't be shown.",Toast.LENGTH_SHORT).show();
            }
            button.setChecked(sdnStatus);
        });
    }

    /**
     * Radio ids come from the common module's R class. The stored unit system preselects one
     * button; if it matches neither constant, both stay unchecked.
     */
    void handleRadioButton(){
        RadioButton mRBMetric = (RadioButton) findViewById(in.mpower.getactive.mapp.android.common.R.id.rb_metric);
        RadioButton mRBImperial = (RadioButton) findViewById(in.mpower.getactive.mapp.android.common.R.id.rb_imperial);
        RadioGroup mRgUnit = (RadioGroup) findViewById(in.mpower.getactive.mapp.android.common.R.id.rgUnit);

        JAppPreferences.UNIT_SYSTEM unitSystem = UnitSystemUtils.getUserUnitSystem();
        mRBMetric.setChecked(unitSystem == JAppPreferences.UNIT_SYSTEM.METRIC);
        mRBImperial.setChecked(unitSystem == JAppPreferences.UNIT_SYSTEM.IMPERIAL);

        mRgUnit.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton chkBox = (RadioButton)findViewById(checkedId);
                // A group change can also report a button being unchecked, so only the button that
                // ended up checked sends an update; any button other than the imperial one maps to
                // METRIC.
                if(chkBox.isChecked()){
                    JAppPreferences.UNIT_SYSTEM unit = chkBox == mRBImperial ? JAppPreferences.UNIT_SYSTEM.IMPERIAL : JAppPreferences.UNIT_SYSTEM.METRIC;
                    ProfileSettingHandler.updateUnitSystemReqToServer(unit);
                }
            }
        });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the Calligraphy library so its font settings apply to this
        // screen's views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /***
     * init data after initializeView called
     */
    private void initData() {

        if (details != null) {
            setDeviceInfo(details, false);

        } else {
            UserProfile profile = ProfileDataManager.getInstance().getData(null);
            if (profile.getDeviceInfo() != null) {
                details = new DeviceDetails(profile.getDeviceInfo());
                setDeviceInfo(details, false);
            }
            hideStatus();
            hideSettingsLayout();
            hideBatteryLayout();
        }
    }

    /**
     * GONE removes the status label from the layout, rather than leaving an empty gap.
     */
    private void hideStatus() {
        TextView deviceStatusView = (TextView) findViewById(R.id.deviceConnStatus);
        deviceStatusView.setVisibility(View.GONE);
    }

    /**
     * Runs only for BLE devices, through setDeviceInfo. For each capability the device supports,
     * shows its layout, attaches this listener and sets the switch from the preferences snapshot.
     * Unsupported layouts keep their layout-defined visibility.
     */
    private void createCapabilitySettings() {

        if(_devCap!=null) {
            BLEDeviceManager bleManager = CommonUtils.getBLEDeviceManager();
            // Without a task manager onCheckedChanged could not send commands, so switches are
            // disabled; setDeviceInfo calls toggleSwitches again afterwards from the connection
            // state, which decides the final enabled state.
            if (bleManager == null || !bleManager.hasTaskManager()) {
                toggleSwitches(false);
            }

            // Taken before any switch is set, so onPause can tell whether the user's changes
            // altered the local preferences.
            oldAppPreferences = AndroidUtils.getAppPreferencesFromLocal();

            /* Init the view based on device capabilities. */
            if (_devCap.supportsTimeFormat) {
                RelativeLayout layout = (RelativeLayout) findViewById(R.id.timeFormatSettings);
                layout.setVisibility(View.VISIBLE);
                timeFormatSwitch.setOnCheckedChangeListener(this);
                GALogger.info(LOG_TAG, "Starting DevCapInit:TimeFormat");
                timeFormat = oldAppPreferences.getTimeMode();
                // Anything other than H_12 shows as checked, including a null time mode.
                setCheckedForSwitch(timeFormatSwitch, timeFormat != TIME_MODE.H_12);
            }
            if(_devCap.supportsSedentaryAlert){
                RelativeLayout layout = (RelativeLayout) findViewById(R.id.sedentarySettings);
                layout.setVisibility(View.VISIBLE);
                sedentarySwitch.setOnCheckedChangeListener(this);
                GALogger.info(LOG_TAG, "Starting DevCapInit:SedentaryAlarm");
                // A stored value above zero becomes an all-days alert with that duration, for
                // example 30 gives the label "30 mins"; zero or less leaves sedAlertTime null, the
                // switch off and the label hidden.
                sedAlertTime = oldAppPreferences.getSedAlert() > 0 ? new SedentaryAlertTime(oldAppPreferences.getSedAlert(), SedentaryAlertTime.REPEAT_ON.ALLDAYS) : null;
                setCheckedForSwitch(sedentarySwitch, sedAlertTime != null && sedAlertTime.isAlarmSet());
                processSedAlertTextView(_devCap);
                sedentaryTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A click already arrives on the UI thread, where runOnUiThread runs the
                        // action at once.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showSedentaryAlarmFragment();
                            }
                        });
                    }
                });
            }

            GALogger.info(LOG_TAG, "Starting DevCapInit..");
            if (_devCap.supportsAlarm) {
                RelativeLayout layout = (RelativeLayout) findViewById(R.id.alarmSettings);
                layout.setVisibility(View.VISIBLE);
                alarmTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showAlarmDialog();
                            }
                        });
                    }
                });
                alarmSwitch.setOnCheckedChangeListener(this);
                GALogger.info(LOG_TAG, "Starting DevCapInit:Alarm");
                // Hour and minute are copied from the stored alarm. A week mask of 0 becomes NEVER
                // and any other mask becomes ALLDAYS, so partial-week masks are not kept.
                alarmTime = oldAppPreferences.getAlarmTime() != null ? new AlarmTime(oldAppPreferences.getAlarmTime().getHour(), oldAppPreferences.getAlarmTime().getMinute(), oldAppPreferences.getAlarmTime().getWeekMask() == 0 ? AlarmTime.REPEAT_ON.NEVER : AlarmTime.REPEAT_ON.ALLDAYS) : null;
                // When an alarm is already set, re-checking the switch sends nothing and opens no
                // dialog; the label click still opens it.
                showAlarmDialog.set(alarmTime == null || !alarmTime.isAlarmSet());
                setCheckedForSwitch(alarmSwitch, alarmTime != null && alarmTime.isAlarmSet());
                processAlarmTextView(_devCap);
            }

            // Call notifications, message notifications and power mode follow the same pattern:
            // show the row, listen, then set from the snapshot. Setting a notification switch on
            // also runs the permission check.
            if (_devCap.supportsCallNotif) {
                RelativeLayout layout = (RelativeLayout) findViewById(R.id.callNotifSettings);
                layout.setVisibility(View.VISIBLE);
                callNotifSwitch.setOnCheckedChangeListener(this);
                setCheckedForSwitch(callNotifSwitch, oldAppPreferences.isCallNotif());
            }

            if (_devCap.supportsMsgNotif) {
                RelativeLayout layout = (RelativeLayout) findViewById(R.id.msgNotifSettings);
                layout.setVisibility(View.VISIBLE);
                msgNotifSwitch.setOnCheckedChangeListener(this);
                setCheckedForSwitch(msgNotifSwitch,oldAppPreferences.isMsgNotif());
            }

            if (_devCap.supportsPowerMode) {
                RelativeLayout layout = (RelativeLayout) findViewById(R.id.powerModeSettings);
                layout.setVisibility(View.VISIBLE);
                powerModeSwitch.setOnCheckedChangeListener(this);
                setCheckedForSwitch(powerModeSwitch, oldAppPreferences.isPowerSaverMode());
            }
        }
    }

    /**
     * INVISIBLE hides the settings but keeps their space in the layout.
     */
    private void hideSettingsLayout() {
        LinearLayout settingsLayout = (LinearLayout) findViewById(R.id.settingsLayout);
        settingsLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Shows the alarm as zero-padded HH:MM, for example hour 7 and minute 5 give "07:05" and 13
     * and 45 give "13:45"; without alarm support, or with no set alarm, the label is hidden.
     */
    private void processAlarmTextView(DeviceCapabilities deviceCapabilities) {
        if(deviceCapabilities!=null && deviceCapabilities.supportsAlarm && alarmTime!=null && alarmTime.isAlarmSet()){

            String hours = String.valueOf(alarmTime.getHour());
            String min = String.valueOf(alarmTime.getMinute());
            if(!TextUtils.isEmpty(hours) && !TextUtils.isEmpty(min)){
                if(hours.length() < 2){
                    hours = "0" + hours;
                }
                if(min.length() < 2){
                    min = "0" + min;
                }
                alarmTextView.setText(hours + ":" + min);
                alarmTextView.setVisibility(View.VISIBLE);
            }else{
                alarmTextView.setVisibility(View.INVISIBLE);
            }
        }else{
            alarmTextView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Before Android M permissions are granted at install, so nothing is asked. Otherwise, the
     * seven call, SMS, contacts and call-log permissions not yet granted are requested in one
     * system dialog, and nothing is requested when all are held.
     */
    protected void checkForRunTimePermissions() {
        if (!AndroidUtils.isAndroidMOrLater()) {
            return;
        }
        runOnUiThread(()->{
            ArrayList<String> permsToRequest = new ArrayList<>();

            checkAndAddMissingPermissions(permsToRequest, Manifest.permission.READ_PHONE_STATE);
            checkAndAddMissingPermissions(permsToRequest, Manifest.permission.CALL_PHONE);
            checkAndAddMissingPermissions(permsToRequest, Manifest.permission.PROCESS_OUTGOING_CALLS);
            checkAndAddMissingPermissions(permsToRequest, Manifest.permission.RECEIVE_SMS);
            checkAndAddMissingPermissions(permsToRequest, Manifest.permission.READ_SMS);
            checkAndAddMissingPermissions(permsToRequest, Manifest.permission.READ_CONTACTS);
            checkAndAddMissingPermissions(permsToRequest, Manifest.permission.READ_CALL_LOG);

            if (permsToRequest.size() > 0) {
                requestPermissions(permsToRequest.toArray(new String[permsToRequest.size()]),
                        PERMISSION_REQUEST_CODE);
            }
        });

    }

    private void checkAndAddMissingPermissions(ArrayList<String> permsToRequest, String permission) {
        // Only ungranted permissions are added, so the request never repeats ones the user already
        // allowed.
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            permsToRequest.add(permission);
        }
    }

    /**
     * Collects the granted names under PERMISSION_REQUEST_CODE. If fewer than requested were
     * granted, a toast says "any" when none were and "all the" when some were, for example 5 of 7.
     * Granted names are broadcast when there is at least one. An empty result, as after a
     * cancelled dialog, shows and sends nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        List<String> allowedPermission = new ArrayList<>();
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                for (int i = 0; i < grantResults.length; i++) {
                    boolean permGranted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
                    if (permGranted)
                        allowedPermission.add(permissions[i]);
                }
                break;
        }
        if (allowedPermission.size() != permissions.length) {
            Toast.makeText(this, "You haven't granted " + (allowedPermission.size() == 0 ? "any" : "all the") +
                    " permissions. Some features may not work", Toast.LENGTH_LONG).show();
        }

        if (allowedPermission.size() > 0) {
            Intent intent = new Intent("in.mpower.ga.action.PERMISSION_GRANTED");
            intent.putExtra("in.mpower.ga.extra.GRANTED_PERMISSION", allowedPermission.toArray(new String[allowedPermission.size()]));
            sendBroadcast(intent);
        }
    }

    /**
     * The updated flag only controls setDeviceImage: false also redraws image and name, true keeps
     * them. Capabilities are read first so createCapabilitySettings and toggleSwitches see them.
     */
    private void setDeviceInfo(DeviceDetails details, boolean updated) {
        _devCap = details.getDeviceCapabilities();

        if(_devCap == null) {
            // Only logged; the method carries on, and the capability helpers skip their work while
            // _devCap is null.
            GALogger.warning(LOG_TAG, "devCap is null. None to display. DD is " + (details == null ? "null" : "not null!"));
        }
        if (GFitConstants.isDeviceGFit(details.getDeviceType())) {
            // A device of a type that isDeviceGFit accepts counts as connected when its id equals
            // this phone's Android ID.
            String androidId = AndroidUtils.getAndroidID(this);
            if (androidId.equals(details.getDeviceId())) {
                details.setIsConnected(true);
            }
        }
        ImageView image = setDeviceImage(details, updated);

        if (details.isBLE()) {
            // Called on each redraw, so switch listeners and values are rebuilt from fresh
            // preferences whenever device broadcasts arrive.
            createCapabilitySettings();
        }
        else {
            hideStatus();
            hideSettingsLayout();
        }

        setDeviceSyncTime(details);

        TextView deviceStatusView = (TextView) findViewById(R.id.deviceConnStatus);
        if (details.isConnected()) {
            // Full opacity marks a connected device; a disconnected one is drawn at 0.4 alpha.
            image.setAlpha(1.0f);
            deviceStatusView.setText(getString(R.string.connected));
            deviceStatusView.setBackgroundResource(R.drawable.label_round_green);
            // Battery details are shown only for connected BLE devices that report a battery
            // status; otherwise the battery layout is hidden.
            if (details.isBLE() && details.getBatteryStatus() != null) {
                int batteryPercent = details.getBatteryStatus().getBatteryPercentage();
                ((TextView) findViewById(R.id.deviceBatteryPercent)).setText(batteryPercent + "%");

                // display battery
                setBatteryDisplay(batteryPercent);
                TextView chargeStatusTextView =
                        (TextView) findViewById(R.id.deviceBatteryChargeStatus);
                if (details.getBatteryStatus().isCharging()) {
                    chargeStatusTextView.setText("Charging");
                }
                else {
                    chargeStatusTextView.setText("Charged");
                }
            }
            else {
                hideBatteryLayout();
            }
            // Runs after createCapabilitySettings, so the connection state decides whether the
            // capability switches can be used.
            toggleSwitches(true);
        }
        else {
            image.setAlpha(0.4f);
            deviceStatusView.setText(getString(R.string.disconnected));
            deviceStatusView.setBackgroundResource(R.drawable.label_round_red);
            hideBatteryLayout();
            toggleSwitches(false);
        }
    }

    void updateBatteryStatus(DeviceDetails details) {
        if (details.isBLE() && details.getBatteryStatus() != null) {
            return;
        }
    }

    private void setDeviceSyncTime(DeviceDetails details) {
        // A negative sync time falls back to the last activity sample timestamp. A time of exactly
        // 0 skips that fallback and hides the sync label.
        long lastSyncTime = details.getLastSyncTime();
        if (lastSyncTime < 0) {
            // pick from activity data
            ActivityData ad = ActivityDataManager.getInstance().getData(null);
            if (ad != null) {
                lastSyncTime = ad.getLastSampleTS();
            }
        }
        TextView deviceSyncTimeView = (TextView) findViewById(R.id.deviceLastSyncTime);
        long current = System.currentTimeMillis();
        if (lastSyncTime > 0) {
            // For example 10 minutes is 600000 ms, under 900000 ms but not under 60000 ms, so the
            // minute-based text is shown. Older syncs show a date formatted with the default
            // locale and a 12-hour clock.
            long difference = current - lastSyncTime;
            // less than one minute, then less than fifteen minutes
            if (difference < 60000L) {
                deviceSyncTimeView.setText(getResources().getString(R.string.last_sync));
            } else if (difference < 900000L) {
                deviceSyncTimeView.setText(getResources().
                        getString(R.string.last_sync_minute));
            } else {
                deviceSyncTimeView.setText(getResources().getString(R.string._last_synced_on) +
                        " " + new SimpleDateFormat("EEE,dd MMMM hh:mm a ").format(new Date(lastSyncTime)));
            }
        }
        else {
            deviceSyncTimeView.setVisibility(View.GONE);
        }
    }

    /**
     * With updated true, only the image view is returned. Otherwise, the background is picked from
     * the device type; the first five type strings match case-sensitively, and later ones ignore
     * case. An unmatched type keeps the existing background, and the name is set in either case.
     */
    private ImageView setDeviceImage(DeviceDetails details, boolean updated) {
        ImageView image = (ImageView) findViewById(R.id.deviceImage);
        /* If it's not updated and newly created then only device name & image will be updated. */
        if(!updated){
            if ("klik".equals(details.getDeviceType())) {
                image.setBackgroundResource(R.drawable.getactive_logo_new_blue);
            } else if ("next".equals(details.getDeviceType())) {
                image.setBackgroundResource(R.drawable.getactive_logo_new_blue);
            } else if ("tapp".equals(details.getDeviceType())) {
                image.setBackgroundResource(R.drawable.getactive_logo_new_blue);
            } else if ("eZ".equals(details.getDeviceType())) {
                image.setBackgroundResource(R.drawable.getactive_logo_new_blue);
            } else if ("Slim".equals(details.getDeviceType())) {
                image.setBackgroundResource(R.drawable.getactive_logo_new_blue);
            } else if(GFitConstants.isDeviceGFit(details.getDeviceType())){
                image.setBackgroundResource(R.drawable.google_fit_icon);
            } else if ("fitbit".equalsIgnoreCase(details.getDeviceType())) {
                image.setBackgroundResource(R.drawable.device_fitbit);
            } else if ("garmin".equalsIgnoreCase(details.getDeviceType())) {
                image.setBackgroundResource(R.drawable.logo_garmin);
            }
            else if ("GMIB".equalsIgnoreCase(details.getDeviceType()) || "Mi Band".equalsIgnoreCase(details.getDeviceType())) {
                image.setBackgroundResource(R.drawable.logo_mifit);
            }
            TextView deviceName = (TextView) findViewById(R.id.deviceName);
            deviceName.setText(details.getDeviceName());
        }
        return image;
    }

    /**
     * INVISIBLE hides the battery row but keeps its space.
     */
    private void hideBatteryLayout() {
        LinearLayout batteryLayout = (LinearLayout) findViewById(R.id.deviceBatteryLayout);
        batteryLayout.setVisibility(View.INVISIBLE);
    }

    /***
     * @param isConnected true if device is connected
     */
    private void toggleSwitches(boolean isConnected) {
        if (_devCap != null) {
            if (_devCap.supportsSedentaryAlert) {
                sedentarySwitch.setEnabled(isConnected);
            }
            if (_devCap.supportsTimeFormat) {
                timeFormatSwitch.setEnabled(isConnected);
            }
            if (_devCap.supportsAlarm) {
                alarmSwitch.setEnabled(isConnected);
            }
            if (_devCap.supportsCallNotif) {
                callNotifSwitch.setEnabled(isConnected);
            }
            if (_devCap.supportsMsgNotif) {
                msgNotifSwitch.setEnabled(isConnected);
            }
            if (_devCap.supportsPowerMode) {
                powerModeSwitch.setEnabled(isConnected);
            }
        }

    }


    /**
     * The bar width is the given share of the background view's layout width, for example 50
     * percent of a 200 pixel background gives 100; the background therefore needs a fixed pixel
     * width in its layout params.
     */
    private void setBatteryDisplay(int batteryPercent) {
        View bgView = findViewById(R.id.battery_bg_view);
        ViewGroup.LayoutParams params = bgView.getLayoutParams();
        int bgWidth = params.width;
        params = batteryPerncentView.getLayoutParams();
        int width = (int) ((batteryPercent / 100.0f) * bgWidth);
        params.width = width;
        batteryPerncentView.setLayoutParams(params);
    }

    /**
     * Shows the duration zero-padded to two digits with a unit, for example 5 gives "05 mins" and
     * 1 gives "01 min"; it is hidden without support or without a set alert.
     */
    private void processSedAlertTextView(DeviceCapabilities devCap) {
        if (devCap != null && devCap.supportsSedentaryAlert &&
                (sedAlertTime != null && sedAlertTime.isAlarmSet())) {

            String mins = String.valueOf(sedAlertTime.getDuration());
            if (!TextUtils.isEmpty(mins)) {
                if (mins.length() < 2) {
                    mins = "0" + mins;
                }
                sedentaryTextView.setText(mins + " " + (sedAlertTime.getDuration()!=1 ? "mins" : "min"));
                sedentaryTextView.setVisibility(View.VISIBLE);
            } else {
                sedentaryTextView.setVisibility(View.INVISIBLE);
            }
        } else {
            sedentaryTextView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Detaching the listener while setting the state keeps programmatic changes from reaching
     * onCheckedChanged and sending device commands. The listener is then reattached, even if the
     * switch had none before.
     */
    private void setCheckedForSwitch(Switch mSwitch, boolean isChecked) {
        mSwitch.setOnCheckedChangeListener(null);
        mSwitch.setChecked(isChecked);
        mSwitch.setOnCheckedChangeListener(this);
        // Any path that turns a notification switch on, including loading stored preferences, runs
        // the permission check.
        if(isChecked && (mSwitch == callNotifSwitch || mSwitch == msgNotifSwitch)){
            checkForRunTimePermissions();
        }
    }

    /**
     * Passes the current static alarmTime, which may be null when no alarm is stored.
     */
    public void showAlarmDialog() {
        NewAlarmFragment alarmFragment = NewAlarmFragment.instance(alarmTime);
        android.app.FragmentManager fragmentManager = getFragmentManager();
        alarmFragment.show(fragmentManager, "alarm");
    }

    /**
     * Entry point for user toggles. With no BLE manager or no connected device, the switch is set
     * back and a toast is shown. Otherwise, each switch sends its USER_CONF command. Callbacks
     * apply results through runOnUiThread because they touch views, and a failure restores the old
     * state without re-firing.
     */
    @Override
    public void onCheckedChanged(final CompoundButton compoundButton, final boolean isChecked) {
        BLEDeviceManager deviceManager = CommonUtils.getBLEDeviceManager();
        if (deviceManager == null || (!deviceManager.isDeviceConnected())) {
            compoundButton.setChecked(!isChecked);
            Toast.makeText(this,getString(R.string.device_not_connected), Toast.LENGTH_SHORT).show();
        }
        else {
            TaskManager taskManager = deviceManager.getTaskManager();
            final int id = compoundButton.getId();
            if (id == R.id.alarmSwitch) {
                // Turning the alarm on sends nothing itself: NewAlarmFragment is shown only when
                // showAlarmDialog is true.
                if (isChecked) {
                    if(showAlarmDialog.get()) {
                        showAlarmDialog();
                    }
                } else {
                    alarmTextView.setVisibility(View.INVISIBLE);
                    showAlarmDialog.set(true);
                    // Turning off is sent as a repeat of NEVER on the current alarm. On success,
                    // the device's returned value replaces alarmTime, and an off status is
                    // broadcast so alarmReceiver updates the label and switch.
                    alarmTime.setRepeatOn(AlarmTime.REPEAT_ON.NEVER, false);
                    taskManager.doUserDeviceCommand(FLOW_TYPE.USER_CONF,
                            USER_DEVICE_COMMAND.SET_ALARM, alarmTime,
                            new UserDeviceCommandCallback() {
                                @Override
                                public void done(USER_DEVICE_COMMAND userDeviceCommand, DeviceDetails deviceDetails,
                                                 UserDeviceCommandStatus status) {

                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (status.isSuccess()) {
                                                alarmTime = (AlarmTime) status.data;
                                                BroadcastManager.sendBroadcast("ALARM_STATUS", false);
                                            } else {
                                                setCheckedForSwitch(alarmSwitch, !isChecked);
                                            }
                                        }
                                    });
                                }
                            });
                }
            } else if (id == R.id.callNotifSwitch) {
                taskManager.doUserDeviceCommand(FLOW_TYPE.USER_CONF,
                        USER_DEVICE_COMMAND.SET_CALL_NOTIF, isChecked,
                        new UserDeviceCommandCallback() {
                            @Override
                            public void done(USER_DEVICE_COMMAND userDeviceCommand, DeviceDetails deviceDetails,
                                             UserDeviceCommandStatus status) {

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!status.isSuccess()) {
                                            setCheckedForSwitch(callNotifSwitch, !isChecked);
                                        } else {
                                            if (isChecked) {
                                                // Permissions are checked only after the device
                                                // accepted the notification setting.
                                                checkForRunTimePermissions();
                                            }
                                        }
                                    }
                                });
                            }
                        });
            } else if (id == R.id.msgNotifSwitch) {
                taskManager.doUserDeviceCommand(FLOW_TYPE.USER_CONF,
                        USER_DEVICE_COMMAND.SET_MSG_NOTIF, isChecked,
                        new UserDeviceCommandCallback() {
                            @Override
                            public void done(USER_DEVICE_COMMAND userDeviceCommand, DeviceDetails deviceDetails,
                                             UserDeviceCommandStatus status) {

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!status.isSuccess()) {
                                            setCheckedForSwitch(msgNotifSwitch, !isChecked);
                                        } else {
                                            if (isChecked) {
                                                checkForRunTimePermissions();
                                            }
                                        }
                                    }
                                });
                            }
                        });
            } else if (id == R.id.powerModeSwitch) {
                taskManager.doUserDeviceCommand(FLOW_TYPE.USER_CONF,
                        USER_DEVICE_COMMAND.SET_POWER_MODE, isChecked,
                        new UserDeviceCommandCallback() {
                            @Override
                            public void done(USER_DEVICE_COMMAND userDeviceCommand, DeviceDetails deviceDetails,
                                             UserDeviceCommandStatus status) {

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!status.isSuccess()) {
                                            setCheckedForSwitch(powerModeSwitch, !isChecked);
                                        }
                                    }
                                });
                            }
                        });
            } else if (id == R.id.timeFormatSwitch) {
                taskManager.doUserDeviceCommand(FLOW_TYPE.USER_CONF,
                        USER_DEVICE_COMMAND.SET_TIME_FORMAT, isChecked ? TIME_MODE.H_24 : TIME_MODE.H_12,
                        new UserDeviceCommandCallback() {
                            @Override
                            public void done(USER_DEVICE_COMMAND userDeviceCommand, DeviceDetails deviceDetails,
                                             UserDeviceCommandStatus status) {

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!status.isSuccess()) {
                                            setCheckedForSwitch(timeFormatSwitch, !isChecked);
                                        }
                                    }
                                });
                            }
                        });
            }else if (id == R.id.sedentarySwitch){
                if(isChecked){
                    // Turning the sedentary switch on only opens the fragment; the alert is sent
                    // from there, not here.
                    showSedentaryAlarmFragment();
                }else{
                    sedentaryTextView.setVisibility(View.INVISIBLE);
                    if(sedAlertTime!=null){
                        // A duration of 0 is sent to switch the alert off; when no alert was
                        // stored, the command is sent with null.
                        sedAlertTime.setDuration(0);
                    }
                    taskManager.doUserDeviceCommand(FLOW_TYPE.USER_CONF,
                            USER_DEVICE_COMMAND.SET_SEDENTARY_ALERT, sedAlertTime,
                            new UserDeviceCommandCallback() {
                                @Override
                                public void done(USER_DEVICE_COMMAND userDeviceCommand, DeviceDetails deviceDetails,
                                                 UserDeviceCommandStatus status) {

                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (status.isSuccess()) {
                                                sedAlertTime = (SedentaryAlertTime) status.data;
                                                BroadcastManager.sendBroadcast("SED_ALARM_STATUS", false);
                                            } else {
                                                setCheckedForSwitch(sedentarySwitch, !isChecked);
                                            }
                                        }
                                    });
                                }
                            });
                }
            }
        }
    }

    /**
     * Opens the sedentary alert dialog with the current static sedAlertTime, which may be null.
     */
    private void showSedentaryAlarmFragment() {
        SedentaryAlarmFragment sedentaryAlarmFragment = SedentaryAlarmFragment.instance(sedAlertTime);
        android.app.FragmentManager fragmentManager = getFragmentManager();
        sedentaryAlarmFragment.show(fragmentManager, "sedentary-alert");
    }

    /**
     * With a current device, the user must confirm the switch first; without one, the device
     * screen opens directly in add mode.
     */
    public void changeDevice(@SuppressWarnings("unused") View unused) {
        if (details != null) {
            confirmSwitchDevice();
        }
        else {
            goToDeviceScreen();
        }
    }

    private void confirmSwitchDevice() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Switch Device").setMessage(R.string.ble_device_switch).
                setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        goToDeviceScreen();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    // Choosing No only closes the dialog and keeps the current device.
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Phones with Bluetooth LE go to the scan screen. Others go to the non-BLE device screen with
     * the HIDE_GA_DEVICE_OPTION extra set and a toast explaining why. Switch mode also passes the
     * registered email; add mode passes none.
     */
    private void goToDeviceScreen() {
        Intent i;
        if(getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)){
            i = new Intent(getApplicationContext(),DeviceScanActivity.class);
        } else {
            i = new Intent(getApplicationContext(),NewUserNoGADeviceActivity.class);
            i.putExtra("HIDE_GA_DEVICE_OPTION", true);
            Toast.makeText(this,"Low Energy Bluetooth is not supported by your phone or this android version." +
                    "But you can use your smartphone or third party devices and track your activity.",
                    Toast.LENGTH_LONG).show();
        }
        i.putExtra("in.mpower.ga.USER_LOGGED_IN",true);
        if(details!=null){
            i.putExtra("in.mpower.ga.registeredEmailId", details.getUserEmailId());
            i.putExtra("in.mpower.ga.ADD_DEVICE_MODE","ADD_DEVICE_MODE_SWITCH");
        }else{
            i.putExtra("in.mpower.ga.ADD_DEVICE_MODE","ADD_DEVICE_MODE_ADD");
        }
        startActivity(i);
    }


    @Override
    public void onResume() {
        super.onResume();
        // Registered here and removed in onPause, so broadcasts sent while the screen is paused
        // are not seen.
        IntentFilter intentFilter = new IntentFilter("in.mpower.ga.DEVICE_UPDATED");
        intentFilter.addAction("in.mpower.ga.NEW_DEVICE_ADDED");
        registerReceiver(_deviceStateChangeReceiver, intentFilter);
        IntentFilter alarmFilter = new IntentFilter("ALARM_STATUS");
        alarmFilter.addAction("SED_ALARM_STATUS");
        alarmFilter.addAction("TIME_FORMAT_MODE");
        registerReceiver(alarmReceiver, alarmFilter);
        analyticsScreenOpened("Device Management Screen");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Both receivers must be unregistered here to pair with the registrations in onResume.
        unregisterReceiver(_deviceStateChangeReceiver);
        unregisterReceiver(alarmReceiver);
        // Uploads only for devices capable of device settings, and only when the snapshot is
        // missing, has never been modified, or differs from the current local preferences.
        if (details != null && details.isCapableOfDeviceSettings()) {
            JAppPreferences newAppPreferences = AndroidUtils.getAppPreferencesFromLocal();
            if (oldAppPreferences == null || oldAppPreferences.getLastModifiedTime() <= 0 ||
                    !oldAppPreferences.equals(newAppPreferences)) {
                new UpdateAppPreferences(newAppPreferences).execute();
            }
        }
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ibBack) {
            finish();
        }
    }

    /* UI handler to update the view based on broadcast data.
    */
    private BroadcastReceiver _deviceStateChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Broadcasts without a device address are ignored. The details are re-read from the
            // managers, not from the intent. DEVICE_UPDATED keeps the image and name, while
            // NEW_DEVICE_ADDED redraws them.
            String action = intent.getAction();

            String deviceId = intent.getStringExtra("in.mpower.ga.DEVICE_ADDRESS");
            if (deviceId == null) {
                return;
            }

            details = getDeviceDetails();

            if (("in.mpower.ga.DEVICE_UPDATED").equals(action)) {
                setDeviceInfo(details, true);
            } else if (("in.mpower.ga.NEW_DEVICE_ADDED").equals(action)) {
                setDeviceInfo(details, false);
            }
        }
    };

    /**
     * Get the latest device details from managers.
     * @return DeviceDetails null if unavailable
     */
    private DeviceDetails getDeviceDetails() {
        // The BLE manager takes priority; the factory is asked only when no BLE manager exists, so
        // a BLE manager without details yields null.
        DeviceDetails dd = null;
        BLEDeviceManager bleManager = CommonUtils.getBLEDeviceManager();
        if (bleManager != null) {
            dd = bleManager.getDeviceDetails();
        }
        else {
            DeviceManagerFactory mgrFactory = CommonUtils.getDeviceManagerFactory();
            if (mgrFactory != null && mgrFactory.getDeviceManager() != null) {
                dd = mgrFactory.getDeviceManager().getDevice();
            }
        }
        return dd;
    }

    protected boolean checkBLEServiceStatus() {
        return true;
    }

    @Override
    protected void handleDataRefresh() {

    }

    /**
     * onPreExecute runs on the UI thread and stamps and saves the preferences locally before the
     * upload, so the local copy is updated even if the upload fails. A result of 0 reports success
     * and 1 reports failure; any other code shows nothing.
     */
    private class UpdateAppPreferences extends AsyncTask<Void, Void, Integer> {
        private final JAppPreferences appPreferences;

        public UpdateAppPreferences(JAppPreferences appPref) {
            appPreferences = appPref;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            appPreferences.setLastModifiedTime(System.currentTimeMillis());
            AndroidUtils.saveAppPreferencesToLocal(appPreferences);
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            return AndroidUtils.updateAppPreferencesToServer(appPreferences);
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (result == 0) {
                Toast.makeText(getApplicationContext(), "Device settings synced.", Toast.LENGTH_SHORT).show();
                GALogger.i("AppPref", "Preferences updated.");
            }
            else if (result == 1) {
                Toast.makeText(getApplicationContext(), "Unable to sync device settings.Try again later.", Toast.LENGTH_SHORT).show();
                GALogger.i("AppPref","Error updating preferences.");
            }
        }
    }

}
