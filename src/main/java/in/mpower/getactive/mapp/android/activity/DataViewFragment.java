package in.mpower.getactive.mapp.android.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;

import in.mpower.getactive.mapp.android.activity.ChartingManager.ChartingParamsBuilder;
import in.mpower.getactive.mapp.android.activity.ChartingManager.ChartingParamsBuilder.DataItem;
import in.mpower.getactive.mapp.android.activity.MEASURE.CHRONO_TYPE;
import in.mpower.getactive.mapp.android.activity.MEASURE.SAMPLE_TYPE;
import in.mpower.getactive.mapp.android.activity.data.ActivityData;
import in.mpower.getactive.mapp.android.activity.data.ActivityData.Segment;
import in.mpower.getactive.mapp.android.activity.data.ActivityDataManager;
import in.mpower.getactive.mapp.android.activity.data.NutritionDataImpl;
import in.mpower.getactive.mapp.android.activity.data.SleepData;
import in.mpower.getactive.mapp.android.activity.device.ble.BLEDeviceManager;
import in.mpower.getactive.mapp.android.activity.device.ble.DeviceDetails;
import in.mpower.getactive.mapp.android.activity.device.ble.DeviceManager;
import in.mpower.getactive.mapp.android.common.profile.ProfileDataManager;
import in.mpower.getactive.mapp.android.common.profile.UserProfile;
import in.mpower.getactive.mapp.android.common.utils.AndroidUtils;
import in.mpower.getactive.mapp.android.common.utils.CommonUtil;
import in.mpower.getactive.mapp.android.common.utils.DateUtils;
import in.mpower.getactive.mapp.android.common.utils.GALogger;

import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.achartengine.GraphicalView;
import org.achartengine.model.SeriesSelection;

public class DataViewFragment extends Fragment {


    /**
     * Host callback for a tapped bar: handleClick passes the period type, the active navigator's
     * current date and the bar's X value truncated to an int. After recreation initFromArguments
     * takes it from the host activity, so that activity must implement this interface.
     */
    public static interface IOnChartBarSelected {
        void onChartBarSelect(MEASURE.CHRONO_TYPE viewType, Date activityDate, int barIndex);
    }

    /**
     * Bundle keys holding the sample and period names exactly as passed to newInstance;
     * initFromArguments reads them back to rebuild the fragment after the framework recreates it
     * with the no-argument constructor.
     */
    private static final String ARG_DATA_TYPE = "DataViewFragment.DataType";
    private static final String ARG_VIEW_TYPE = "DataViewFragment.ViewType";

    /**
     * Only the navigator for the current sample type is built: NUTRITION uses _nutritionNavigator,
     * SLEEP uses _sleepNavigator and every other type uses _navigator. Swipe, jump, click and axis
     * code picks the navigator by testing _dataType in that same order, so the one matching the
     * type must be non-null before drawing, swiping or jumping.
     */
    private UserActivityDataNavigator _navigator;
    private UserSleepActivityDataNavigator _sleepNavigator;
    private UserNutritionDataNavigator _nutritionNavigator;

    /**
     * Set by initFragment for new instances and by initSelf from the host activity after
     * recreation; handleClick expects it to be set once a bar can be tapped.
     */
    private IOnChartBarSelected _onChartBarSelectedImpl;

    /**
     * Direction codes for the populate methods: SWIPE_NONE draws without animation, SWIPE_LEFT
     * slides the new chart in from the right edge, and any other value, including the -1 passed by
     * handleJump, slides it in from the left.
     */
    private static final int SWIPE_NONE = 0;
    private static final int SWIPE_LEFT = 1;
    private static final int SWIPE_RIGHT = 2;

    private static final String LOG_TAG = "ActivityData";

    /**
     * Created with the fragment and reused: registered in onAttach and unregistered in onDetach,
     * so it only receives refresh broadcasts while the fragment is attached to an activity.
     */
    private FragmentReceiver receiver = new FragmentReceiver();

    private SAMPLE_TYPE _dataType;
    private MEASURE.CHRONO_TYPE _viewType;

    /**
     * The chart most recently drawn by a populate method; handleClick and getPivotX act on it, so
     * it is null until the first chart has been drawn. The daily nutrition list path returns
     * before setting it.
     */
    private GraphicalView _currentDisplayView;
    private View.OnTouchListener _touchListener;

    /**
     * Kept so a pending "No more data" toast can be cancelled before another is shown or the view
     * is redrawn.
     */
    private Toast _noMoreDataToast = null;

    /**
     * Not used for arguments. Each newInstance builds its own Bundle, and initFromArguments reads the keys
     * back through getArguments().
     */
    private static Bundle args = new Bundle();
    /**
     * Zoom applies only to MONTH charts. While _isZoomed is true, updateSwipe ignores swipes;
     * handleClick sets it on the first tap of a month chart and clears it when a later tap hits no
     * bar.
     */
    private boolean _zoomEnabled = false;
    private boolean _isZoomed = false;
    private ProgressBar progressBar;

    /**
     * Builds the fragment with the two-argument constructor, which already creates the navigator,
     * then stores the callback and saves the raw type strings in a fresh Bundle so the framework
     * can hand them back if it recreates the fragment.
     */
    private static DataViewFragment initFragment(String dataType, String viewType, IOnChartBarSelected onChartBarSelected) {
        Log.d("TRACE","initFragment b4");
        // Names are upper-cased with Locale.US so valueOf matches the enum constants whatever the
        // device locale; an unknown name makes valueOf throw IllegalArgumentException.
        DataViewFragment fragment = new DataViewFragment(MEASURE.SAMPLE_TYPE.valueOf(dataType.toUpperCase(Locale.US)), MEASURE.CHRONO_TYPE.valueOf
                (viewType.toUpperCase(Locale.US)));
        fragment._onChartBarSelectedImpl = onChartBarSelected;

        Bundle args = new Bundle();
        args.putString(ARG_DATA_TYPE, dataType);
        args.putString(ARG_VIEW_TYPE, viewType);
        fragment.setArguments(args);

        Log.d("TRACE","initFragment a4 _navigator "+fragment._navigator+" _sleepNavigator "+fragment._sleepNavigator);
        return fragment;
    }

    /**
     * Used by the framework when it recreates the fragment; the type fields and navigators stay
     * null here and are rebuilt from the arguments by initFromArguments during onCreateView.
     */
    public DataViewFragment() {
    }

    public static DataViewFragment newInstance(String dataType, String viewType, IOnChartBarSelected onChartBarSelected) {
        return initFragment(dataType, viewType, onChartBarSelected);
    }

    /**
     * Creates the navigator for the current _dataType, positioned on the current date; it reads
     * _dataType and _viewType, so both must be set first. Navigator fields for the other types are
     * left as they are.
     */
    private void initializeNavigators() {
        GALogger.info("ActivityData", "ReInitializing navigators SampleType=%s, ChronoType=%s", _dataType.name(), _viewType.name());
        if (_dataType == MEASURE.SAMPLE_TYPE.NUTRITION) {
            _nutritionNavigator = new UserNutritionDataNavigator(_viewType, new Date());
        } else
            if (_dataType == MEASURE.SAMPLE_TYPE.SLEEP) {
            _sleepNavigator = new UserSleepActivityDataNavigator(_viewType, new Date());
        } else {
            _navigator = new UserActivityDataNavigator(_dataType, _viewType, new Date());
        }
    }

    /**
     * Sets both types and builds the navigator at once, so a fragment made through newInstance is
     * ready before onCreate; a framework-recreated instance goes through the no-argument
     * constructor instead.
     */
    @SuppressLint("ValidFragment")
    public DataViewFragment(SAMPLE_TYPE dataType, MEASURE.CHRONO_TYPE viewType) {
        _dataType = dataType;
        _viewType = viewType;

        initializeNavigators();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        _touchListener = new ChartTouchListener(this);

        // For a recreated fragment _viewType is still null here, so this is false until initSelf
        // recomputes the flag after restoring the types.
        _zoomEnabled = (_viewType == MEASURE.CHRONO_TYPE.MONTH);

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Only the activity navigator is initialized here; sleep and nutrition navigators are used
        // as constructed.
        if (_navigator != null) {
            _navigator.initialize();
        }

        GALogger.debug(LOG_TAG, "Subscribing to DATA_REFRESH_UPDATE_STARTED intent");
        // Listens for the data refresh broadcast whose status extra drives the progress bar;
        // paired with unregisterReceiver in onDetach.
        getActivity().registerReceiver(receiver, new IntentFilter("in.mpower.dataactivity.data_refresh_update"));
    }

    @Override
    public void onStart() {
        super.onStart();

        // Refreshes the relative sync text ("just now", "yesterday") each time the fragment
        // starts, since it was last written when the view was created.
        renderLastSyncTime();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        GALogger.debug(LOG_TAG, "UnSubscribing to DATA_REFRESH_UPDATE_STARTED intent");
        // Pairs with the registration in onAttach; unregistering a receiver that was never
        // registered throws IllegalArgumentException.
        getActivity().unregisterReceiver(receiver);
    }

    /**
     * Restores the fragment from its Bundle when the navigator for the stored type is missing,
     * typically after the framework recreated it through the no-argument constructor. It also
     * makes sure the touch listener exists and recomputes the zoom flag.
     */
    private void initFromArguments()
    {
        if (_touchListener == null) {
            _touchListener = new ChartTouchListener(this);
        }

        _zoomEnabled = (_viewType == MEASURE.CHRONO_TYPE.MONTH);

        Bundle args = getArguments();
        if(args!=null)
        {
             String dataType = args.getString(ARG_DATA_TYPE);
             String viewType = args.getString(ARG_VIEW_TYPE);
            // After recreation the host activity serves as the callback; if it does not implement
            // IOnChartBarSelected this cast throws ClassCastException.
            IOnChartBarSelected onChartBarSelected = (IOnChartBarSelected) getActivity();

            // Missing type strings or callback leave the fragment uninitialized; the steps and
            // nutrition populate methods then find no navigator and call reloadActivity.
            if (TextUtils.isEmpty(dataType) || TextUtils.isEmpty(viewType) || onChartBarSelected == null) {
                return;
            }
            // Each branch rebuilds only when the stored type's own navigator is missing, so a
            // fragment that already has it keeps its current date. Names are compared ignoring
            // case, matching the upper-casing in initSelf.
            if (dataType.equalsIgnoreCase("STEPS") && _navigator == null) {
                Log.d("TRACEDVF", dataType+" _navigator null");
                initSelf(dataType, viewType, onChartBarSelected);
            } else if  (dataType.equalsIgnoreCase("SLEEP") && _sleepNavigator == null) {
                Log.d("TRACEDVF", dataType+" _navigator null");
                initSelf(dataType, viewType, onChartBarSelected);
            } else if (dataType.equalsIgnoreCase("Nutrition") && _nutritionNavigator == null)
            {
                Log.d("TRACEDVF", dataType+" nutrition_navigator null");
                initSelf(dataType, viewType, onChartBarSelected);
            }

        }
        else
        {
            Log.e("TRACEDVF", "BundleArgsnull");
        }

    }

