/*
 * Shows the user's activity data screen: a carousel of activity cards, a spinner for data type
 * (steps, calories, distance and, when available, sleep and nutrition) and a spinner for period.
 * Each resume reloads activity data through ActivityDataManager with a RefreshPolicy whose
 * callbacks are posted to the UI thread, registers a receiver for device sync broadcasts, and
 * starts a device sync that may first ask to enable Bluetooth via BLEEnabler. Refresh results are
 * pushed into ActivityCardViewModel and announced with a data refresh status broadcast. On start
 * the stamp count from StampsRepository decides whether the carousel has four or five cards.
 */
package in.mpower.getactive.mapp.android.activity;

import android.Manifest;
import android.arch.lifecycle.ViewModelProviders;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.Toast;

import com.rd.PageIndicatorView;

import in.mpower.getactive.mapp.android.activity.data.ActivityData;
import in.mpower.getactive.mapp.android.activity.data.ActivityDataManager;
import in.mpower.getactive.mapp.android.activity.data.NutritionData;
import in.mpower.getactive.mapp.android.activity.device.DeviceServiceInterface;
import in.mpower.getactive.mapp.android.activity.device.ble.BLEEnabler;
import in.mpower.getactive.mapp.android.activity.device.nonble.fitbit.FitbitAuth;
import in.mpower.getactive.mapp.android.activity.newui.adpaters.CarouselPagerAdapter;
import in.mpower.getactive.mapp.android.activity.viewModel.ActivityCardViewModel;
import in.mpower.getactive.mapp.android.activity.viewModel.DataCallbackBase;
import in.mpower.getactive.mapp.android.common.ActivityBase;
import in.mpower.getactive.mapp.android.common.auth.AuthManager;
import in.mpower.getactive.mapp.android.common.data.DataStoreManager;
import in.mpower.getactive.mapp.android.common.data.RefreshPolicy;
import in.mpower.getactive.mapp.android.common.profile.ProfileDataManager;
import in.mpower.getactive.mapp.android.common.profile.UserProfile;
import in.mpower.getactive.mapp.android.common.utils.AndroidUtils;
import in.mpower.getactive.mapp.android.common.utils.DateUtils;
import in.mpower.getactive.mapp.android.common.utils.GALogger;
import in.mpower.getactive.mapp.android.rewards.StampsRepository;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Choosing another data type in the spinner relaunches this same activity with the new type and
 * spinner index, then finishes the current instance.
 */
public class DataActivity extends ActivityBase implements DataViewFragment.IOnChartBarSelected, ViewPager.OnPageChangeListener {

    /**
     * Marks permission requests made by checkForRunTimePermissions, so onRequestPermissionsResult
     * can tell them apart from requests that only the BLE enabler handles.
     */
    private static final int PERMISSION_REQUEST_CODE = 9;
    private static final String LOG_TAG = "ActivityData";
    public static final String INTENT_EXTRA_KEY_DATA_TYPE = "in.mpower.dataactivity.datatype";
    /**
     * Action of the broadcast sent by sendDataRefreshBroadcast; its status extra holds one of the
     * STARTED (0), FINISHED (1) or FAILED (2) values below.
     */
    public static final String INTENT_DATA_REFRESH_UPDATE = "in.mpower.dataactivity.data_refresh_update";
    public static final String INTENT_DATA_REFRESH_UPDATE_STATUS 
    = "in.mpower.dataactivity.data_refresh_update.status";
    public static final int INTENT_DATA_REFRESH_UPDATE_STARTED = 0;
    public static final int INTENT_DATA_REFRESH_UPDATE_FINISHED = 1;
    public static final int INTENT_DATA_REFRESH_UPDATE_FAILED = 2;
    protected List<String> menuPeriodArray;
    /**
     * Intent extra with the data type spinner index to preselect; onCreate reads it into
     * _navItemHeadingPosition.
     */
    protected static final String SELECTED_NAV_INDEX = "data.selectedNavIndex";
    private Spinner navListView, navPeriodListView;
    public ViewPager pager;
    private PageIndicatorView pageIndicatorView;
    public CarouselPagerAdapter adapter;
    private CompositeDisposable compositeDisposable = new CompositeDisposable();
    /**
     * Number of carousel cards, set from the stamp count in initActivityCards; it stays 0 until
     * the first count or error arrives.
     */
    private int cardCount = 0;