    /**
     * Re-derives the enums from the stored strings as initFragment does, takes the callback and
     * zoom flag, and builds a fresh navigator on today's date; only the activity navigator needs
     * the extra initialize call.
     */
    private void initSelf(String dataType, String viewType, IOnChartBarSelected onChartBarSelected) {
        _dataType = MEASURE.SAMPLE_TYPE.valueOf(dataType.toUpperCase(Locale.US));
        _viewType = MEASURE.CHRONO_TYPE.valueOf(viewType.toUpperCase(Locale.US));
        _onChartBarSelectedImpl = onChartBarSelected;
        _zoomEnabled = (_viewType == MEASURE.CHRONO_TYPE.MONTH);
        initializeNavigators();
        if (_navigator != null) {
            _navigator.initialize();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        // Each initializeNavigators call fills only one of the three navigators, so this test
        // normally passes and initFromArguments runs on every view creation; it changes nothing
        // when the navigator for the stored type already exists.
        if(_navigator==null || _sleepNavigator==null || _nutritionNavigator==null) {
            initFromArguments();
        }
        int fragmentView;
        // Steps get their own layout and every other type shares the generic one; progress_bar is
        // used without a null check just below, so both layouts must contain it.
        if (_dataType == MEASURE.SAMPLE_TYPE.STEPS) {
            fragmentView = R.layout.data_fragment_steps_daily;
        } else {
            fragmentView = R.layout.data_fragment_generic;
        }
        view = inflater.inflate(fragmentView, null);

        if (_dataType == MEASURE.SAMPLE_TYPE.STEPS) {
            // Only the daily steps view shows the organisation logo, and only when the profile has
            // organisation info with its show-logo flag set.
            if (_viewType == MEASURE.CHRONO_TYPE.DAY) {
                ImageView corpLogo = (ImageView)view.findViewById(R.id.corpLogo);
                UserProfile profile = ProfileDataManager.getInstance().getData(null);
                if (corpLogo != null) {
                    if (profile.getOrgInfo() != null && profile.getOrgInfo().isShow_logo_on_mapp()) {
                        corpLogo.setVisibility(View.VISIBLE);
                        String url = profile.getOrgInfo().getLogo_url();
                        // A logo URL without an http or https scheme is treated as a relative path
                        // and expanded with CommonUtil.getImageUrl before loading.
                        if (!(url.startsWith("http://") || url.startsWith("https://"))) {
                            url = CommonUtil.getImageUrl(url);
                        }

                        ImageLoader.getInstance().displayImage(url, corpLogo, AndroidUtils.initImageLoader(getActivity()));
                    }
                }
            }
        }
        lst = view.findViewById(R.id.last_sync_time);
        progressBar = view.findViewById(R.id.progress_bar);
        // Starts hidden; FragmentReceiver shows it when a refresh-started broadcast arrives and
        // hides it on any other status.
        progressBar.setVisibility(View.GONE);

        // SWIPE_NONE draws the first chart in place without a slide animation.
        view = setFragmentView(view, SWIPE_NONE);

        renderLastSyncTime();

        AndroidUtils.changeFontsWithTags(getActivity(), (ViewGroup) view, AndroidUtils.Font.CABIN);

        return view;
    }

    /**
     * Root view kept by onCreateView; renderLastSyncTime does nothing until it is set.
     */
    private View view = null;
    private TextView lst;

    /**
     * Writes a relative "last synced" text. The sync time comes from the BLE device manager when
     * there is one, otherwise from the generic device manager; a negative time falls back to the
     * timestamp of the newest activity sample. No device, or a missing lastSyncTime view, leaves
     * the text unchanged.
     */
    private void renderLastSyncTime() {
        if (view == null) {
            return;
        }

        DeviceDetails deviceDetails = null;
        try {
            BLEDeviceManager bleMgr = CommonUtils.getBLEDeviceManager();
            if (bleMgr != null) {
                deviceDetails = bleMgr.getDeviceDetails();
            } else {
                DeviceManager deviceManager = CommonUtils.getDeviceManager();
                if (deviceManager != null) {
                    deviceDetails = deviceManager.getDevice();
                }
            }
        } catch (Exception e) {
            // An exception from either device manager leaves the previous text in place.
            return;
        }

        if (deviceDetails == null) {
            return;
        }

        // A negative value falls back to the newest sample timestamp; if no activity data exists
        // it stays negative and is shown as not synced.
        long lastSync = deviceDetails.getLastSyncTime();
        if (lastSync < 0) {
            // Look for last samples
            ActivityData activityData = ActivityDataManager.getInstance().getData(null);
            if (activityData != null) {
                lastSync = activityData.getLastSampleTS();
            }
        }

        TextView lastSyncTimeView = (TextView)view.findViewById(R.id.lastSyncTime);
        if (lastSyncTimeView == null) {
            return;
        }
        String display;
        final long ONE_MINUTE = 60 * 1000;
        final long ONE_HOUR = 60 * ONE_MINUTE;
        final long ONE_DAY = 24 * ONE_HOUR;

        long curTime = System.currentTimeMillis();
        if (lastSync > 0) {
            // timeofDay is milliseconds since midnight UTC, because the modulo works on epoch
            // milliseconds; removing it from curTime and the same remainder from lastSync
            // truncates both to UTC midnight, so day counts follow UTC days, not local ones.
            long timeofDay = (curTime % ONE_DAY);
            GALogger.i("ActivityData", "TIME :" + timeofDay);
            // The raw gap is taken before truncation and decides the "just now" (under one minute)
            // and "few minutes" (under fifteen minutes) cases.
            long diff = (curTime- lastSync)  ;
            curTime -= timeofDay;
            lastSync -= lastSync % ONE_DAY;

            if (diff < ONE_MINUTE) {
                display = "Last synced just now";
            } else if (diff < 15 * ONE_MINUTE) {
                display = "Last synced few minutes ago";
            } else {
                // Whole days between the start of the sync day and the start of today
                diff = curTime- lastSync;
                if (diff == 0) {
                    display = "Last synced today";
                } else {
                    // For example, a sync two UTC days earlier leaves 2 * ONE_DAY between the
                    // truncated times and shows "Last synced 2 days ago"; a sync 20 minutes ago on
                    // the same UTC day truncates to a gap of 0 and shows "today".
                    diff = diff / ONE_DAY;
                    if (diff == 1) {
                        display = "Last synced yesterday";
                    } else {
                        display = "Last synced " + diff + " days ago";
                    }
                }
            }
        } else {
            // Reached when lastSync is 0, or still negative after the sample fallback.
            display = "Not yet synced";
        }

        lastSyncTimeView.setText(display);
    }

    public class AsyncCheckDashboard extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... values) {
            return false;
        }