    @Override
    protected void onResume() {
        // The steps run in this order: forward the resume to any pending BLE enabler, load data,
        // then register the sync receiver before triggering a sync, so the sync's started, ended
        // and data broadcasts can reach it. The receiver is unregistered in onPause.
        super.onResume();
        if (_bleEnabler != null) {
            _bleEnabler.onActivityResume();
        }
        analyticsScreenOpened("Activity Screen");
        refreshData();
        setSyncDataReceiver();
        triggerSync();
    }

    /**
     * Does nothing if no device service is available. Otherwise it checks Bluetooth before
     * starting the data sync, tells the BLE manager factory about the resume when one exists, and
     * posts the task manager UI call to the UI thread.
     */
    private void triggerSync() {
        GALogger.i("SYNC_DATA", "DataActivity -> triggerSync()");
        DeviceServiceInterface dsi =  CommonUtils.getDeviceServiceInterface();
        if (dsi != null) {
            checkBLEStatus();
            dsi.triggerDataSync();
            if(dsi.getBleDeviceManagerFactory() != null){
                dsi.getBleDeviceManagerFactory().onAppResume();
            }
            runOnUiThread(new Runnable()
            {
                public void run()
                {
                    dsi.doTaskManagerCustomUI(DataActivity.this);
                }
            });
        }
    }

    /**
     * Set only while a Bluetooth enable flow is running; the flow's own callback closes it and
     * sets it back to null.
     */
    private BLEEnabler         _bleEnabler               = null;
    
    /**
     * Handles the device sync broadcasts registered in setSyncDataReceiver. When new data is
     * available, it either forces a server reload, whose result comes back through the policy
     * callbacks, or pushes the data the manager already holds straight to the view. Sync start and
     * end become this screen's STARTED and FINISHED refresh broadcasts.
     */
    private BroadcastReceiver _syncDataBroadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent.getAction().equals("in.mpower.ga.action.ACTION_DEVICE_SYNC_DATA_AVLBL"))
            {
                // When the extra is missing, the default of true means a server reload.
                boolean reload = intent.getBooleanExtra("in.mpower.ga.extra.DEVICE_SYNC_RELOAD_SERVER", true);
                if (reload)
                {
                    ActivityDataManager.getInstance().getData(DataActivity.this.createDataRefreshPolicy(true));
                }
                else
                {
                    ActivityData objData = ActivityDataManager.getInstance().getData(null);
                    //refresh all data fields..
                    onDataRefreshed(objData);
                }
            }
            else if (intent.getAction().equals("in.mpower.ga.action.ACTION_DEVICE_SYNC_STARTED"))
            {
                DataActivity.this.sendDataRefreshBroadcast(INTENT_DATA_REFRESH_UPDATE_STARTED);
            }
            else if (intent.getAction().equals("in.mpower.ga.action.ACTION_DEVICE_SYNC_ENDED"))
            {
                DataActivity.this.sendDataRefreshBroadcast(INTENT_DATA_REFRESH_UPDATE_FINISHED);
            }
        }
    };

    /**
     * Index of the data type spinner entry this instance shows; the spinner listener ignores
     * selections of this index.
     */
    protected int              _navItemHeadingPosition   = 0;
    protected List<String>     menuArray                 = new ArrayList<String>();
    

    private void setSyncDataReceiver()
    {
        IntentFilter filter = new IntentFilter("in.mpower.ga.action.ACTION_DEVICE_SYNC_DATA_AVLBL");
        filter.addAction("in.mpower.ga.action.ACTION_DEVICE_SYNC_STARTED");
        filter.addAction("in.mpower.ga.action.ACTION_DEVICE_SYNC_ENDED");
        registerReceiver(_syncDataBroadcastReceiver, filter);
    }

    /**
     * The first call, with a null policy, is used only to learn whether any data is present. If
     * none is, or it has no data, the refresh is forced; otherwise it runs only when the data is
     * older than two minutes. Data returned at once is shown right away, and a later result
     * arrives through the policy callbacks.
     */
    private void refreshData()
    {
        ActivityData objActivityData = ActivityDataManager.getInstance().getData(null);
        boolean isForceRefresh = objActivityData == null || !objActivityData.hasData();
        objActivityData = ActivityDataManager.getInstance().getData(this.createDataRefreshPolicy(isForceRefresh));
        if (objActivityData != null)
        {
            onDataRefreshed(objActivityData);
        }
        if(null != adapter)
        adapter.updateData();
    }
    
    /**
     * Runs the enable flow only when the device service reports BLE available and the logged-in
     * user has a registered BLE device. Any earlier enabler is closed first, so no more than one
     * flow runs at a time.
     */
    private void checkBLEStatus()
    {
        final DeviceServiceInterface dsi =  CommonUtils.getDeviceServiceInterface();
        if (dsi == null)
        {
            return;
        }
        
        if (dsi != null && dsi.isBLEAvailable() && dsi.getBleDeviceManagerFactory() != null)
        {
            String userName = AuthManager.getInstance().getCurrentLoggedInUser();
            if (dsi.getBleDeviceManagerFactory().hasDeviceForUser(userName))
            {
                GALogger.debug(LOG_TAG, "DataActivity:checkBLEStatus:Enabling bluetooth" );
                // True when the screen was opened from login; only then are the call and SMS
                // permissions requested after the Bluetooth step.
                final boolean isALoginCall = getIntent().getBooleanExtra("IS_LOGIN", false);
                if (_bleEnabler != null)
                {
                    _bleEnabler.close();
                }
                _bleEnabler = new BLEEnabler(this, dsi, new BLEEnabler.Callback()
                {
                    @Override
                    public void onBLEEnableResult(BLEEnabler.STAGE stage, BLEEnabler.STATUS result)
                    {
                        // The flow is over whatever the result, so the enabler is released before
                        // the result is handled.
                        if (_bleEnabler != null)
                        {
                            _bleEnabler.close();
                        }
                        _bleEnabler = null;
                        if (result == BLEEnabler.STATUS.USER_DENIED)
                        {
                            GALogger.debug(LOG_TAG, "DataActivity:checkBLEStatus:Done Enabling bluetooth:User denied" );
                            String userNotification = "Device sync will be disabled till Bluetooth is turned on!";
                            // From Android M on, device discovery also needs Location, so the
                            // message names both.
                            if (AndroidUtils.isAndroidMOrLater())
                            {
                                userNotification = "Device discovery and sync will not function properly till Bluetooth and Location is turned on";
                            }
                            Toast.makeText(DataActivity.this, userNotification, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            GALogger.debug(LOG_TAG, "DataActivity:checkBLEStatus:Done Enabling bluetooth:Success" );
                        }
                        // The permission request depends on whether the device supports call or
                        // message notifications.
                        boolean isCallNotif = dsi.getBleDeviceManagerFactory().getDeviceManager().getDeviceDetails().getDeviceCapabilities().supportsCallNotif;
                        boolean isMsgNotif = dsi.getBleDeviceManagerFactory().getDeviceManager().getDeviceDetails().getDeviceCapabilities().supportsMsgNotif;
                        if ( (isALoginCall) && (isCallNotif || isMsgNotif) )
                        {
                            checkForRunTimePermissions();
                        }
                    }
                });
                
                // Set before start() so the Bluetooth enable prompt uses this screen's message.
                _bleEnabler.getUserMessages().bt_enable_msg = R.string.ble_start_message_main_activity;
                _bleEnabler.start();
            }
        }
        
    }
    
    /**
     * Requests, in a single dialog, only those permissions from the fixed list that are not yet
     * granted. If all are granted, nothing is requested. The check runs on the UI thread because
     * the BLE callback that calls it may not.
     */
    protected void checkForRunTimePermissions()
    {
        if (!AndroidUtils.isAndroidMOrLater())
        {
            return;
        }
        this.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                ArrayList<String> runTimePermissions = new ArrayList<String>();
                checkAndAddMissingPermissions(runTimePermissions, Manifest.permission.READ_PHONE_STATE);
                checkAndAddMissingPermissions(runTimePermissions, Manifest.permission.CALL_PHONE);
                checkAndAddMissingPermissions(runTimePermissions, Manifest.permission.PROCESS_OUTGOING_CALLS);
                checkAndAddMissingPermissions(runTimePermissions, Manifest.permission.RECEIVE_SMS);
                checkAndAddMissingPermissions(runTimePermissions, Manifest.permission.READ_SMS);
                checkAndAddMissingPermissions(runTimePermissions, Manifest.permission.READ_CONTACTS);
                checkAndAddMissingPermissions(runTimePermissions, Manifest.permission.READ_CALL_LOG);
                // The SDK check is repeated here because requestPermissions exists only from API
                // 23 on.
                if (runTimePermissions.size() > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    String[] arrayPermissions = runTimePermissions.toArray(new String[runTimePermissions.size()]);
                    requestPermissions(arrayPermissions, PERMISSION_REQUEST_CODE);
                }
            }
        });
    }
    
    
    /**
     * Adds perm to the list only on API 23 or later, where runtime permissions exist and
     * checkSelfPermission is available. On older releases the list stays empty.
     */
    private void checkAndAddMissingPermissions(ArrayList<String> runTimePermissions, String perm)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED)
            {
                runTimePermissions.add(perm);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The BLE enabler sees the result first, because its Bluetooth enable request comes back
        // through this method.
        if (_bleEnabler != null)
        {
            _bleEnabler.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
    	if(_bleEnabler != null)
    	{
    		_bleEnabler.onPermissionResult(requestCode, permissions, grantResults);
    	}

    	List<String> permissionsGranted = new ArrayList<String>(); 
    	switch(requestCode)
        {
        case PERMISSION_REQUEST_CODE:
            for(int index = 0; index < grantResults.length; index++)
            {
                if(grantResults[index] == PackageManager.PERMISSION_GRANTED)
                	permissionsGranted.add(permissions[index]);
            }
            if(permissionsGranted.size() != permissions.length)
            {
            	String message = "You haven't granted ";
            	if(permissionsGranted.size() == 0)
            		message = message + "any";
            	else
            		message = message + "all the";
            	message = message + " permissions. Some features may not work";
            	
            	Toast.makeText(this,
	    				message,
	    				Toast.LENGTH_LONG).show();
            }
            
            // Other components learn about newly granted permissions through this broadcast; its
            // extra is a String array.
            if(permissionsGranted.size() > 0)
            {
            	Intent broadCast = new Intent("in.mpower.ga.action.PERMISSION_GRANTED");
            	String[] s = new String[permissionsGranted.size()];
            	s = permissionsGranted.toArray(s);
            	broadCast.putExtra("in.mpower.ga.extra.GRANTED_PERMISSION", s);
            	sendBroadcast(broadCast);
            	
            }
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_data_view);
        Intent intent = getIntent();
        setUpTopHeader(R.layout.activity_header, true);
        // A missing intent or extra selects index 0, Steps.
        this._navItemHeadingPosition = (intent != null ? intent.getIntExtra(SELECTED_NAV_INDEX, 0) : 0);
        checkFitbitAuthValid();
    }

    /**
     * The view model is scoped to this activity, so every card fragment reading
     * ActivityCardViewModel sees the same data.
     */
    private void updateViewModels(ActivityData activityData)
    {
        ActivityCardViewModel activityCardViewModel = ViewModelProviders.of(this).get(ActivityCardViewModel.class);
        activityCardViewModel.setActivityData(activityData).refreshActivityCardData();
    }

    /**
     * Called from onStart, so the stamp count is fetched again each time the screen becomes
     * visible. The work runs on the io scheduler, results come back on the main thread, and the
     * subscription is added to compositeDisposable so onDestroy can cancel it.
     */
    private void initActivityCards() {
        StampsRepository.getStampCount(this)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Integer>() {
                    @Override
                    public void onSubscribe(Disposable d) {

compositeDisposable.add(d);
                    }

                    @Override
                    public void onNext(Integer integer) {

                        // The first count (cardCount 0) and any count while the carousel has four
                        // cards rebuild the pager: a count of 0 or less gives 4 cards, anything
                        // positive gives 5. Once there are 5 cards, later counts only refresh the
                        // stamp figures in place. Example: count 0 gives 4 cards; on a later
                        // start, count 2 rebuilds with 5; after that, count 3 calls
                        // updateStampCounts.
                        if(5 != cardCount) {
                            cardCount = (integer <=0)?4:5;
                            setCorouselPagerProps();
                        }else{
                                adapter.updateStampCounts();
                        }


                    }

                    // A failed stamp count builds the pager without the stamp card, as for a
                    // zero count, and tells the user.
                    @Override
                    public void onError(Throwable e) {
                        // The pager is built only when none exists yet, so an existing carousel
                        // keeps its cards.
                        if (null == adapter) {
                            cardCount = 4;
                            setCorouselPagerProps();
                        }
                        Toast.makeText(DataActivity.this, "Failed to load stamp count", Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Builds a new CarouselPagerAdapter for cardCount cards and starts the pager at the middle of
     * the adapter's range.
     */
    public void setCorouselPagerProps(){
        pager = findViewById(R.id.myviewpager);
        pageIndicatorView = findViewById(R.id.pageIndicatorView);
        pageIndicatorView.setCount(cardCount); // specify total count of indicators

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // A negative margin makes neighbouring pages overlap the current one. Example: a 1080 px
        // wide screen gives 1080 / 5.7 * 2 = 378.9, cast to 378, so the margin is -378 px.
        pager.setPageMargin(-(int) (metrics.widthPixels / 5.7 * 2)); //this is to show the half of other view of viewpager
        if (null != adapter) {
            // Listeners are removed before being added again, so a rebuild does not leave the old
            // adapter, or this activity, registered twice.
            pager.removeOnPageChangeListener(adapter);
        }
        pager.removeOnPageChangeListener(this);
        adapter = new CarouselPagerAdapter(pager, this,getSupportFragmentManager(),cardCount);
        pager.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        pager.addOnPageChangeListener(adapter);
        pager.addOnPageChangeListener(this);
        pager.setCurrentItem(adapter.getCount() / 2);
        pager.setOffscreenPageLimit(3);
    }

    /**
     * Reads the profile with a triggered refresh and, if the device needs reauthorization or the
     * screen was started with isReauth, builds a dialog offering to reauthorize. The dialog is
     * shown only when the device type is fitbit, ignoring case. OK sets the reauth flag in
     * DataStoreManager and starts FitbitAuth.
     */
    private void checkFitbitAuthValid()
    {
        UserProfile userprof = ProfileDataManager.getInstance().getData(RefreshPolicy.TRIGGER_REFRESH);
        if (null != userprof && null != userprof.getDeviceInfo())
        {
            boolean needsReauth = userprof.getDeviceInfo().isReauthorize();
            // The relaunch after a reauthorization (isReauth) reports success below even when the
            // refreshed profile has already cleared the flag.
            if (needsReauth == true || getIntent().getBooleanExtra("isReauth", false))
            {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setMessage(getResources().getString(R.string.reauth_alert_msg));

                alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        DataStoreManager.setReauth(true);
                        FitbitAuth fitbitAuth = new FitbitAuth(DataActivity.this);
                        fitbitAuth.start();
                        dialog.dismiss();
                    }
                }).setNegativeButton("CANCEL", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                });

                AlertDialog alert = alertDialogBuilder.create();
                if (userprof.getDeviceInfo().getDeviceType().equalsIgnoreCase("fitbit"))
                {
                    alert.show();
                }

                boolean isReauth = getIntent().getBooleanExtra("isReauth",false);
                // After reauthorization the dialog is dismissed right after being shown, and a
                // success toast is shown in its place.
                if(isReauth)
                {
                    alert.dismiss();
                    Toast.makeText(this, R.string.success_reauth_fitbit, Toast.LENGTH_LONG).show();

                }

                hideKeyBoard();

            }
        }
    }

    private void hideKeyBoard()
    {

        // The decor view's window token hides the keyboard whichever view has focus.
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);


    }

    /**
     * When the failure still carries data, that data is shown; only when there is none does the
     * user get the network error toast. Either way, listeners receive the FAILED status.
     */
    protected void onDataRefreshFail(final int failReason, final ActivityData objData)
    {
        hideSpinner();
        if (objData == null)
        {
            String errorMsg = "Failed to load data. Please check internet";
            Toast.makeText(getApplicationContext(),
                    errorMsg,
                    Toast.LENGTH_LONG).show();
        }
        else
        {
            updateViewModels(objData);
        }
        sendDataRefreshBroadcast(INTENT_DATA_REFRESH_UPDATE_FAILED);
    }

    /**
     * Notifies other components (for example, the card fragments) of refresh progress, with status
     * 0, 1 or 2.
     */
    private void sendDataRefreshBroadcast(int dataRefreshStatus)
    {
        Intent intent = new Intent(INTENT_DATA_REFRESH_UPDATE);
        intent.putExtra(INTENT_DATA_REFRESH_UPDATE_STATUS, dataRefreshStatus);
        sendBroadcast(intent);
    }

    protected void onDataRefreshed(final ActivityData objData)
    {
        hideSpinner();
        sendDataRefreshBroadcast(INTENT_DATA_REFRESH_UPDATE_FINISHED);
        updateViewModels(objData);
    }

    @Override
    protected void handleDataRefresh() {

    }

    /**
     * True once the activity is finishing, or destroyed where isDestroyed is checked. Refresh
     * callbacks use this to skip touching views of a closed screen. The version check keeps
     * isDestroyed from being called on older releases.
     */
    final boolean isActivityInActive()
    {
        if (Build.VERSION.SDK_INT >= 18 && isDestroyed())
        {
            return true;
        }
        if (isFinishing())
        {
            return true;
        }
        return false;
    }

    /**
     * Both callbacks are posted to the UI thread and dropped if the activity is closing by then. A
     * forced policy always refreshes; otherwise the data is refreshed only when older than 2
     * minutes (120000 ms).
     */
    private RefreshPolicy<ActivityData> createDataRefreshPolicy(boolean forceRefresh)
    {
        RefreshPolicy.Builder<ActivityData> dataRefreshPolicyBuilder = RefreshPolicy.builder(ActivityData.class).withCallback(new DataCallbackBase<ActivityData>()
        {
            @Override
            public void onRefreshFail(final int failReason, final ActivityData objData, final long timeStamp)
            {
                DataActivity.this.runOnUiThread(() -> {
                    if (DataActivity.this.isActivityInActive() == false)
                    {
                        DataActivity.this.onDataRefreshFail(failReason, objData);
                    }
                });
            }

            @Override
            public void onData(final ActivityData objData, final long timeStamp)
            {
                DataActivity.this.runOnUiThread(() -> {
                    if (DataActivity.this.isActivityInActive() == false)
                    {
                        DataActivity.this.onDataRefreshed(objData);
                    }
                });
            }
        });
        if (forceRefresh == true)
        {
            dataRefreshPolicyBuilder.withRefreshAlways(true);
        }
        else
        {
            dataRefreshPolicyBuilder.withRefreshIfOlderThan(TimeUnit.MINUTES.toMillis(2));
        }
        return dataRefreshPolicyBuilder.build();
    }
    
    
    /**
     * False when no profile or device info is loaded. Otherwise it returns the device capability's
     * sleep data flag.
     */
    protected boolean isSleepSupported()
    {
        UserProfile userProfile = ProfileDataManager.getInstance().getData(null);
        if(null != userProfile && null != userProfile.getDeviceInfo())
            return userProfile.getDeviceInfo().getDevcap().isSleepData();
        else
            return false;
    }
    
    /**
     * True only when the manager has a nutrition data object with non-null contents.
     */
    protected boolean isNutritionDataAvailable()
    {
    	NutritionData nutritionDataObj = ActivityDataManager.getInstance().getNutritionData(null);
    	if(nutritionDataObj != null && nutritionDataObj.getNutritionData() != null)
    	{
	    	return true;
    	}
    	
    	return false;
    }
    
    /**
     * Builds both spinners. The data type list always starts with Steps, Calories and Distance,
     * followed by Sleep and Nutrition when available. Their positions must match the switch in the
     * listener below.
     */
    protected void createNavMenu()
    {
    	// Initializing an ArrayList
        menuArray = new ArrayList<String>();

        menuArray.add("Steps");
        menuArray.add("Calories");
        menuArray.add("Distance");
        
        if(isSleepSupported())
        {
        	menuArray.add("Sleep");
        }
        
        if(isNutritionDataAvailable())
        {
        	menuArray.add("Nutrition");
        }

        // make a reference to the data type Spinner
        navListView = (Spinner) findViewById(R.id.navListView);

        CustomSpinnerAdapter navListAdapter = new CustomSpinnerAdapter(this,menuArray);

        // set the adapter on the Spinner
        navListView.setAdapter(navListAdapter);

        navListView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // setSelection below fires this listener for the current index, and returning here
                // keeps it from relaunching the screen over and over.
                if(position == DataActivity.this._navItemHeadingPosition)
                    return;
                String navKey = MEASURE.SAMPLE_TYPE.STEPS.name();
                switch(position)
                {
                    case 0:
                        break;
                    case 1:
                        navKey = MEASURE.SAMPLE_TYPE.CALORIES.name();
                        break;
                    case 2:
                        navKey = MEASURE.SAMPLE_TYPE.DISTANCE.name();
                        break;
                    // Position 3 is Sleep when sleep is supported and Nutrition otherwise,
                    // matching the list order. Example: with no sleep support but nutrition data,
                    // the menu is Steps, Calories, Distance, Nutrition, so position 3 gives
                    // NUTRITION. Position 4 exists only when both are present.
                    case 3:
                        navKey = MEASURE.SAMPLE_TYPE.NUTRITION.name();
                        if(isSleepSupported())
						{
                        	navKey = MEASURE.SAMPLE_TYPE.SLEEP.name();
						}
                        break;
                    case 4:
                        navKey = MEASURE.SAMPLE_TYPE.NUTRITION.name();
                        break;
                    default:
                        return;
                }

                // The new instance gets the chosen type and index; this one is finished after the
                // analytics event, so the back stack does not grow.
                Intent intent = new Intent();
                intent.setClass(DataActivity.this, DataActivity.class);
                intent.putExtra(DataActivity.INTENT_EXTRA_KEY_DATA_TYPE, navKey);
                intent.putExtra(DataActivity.SELECTED_NAV_INDEX, position);
                startActivity(intent);
                DataActivity.this.analyticsEventTriggered(
                        navKey,
                        null,
                        MEASURE.CHRONO_TYPE.DAY.getStringRepresentation());
                 DataActivity.this.finish();

            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });
        navListView.setSelection(this._navItemHeadingPosition);
        
        
        // The period list is in DAY, WEEK, MONTH, YEAR order, so its positions 0 to 3 match the
        // switch in the listener below.
        menuPeriodArray = new ArrayList<String>();
        menuPeriodArray.add(MEASURE.CHRONO_TYPE.DAY.getStringRepresentation());
        menuPeriodArray.add(MEASURE.CHRONO_TYPE.WEEK.getStringRepresentation());
        menuPeriodArray.add(MEASURE.CHRONO_TYPE.MONTH.getStringRepresentation());
        menuPeriodArray.add(MEASURE.CHRONO_TYPE.YEAR.getStringRepresentation());
        
        navPeriodListView = (Spinner) findViewById(R.id.navPeriodListView);

        CustomSpinnerAdapter navPeriodListAdapter = new CustomSpinnerAdapter(this,menuPeriodArray);

        // set the adapter on the Spinner
        navPeriodListView.setAdapter(navPeriodListAdapter);

        navPeriodListView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                switch(position)
                {
	                case 0:
	                	DataActivity.this.changeFragment(MEASURE.CHRONO_TYPE.DAY);
	                	break;
	                case 1:
	                	DataActivity.this.changeFragment(MEASURE.CHRONO_TYPE.WEEK);
	                	break;	
	                case 2:
	                	DataActivity.this.changeFragment(MEASURE.CHRONO_TYPE.MONTH);
	                	break;
	                case 3:
	                	DataActivity.this.changeFragment(MEASURE.CHRONO_TYPE.YEAR);
	                	break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });
    }
    
    /**
     * Looks up the entry by the chrono type's string, so it relies on menuPeriodArray holding that
     * exact string.
     */
    private void changeFragment(MEASURE.CHRONO_TYPE chronoType)
    {
    	navPeriodListView.setSelection(menuPeriodArray.indexOf(chronoType.getStringRepresentation()));
    	navPeriodListView.invalidate();
    }

    @Override
    public void onChartBarSelect(MEASURE.CHRONO_TYPE chronoType, Date date, int barPos)
    {
        switch(chronoType)
        {
            case YEAR:
                Date startOfMonth = DateUtils.getStartofYear(date, DateUtils.GMT_TIME_ZONE);
                Date resultMonthDate = DateUtils.addToDate(startOfMonth, Calendar.MONTH, barPos-1, DateUtils.GMT_TIME_ZONE);
                MEASURE.CHRONO_TYPE nextChronoType = MEASURE.CHRONO_TYPE.DAY;
                Calendar rtnCalMonth = Calendar.getInstance();
                rtnCalMonth.setTime(resultMonthDate);
                Calendar existCalMonth = Calendar.getInstance();
                existCalMonth.setTime(date);
                if(rtnCalMonth.get(Calendar.MONTH) == existCalMonth.get(Calendar.MONTH))
                {
                    long rtnMillSec = rtnCalMonth.getTimeInMillis();
                    long existMillSec = existCalMonth.getTimeInMillis();
                    if(rtnMillSec < existMillSec)
                    {
                        nextChronoType = MEASURE.CHRONO_TYPE.DAY;
                    }
                    else if(rtnMillSec > existMillSec)
                    {
                        nextChronoType = MEASURE.CHRONO_TYPE.DAY;
                    }
                    else if (rtnMillSec == existMillSec)
                    {
                        nextChronoType = MEASURE.CHRONO_TYPE.DAY;
                    }
                }
                break;
            case MONTH:
                Date startOfWeek = DateUtils.getStartofMonth(date, DateUtils.GMT_TIME_ZONE);
                Date resultWeekDate = DateUtils.addToDate(startOfWeek, Calendar.DAY_OF_YEAR, barPos-1, DateUtils.GMT_TIME_ZONE);
                break;
            case WEEK:
                Date startOfDay = DateUtils.getStartofWeek(date, DateUtils.GMT_TIME_ZONE);
                Date resultDayDate = DateUtils.addToDate(startOfDay, Calendar.DAY_OF_YEAR, barPos-1, DateUtils.GMT_TIME_ZONE);
                break;
            case DAY:
                break;
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Pairs with the registration in onResume; the receiver is registered again on each
        // resume.
        unregisterReceiver(_syncDataBroadcastReceiver);
    }

    @Override
    protected String getMenuKey() {
        return ActivityCommunicator.navKey;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the stamp count subscription, so a late result does not touch the views of a
        // destroyed activity.
        if(!compositeDisposable.isDisposed())
            compositeDisposable.dispose();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The stamp count is reloaded on each start, which may rebuild the carousel.
        initActivityCards();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // The pager runs through more positions than there are cards, so the position is reduced
        // modulo cardCount. Example: with 5 cards, position 12 selects indicator dot 2.
        pageIndicatorView.setSelected(position%cardCount);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