        @Override
        protected void onPostExecute(Boolean doReload)  {
            super.onPostExecute(doReload);
            Toast.makeText(getActivity(),"Reload: "+doReload,Toast.LENGTH_LONG).show();
            if(doReload && view!=null)
            {
                view.getVisibility();
            }
        }

    }

    /**
     * Draws the chart and summary for steps and the other activity types. For DAY it prefers the
     * navigator's extended segment and falls back to the ordinary one; it then derives the Y
     * scale, X labels and colour series, draws the bar chart into graph_container, and fills the
     * total, average and goal views. A null view argument means redrawing the current view; any
     * exception is logged and the view is returned as it stands.
     */
    private View populateStepsView(View view, int direction) {
        try {
            if (view == null) {
                view = getView();
                if (view == null) {
                    // Fragment has been detached and no more necessary
                    return null;
                }
            }

            // A recreated fragment can reach here before its navigator exists; initFromArguments
            // rebuilds it from the Bundle.
            if (_navigator == null)
            {
                initFromArguments();
            }

            // Still no navigator means the arguments could not restore the fragment, so the whole
            // activity is restarted and nothing is drawn.
            if (_navigator == null) {
                // Restart the activity...
                reloadActivity();
                return null;
            }

            String graphCaption = _navigator.getDateCaption();

            double maxValue = 0;

            ActivityData.Segment<Integer> data = null;
            boolean isDailyData = false;
            // When the fallback to getData is taken, isDailyData is true and the Y maximum stays
            // 0, so getYLabels returns null and the chart gets five automatic labels.
            if (_viewType == MEASURE.CHRONO_TYPE.DAY) {
                // First check if extended data is available.
                data = _navigator.getDataExtended();
                if (data == null || data.getValueCount() == 0) {
                    // Nope. Get WMY data.
                    data = _navigator.getData();
                    isDailyData = true;
                }
            } else {
                data = _navigator.getData();
            }

            // maxValue stays 0 when there is no data at all or the daily fallback was taken.
            if (data != null && !isDailyData) {
                maxValue = data.getMax();

                // Lets give 20% room on the top.
                if (maxValue > 0) {
                    // Pads the maximum by 20% after rounding a fifth up to a whole number. For
                    // example, 8437 gives 1688 * 6 = 10128.
                    maxValue = (long)Math.ceil(maxValue / 5.0) * 6;
                }
            } else {
                maxValue = 0;
            }

            // Any exception from getYLabels leaves yLabels null, which selects numYLabels(5)
            // below.
            Map<Double, String> yLabels = null;
            try {
                yLabels = getYLabels(maxValue);
            } catch (Exception exp) {
            }

            double xMax = getXMax();
            Map<Double, String> xLabels = getXLabels();

            // With no data the chart still gets one all-zero series with one value per X label, so
            // the axes and labels are drawn with empty bars.
            DataItem[] dataItems = null;
            if (data != null) {
                dataItems = getDataItem(data);
            } else {
                dataItems = new DataItem[1];
                dataItems[0] = new DataItem(new double[xLabels.size()], ContextCompat.getColor(getContext(), getBarColor(null)));
            }

            ChartingParamsBuilder builder = new ChartingParamsBuilder(getActivity(), dataItems);
            // The Y maximum, X maximum and labels must agree: for MONTH, getXMax and getXLabels
            // both read the same navigator's days in month.
            builder.caption(graphCaption).xLabels(xLabels).yTitle(getYTitle()).yMax(maxValue).xTitle(getXTitle()).xMax(xMax);

            if (yLabels == null) {
                builder.numYLabels(5);
            } else {
                builder.yLabels(yLabels);
            }

            IChartPainter chartPainter = ChartingManager.getChartingHelper(builder);
            View graphView = chartPainter.drawBarChart();

            FrameLayout layout = (FrameLayout)view.findViewById(R.id.graph_container);
            layout.removeAllViews();

            int screenHeight = getResources().getDisplayMetrics().heightPixels;

            // The chart area is fixed at 42% of the screen height; a 1920-pixel-tall screen gives
            // an 806-pixel container.
            int height = (int) ((((double)screenHeight * 0.42)));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
            layout.setLayoutParams(params);//will update the HEIGHT of layout

            layout.addView(graphView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                                                                   FrameLayout.LayoutParams.MATCH_PARENT,
                                                                   Gravity.CENTER));
            // The slide starts one container width off screen and ends in place over 200 ms.
            if (direction != SWIPE_NONE) {
                layout.clearAnimation();
                Animation animation;
                if (direction == SWIPE_LEFT) {
                    animation = new TranslateAnimation(layout.getWidth(), 0, 0, 0);
                } else {
                    animation = new TranslateAnimation(-layout.getWidth(), 0, 0, 0);
                }
                animation.setDuration(200);
                graphView.setAnimation(animation);
            }
            // The painter's view is cast to GraphicalView because handleClick needs its zoom and
            // selection methods.
            _currentDisplayView = (GraphicalView) graphView;

            // Display the summary
            TextView totalView = (TextView)view.findViewById(R.id.total_count);
            String totalCounts = "0";
            // A missing or zero sum shows as "0" before unit formatting.
            if (data != null && data.getSum() > 0) {
                totalCounts = "" + data.getSum();
            }
            totalView.setText(getWithUnits(totalCounts));

            TextView totalSummary = (TextView)view.findViewById(R.id.total_count_text);
            totalSummary.setText(getTotalText());

            LinearLayout avg_container = (LinearLayout)view.findViewById(R.id.average_container);
            if(avg_container != null)
                avg_container.setVisibility(View.VISIBLE);
            TextView average_view = (TextView)view.findViewById(R.id.average_count);

            int average = 0;
            // Integer average per value: a week summing 52500 steps over 7 values shows 7500. A
            // zero count is skipped, avoiding division by zero, and shows 0.
            if (data != null && data.getValueCount()!=0) {
                average =  data.getSum()/data.getValueCount();
            }
            String xxx = String.valueOf(average);

            if (average <= 0) {
                xxx = "0";
            }

            average_view.setText(getWithUnits(xxx));

            TextView average_text_view =  (TextView)view.findViewById(R.id.average_count_text);
            average_text_view.setText(getAverageText());

            // Set the daily goals.
            if (_dataType == MEASURE.SAMPLE_TYPE.STEPS) {
                StepsGoalView daily_goal = (StepsGoalView)view.findViewById(R.id.daily_goal);

                // The daily steps view replaces the average box with run steps when there are any,
                // and shows the goal as a percentage of the recommended steps.
                if (_viewType == MEASURE.CHRONO_TYPE.DAY) {
                    // Hide the average box
                    if (avg_container != null) {
                        avg_container.setVisibility(View.GONE);
                    }

                    // Get Run steps
                    ActivityData.Segment<Integer> runSteps = _navigator.getDataExtended(MEASURE.SAMPLE_TYPE.RUN_STEPS);
                    // avg_container was hidden just above and is shown again only when run steps
                    // are positive; the two average labels are reused for the run count and its
                    // caption.
                    if (runSteps != null && runSteps.getSum().intValue() > 0) {
                        avg_container.setVisibility(View.VISIBLE);
                        average_view.setText(String.valueOf(runSteps.getSum()));
                        average_text_view.setText("RUN STEPS");

                        average_view.invalidate();
                        average_text_view.invalidate();
                    }

                    daily_goal.setShowPercent(true);

                    // Stats are for daily data
                    int recommendedSteps = _navigator.getRecommenedSteps();
                    daily_goal.setGoalTarget(String.valueOf(recommendedSteps));
                    int totalSteps = 0;
                    if (data != null) {
                        totalSteps = data.getSum().intValue();
                    }
                    daily_goal.setGoalAchieved(String.valueOf(totalSteps));
                    daily_goal.invalidate();
                } else {
                    // For WEEK, MONTH and YEAR the navigator supplies the aggregated target and
                    // achieved figures.
                    int target = _navigator.getGoalTarget();
                    int achieved = _navigator.getGoalAchieved();

                    daily_goal.setGoalTarget(String.valueOf(target));
                    daily_goal.setGoalAchieved(String.valueOf(achieved));
                    daily_goal.invalidate();
                }
            }

            // The touch listener goes on the freshly drawn chart, since each redraw replaces the
            // previous GraphicalView.
            _currentDisplayView.setOnTouchListener(_touchListener);

        } catch (Exception exp) {
            // Any failure, including a view missing from the layout, is logged and the partly
            // filled view is still returned.
            GALogger.warning(LOG_TAG, "Failed to create a activity view", exp);
        }

        return view;
    }

    /**
     * Draws nutrition data. DAY shows the day's food entries as a list sorted by intake time, with
     * the chart hidden; other periods draw a single-colour bar chart with total and daily average,
     * following the same layout steps as populateStepsView.
     */
    private View populateNutritionView(View view, int direction) {
        try {
            if (view == null) {
                view = getView();
                if (view == null) {
                    // Fragment has been detached and no more necessary
                    return null;
                }
            }

            if (_nutritionNavigator == null) {
                initFromArguments();
                if (_nutritionNavigator == null) {
                    // Restart the activity...
                    reloadActivity();
                    return null;
                }
            }

            String graphCaption = _nutritionNavigator.getDateCaption();

            // The daily path returns right after filling the list, so _currentDisplayView keeps
            // whatever chart was drawn before, and handleClick ignores taps for this view.
            if (_viewType == MEASURE.CHRONO_TYPE.DAY) {
                // Hide the graph...
                view.findViewById(R.id.graphDetail).setVisibility(View.GONE);
                view.findViewById(R.id.graph_container).setVisibility(View.GONE);

                TextView caption = (TextView)view.findViewById(R.id.nutritionDayCaption);
                caption.setText(graphCaption);
                caption.setVisibility(View.VISIBLE);

                // Get the data
                List<FoodIntake> foodItems = _nutritionNavigator.getDayData();

                ListView listView = (ListView)view.findViewById(R.id.foodListContainer);
                listView.setVisibility(View.VISIBLE);
                TextView msgView = (TextView)view.findViewById(R.id.noFoodItemsMessage);

                // With no entries the message view takes the touch listener, so the same listener
                // still receives touches on an empty day; with entries the list gets it instead.
                if (foodItems == null || foodItems.size() == 0) {
                    msgView.setVisibility(View.VISIBLE);
                    msgView.setOnTouchListener(_touchListener);
                } else {
                    // Sorts the returned list in place, earliest intake first, using
                    // foodItemComparator.
                    Collections.sort(foodItems, foodItemComparator);
                    ListAdapter listAdapter = new FoodIntakeListAdapter(getContext(), R.layout.nutrition_list_item, foodItems, getActivity());
                    listView.setAdapter(listAdapter);
                    listView.setOnTouchListener(_touchListener);
                    msgView.setVisibility(View.GONE);
                }

                return view;
            }

            TextView totalView = null;
            TextView totalSummary = null;
            String totalCounts = "0";

            // Last K-days view
            double maxYValue = 0;

            NutritionDataImpl.WMYDisplayData data = _nutritionNavigator.getData();
            Map<Double, String> xLabels = getXLabels();

            // Same 20% headroom as the steps chart: a maximum of 2150 gives ceil(430) * 6 = 2580.
            if (data != null && data.getMax() > 0) {
                // Lets give 20% room on the top.
                maxYValue = (long)Math.ceil(data.getMax() / 5.0) * 6;
            }

            Map<Double, String> yLabels = null;
            try {
                yLabels = getYLabels(maxYValue);
            } catch (Exception exp) {
            }

            double xMax = getXMax();
            DataItem[] dataItems = null;

            // Nutrition bars come from getDataItemFromNutrition as one series, not the three
            // colour bands used for steps.
            if (data != null) {
                dataItems = getDataItemFromNutrition(data);
            } else {
                dataItems = new DataItem[1];
                dataItems[0] = new DataItem(new double[xLabels.size()], ContextCompat.getColor(getContext(), getBarColor(null)));
            }

            FrameLayout layout = (FrameLayout)view.findViewById(R.id.graph_container);
            layout.removeAllViews();

            ChartingParamsBuilder builder = new ChartingParamsBuilder(getActivity(), dataItems);
            builder.caption(graphCaption).xLabels(xLabels).yTitle(getYTitle()).yMax(maxYValue).xTitle(getXTitle()).xMax(xMax);

            if (yLabels == null) {
                builder.numYLabels(5);
            } else {
                builder.yLabels(yLabels);
            }

            IChartPainter chartPainter = ChartingManager.getChartingHelper(builder);
            View graphView = chartPainter.drawBarChart();

            int screenHeight = getResources().getDisplayMetrics().heightPixels;

            int height = (int) ((((double)screenHeight * 0.42)));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
            layout.setLayoutParams(params);//will update the HEIGHT of layout

            layout.addView(graphView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            Gravity.CENTER));
            if (direction != SWIPE_NONE) {
                layout.clearAnimation();
                Animation animation;
                if (direction == SWIPE_LEFT) {
                    animation = new TranslateAnimation(layout.getWidth(), 0, 0, 0);
                } else {
                    animation = new TranslateAnimation(-layout.getWidth(), 0, 0, 0);
                }
                animation.setDuration(200);
                graphView.setAnimation(animation);
            }
            _currentDisplayView = (GraphicalView) graphView;
            totalView = (TextView)view.findViewById(R.id.total_count);

            if (data != null && data.getSum() > 0) {
                totalCounts = "" + data.getSum();
            }
            totalView.setText(getWithUnits(totalCounts));

            totalSummary = (TextView)view.findViewById(R.id.total_count_text);
            totalSummary.setText(getTotalText());

            LinearLayout avg_container = (LinearLayout)view.findViewById(R.id.average_container);
            if (avg_container != null) {
                avg_container.setVisibility(View.VISIBLE);
            }

            int avgIntake = 0;

            // The average comes from the nutrition data itself rather than sum divided by count as
            // in the steps view; zero or negative results show as "0".
            if (data != null && data.getValueCount() != 0) {
                avgIntake = data.getAverage();
            }
            String xxx = String.valueOf(avgIntake);

            if (avgIntake <= 0) {
                xxx = "0";
            }

            ((TextView)view.findViewById(R.id.average_count)).setText(getWithUnits(xxx));
            ((TextView)view.findViewById(R.id.average_count_text)).setText(getAverageText());

            _currentDisplayView.setOnTouchListener(_touchListener);
        } catch (Exception exp) {
            GALogger.d(LOG_TAG, "Error populating nutrition data");
            exp.printStackTrace();
        }

        return view;
    }

    /**
     * Routes a draw to the populate method for the sample type; a null _dataType is treated like
     * steps. It cancels any "No more data" toast first, so a successful move or jump clears a
     * stale one.
     */
    private View setFragmentView(View view, int direction) {
        showNoMoreDataToast(false);

        if (_dataType != null && _dataType.equals(SAMPLE_TYPE.SLEEP)) {
            view = populateSleepView(view, direction);
        } else if (_dataType != null && _dataType.equals(SAMPLE_TYPE.NUTRITION)) {
            view = populateNutritionView(view, direction);
        } else {
            view = populateStepsView(view, direction);
        }
        return view;
    }

    /**
     * Orders entries by ascending intake time, comparing explicitly instead of subtracting so
     * large long values cannot overflow an int result; equal times compare as 0.
     */
    private Comparator<FoodIntake> foodItemComparator = new Comparator<FoodIntake>() {
        @Override
        public int compare(FoodIntake f1, FoodIntake f2) {
            long foodTime1 = f1.getTimeOfIntake();
            long foodTime2 = f2.getTimeOfIntake();

            return foodTime1 < foodTime2 ? -1 : (foodTime1 == foodTime2 ? 0 : 1);
        }
    };

    /**
     * Draws sleep data. DAY shows one night's chart and durations only when the day data belongs
     * to the navigator's current date; WEEK, MONTH and YEAR use the aggregate and then replace the
     * shown durations with per-day averages. Durations are minutes formatted by getTimeText, and
     * the chart uses the fixed sleep axes and drawSleepBarChart.
     */
    private View populateSleepView(View view, int direction) {
        try {
            if (view == null) {
                view = getView();
                if (view == null) {
                    // Fragment has been detached and no more necessary
                    return null;
                }
            }

            String graphCaption;
            SleepData.DayDisplayData dayData = null;
            SleepData.WMYDisplayData wmyData = null;

            // Sleep axes are fixed per period rather than derived from the data: for DAY the X
            // range runs to 560 and the Y maximum is 2000.
            double yMax = getSleepYMax();
            double xMax = getSleepXMax();
            Map<Double, String> xLabels = getSleepXLabels();

            View graphView;

            LinearLayout avg_container = (LinearLayout)view.findViewById(R.id.average_container);
            if (avg_container != null) {
                avg_container.setVisibility(View.VISIBLE);
            }

            TextView totalView = (TextView)view.findViewById(R.id.total_count);
            TextView deepSleepAverageView = (TextView)view.findViewById(R.id.average_count);
            TextView distSleepAverageView = (TextView)view.findViewById(R.id.average_count2);
            TextView summary = (TextView)view.findViewById(R.id.average_count_text);
            TextView totalSummary = (TextView)view.findViewById(R.id.total_count_text);
            //
            // Update day summary.
            //
            graphCaption = _sleepNavigator.getDateCaption();

            // Only one of dayData and wmyData is fetched, matching the builder constructor chosen
            // just below.
            if (_viewType == MEASURE.CHRONO_TYPE.DAY) {
                dayData = _sleepNavigator.getDayData();
            } else {
                // WMY summary
                wmyData = _sleepNavigator.getData();
            }

            ChartingParamsBuilder builder;

            if (_viewType == MEASURE.CHRONO_TYPE.DAY) {
                builder = new ChartingParamsBuilder(getActivity(), dayData);
            } else {
                builder = new ChartingParamsBuilder(getActivity(), wmyData);
            }

            int totalSleepDuration = 0;
            int deepSleepDuration = 0;
            int distSleepDuration = 0;

            // Set the text.
            if (_viewType == MEASURE.CHRONO_TYPE.DAY) {
                // Day data whose start time is not the GMT start of the navigator's date is
                // ignored, so a day without its own record shows "No sleep data recorded" instead
                // of another day's figures.
                if (dayData != null && dayData.getTime() ==
                        DateUtils.getStartOfDate(_sleepNavigator.getActivityDate(), DateUtils.GMT_TIME_ZONE).getTime()) {
                    totalSleepDuration = dayData.getSleepDur();
                    deepSleepDuration = dayData.getDeepSleepDur();
                    distSleepDuration = dayData.getDisturbedSleepDur();
                }
            } else {
                // totalSleepDuration here is the full deep-plus-light sum; it only decides whether
                // any data exists and is replaced by the per-day average further down.
                if (wmyData != null) {
                    deepSleepDuration = wmyData.getFullAggregate()._deepSleepDur;
                    distSleepDuration = wmyData.getFullAggregate()._distSleepDur;
                }

                // Find the total sleep duration
                totalSleepDuration = deepSleepDuration + distSleepDuration;
            }

            // With no sleep, the total view shows a message and the breakdown and caption are
            // hidden but keep their space (INVISIBLE).
            if (totalSleepDuration == 0) {
                String str = "No sleep data recorded";
                totalView.setText(str);

                deepSleepAverageView.setVisibility(View.INVISIBLE);
                distSleepAverageView.setVisibility(View.INVISIBLE);

                totalSummary.setVisibility(View.INVISIBLE);
            } else {
                totalView.setText(getTimeText(totalSleepDuration));
                deepSleepAverageView.setText("Deep Sleep: " + getTimeText(deepSleepDuration));
                deepSleepAverageView.setTextColor(ContextCompat.getColor(getContext(), R.color.deepSleepColor));

                distSleepAverageView.setText("Light Sleep: " + getTimeText(distSleepDuration));
                distSleepAverageView.setTextColor(ContextCompat.getColor(getContext(), R.color.distSleepColor));

                deepSleepAverageView.setVisibility(View.VISIBLE);
                distSleepAverageView.setVisibility(View.VISIBLE);

                totalSummary.setVisibility(View.VISIBLE);
                // For week, month and year the large figure is an average, so its caption changes;
                // the day view keeps the layout's caption.
                if (_viewType != MEASURE.CHRONO_TYPE.DAY) {
                    totalSummary.setText("AVG SLEEP TIME");
                }
            }

            // The average caption is hidden for sleep, even though its text is set at the end of
            // the method.
            summary.setVisibility(View.INVISIBLE);

            totalView.requestLayout();
            deepSleepAverageView.requestLayout();
            distSleepAverageView.requestLayout();
            summary.requestLayout();

            //
            // Set data parameters
            //
            builder.setActivityDate(_sleepNavigator.getActivityDate());
            // The sleep painter also gets the current date and period type, which the bar charts
            // of the other populate methods do not set.
            builder.setViewType(_viewType);

            // The day chart's Y axis starts at 1000 rather than 0.
            if (_viewType == MEASURE.CHRONO_TYPE.DAY) {
                builder.yMin(1000.0);
            }
            builder.caption(graphCaption).xLabels(xLabels).yTitle(getYTitle()).yMax(yMax).xTitle(getXTitle()).xMax(xMax);

            // Always true here, since setFragmentView calls populateSleepView only for SLEEP. With
            // a fixed maximum the labels are steady: DAY 2000 yields 500 to 2500 in steps of 500,
            // YEAR 15000 yields 3k to 15k.
            if (_dataType == MEASURE.SAMPLE_TYPE.SLEEP) {
                Map<Double, String> yLabels = null;
                try {
                    yLabels = getYLabels(getSleepYMax());
                } catch (Exception exp) {
                }

                if (yLabels == null) {
                    builder.numYLabels(getSleepYNumLabels());
                } else {
                    builder.yLabels(yLabels);
                }
            }

            IChartPainter chartPainter = ChartingManager.getChartingHelper(builder);
            // Also always true inside this method, so sleep charts are drawn by drawSleepBarChart.
            if (_dataType == MEASURE.SAMPLE_TYPE.SLEEP) {
                graphView = chartPainter.drawSleepBarChart();
            } else {
                graphView = chartPainter.drawBarChart();
            }
            FrameLayout layout = (FrameLayout)view.findViewById(R.id.graph_container);
            layout.removeAllViews();

            int screenHeight = getResources().getDisplayMetrics().heightPixels;
            int height = (int) ((screenHeight *0.42));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
            layout.setLayoutParams(params);//will update the HEIGHT of layout

            // A null chart leaves the container empty and skips the slide animation.
            if (graphView != null) {
                layout.addView(graphView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        Gravity.CENTER));
                if (direction != SWIPE_NONE) {
                    layout.clearAnimation();
                    Animation animation;
                    if (direction == SWIPE_LEFT) {
                        animation = new TranslateAnimation(layout.getWidth(), 0, 0, 0);
                    } else {
                        animation = new TranslateAnimation(-layout.getWidth(), 0, 0, 0);
                    }
                    animation.setDuration(200);
                    graphView.setAnimation(animation);
                }
            }
            _currentDisplayView = (GraphicalView)graphView;

            if (_viewType != MEASURE.CHRONO_TYPE.DAY) {
                // Compute average for week, month and year
                int totalDeepSleep = 0;
                int totalDistSleep = 0;
                if (wmyData != null) {
                    totalDeepSleep = wmyData.getFullAggregate()._deepSleepDur;
                    totalDistSleep = wmyData.getFullAggregate()._distSleepDur;

                    // Totals are divided by the number of aggregated days with integer division:
                    // deep 300 and light 600 minutes over 3 days show a 300-minute total ("5 hr 0
                    // mins "), 100 deep and 200 light. A zero count shows zeros.
                    int days = wmyData.getAggregateCount();
                    if (days > 0) {
                        deepSleepDuration = totalDeepSleep / days;
                        distSleepDuration = totalDistSleep / days;
                        totalSleepDuration = (totalDeepSleep + totalDistSleep) / days;
                    } else {
                        deepSleepDuration = 0;
                        distSleepDuration = 0;
                        totalSleepDuration = 0;
                    }
                }

                totalView.setText(getTimeText(totalSleepDuration));
                deepSleepAverageView.setText("Deep Sleep: " + getTimeText(deepSleepDuration));
                distSleepAverageView.setText("Light Sleep: " + getTimeText(distSleepDuration));
            }

            summary.setText(getAverageText());
            _currentDisplayView.setOnTouchListener(_touchListener);
        } catch (Exception exp) {
            exp.printStackTrace();
        }

        return view;
    }

    /**
     * Splits minutes into hours and remaining minutes: 135 gives "2 hr 15 mins ", with a trailing
     * space.
     */
    private CharSequence getTimeText(int timeInMinutes) {
        int h = timeInMinutes / 60;
        int m = timeInMinutes % 60;

        return h + " hr " + m + " mins ";
    }


    /**
     * Picks the series layout for a segment: a null segment gives one empty series, non-steps
     * types one series in the default colour, and steps three colour-banded series, with YEAR
     * judged against monthly targets and every other period through getDayWeekMonthDataItems.
     */
    private DataItem[] getDataItem(Segment<Integer> data) {
        if (data == null) {
            DataItem[] dataItems = new DataItem[1];

            dataItems[0] = new DataItem(new double[0], ContextCompat.getColor(getContext(), getBarColor(null)));
            return dataItems;
        }

        if (_dataType != SAMPLE_TYPE.STEPS) {
            DataItem[] dataItems = new DataItem[1];

            dataItems[0] = new DataItem(data.getValues(), ContextCompat.getColor(getContext(), getBarColor(null)));
            return dataItems;
        }

        switch (_viewType) {
            case DAY:
                {
                    return getDayWeekMonthDataItems(data);
                }

            case WEEK:
                {
                    return getDayWeekMonthDataItems(data);
                }
            case MONTH:
                {
                    return getDayWeekMonthDataItems(data);
                }
            case YEAR:
                return getYearDataItems(data);

            default:
                return getDayWeekMonthDataItems(data);
        }
    }

    /**
     * Nutrition charts use a single series in the nutrition colour from getBarColor; a null input
     * gives an empty one.
     */
    private DataItem[] getDataItemFromNutrition(NutritionDataImpl.WMYDisplayData data) {
        if (data == null) {
            DataItem[] dataItems = new DataItem[1];

            dataItems[0] = new DataItem(new double[0], ContextCompat.getColor(getContext(), getBarColor(null)));
            return dataItems;
        }

        DataItem[] dataItems = new DataItem[1];
        dataItems[0] = new DataItem(data.getValues(), ContextCompat.getColor(getContext(), getBarColor(null)));

        return dataItems;
    }

    /**
     * Splits monthly step totals into three aligned series so each bar is drawn in one colour:
     * green above 95% of the month's target, yellow above 70% up to 95%, red at or below 70%. A
     * month's target is its day count times the recommended daily steps.
     */
    private DataItem[] getYearDataItems(Segment<Integer> extendedData) {
        double[] yearData = createExpandedGraphData(_viewType, extendedData);

        double[] values1 = new double[yearData.length];
        double[] values2 = new double[yearData.length];
        double[] values3 = new double[yearData.length];

        // start is derived from the navigator's year and current from the present month, both in
        // GMT; a slot counts as the current month when the walking calendar equals current
        // exactly.
        Date start = DateUtils.getStartofYear(_navigator.getActivityDate(), DateUtils.GMT_TIME_ZONE);
        Date current = DateUtils.getStartofCurrentMonth(DateUtils.GMT_TIME_ZONE);

        int stepThresholdMinimum = _navigator.getRecommenedSteps();

        Calendar c = Calendar.getInstance(DateUtils.GMT_TIME_ZONE);
        c.setTime(start);

        // Unlike getDayWeekMonthDataItems, here limit1 is the 95% green threshold and limit2 the
        // 70% red threshold.
        double monthPercent = 0.7;
        double redPercent = 0.95;

        for (int i = 0; i < yearData.length; i++) {
            // Months with no steps still advance the calendar so later indexes stay matched to
            // their months.
            if (yearData[i] == 0) {
                c.add(Calendar.MONTH, 1);

                values1[i] = 0;
                values2[i] = 0;
                values3[i] = 0;
                continue;
            }

            // The current month only counts the days elapsed so far
            int days = c.getActualMaximum(Calendar.DAY_OF_MONTH);
            // The current month is measured only up to today's day of month: on the 10th with 8000
            // recommended steps the target is 80000, not a full month's.
            if (current.getTime() == c.getTimeInMillis()) {
                days = Calendar.getInstance(DateUtils.GMT_TIME_ZONE).get(Calendar.DAY_OF_MONTH);
            }
            double totalTarget = days * stepThresholdMinimum;

            // Example: 30 days at 10000 steps gives a target of 300000, a green limit of 285000
            // and a red limit of 210000, so a month with 250000 steps lands in the yellow series.
            long limit1 = (long)(redPercent * totalTarget);
            long limit2 = (long)(monthPercent * totalTarget);

            long avgSteps = (long)yearData[i];
            c.add(Calendar.MONTH, 1);

            if (avgSteps <= limit2) {
                values1[i] = 0;
                values2[i] = 0;
                values3[i] = avgSteps;
            } else if (avgSteps <= limit1) {
                values1[i] = 0;
                values2[i] = avgSteps;
                values3[i] = 0;
            } else {
                values1[i] = avgSteps;
                values2[i] = 0;
                values3[i] = 0;
            }
        }

        int idx = 0;
        // The three series are in green, yellow, red order; for steps getBarColor maps "yellow" to
        // the orange colour resource.
        DataItem[] dataItems = new DataItem[3];
        dataItems[idx++] = new DataItem(values1, ContextCompat.getColor(getContext(), getBarColor("green")));
        dataItems[idx++] = new DataItem(values2, ContextCompat.getColor(getContext(), getBarColor("yellow")));
        dataItems[idx++] = new DataItem(values3, ContextCompat.getColor(getContext(), getBarColor("red")));

        return dataItems;
    }

    /**
     * Turns a segment into one value per bar. An EXTENDED segment becomes 96 quarter-hour buckets
     * padded with zeros. Otherwise the array has 12, 7, 1 or the month's day-count slots, and the
     * requested range is walked in months (YEAR) or 24-hour steps, filling a slot from the next
     * value only when its time lies inside the segment's actual start and end, and 0 elsewhere.
     */
    private double[] createExpandedGraphData(MEASURE.CHRONO_TYPE viewType, Segment<Integer> extendedData) {
        if (extendedData.getType() == ActivityData.TYPE.EXTENDED) {
            List<Integer> values = extendedData.getValues();

            // Create 15 minute buckets.
            double[] result = new double[24 * 60 / 15];

            for (int idx = 0; idx < result.length; idx++) {
                if (values != null && values.size() > idx) {
                    result[idx] = values.get(idx);
                } else {
                    result[idx] = 0.0;
                }
            }

            return result;
        }


        int arraySize = 0;
        switch (viewType) {
            case YEAR:
                arraySize = 12;
                break;

            case WEEK:
                arraySize = 7;
                break;

            case DAY:
                arraySize = 1;
                break;

            // MONTH uses the length of the navigator's current month in GMT and then falls through
            // to default, which only breaks.
            case MONTH:
                Calendar c = Calendar.getInstance(DateUtils.GMT_TIME_ZONE);
                c.setTime(_navigator.getActivityDate());
                arraySize = c.getActualMaximum(Calendar.DAY_OF_MONTH);

            default:
                break;
        }

        double[] yearData = new double[arraySize];
        if (extendedData == null) {
            return yearData;
        }

        List<Integer> values = extendedData.getValues();

        long startTime = extendedData.getStartDate();
        long endTime = extendedData.getEndDate();
        long requestedEndTime = extendedData.getRequestedEndDate();
        long requestedStartTime = extendedData.getRequestedStartDate();

        GALogger.info("Activity", "viewType=%s,startDate=%d,endDate=%d,requestedEndDate=%d,requestedStartDate=%d,size=%d",
                viewType.name(), startTime, endTime, requestedEndTime, requestedStartTime, arraySize);
        // Create mapping of month and month values
        if (viewType == CHRONO_TYPE.YEAR) {
            // Example: requested January to December with data from March to May and three values
            // fills slots 2, 3 and 4 in order and leaves the rest 0; values are consumed in order,
            // so they must line up with the in-range months.
            Calendar c = DateUtils.getStartofYearOfAsCalendar(requestedStartTime, DateUtils.GMT_TIME_ZONE);

            int valueIdx = 0;
            for (int i = 0; requestedStartTime <= requestedEndTime; c.add(Calendar.MONTH, 1), requestedStartTime = c.getTimeInMillis()) {
                if (requestedStartTime < startTime || requestedStartTime > endTime) {
                    yearData[i++] = 0;
                } else {
                    yearData[i++] = (values != null && values.size() > valueIdx ? values.get(valueIdx++) : 0);
                }
            }
        } else {
            // Days are stepped by a fixed 24 hours in milliseconds from the requested start; a
            // week requested Sunday to Saturday with data Tuesday to Thursday fills slots 2 to 4.
            int valueIdx = 0;
            // For Weekly, Daily and Monthly
            for (int i = 0; requestedStartTime <= requestedEndTime; requestedStartTime = requestedStartTime + 24 * 60 * 60 * 1000) {
                if (requestedStartTime < startTime || requestedStartTime > endTime) {
                    yearData[i++] = 0;
                } else {
                    yearData[i++] = (values != null && values.size() > valueIdx ? values.get(valueIdx++) : 0);
                }
            }
        }

        return yearData;
    }

    /**
     * Splits per-bar values into green, yellow and red series like getYearDataItems, but here
     * limit1 is the upper bound for red and limit2 the upper bound for yellow. The limits depend
     * on the data: fixed per-bucket limits for quarter-hour data, fixed daily limits for a DAY
     * fallback, and percentages of the recommended steps for other periods.
     */
    private DataItem[] getDayWeekMonthDataItems(Segment<Integer> extendedData) {
        double[] data = createExpandedGraphData(_viewType, extendedData);
        double[] values1 = new double[data.length];
        double[] values2 = new double[data.length];
        double[] values3 = new double[data.length];

        int limit1 = 0;
        int limit2 = 0;

        // Quarter-hour buckets: up to 60 steps is red, 61 to 400 yellow, above 400 green.
        if (extendedData.getType() == ActivityData.TYPE.EXTENDED) {
            limit1 = 60;
            limit2 = 400;
        } else if (_viewType == MEASURE.CHRONO_TYPE.DAY) {
            limit1 = 10 * 60; // 600 steps
            limit2 = 4 * 1000;
        } else {
            // With 10000 recommended steps the limits are 7000 and 9500, so a day of 8000 steps is
            // yellow and one of 9600 green.
            int recommendedSteps = _navigator.getRecommenedSteps();
            limit1 = (int)(0.7 * recommendedSteps);
            limit2 = (int)(0.95 * recommendedSteps);
        }

        int scaledValue = 0;
        for (int i = 0; i < data.length; i++) {
            scaledValue = (int)data[i];

            if (scaledValue <= limit1) {
                values1[i] = 0;
                values2[i] = 0;
                values3[i] = scaledValue;
            } else if (scaledValue <= limit2) {
                values1[i] = 0;
                values2[i] = scaledValue;
                values3[i] = 0;
            } else {
                values1[i] = scaledValue;
                values2[i] = 0;
                values3[i] = 0;
            }
        }

        int idx = 0;
        DataItem[] dataItems = new DataItem[3];
        dataItems[idx++] = new DataItem(values1, ContextCompat.getColor(getActivity(), getBarColor("green")));
        dataItems[idx++] = new DataItem(values2, ContextCompat.getColor(getActivity(), getBarColor("yellow")));
        dataItems[idx++] = new DataItem(values3, ContextCompat.getColor(getActivity(), getBarColor("red")));

        return dataItems;
    }

    /**
     * Restarts DataActivity with FLAG_ACTIVITY_CLEAR_TOP, so an existing instance in the task
     * comes to the top and activities above it are finished; used when a populate method cannot
     * rebuild its navigator.
     */
    public void reloadActivity() {
        // Lets restart the activity again
        Intent intent = new Intent(getActivity(), DataActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Moves the active navigator one period and redraws with a matching slide; swipeleft decides
     * both the navigator's direction and SWIPE_LEFT. When the navigator refuses the move, a "No
     * more data" toast is shown and nothing is redrawn.
     */
    public void updateSwipe(boolean swipeleft) {
        // Swipes do nothing while a month chart is zoomed; a tap that hits no bar resets the zoom
        // first.
        if (_isZoomed) {
            return;
        }

        if (_dataType == SAMPLE_TYPE.NUTRITION) {
            if (!_nutritionNavigator.moveActivityDate(swipeleft)) {
                showNoMoreDataToast(true);
                return;
            }

            // Update the fragment view.
            setFragmentView(null, swipeleft ? SWIPE_LEFT : SWIPE_RIGHT);
        } else if (_dataType != SAMPLE_TYPE.SLEEP) {
            if (!_navigator.moveActivityDate(swipeleft)) {
                showNoMoreDataToast(true);
                return;
            }

            // Update the fragment view.
            setFragmentView(null, swipeleft ? SWIPE_LEFT : SWIPE_RIGHT);
        } else {
            if (!_sleepNavigator.moveActivityDate(swipeleft)) {
                showNoMoreDataToast(true);
                return;
            }

            // Update the fragment view.
            setFragmentView(null, swipeleft ? SWIPE_LEFT : SWIPE_RIGHT);
        }
    }

    /**
     * Cancelling first keeps at most one such toast visible; calling with false only clears it.
     */
    private void showNoMoreDataToast(boolean show) {
        if (_noMoreDataToast != null) {
            _noMoreDataToast.cancel();
        }

        if (show) {
            _noMoreDataToast = Toast.makeText(getActivity(), "No more data", Toast.LENGTH_SHORT);
            _noMoreDataToast.show();
        }
    }

    /**
     * Moves straight to a chosen date, returning false and leaving the view untouched when the
     * active navigator reports no data for that date.
     */
    public boolean handleJump(Date date) {
        if (_dataType == SAMPLE_TYPE.NUTRITION) {
            if (!_nutritionNavigator.isDataAvailableForDate(date)) {
                return false;
            }

            _nutritionNavigator.setActivityDate(date);

            // -1 is neither SWIPE_NONE nor SWIPE_LEFT, so the new chart slides in from the left.
            setFragmentView(null, -1);
            return true;
        }

        if (_dataType != SAMPLE_TYPE.SLEEP) {
            if (!_navigator.isDataAvailableForDate(date)) {
                return false;
            }

            _navigator.setActivityDate(date);

            setFragmentView(null, -1);
            return true;
        } else {
            if (!_sleepNavigator.isDataAvailableForDate(date)) {
                return false;
            }

            _sleepNavigator.setActivityDate(date);

            setFragmentView(null, -1);
            return true;
        }
    }

    /**
     * Handles a tap on the chart. On a month chart the first tap only zooms in; later taps are
     * passed to the chart to find the touched bar, whose X value is reported to the host through
     * IOnChartBarSelected with the active navigator's date. A tap that hits no bar only resets an
     * active zoom.
     */
    public void handleClick(MotionEvent e) {
        if (_dataType == SAMPLE_TYPE.NUTRITION && _viewType == MEASURE.CHRONO_TYPE.DAY) {
            // Daily nutrition view shows a list, not a chart
            return;
        }

        if (_zoomEnabled && !_isZoomed) {
            // Get the xValue to be zoomed in.
            getPivotX(e);

            // Zoom
            _currentDisplayView.zoomIn();

            // We are zoomed
            _isZoomed = true;

            return;
        }

        // The event is forwarded first so getCurrentSeriesAndPoint reflects this tap's position.
        _currentDisplayView.onTouchEvent(e);

        SeriesSelection selection = _currentDisplayView.getCurrentSeriesAndPoint();
        if (selection == null) {
            if (_zoomEnabled && _isZoomed) {
                _currentDisplayView.zoomReset();
                _isZoomed = false;
            }

            return;
        }
        // X values are chart positions; they are truncated to an int bar index for the callback.
        double xValue = selection.getXValue();
        if (_dataType == SAMPLE_TYPE.NUTRITION) {
            _onChartBarSelectedImpl.onChartBarSelect(_viewType, _nutritionNavigator.getActivityDate(), (int)xValue);
        } else if (_dataType != SAMPLE_TYPE.SLEEP) {
            _onChartBarSelectedImpl.onChartBarSelect(_viewType, _navigator.getActivityDate(), (int)xValue);
        } else {
            _onChartBarSelectedImpl.onChartBarSelect(_viewType, _sleepNavigator.getActivityDate(), (int)xValue);
        }
    }

    // returns pivot value for x.
    private int getPivotX(MotionEvent e) {
        // Maps the tap's screen X onto the chart's X range. The plot width is the view width less
        // the left and right margin dimensions, the ratio is capped at 1, and the result scales
        // max_x + 1: a 1000-pixel view with 40 and 20 pixel margins and a tap at raw x 510 gives
        // 470 / 940 = 0.5, so a 30-day month yields (int)(0.5 * 31) = 15.
        int settings_view_offset = (int)getActivity().getResources().getDimension(R.dimen.data_chart_left_margin);
        int paddingRight = (int)getActivity().getResources().getDimension(R.dimen.data_chart_right_margin);
        int graphWidth = _currentDisplayView.getWidth() - settings_view_offset - paddingRight;

        double x = e.getRawX() - settings_view_offset;
        double max_x;
        if (_dataType == SAMPLE_TYPE.SLEEP) {
            max_x = getSleepXMax();
        } else {
            max_x = getXMax();
        }

        double ratio = x / graphWidth;
        ratio = ratio > 1 ? 1 : ratio;

        return (int)(ratio * (max_x + 1));
    }

    /**
     * Returns a colour resource ID, not a colour; callers resolve it with ContextCompat.getColor.
     * Steps map green, yellow and red to their resources and anything else to orange; calories,
     * distance, duration and nutrition use orange, and other types such as sleep keep the blue
     * default.
     */
    private int getBarColor(String colorString) {
        int dataType = R.color.g2_login_blue;
        switch (_dataType) {
            case STEPS:
                if (colorString == null) {
                    dataType = R.color.g2_orange;
                } else if (colorString.equals("green")) {
                    dataType = R.color.g2_green;
                } else if (colorString.equals("yellow")) {
                    dataType = R.color.g2_orange;
                } else if (colorString.equals("red")) {
                    dataType = R.color.g2_red_light;
                } else {
                    dataType = R.color.g2_orange;
                }
                break;

            case CALORIES:
            case DISTANCE:
            case DURATION:
            case NUTRITION:
                dataType = R.color.g2_orange;
                break;

            default:
                break;
        }

        return dataType;
    }

    /**
     * Formats a numeric string for the current type: steps and nutrition as plain numbers,
     * calories with " Cal", distance in metres below 1000 and kilometres from 1000 up, and
     * duration as days, hours, minutes and seconds. Types not listed return null.
     */
    private CharSequence getWithUnits(String xxx) {
        switch (_dataType) {
            case STEPS:
                return CommonUtils.formatNumberWithoutDecimal(xxx);

            case CALORIES:
                Double.parseDouble(xxx);
                return CommonUtils.formatNumberWithoutDecimal(xxx) + " Cal";

            case DISTANCE:
                // Distance is returned in meters.
                double distance = Double.parseDouble(xxx);
                // 999 stays "999 m"; 1500 becomes the string "1.5", which goes to
                // formatNumberWithDecimal and gets " km".
                if (distance < 1000) {
                    return CommonUtils.formatNumberWithoutDecimal(xxx) + " m";
                } else {
                    distance = distance / 1000.0;
                    String temp = String.valueOf(distance);

                    return CommonUtils.formatNumberWithDecimal(temp) + " km";
                }

            case DURATION:
                // For DAY the minutes are converted to seconds before splitting, so the seconds
                // part is always 0: 75 minutes gives 4500 seconds, then 75 minutes and 0 seconds,
                // then 1 hour and 15 minutes, shown as 1 h 15 m 0 s.
                if (_viewType == CHRONO_TYPE.DAY) {
                    // Duration is in minutes.
                    int seconds = Integer.parseInt(xxx);
                    seconds = seconds * 60;

                    // Each unit carries over only when strictly above its limit, so exactly 60
                    // minutes is shown as 60 m 0 s, not as an hour.
                    if (seconds > 60) {
                        int minutes = seconds / 60;
                        seconds = seconds % 60;
                        if (minutes > 60) {
                            int hours = minutes / 60;
                            minutes = minutes % 60;
                            if (hours > 24) {
                                int days = hours / 24;
                                hours = hours % 24;
                                return CommonUtils.formatNumberWithoutDecimal(days + "") + " d " +
                                        CommonUtils.formatNumberWithoutDecimal(hours + "") + " h " +
                                        CommonUtils.formatNumberWithoutDecimal(minutes + "") + " m " +
                                        CommonUtils.formatNumberWithoutDecimal(seconds + "") + " s";
                            }

                            return CommonUtils.formatNumberWithoutDecimal(hours + "") + " h " +
                                    CommonUtils.formatNumberWithoutDecimal(minutes + "") + " m " +
                                    CommonUtils.formatNumberWithoutDecimal(seconds + "") + " s";
                        }

                        return CommonUtils.formatNumberWithoutDecimal(minutes + "") + " m " +
                                CommonUtils.formatNumberWithoutDecimal(seconds + "") + " s";
                    }

                    return CommonUtils.formatNumberWithoutDecimal(seconds + "") + " s";
                } else {
                    // Duration is in minutes.
                    int minutes = Integer.parseInt(xxx);
                    // Other periods split minutes directly: 1500 minutes gives 25 hours 0 minutes,
                    // and since 25 is above 24 it becomes 1 d 1 h 0 m.
                    if (minutes > 60) {
                        int hours = minutes / 60;
                        minutes = minutes % 60;
                        if (hours > 24) {
                            int days = hours / 24;
                            hours = hours % 24;
                            return CommonUtils.formatNumberWithoutDecimal(days + "") + " d " +
                                    CommonUtils.formatNumberWithoutDecimal(hours + "") + " h " +
                                    CommonUtils.formatNumberWithoutDecimal(minutes + "") + " m ";
                        }
                        return CommonUtils.formatNumberWithoutDecimal(hours + "") + " h " +
                                CommonUtils.formatNumberWithoutDecimal(minutes + "") + " m ";
                    }

                    return CommonUtils.formatNumberWithoutDecimal(minutes + "") + " m ";
                }

            case NUTRITION:
                return CommonUtils.formatNumberWithoutDecimal(xxx);

            default:
                break;
        }

        // invalid.
        return null;
    }

    private CharSequence getTotalText() {
        switch (_dataType) {
            case STEPS:
                return "TOTAL STEPS";

            case CALORIES:
                    return "CALORIES BURNT";

            case DISTANCE:
                    return "DISTANCE COVERED";

            case DURATION:
                return "ACTIVE TIME";

            case NUTRITION:
                return "TOTAL";

            case SLEEP:
                return "SLEEP TIME";

            default:
                break;
        }

        // invalid.
        return null;
    }

    private CharSequence getAverageText() {
        if (_viewType == MEASURE.CHRONO_TYPE.DAY) {
            return "HOURLY AVERAGE";
        } else {
            return "DAILY AVERAGE";
        }
    }

    private String getXTitle() {
        switch (_viewType) {
            case YEAR:
                return "Month";

            case DAY:
                return "Hour";

            case WEEK:
                return "Day of Week";

            case MONTH:
                return "Date";

            default:
                break;
        }

        // invalid.
        return null;
    }

    /**
     * Y-axis title built from the type's string representation with a unit suffix; NUTRITION and
     * unlisted types get null. Duration is labelled in seconds for DAY, matching the seconds shown
     * by getWithUnits there.
     */
    private String getYTitle() {
        switch (_dataType) {
            case STEPS:
                return _dataType.getStringRepresentation();

            case CALORIES:
                return _dataType.getStringRepresentation() + " (Cal)";

            case NUTRITION:
                break;

            case DISTANCE:
                return _dataType.getStringRepresentation() + " (m)";

            case SLEEP:
                return _dataType.getStringRepresentation() + " (min)";

            case DURATION:
                if (_viewType == MEASURE.CHRONO_TYPE.DAY) {
                    return _dataType.getStringRepresentation() + " (sec)";
                } else {
                    return _dataType.getStringRepresentation() + " (min)";
                }

            default:
                break;
        }

        // invalid.
        return null;
    }

    /**
     * X labels for sleep charts, keyed by bar position in a TreeMap so they come out in order.
     * WEEK, YEAR and MONTH match the activity labels but read the month length from the sleep
     * navigator; DAY uses a finer scale.
     */
    private Map<Double, String> getSleepXLabels() {
        Map<Double, String> xLabels = new TreeMap<Double, String>();
        int i = 0;
        switch (_viewType) {
            case YEAR:
                xLabels.put(1.0, "Jan");
                for (i = 2; i <= 3; i++) {
                    xLabels.put((double)i, "");
                }
                xLabels.put(4.0, "Apr");
                for (i = 5; i <= 6; i++) {
                    xLabels.put((double)i, "");
                }
                xLabels.put(7.0, "Jul");
                for (i = 8; i <= 9; i++) {
                    xLabels.put((double)i, "");
                }
                xLabels.put(10.0, "Oct");
                xLabels.put(11.0, "");
                xLabels.put(12.0, "Dec");
                break;

            // The day scale spans 560 positions from 8pm to the following midnight, 28 hours, so
            // each position is 3 minutes: 8pm to 12am is 4 hours or 80 positions, which puts
            // "12am" at 81. getSleepXMax returns the same 560.
            case DAY:
                xLabels.put(1.0, "8pm");
                xLabels.put(81.0, "12am");
                xLabels.put(201.0, "6am");
                xLabels.put(321.0, "12pm");
                xLabels.put(441.0, "6pm");
                xLabels.put(561.0, "12am");
                break;

            case WEEK:
                xLabels.put(1.0, "Sun");
                xLabels.put(2.0, "Mon");
                xLabels.put(3.0, "Tue");
                xLabels.put(4.0, "Wed");
                xLabels.put(5.0, "Thu");
                xLabels.put(6.0, "Fri");
                xLabels.put(7.0, "Sat");
                break;

            // Month labels show 1, each multiple of 5 up to 25, and the last day; other days get
            // blank labels so every bar still has an entry. A 30-day month labels 1, 5, 10, 15,
            // 20, 25 and 30.
            case MONTH:
                int maxDays = _sleepNavigator.getDaysInMonth();
                xLabels.put(1.0, "1");
                for (i = 2; i <= 27; i++) {
                    if (i % 5 == 0) {
                        xLabels.put((double)i, i + "");
                    } else {
                        xLabels.put((double)i, "");
                    }
                }
                for (i = 28; i < maxDays; i++) {
                    xLabels.put((double)i, "");
                }
                xLabels.put((double)maxDays, maxDays + "");
                break;

            default:
                xLabels = null;
                break;
        }

        return xLabels;
    }

    /**
     * X labels for activity and nutrition charts, one entry per bar position starting at 1, with
     * blank strings for unlabelled bars. Returns null for an unknown period.
     */
    private Map<Double, String> getXLabels() {
        Map<Double, String> xLabels = new TreeMap<Double, String>();
        int i = 0;
        // Screen width in pixels picks the DAY label density.
        int width = getResources().getDisplayMetrics().widthPixels;
        switch (_viewType) {
            case YEAR:
                xLabels.put(1.0, "Jan");
                for (i = 2; i <= 3; i++) {
                    xLabels.put((double)i, "");
                }
                xLabels.put(4.0, "Apr");
                for (i = 5; i <= 6; i++) {
                    xLabels.put((double)i, "");
                }
                xLabels.put(7.0, "Jul");
                for (i = 8; i <= 9; i++) {
                    xLabels.put((double)i, "");
                }
                xLabels.put(10.0, "Oct");
                xLabels.put(11.0, "");
                xLabels.put(12.0, "Dec");
                break;

            // The 24 hourly bars are labelled every 3 hours when the screen is wider than 500
            // pixels and every 4 hours otherwise; both end with "11pm" at position 24 because bar
            // 1 is midnight.
            case DAY:
                if (width > 500) {
                    xLabels.put(1.0, "12am");
                    xLabels.put(4.0, "3am");
                    xLabels.put(7.0,
                            "6am");
                    xLabels.put(10.0, "9am");
                    xLabels.put(13.0, "12pm");
                    xLabels.put(16.0, "3pm");
                    xLabels.put(19.0, "6pm");
                    xLabels.put(22.0, "9pm");
                    xLabels.put(24.0, "11pm");

                    for (i = 2; i <= 3; i += 1) {
                        xLabels.put((double)i, "");
                    }
                    for (i = 5; i <= 6; i += 1) {
                        xLabels.put((double)i, "");
                    }
                    for (i = 8; i <= 9; i += 1) {
                        xLabels.put((double)i, "");
                    }
                    for (i = 11; i <= 12; i += 1) {
                        xLabels.put((double)i, "");
                    }
                    for (i = 14; i <= 15; i += 1) {
                        xLabels.put((double)i, "");
                    }
                    for (i = 17; i <= 18; i += 1) {
                        xLabels.put((double)i, "");
                    }
                    for (i = 20; i <= 21; i += 1) {
                        xLabels.put((double)i, "");
                    }
                    for (i = 23; i <= 23; i += 1) {
                        xLabels.put((double)i, "");
                    }
                } else {
                    xLabels.put(1.0, "12am");
                    xLabels.put(5.0, "4am");
                    xLabels.put(9.0,
                            "8am");
                    xLabels.put(13.0, "12pm");
                    xLabels.put(17.0, "4pm");
                    xLabels.put(21.0, "8pm");
                    xLabels.put(24.0, "11pm");

                    for (i = 2; i <= 4; i += 1) {
                        xLabels.put((double)i, "");
                    }
                    for (i = 6; i <= 8; i += 1) {
                        xLabels.put((double)i, "");
                    }
                    for (i = 10; i <= 12; i += 1) {
                        xLabels.put((double)i, "");
                    }
                    for (i = 14; i <= 16; i += 1) {
                        xLabels.put((double)i, "");
                    }
                    for (i = 18; i <= 20; i += 1) {
                        xLabels.put((double)i, "");
                    }
                    for (i = 22; i <= 23; i += 1) {
                        xLabels.put((double)i, "");
                    }
                }
                break;

            case WEEK:
                xLabels.put(1.0, "Sun");
                xLabels.put(2.0, "Mon");
                xLabels.put(3.0, "Tue");
                xLabels.put(4.0, "Wed");
                xLabels.put(5.0, "Thu");
                xLabels.put(6.0, "Fri");
                xLabels.put(7.0, "Sat");
                break;

            // The month length comes from the nutrition navigator for nutrition and from the
            // activity navigator otherwise, matching getXMax.
            case MONTH:
                int maxDays;
                if (_dataType == MEASURE.SAMPLE_TYPE.NUTRITION) {
                    maxDays = _nutritionNavigator.getDaysInMonth();
                } else {
                    maxDays = _navigator.getDaysInMonth();
                }
                xLabels.put(1.0, "1");
                for (i = 2; i <= 27; i++) {
                    if (i % 5 == 0) {
                        xLabels.put((double)i, i + "");
                    } else {
                        xLabels.put((double)i, "");
                    }
                }
                for (i = 28; i < maxDays; i++) {
                    xLabels.put((double)i, "");
                }
                xLabels.put((double)maxDays, maxDays + "");
                break;

            default:
                xLabels = null;
                break;
        }

        return xLabels;
    }

    /**
     * Number of automatic Y labels for sleep charts, used only when getYLabels returns null; 0 for
     * an unknown period.
     */
    private int getSleepYNumLabels() {
        switch (_viewType) {
            case YEAR:
                return 5;

            case DAY:
                return 3;

            case WEEK:
                return 4;

            case MONTH:
                return 4;

            default:
                break;
        }
        // invalid.
        return 0;
    }

    private Map<Double, String> getSleepYLabels() {
        Map<Double, String> values = new HashMap<Double, String>();
        switch (_viewType) {
            case YEAR:
                values.put(1.0, "100");
                values.put(2.0, "200");
                values.put(3.0, "500");
                values.put(4.0, "800");
                values.put(5.0, "100");
                break;

            case DAY:
                values.put(1.0, "1000");
                values.put(2.0, "1500");
                values.put(3.0, "2000");
                break;

            case WEEK:
                values.put(1.0, "1");
                values.put(2.0, "8");
                values.put(3.0, "15");
                values.put(4.0, "22");
                break;

            case MONTH:
                values.put(1.0, "80");
                values.put(2.0, "120");
                values.put(3.0, "160");
                values.put(4.0, "220");
                break;

            default:
                values = null;
                break;
        }
        return values;
    }

    /**
     * Builds Y labels for a chart whose top is maxValue, as a map from axis value to text. It
     * scales a fifth of maxValue down by factors of 1000 to find its magnitude, picks a step, and
     * emits labels at whole multiples of that step, at least five of them; maxima up to 5000 use a
     * fixed table of steps. Returns null for a non-positive maximum or a magnitude beyond the
     * handled range.
     */
    private Map<Double, String> getYLabels(double maxValue) {
        if (maxValue <= 0) {
            return null;
        }

        String units = "";
        double divideBy = 1000;
        double dividend = maxValue / 5;
        int multiplier = 0;

        // Adjust order of magnitude and divisors
        while (dividend > divideBy) {
            dividend = dividend / divideBy;
            ++multiplier;
        }
        // skipStep is the truncated leading part of a fifth of the maximum at its magnitude.
        // Example: maxValue 10128 gives 2025.6, scaled once to 2.0256 with multiplier 1, so
        // skipStep is 2 * 1000 = 2000.
        double skipStep = (int)dividend * Math.pow(divideBy, multiplier);

        // From here on, dividend is the step between labels and divideBy the label unit
        int dataType = multiplier;
        switch (dataType) {
            case 0:
                {
                    // Handle < 1000
                    int unitMultiply = 1000;
                    // maxValue is at most 5000 in this branch, since a fifth of it did not exceed
                    // 1000. Example: 480 falls in the 600 band, so step and label unit are both
                    // 100 and the labels read 100 to 500.
                    if (maxValue <= 50) {
                        skipStep = 10;
                        unitMultiply = 10;
                    } else if (maxValue <= 100) {
                        skipStep = 20;
                        unitMultiply = 20;
                    } else if (maxValue <= 200) {
                        skipStep = 40;
                        unitMultiply = 40;
                    } else if (maxValue <= 300) {
                        skipStep = 50;
                        unitMultiply = 50;
                    } else if (maxValue <= 600) {
                        skipStep = 100;
                        unitMultiply = 100;
                    } else if (maxValue <= 1000) {
                        skipStep = 200;
                        unitMultiply = 200;
                    } else if (maxValue <= 3500) {
                        skipStep = 500;
                        unitMultiply = 500;
                    } else {
                        // Above 3500 the step is 1000 and unitMultiply keeps its initial 1000, so
                        // labels read 1000, 2000 and so on.
                        skipStep = 1000;
                    }

                    dividend = skipStep;
                    divideBy = unitMultiply;

                    units = "";
                }
                break;

            case 1:
                // DAY charts in the thousands keep plain labels stepping by 1000 ("1000", "2000",
                // ...) instead of the suffixed form.
                if (_viewType == MEASURE.CHRONO_TYPE.DAY) {
                    units = "";
                    divideBy = 1000;
                    dividend = 1000;
                } else {
                    // Other periods show the scaled step with a "k" suffix: for 10128 the step is
                    // 2000 and the text unit 2, giving 2k, 4k, 6k, 8k and 10k.
                    units = "k";
                    divideBy = (int)dividend;
                    dividend = skipStep;
                }
                break;

            // Same scheme as the "k" branch one magnitude higher for each case, each with its own
            // suffix.
            case 2:
                units = "m";
                divideBy = (int)dividend;
                dividend = skipStep;
                break;

            case 3:
                units = "b";
                divideBy = (int)dividend;
                dividend = skipStep;
                break;

            case 4:
                units = "t";
                divideBy = (int)dividend;
                dividend = skipStep;
                break;

            // A larger magnitude returns null; the callers then fall back to a label count.
            default:
                return null;
        }

        Map<Double, String> yLabels = new HashMap<Double, String>();

        double skip = dividend;
        long multiplier2 = 1;
        // Labels continue while they are within the maximum and always reach five: a 2000 maximum
        // with step 500 still adds 2500 as the fifth label.
        while (skip <= maxValue || multiplier2 <= 5) {
            yLabels.put(skip, (int)(divideBy * multiplier2) + units);
            multiplier2++;
            skip = multiplier2 * dividend;
        }

        // One more label is added when the next step lies less than 15% above the maximum; for
        // 10128 the next step is 12000, about 18% above, so none is added.
        if (skip/maxValue < 1.15) {
            yLabels.put(skip, (int)(divideBy * multiplier2) + units);
        }

        return yLabels;
    }

    /**
     * Fixed sleep Y maxima per period, independent of the data; -1 marks an unknown period. The
     * DAY value 2000 also produces the 500-step labels in populateSleepView.
     */
    private double getSleepYMax() {
        switch (_viewType) {
            case YEAR:
                return (10 + 5) * 1000;

            case DAY:
                return 2000;

            case WEEK:
                return 1200;

            case MONTH:
                return 1200;

            default:
                break;
        }
        // Invalid.
        return -1;
    }

    /**
     * Bar count per period for activity and nutrition charts: 12 months, 24 hours, 7 days, or the
     * current month's length from the navigator for the type; -1 for an unknown period.
     */
    private double getXMax() {
        switch (_viewType) {
            case YEAR:
                return 12;

            case DAY:
                return 24;

            case WEEK:
                return 7;

            case MONTH:
                if (_dataType == SAMPLE_TYPE.NUTRITION) {
                    return _nutritionNavigator.getDaysInMonth();
                } else {
                    return _navigator.getDaysInMonth();
                }

            default:
                break;
        }
        // Invalid.
        return -1;
    }

    /**
     * Sleep counterpart of getXMax; DAY uses the 560-position night scale of getSleepXLabels.
     */
    private double getSleepXMax() {
        switch (_viewType) {
            case YEAR:
                return 12;

            case DAY:
                return 560;

            case WEEK:
                return 7;

            case MONTH:
                return _sleepNavigator.getDaysInMonth();

            default:
                break;
        }
        // Invalid.
        return -1;
    }

    private double getNoDataYMax() {
        switch (_dataType) {
            case STEPS:
                return (1000 + 100);

            case CALORIES:
                return (200 + 100);

            case DISTANCE:
                return (1000 + 100);

            case DURATION:
                if (_viewType == MEASURE.CHRONO_TYPE.DAY) {
                    return (1000 + 100);
                }
                return 100;
            default:
                break;
        }

        // Invalid
        return -1;
    }

    /**
     * Overrides the zoom state that updateSwipe and handleClick check; it does not zoom or reset
     * the chart itself.
     */
    public void setIsZoomed(boolean isZoomed) {
        _isZoomed = isZoomed;
    }

    /**
     * Reloads by re-initializing the activity navigator and then detaching and re-attaching the
     * fragment, which destroys its view and builds a new one through onCreateView. A missing
     * FragmentManager means the fragment is no longer attached, so it only logs.
     */
    public void refreshView() {
        if (_navigator != null) {
            _navigator.initialize();
        }

        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager == null) {
            GALogger.info("ActivityData", "refreshView:Fragment sampleType=%s,dataType=%s, FragmentManager is null. May have got detached. Skipping...",
                    _viewType.name(), _dataType.name());

            return;
        }

        GALogger.info("ActivityData", "refreshView:Fragment sampleType=%s,dataType=%s",
                _viewType.name(), _dataType.name());

        try {
            // commitAllowingStateLoss lets the commit proceed even after the activity saved its
            // state; the transaction is scheduled on the main thread rather than run inside this
            // call.
            fragmentManager.beginTransaction()
                    .detach(this)
                    .attach(this)
                    .commitAllowingStateLoss();

            // This updates the view held at this moment; the recreated view gets its own text when
            // onCreateView calls renderLastSyncTime.
            renderLastSyncTime();
        } catch (Exception exp) {
            GALogger.info("ActivityData", "refreshView:Fragment sampleType=%s,dataType=%s, exception. Skipping",
                    _viewType.name(), _dataType.name());
            GALogger.info("ActivityData", "refreshView:", exp);
        }
    }

    /**
     * Receives the refresh broadcast registered in onAttach and toggles the progress bar;
     * broadcasts without extras are ignored.
     */
    public class FragmentReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getExtras() == null) {
                return;
            }

            // getInt returns 0 when the status extra is absent.
            int status = intent.getExtras().getInt("in.mpower.dataactivity.data_refresh_update.status");
            GALogger.debug(LOG_TAG, "Track Me : Got DATA_REFRESH_UPDATE_STARTED broadcast. status=%d,progressBar=%b", status, progressBar != null);

            // progressBar is null until onCreateView has run, so an early broadcast changes
            // nothing.
            if (progressBar != null) {
                // Status 0 means a refresh has started
                if (status == DataActivity.INTENT_DATA_REFRESH_UPDATE_STARTED) {
                    progressBar.setVisibility(View.VISIBLE);
                } else {
                    progressBar.setVisibility(View.GONE);
                }
            }
        }
    }
}
