/*
 * Shows a user's steps, distance and calories in three tabbed views (day, month, year), each with
 * summary text and a chart. onCreate finds the views, styles the charts and then subscribes to
 * ActivityDataViewModel. Each ActivityDataModel it emits is sent by its chrono type to
 * setDailyData, setMonthlyData or setInitialYearData. Tab changes, arrow clicks, horizontal flings
 * and the calendar and month grid callbacks (onDay, onMonth) switch the visible view and set
 * chronoType first, then notify the view model, which answers with new data. A second LiveData
 * fills isDataParsingDone. That flag blocks the month and year tabs and decides whether the daily
 * message says to wait or that there is no data.
 */
package in.mpower.getactive.mapp.android.activity.newui;

import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import in.mpower.getactive.mapp.android.activity.R;
import in.mpower.getactive.mapp.android.activity.data.ActivityData;
import in.mpower.getactive.mapp.android.activity.data.ActivityDataManager;
import in.mpower.getactive.mapp.android.activity.newui.adpaters.CustomCalendarAdapter;
import in.mpower.getactive.mapp.android.activity.newui.adpaters.CustomDayOfWeekAdapter;
import in.mpower.getactive.mapp.android.activity.newui.adpaters.CustomMonthAdapter;
import in.mpower.getactive.mapp.android.activity.newui.interfaces.DayCallback;
import in.mpower.getactive.mapp.android.activity.newui.interfaces.MonthCallback;
import in.mpower.getactive.mapp.android.activity.viewModel.ActivityDataModel;
import in.mpower.getactive.mapp.android.activity.viewModel.ActivityDataViewModel;
import in.mpower.getactive.mapp.android.activity.viewModel.ActivityVMUtils;
import in.mpower.getactive.mapp.android.activity.viewModel.SingleDayData;
import in.mpower.getactive.mapp.android.activity.viewModel.SingleMonthData;
import in.mpower.getactive.mapp.android.activity.viewModel.SingleYearData;
import in.mpower.getactive.mapp.android.activity.viewModel.SwipeEventType;
import in.mpower.getactive.mapp.android.common.views.curveanimatedprogress.FitChart;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class PhysicalDetailsActivity extends UserActivityBase implements  View.OnClickListener ,View.OnTouchListener , DayCallback, MonthCallback {

    private LineChart yearlyChart;
    /**
     * Month doughnut data taken from the latest year model and handed to CustomMonthAdapter for
     * the year view's month grid.
     */
    Map<String, SingleYearData.MonthDoughnutMap> singleMonthDoughnutMapMap;
    private final String TAG = PhysicalDetailsActivity.class.getSimpleName();
    /**
     * Entries for the month line chart, created once and cleared on each month emission so the
     * chart's dataset can keep the same list.
     */
    ArrayList<Entry> monthEntryValues;
    ArrayList<Entry> yearValuesEntry;
    private LineChart monthHeatMapChart;
    private ImageView ivRightArrow, ivLeftArrow;
    private TextView tvProgressDaily, tvDailyNoData;
    RelativeLayout dailyView, monthView,yearView;
    private TextView tvDailyStepsTaken, tvDistanceCoveredDaily, tvDailyCaloriesBurnt, tvDailyTopView;
    private TextView tvMonthTopView, tvMonthCaloriesBurnt, tvMonthDistanceCovered, tvMonthstepsTaken
            , tvYearTopView, tvYearCaloriesBurnt, tvYearDistanceCovered, tvYearStepsTaken;
    TabLayout allPhyTab;
    private RelativeLayout rlParentCommonSwipeView;
    private FitChart dailyGoalProgressChart;
    /**
     * Gradient stops for the month chart fill. Slot j is written only when extendedSteps[j] is
     * non-null, so any other slot keeps its earlier value (0, transparent, at start).
     */
    int[] monthColors = new int[24];
    /**
     * Gradient stops for the year chart fill, filled the same way as monthColors.
     */
    int[] colors = new int[24];
    private List<Integer> colorsDaily;
    ArrayList<BarEntry> dailyEntryVaues;
    BarChart dailyChart;
    /**
     * Tab currently shown. It starts at DAY to match the first tab and is changed only by the
     * updateXxxView methods. Arrows, flings and updateNextPrevKey read it to choose which model to
     * query.
     */
    ActivityDataModel.ActivityChronoType chronoType = ActivityDataModel.ActivityChronoType.DAY;
    private ActivityDataViewModel activityViewModel;
    /**
     * Replaced with a new instance on each parse-status emission. The tab listener and
     * updateNoDataMsgView read it.
     */
    AtomicBoolean isDataParsingDone = new AtomicBoolean(false);
    private GestureDetector gestureDetector;
    /**
     * Current calendar year, read once when the year chart is set up.
     */
    int year;
    CustomCalendarAdapter customDailyCalendarAdapter;
    GridView dayGridView;
    /**
     * Day cells of the displayed month, handed to the calendar grid adapter.
     */
    List<SingleMonthData.CalenderObject> dailyCalenderObjectList;
    SingleMonthData.CalenderActivityData monthMapCalendar;
    List<String> weekOfDayString;
    private GridView monthGrid;
    SingleYearData singleYearData;
    private SingleDayData singleDayData;
    private SingleMonthData singleMonthData;


    /**
     * Tells the view model the page is going away before the activity finishes being destroyed.
     */
    @Override
    protected void onDestroy() {
        // on page destroy
        activityViewModel.onPageDestroy();
        super.onDestroy();
    }

    /**
     * Order matters. The init*View methods must find the chart views before the set*Properties
     * methods style them. initCommonView creates activityViewModel, which the two observer setups
     * at the end use.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_physical_details);
        initCommonView();
        initializeDailyView();
        setDailyBarProperties();
        initializeMonthView();
        setMonthBarProperties();
        initializeYearView();
        setYearChartProperties();
        initNewActivityViewModel();
        checkIfDataParsingDone();

    }

    /**
     * Each parse-status emission stores the new value and then refreshes the daily message, so the
     * text can move from waiting to no data without a new daily model.
     */
    private void checkIfDataParsingDone() {
        activityViewModel.isDataParseDone().observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(@Nullable final Boolean status) {
                isDataParsingDone = new AtomicBoolean(status);
                updateNoDataMsgView();
            }
        });
    }

    /**
     * Single observer for all three tabs. The model's chrono type, not the current tab, picks the
     * handler that fills the matching view.
     */
    private void initNewActivityViewModel() {
        activityViewModel.getActivityDataModel().observe(this, new Observer<ActivityDataModel>() {
            @Override
            public void onChanged(@Nullable final ActivityDataModel activityDataModel) {

                if (activityDataModel == null) {

                    return;
                }

                // The casts below depend on the view model emitting SingleDayData, SingleMonthData
                // or SingleYearData for the matching chrono type.
                ActivityDataModel.ActivityChronoType activityChronoType = activityDataModel.getActivityChronoType();
                if (activityChronoType.equals(ActivityDataModel.ActivityChronoType.DAY)) {

                    // Stored in a field so that flings, arrows and updateNextPrevKey can later ask
                    // it whether a next or previous day exists.
                    singleDayData = (SingleDayData) activityDataModel;
                    if (singleDayData == null) {
                        return;
                    }
                    setDailyData();

                } else if (activityChronoType.equals(ActivityDataModel.ActivityChronoType.MONTH)) {

                    singleMonthData = (SingleMonthData) activityDataModel;
                    if (singleMonthData == null) {
                        return;
                    }
                    setMonthlyData();

                } else if (activityChronoType.equals(ActivityDataModel.ActivityChronoType.YEAR)) {

                    singleYearData = (SingleYearData) activityDataModel;
                    if (singleYearData == null) {
                        return;
                    }
                    setInitialYearData();
                }

            }
        });
    }

    /**
     * Wraps the base context with Calligraphy so the activity's text views use its font setup.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Makes the year line chart display-only: no touch, drag or scaling, no description, border,
     * right axis or legend. The axis setup is shared with the month chart's style.
     */
    private void setYearChartProperties() {
        Calendar cal = Calendar.getInstance();
        // Read from the device calendar when the chart is set up.
        year = cal.get(Calendar.YEAR);

        yearlyChart.setDrawGridBackground(false);

        // no description text
        yearlyChart.getDescription().setEnabled(false);

        // disable touch gestures
        yearlyChart.setTouchEnabled(false);

        // disable scaling and dragging
        yearlyChart.setDragEnabled(false);
        yearlyChart.setScaleEnabled(false);

        // if disabled, scaling can be done on x- and y-axis separately
        yearlyChart.setPinchZoom(true);
        yearlyChart.setBorderWidth(0f);
        yearlyChart.setBorderColor(Color.TRANSPARENT);

        yearlyChart.getAxisRight().setEnabled(false);
        setYearXAxisVaules();
        setYearYAxisValues();

        // Zero-duration X animation, so data shows at once.
        yearlyChart.animateX(0);

        // get the legend
        Legend l = yearlyChart.getLegend();


        l.setForm(Legend.LegendForm.LINE);


        // modify the legend ...
        yearlyChart.getLegend().setEnabled(false);
    }

    /**
     * Order: reset the entry list, rebuild the month grid, refresh the arrows and texts, then the
     * chart. Without hourly data the chart is cleared and the method stops. Otherwise each
     * non-null step value becomes an Entry at its own index, with its color copied. Example:
     * extendedSteps [null, 120, 300] gives entries (1,120) and (2,300) and sets colors[1] and
     * colors[2].
     */
    private void setInitialYearData() {

        initializeYearList();
        getMonthDonutMapData();
        updateNextPrevKey();
        tvYearTopView.setText(singleYearData.getDisplayTitle());
        tvYearStepsTaken.setText(singleYearData.getSteps());
        tvYearDistanceCovered.setText(singleYearData.getDistance());
        tvYearCaloriesBurnt.setText(singleYearData.getCalories());
        Long[] extendedSteps = singleYearData.getExtendedSteps();
        int[] extendedStepColors = singleYearData.getExtendedStepColors();
        if (!singleYearData.isHourlyDataPresent()) {
            yearlyChart.clear();
            return;
        }
        // Uses the array's own length, so extendedSteps and extendedStepColors must have equal
        // length and fit in colors (24 slots).
        for (int j = 0; j < singleYearData.getExtendedSteps().length; ++j) {
            if (extendedSteps[j] != null) {
                yearValuesEntry.add(new Entry(j, extendedSteps[j]));
                colors[j] = extendedStepColors[j];
            }
        }

        // With no non-null values the chart keeps whatever it drew before.
        if (yearValuesEntry.size() > 0)
        {
            setYearData();
        }
    }

    /**
     * Reuses the first dataset when the chart already has data, swapping in the new values and
     * notifying both data and chart, because the chart caches computed bounds. Otherwise it builds
     * a styled dataset. The fill gradient is applied on both paths.
     */
    private void setYearData() {

        LineDataSet set1;
        if (yearlyChart.getData() != null &&
                yearlyChart.getData().getDataSetCount() > 0) {
            set1 = (LineDataSet) yearlyChart.getData().getDataSetByIndex(0);
            set1.setValues(yearValuesEntry);
            yearlyChart.getData().notifyDataChanged();
            yearlyChart.notifyDataSetChanged();
            yearlyChart.invalidate();
        } else {
            set1 = new LineDataSet(yearValuesEntry, "");
            setInitialLineData(set1);
            // create a data object with the data sets
            ArrayList<ILineDataSet> dataSets = new ArrayList<>();
            dataSets.add(set1);

            LineData data = new LineData(dataSets);

            // set data
            yearlyChart.setData(data);
            yearlyChart.invalidate();
        }
        fillYearGraphColor(set1);
    }

    /**
     * The gradient spreads all 24 color stops evenly from left to right across the fill, whatever
     * the number of entries.
     */
    private void fillYearGraphColor(LineDataSet set1) {
        GradientDrawable gradient1 = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT, colors);

        set1.setFillDrawable(gradient1);
    }



    /**
     * A null map leaves the grid's earlier adapter in place. Otherwise a new adapter is set on
     * each year emission, with this activity as MonthCallback so a tapped month reaches onMonth.
     */
    private void getMonthDonutMapData() {
        singleMonthDoughnutMapMap = singleYearData.getMonthDoughnutDataMap();
        if (singleMonthDoughnutMapMap ==null)
            return;
        CustomMonthAdapter customMonthAdapter = new CustomMonthAdapter(PhysicalDetailsActivity.this, singleMonthDoughnutMapMap, this);
        monthGrid.setAdapter(customMonthAdapter);
    }

    /**
     * Keeps the same list object across emissions so setYearData can pass it to an existing
     * dataset.
     */
    private void initializeYearList() {
        if (yearValuesEntry == null) {
            yearValuesEntry = new ArrayList<>();
        } else {
            yearValuesEntry.clear();
        }

    }

    /**
     * Configures the left axis, the only Y axis shown since setYearChartProperties disables the
     * right one.
     */
    private void setYearYAxisValues() {
        YAxis rightAxis = yearlyChart.getAxisLeft();
        rightAxis.setDrawGridLines(false);
        rightAxis.removeAllLimitLines();
        // Fixed at 0 so step counts start at the baseline. YValueFormatter then leaves that 0
        // label blank.
        rightAxis.setAxisMinimum(0f);
        rightAxis.setValueFormatter(new YValueFormatter());
        // Forcing the count spreads exactly 5 labels evenly from minimum to maximum.
        rightAxis.setLabelCount(5, true);
        rightAxis.setDrawZeroLine(false);
        rightAxis.setAxisLineColor(Color.GRAY);

        rightAxis.setAxisLineWidth(1.0f);

    }

    /**
     * X values are entry indices, so the formatter looks up each label by the truncated index.
     * Constants.axisLabels must hold an entry for every index the axis may label.
     */
    private void setYearXAxisVaules() {
        XAxis xAxis = yearlyChart.getXAxis();
        xAxis.setDrawLabels(true);
        xAxis.setDrawGridLines(false);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setAxisLineColor(Color.GRAY);
        xAxis.setAxisLineWidth(0.0f);
        xAxis.setLabelCount(8);
        xAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                return Constants.axisLabels[(int) value];
            }
        });

    }

    private void initializeYearView() {
        monthGrid =  findViewById(R.id.monthGrid);
        tvYearStepsTaken = findViewById(R.id.tvYearStepsTaken);
        tvYearDistanceCovered = findViewById(R.id.tvYearDistanceCovered);
        tvYearCaloriesBurnt = findViewById(R.id.tvYearCalories);
        yearlyChart = findViewById(R.id.yearChart);
        tvYearTopView = findViewById(R.id.tvYear);
        yearView = findViewById(R.id.rlParentYear);
    }

    /**
     * Same display-only styling as the year chart, applied to the month line chart.
     */
    private void setMonthBarProperties() {
        monthHeatMapChart.setDrawGridBackground(false);

        // no description text
        monthHeatMapChart.getDescription().setEnabled(false);

        // disable touch gestures
        monthHeatMapChart.setTouchEnabled(false);

        // disable scaling and dragging
        monthHeatMapChart.setDragEnabled(false);
        monthHeatMapChart.setScaleEnabled(false);

        // if disabled, scaling can be done on x- and y-axis separately
        monthHeatMapChart.setPinchZoom(true);
        monthHeatMapChart.setBorderWidth(0f);
        monthHeatMapChart.setBorderColor(Color.TRANSPARENT);

        monthHeatMapChart.getAxisRight().setEnabled(false);
        setXAxisMonthVaules();
        setYAxisMonthValues();

        monthHeatMapChart.animateX(0);
        Legend months = monthHeatMapChart.getLegend();
        months.setForm(Legend.LegendForm.LINE);
        monthHeatMapChart.getLegend().setEnabled(false);
    }





    /**
     * Refreshes the arrows, then rebuilds the calendar grid with a new adapter, passing this
     * activity as DayCallback so a tapped day reaches onDay. Then the texts and the line chart.
     */
    private void setMonthlyData() {
        updateNextPrevKey();
        monthMapCalendar = singleMonthData.getCalenderActivityData();
        dailyCalenderObjectList = monthMapCalendar.getCalenderObjectList();
        customDailyCalendarAdapter = new CustomCalendarAdapter(PhysicalDetailsActivity.this, "", dailyCalenderObjectList,this);
        dayGridView.setAdapter(customDailyCalendarAdapter);
        tvMonthTopView.setText(singleMonthData.getDisplayTitle());
        tvMonthstepsTaken.setText(singleMonthData.getSteps());
        tvMonthDistanceCovered.setText(singleMonthData.getDistance());
        tvMonthCaloriesBurnt.setText(singleMonthData.getCalories());
        setGraphData();
    }

    /**
     * Unlike the year chart, the month chart needs both hourly data and general data present
     * before it is drawn. Otherwise it is cleared.
     */
    private void setGraphData() {
        initializeListMonth();
        Long[] extendedSteps =singleMonthData.getExtendedSteps();
        int[] extendedStepColors = singleMonthData.getExtendedStepColors();
        if (!singleMonthData.isHourlyDataPresent()|| !singleMonthData.isDataPresent()) {
            monthHeatMapChart.clear();
            return;
        }

        // Same index mapping as the year chart: entry x is the array index j and monthColors[j]
        // takes that value's color.
        for (int j = 0; j < singleMonthData.getExtendedSteps().length; ++j) {
            if (extendedSteps[j] != null) {
                monthEntryValues.add(new Entry(j, extendedSteps[j]));
                monthColors[j] = extendedStepColors[j];
            }
        }


        if (monthEntryValues.size() > 0) {
            setMonthData();
        }
    }

    /**
     * Reuses the same list object so an existing dataset keeps pointing at it.
     */
    private void initializeListMonth() {
        if (monthEntryValues == null) {
            monthEntryValues = new ArrayList<>();
        } else {
            monthEntryValues.clear();
        }
    }

    /**
     * Same reuse-or-create flow as setYearData, with the invalidate moved after both branches.
     */
    private void setMonthData() {

        LineDataSet set1;
        if (monthHeatMapChart.getData() != null &&
                monthHeatMapChart.getData().getDataSetCount() > 0) {
            set1 = (LineDataSet) monthHeatMapChart.getData().getDataSetByIndex(0);
            set1.setValues(monthEntryValues);
            monthHeatMapChart.getData().notifyDataChanged();
            monthHeatMapChart.notifyDataSetChanged();
        } else {
            set1 = new LineDataSet(monthEntryValues, "");
            setInitialLineData(set1);
            // create a data object with the data sets
            ArrayList<ILineDataSet> dataSets = new ArrayList<>();
            dataSets.add(set1);
            LineData data = new LineData(dataSets);

            // set data
            monthHeatMapChart.setData(data);
        }
        monthHeatMapChart.invalidate();
        fillMonthGraphColor(set1);
    }

    private void fillMonthGraphColor(LineDataSet set1) {
        GradientDrawable gradient1 = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT, monthColors);

        set1.setFillDrawable(gradient1);
    }

    /**
     * Shared styling for the month and year line datasets: a grey smoothed curve without circles.
     * The fill is enabled so the gradient from fill*GraphColor shows under the line.
     */
    private void setInitialLineData(LineDataSet set) {
        set.setDrawIcons(false);
        // draw dashed line
        set.enableDashedHighlightLine(10f, 5f, 0f);
        set.setDrawCircles(false);
        set.setColor(getResources().getColor(R.color.donut_grey));

        set.setLineWidth(1f);
        set.setMode(LineDataSet.Mode.CUBIC_BEZIER);
        // A value text size of 0 keeps per-point value labels from showing.
        set.setValueTextSize(0f);
        set.setDrawFilled(true);
        set.setFormLineWidth(1f);
        set.setFormLineDashEffect(new DashPathEffect(new float[]{10f, 5f}, 0f));
        set.setFormSize(15.f);
    }




    /**
     * Mirrors setYearYAxisValues for the month chart.
     */
    private void setYAxisMonthValues() {
        YAxis leftAxis = monthHeatMapChart.getAxisLeft();
        leftAxis.setDrawGridLines(false);
        leftAxis.removeAllLimitLines(); // reset all limit lines to avoid overlapping lines
        leftAxis.setValueFormatter(new YValueFormatter());
        leftAxis.setAxisMinimum(0f);
        leftAxis.setLabelCount(5, true);
        leftAxis.setDrawZeroLine(false);
        leftAxis.setAxisLineColor(Color.GRAY);

        leftAxis.setAxisLineWidth(1.0f);

    }

    /**
     * Same index-to-label lookup as the year chart's X axis.
     */
    private void setXAxisMonthVaules() {
        XAxis xAxis = monthHeatMapChart.getXAxis();
        xAxis.setDrawLabels(true);
        xAxis.setDrawGridLines(false);
        xAxis.setLabelCount(8);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setAxisLineColor(Color.GRAY);

        xAxis.setAxisLineWidth(0.0f);
        xAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                return Constants.axisLabels[(int) value];
            }
        });
    }

    /**
     * Besides finding the month views, builds the fixed weekday header grid. It is made
     * non-interactive so touches on it do nothing.
     */
    private void initializeMonthView() {
        monthView = findViewById(R.id.rlParentMonth);

        weekOfDayString = new ArrayList<>();
        monthHeatMapChart = findViewById(R.id.monthChart);
        tvMonthstepsTaken = findViewById(R.id.tvMonthStepsTaken);
        tvMonthDistanceCovered = findViewById(R.id.tvMonthDistanceCovered);
        tvMonthCaloriesBurnt = findViewById(R.id.tvMonthCalories);
        tvMonthTopView = findViewById(R.id.tvMonths);
        dayGridView = findViewById(R.id.gridCalendar);
        createWeekList();
        CustomDayOfWeekAdapter adapter = new CustomDayOfWeekAdapter(this, weekOfDayString);
        GridView grid = findViewById(R.id.gridDayOfWeek);
        grid.setAdapter(adapter);
        grid.setEnabled(false);
        grid.setClickable(false);
        grid.setFocusable(false);
    }

    /**
     * Seven single-letter weekday initials starting with Sunday, in the order the header grid
     * shows them.
     */
    private void createWeekList() {
        weekOfDayString.add("S");
        weekOfDayString.add("M");
        weekOfDayString.add("T");
        weekOfDayString.add("W");
        weekOfDayString.add("T");
        weekOfDayString.add("F");
        weekOfDayString.add("S");

    }

    /**
     * Builds the tabs and the back button, gets the view model and wires swipe detection on the
     * shared parent view.
     */
    private void initCommonView() {

        allPhyTab = (TabLayout) findViewById(R.id.tabs);
        // The Day tab is selected while being added, before the listener exists, so no selection
        // callback fires for it.
        allPhyTab.addTab(allPhyTab.newTab().setText("Day"), true);
        allPhyTab.addTab(allPhyTab.newTab().setText("Month"));
        allPhyTab.addTab(allPhyTab.newTab().setText("Year"));
        tabSelectedListener();
        ImageButton ibBack = findViewById(R.id.ibBack);
        ibBack.setOnClickListener(this);
        rlParentCommonSwipeView = findViewById(R.id.rlParent);
        // Must come before initNewActivityViewModel and checkIfDataParsingDone, which observe this
        // instance.
        activityViewModel = ViewModelProviders.of(this).get(ActivityDataViewModel.class);
        // Sent by hand because the initial Day selection above never reaches the tab listener.
        activityViewModel.notifyTabChanged(ActivityDataModel.ActivityChronoType.DAY);
        gestureDetector = new GestureDetector(rlParentCommonSwipeView.getContext(), new GestureListener());
        // Every touch on the parent view goes through onTouch into the gesture detector.
        rlParentCommonSwipeView.setOnTouchListener(this::onTouch);

    }

    /**
     * Until parsing is done, picking Month or Year snaps back to Day. That select() runs this
     * listener again with position 0, which passes the check and shows the day view.
     */
    private void tabSelectedListener() {
        allPhyTab.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // only the day tab can be opened until data parsing is done
                if (!isDataParsingDone.get()) {
                    if (tab.getPosition() != 0) {
                        allPhyTab.getTabAt(0).select();
                        return;
                    }
                }
                setCurrentTabFragment(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    /**
     * Each branch switches the local view and chronoType before notifying the view model. The
     * select() inside updateXxxView targets the tab already selected, so it reaches only the empty
     * reselect callback.
     */
    private void setCurrentTabFragment(int tabPosition) {
        switch (tabPosition) {
            case 0:
                updateDailyView();
                activityViewModel.notifyTabChanged(ActivityDataModel.ActivityChronoType.DAY);
                break;
            case 1:
                updateMonthView();
                activityViewModel.notifyTabChanged(ActivityDataModel.ActivityChronoType.MONTH);
                break;
            case 2:
                updateYearView();
                activityViewModel.notifyTabChanged(ActivityDataModel.ActivityChronoType.YEAR);
                break;
        }
    }




    /**
     * Finds the daily views and sets the goal ring's range.
     */
    private void initializeDailyView() {
        dailyView = findViewById(R.id.rlParentDaily);
        dailyGoalProgressChart = findViewById(R.id.fitChart);
        // A range of 0 to 100 matches the goal percentage that setDailyData shows beside the ring.
        dailyGoalProgressChart.setMinValue(0f);
        dailyGoalProgressChart.setMaxValue(100f);
        tvDailyNoData = findViewById(R.id.tvNoData);
        tvProgressDaily = findViewById(R.id.tvProgressNew);
        dailyChart = findViewById(R.id.dailyChart);
        tvDailyStepsTaken = findViewById(R.id.tvStepsTaken);
        tvDistanceCoveredDaily = findViewById(R.id.tvDistanceCovered);
        tvDailyCaloriesBurnt = findViewById(R.id.tvCalories);
        tvDailyTopView = findViewById(R.id.tvDay);
        ivLeftArrow = findViewById(R.id.ivLeftArrow);
        ivLeftArrow.setOnClickListener(this);
        ivRightArrow = findViewById(R.id.ivRightArrow);
        ivRightArrow.setOnClickListener(this);
    }

    /**
     * Passes raw touches to the detector. Its return value tells the view whether the event was
     * used.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {

        return gestureDetector.onTouchEvent(motionEvent);
    }

    /**
     * onDown returns true so the detector keeps tracking the gesture and can deliver onFling.
     */
    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            // Swipe direction comes from the fling's two events and its velocities.
            SwipeEventType swipeEventType = ActivityVMUtils.getSwipeEventType(e1, e2, velocityX, velocityY);

            // A left fling asks for the next period and a right fling for the previous one, each
            // only when the current model says one exists. It returns false when the current tab's
            // model has not arrived yet, and true otherwise, even if nothing was sent.
            if (chronoType == ActivityDataModel.ActivityChronoType.DAY) {

                if (singleDayData == null) {
                    return false;
                }

                if (swipeEventType.equals(SwipeEventType.LEFT)) {

                    if (singleDayData.isNextAvailable()) {
                        activityViewModel.notifySwipeEvent(ActivityDataViewModel.SwipeType.LEFT);
                    }

                } else if (swipeEventType.equals(SwipeEventType.RIGHT)) {

                    if (singleDayData.isPreviousAvailable()) {
                        activityViewModel.notifySwipeEvent(ActivityDataViewModel.SwipeType.RIGHT);
                    }
                }

            } else if (chronoType == ActivityDataModel.ActivityChronoType.MONTH) {

                if (singleMonthData == null) {
                    return false;
                }

                if (swipeEventType.equals(SwipeEventType.LEFT)) {

                    if (singleMonthData.isNextAvailable()) {
                        activityViewModel.notifySwipeEvent(ActivityDataViewModel.SwipeType.LEFT);
                    }

                } else if (swipeEventType.equals(SwipeEventType.RIGHT)) {

                    if (singleMonthData.isPreviousAvailable()) {
                        activityViewModel.notifySwipeEvent(ActivityDataViewModel.SwipeType.RIGHT);
                    }

                }

            } else {

                // The final branch handles YEAR.
                if (singleYearData == null) {
                    return false;
                }

                if (swipeEventType.equals(SwipeEventType.LEFT)) {

                    if (singleYearData.isNextAvailable()) {
                        activityViewModel.notifySwipeEvent(ActivityDataViewModel.SwipeType.LEFT);
                    }

                } else if (swipeEventType.equals(SwipeEventType.RIGHT)) {

                    if (singleYearData.isPreviousAvailable()) {
                        activityViewModel.notifySwipeEvent(ActivityDataViewModel.SwipeType.RIGHT);
                    }
                }

            }

            return true;
        }
    }


    /**
     * Clears or creates the bar entries and their matching colors together, so indices in the two
     * lists stay aligned.
     */
    private void initializeList() {
        if (colorsDaily == null) {
            colorsDaily = new ArrayList<>();
        } else {
            colorsDaily.clear();
        }
        if (dailyEntryVaues == null) {
            dailyEntryVaues = new ArrayList<>();
        } else {
            dailyEntryVaues.clear();
        }
    }

    /**
     * Resets the lists, refreshes the arrows, texts and goal ring, and then picks one of three
     * outcomes. With data but no hourly data, it shows the no-hourly message. With no data, it
     * shows the waiting or no-data message. Otherwise it builds the bars and shows the chart. In
     * the first two cases the chart keeps its old data but is hidden.
     */
    private void setDailyData() {
        initializeList();
        updateNextPrevKey();
        tvDailyTopView.setText(singleDayData.getDisplayTitle());
        tvDailyStepsTaken.setText(singleDayData.getSteps());
        tvDistanceCoveredDaily.setText(singleDayData.getDistance());
        tvDailyCaloriesBurnt.setText(singleDayData.getCalories());
        // The goal map gives both the ring value and its color. The same GOAL value is shown as
        // percent text, for example 45 becomes "45%".
        dailyGoalProgressChart.setValue(singleDayData.getGoalAchieved().get("GOAL"), singleDayData.getGoalAchieved().get("COLOR"));
        tvProgressDaily.setText(String.valueOf(singleDayData.getGoalAchieved().get("GOAL")) + "%");
        Long[] extendedSteps = singleDayData.getExtendedSteps();
        int[] extendedStepColors = singleDayData.getExtendedStepColors();
        if (singleDayData.isDataPresent() && !singleDayData.isHourlyDataPresent()) {
            updateNoHourlyDataMsgView();

            return;
        }

        if (!singleDayData.isDataPresent()) {
            updateNoDataMsgView();

            return;
        }

        // A bar is added only for non-null values, at x = its index, and its color is appended in
        // step. Example: [5, null, 9] gives bars at x = 0 and 2 with colors 0 and 2 as the list's
        // first two items.
        for (int j = 0; j < extendedSteps.length; ++j) {
            if (extendedSteps[j] != null) {
                dailyEntryVaues.add(new BarEntry(j, extendedSteps[j]));
                colorsDaily.add(extendedStepColors[j]);
            }
        }
        // With the list now filled, showNoDataMsg reveals the chart. If parsing is still running,
        // the waiting text stays up and the chart stays hidden even though bars are ready.
        updateNoDataMsgView();
        setDailyGraphData();
    }


    /**
     * Reads next/previous availability from the model of the current tab, not from the model just
     * emitted. It returns without touching the arrows if that model has not arrived yet.
     * Unavailable directions get the grey arrow drawables.
     */
    private void updateNextPrevKey() {
        boolean isNextAvailable;
        boolean isPreviousAvailable;
        if (chronoType == ActivityDataModel.ActivityChronoType.DAY) {
            if (singleDayData == null) {
                return;
            }

            isNextAvailable = singleDayData.isNextAvailable();
            isPreviousAvailable = singleDayData.isPreviousAvailable();

        } else if (chronoType == ActivityDataModel.ActivityChronoType.MONTH) {

            if (singleMonthData == null) {
                return;

            }

            isNextAvailable = singleMonthData.isNextAvailable();
            isPreviousAvailable = singleMonthData.isPreviousAvailable();


        } else {

            if (singleYearData == null) {
                return;
            }

            isNextAvailable = singleYearData.isNextAvailable();
            isPreviousAvailable = singleYearData.isPreviousAvailable();

        }

        if (!isNextAvailable) {
            ivRightArrow.setBackgroundResource(R.drawable.ic_keyboard_arrow_right_gray);

        } else {
            ivRightArrow.setBackgroundResource(R.drawable.ic_keyboard_arrow_right);

        }

        if (!isPreviousAvailable) {
            ivLeftArrow.setBackgroundResource(R.drawable.ic_keyboard_arrow_left_gray);

        } else {
            ivLeftArrow.setBackgroundResource(R.drawable.ic_keyboard_arrow_left);
        }
    }


    /**
     * Picks between the final no-data decision and the waiting text, depending on whether parsing
     * has finished.
     */
    private void updateNoDataMsgView() {

        if (isDataParsingDone.get()) {

            showNoDataMsg();


        } else {

            showWaiting();

        }

    }

    /**
     * The chart is shown only when the current bar list is non-empty. Otherwise the no-data text
     * replaces it.
     */
    private void showNoDataMsg() {

        boolean isDataAvailable = false;

        if (dailyEntryVaues != null && dailyEntryVaues.size() > 0) {
            isDataAvailable = true;
        }

        tvDailyNoData.setText(R.string.daily_no_data);

        dailyChart.setVisibility(isDataAvailable ? View.VISIBLE : View.INVISIBLE);
        tvDailyNoData.setVisibility(isDataAvailable ? View.INVISIBLE : View.VISIBLE);

    }

    /**
     * Always hides the chart and shows the no-hourly-data text.
     */
    private void updateNoHourlyDataMsgView() {

        boolean isDataAvailable = false;
        tvDailyNoData.setText(R.string.no_hourly_data);
        dailyChart.setVisibility(isDataAvailable ? View.VISIBLE : View.INVISIBLE);
        tvDailyNoData.setVisibility(isDataAvailable ? View.INVISIBLE : View.VISIBLE);

    }

    /**
     * Hides the chart while parsing runs, whatever bars it holds.
     */
    private void showWaiting() {

        tvDailyNoData.setText(R.string.daily_wait);
        dailyChart.setVisibility(View.INVISIBLE);
        tvDailyNoData.setVisibility(View.VISIBLE);

    }


    /**
     * Makes the daily bar chart display-only and hides its description and legend. Axis setup
     * follows.
     */
    private void setDailyBarProperties() {

        dailyChart.setDrawBarShadow(false);
        dailyChart.setDrawValueAboveBar(true);
        dailyChart.getDescription().setEnabled(false);
        dailyChart.setMaxVisibleValueCount(60);
        dailyChart.setTouchEnabled(false);
        dailyChart.setDragEnabled(false);
        dailyChart.setScaleEnabled(false);
        dailyChart.setPinchZoom(false);
        dailyChart.setDoubleTapToZoomEnabled(false);
        dailyChart.setScaleEnabled(false);
        dailyChart.setDrawGridBackground(false);
        setXAxisProperties();
        setYAxisProperties();
        dailyChart.getLegend().setEnabled(false);

    }

    /**
     * The right axis is turned off. Only the left axis shows labels, through YValueFormatter,
     * which leaves its 0 label blank.
     */
    private void setYAxisProperties() {
        YAxis rightAxis = dailyChart.getAxisRight();
        rightAxis.setEnabled(false);
        rightAxis.setDrawGridLines(false);
        rightAxis.setTextColor(Color.TRANSPARENT);
        rightAxis.setLabelCount(5, true);
        rightAxis.setSpaceTop(0.25f);
        rightAxis.setStartAtZero(true);
        rightAxis.setDrawGridLines(false);
        dailyChart.getAxisLeft().setValueFormatter(new YValueFormatter());

    }

    /**
     * Shows only the daily container and title, then makes sure Day is the selected tab and the
     * tab indicator sits on it. Called from the tab listener and from onDay.
     */
    private void updateDailyView() {
        chronoType = ActivityDataModel.ActivityChronoType.DAY;
        dailyView.setVisibility(View.VISIBLE);
        monthView.setVisibility(View.GONE);
        yearView.setVisibility(View.GONE);
        tvDailyTopView.setVisibility(View.VISIBLE);
        tvMonthTopView.setVisibility(View.INVISIBLE);
        tvYearTopView.setVisibility(View.INVISIBLE);
        allPhyTab.getTabAt(0).select();
        allPhyTab.setScrollPosition(0,0f,true);

    }



    /**
     * Month counterpart of updateDailyView.
     */
    private void updateMonthView() {
        chronoType = ActivityDataModel.ActivityChronoType.MONTH;
        dailyView.setVisibility(View.GONE);
        yearView.setVisibility(View.GONE);
        monthView.setVisibility(View.VISIBLE);
        tvMonthTopView.setVisibility(View.VISIBLE);
        tvDailyTopView.setVisibility(View.INVISIBLE);
        tvYearTopView.setVisibility(View.INVISIBLE);
        allPhyTab.getTabAt(1).select();
    }

    /**
     * Year counterpart of updateDailyView.
     */
    private void updateYearView() {
        chronoType = ActivityDataModel.ActivityChronoType.YEAR;
        dailyView.setVisibility(View.GONE);
        yearView.setVisibility(View.VISIBLE);
        monthView.setVisibility(View.GONE);
        tvDailyTopView.setVisibility(View.INVISIBLE);
        tvMonthTopView.setVisibility(View.INVISIBLE);
        tvYearTopView.setVisibility(View.VISIBLE);
        allPhyTab.getTabAt(2).select();

    }

    /**
     * Called when a day in the month calendar is tapped. Switching the view selects the Day tab.
     * Coming from another tab, that runs the tab listener, so the view model gets
     * notifyTabChanged(DAY) before this click with its date.
     */
    @Override
    public void onDay(String date) {
        updateDailyView();
        activityViewModel.notifyClickAction(ActivityDataModel.ActivityChronoType.DAY, date);

    }

    /**
     * Called when a month in the year view's grid is tapped. It follows the same sequence as
     * onDay, with the Month tab.
     */
    @Override
    public void onMonth(String date) {
        updateMonthView();
        activityViewModel.notifyClickAction(ActivityDataModel.ActivityChronoType.MONTH, date);
    }

    /**
     * Bars sit at integer x indices, so labels come from Constants.axisLabels by truncated x, as
     * on the line charts.
     */
    private void setXAxisProperties() {
        XAxis xAxis = dailyChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setEnabled(true);
        xAxis.setTextColor(Color.BLACK);
        xAxis.setDrawGridLines(false);
        xAxis.setLabelCount(8);
        xAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                return Constants.axisLabels[(int) value];
            }
        });
        dailyChart.getAxisLeft().setDrawGridLines(false);
        dailyChart.getXAxis().setDrawGridLines(false);
        dailyChart.getAxisLeft().setSpaceBottom(0.25f);
    }



    /**
     * Reuses the existing bar dataset when there is one, setting colors and then values and
     * notifying data and chart. Otherwise setBarValues builds and installs a new one.
     */
    private void setDailyGraphData() {

        BarDataSet set;

        if (dailyChart.getData() != null &&
                dailyChart.getData().getDataSetCount() > 0) {
            set = (BarDataSet)
                    dailyChart.getData().getDataSetByIndex(0);
            set.setColors(colorsDaily);
            set.setValues(dailyEntryVaues);
            dailyChart.getData().notifyDataChanged();
            dailyChart.notifyDataSetChanged();
            dailyChart.invalidate();
        } else {
            set = new BarDataSet(dailyEntryVaues, "");
            setBarValues(set);
        }
    }

    /**
     * Value labels are turned off and colors come from colorsDaily, whose order matches the bar
     * entries.
     */
    private void setBarValues(BarDataSet set) {
        set.setDrawIcons(false);
        set.setDrawValues(false);
        set.setColors(colorsDaily);
        ArrayList<IBarDataSet> dataSets = new ArrayList<>();
        dataSets.add(set);
        BarData data = new BarData(dataSets);
        dailyChart.setData(data);
        dailyChart.invalidate();
    }




    /**
     * Data passed in is forwarded with isProvidingDataToAnotherView true. With null, the latest
     * data from ActivityDataManager is used and the flag is false. If both are null, nothing
     * happens.
     */
    @Override
    protected void refreshData(@Nullable final ActivityData aActivityData) {

        // see if activity data is provided, otherwise get
        // latest from activityDataManager.
        ActivityData activityData = aActivityData;
        boolean isProvidingDataToAnotherView = true;
        if (activityData == null) {

            isProvidingDataToAnotherView = false;
            ActivityDataManager activityDataManager = ActivityDataManager.getInstance();
            activityData = activityDataManager.getData(null);

        }

        if (activityData != null) {

            // The same owner and class give back the view model instance that activityViewModel
            // already holds, so its observers see the refresh.
            ActivityDataViewModel activityDataViewModel = ViewModelProviders.of(this).get(ActivityDataViewModel.class);
            activityDataViewModel
                    .setActivityData(activityData)
                    .refreshActivityData(isProvidingDataToAnotherView);

        }

    }

    /**
     * Back closes the screen. The arrows mirror flings: right asks for the next period, left for
     * the previous.
     */
    @Override
    public void onClick(View v) {
        int paramId = v.getId();

        if (paramId == R.id.ibBack) {
            finish();
        }

        if (paramId == R.id.ivRightArrow) {

            actionRightNavigation();

        }

        if (paramId == R.id.ivLeftArrow) {

            actionLeftNavigation();

        }

    }

    /**
     * The right arrow sends SwipeType.LEFT, the same request a left fling sends. The day and month
     * branches return only when their model exists.
     */
    private void actionRightNavigation() {

        if (chronoType == ActivityDataModel.ActivityChronoType.DAY) {

            if (singleDayData != null) {

                if (singleDayData.isNextAvailable()) {
                    activityViewModel.notifySwipeEvent(ActivityDataViewModel.SwipeType.LEFT);
                }
                return;
            }

        }

        if (chronoType == ActivityDataModel.ActivityChronoType.MONTH) {

            if (singleMonthData != null) {

                if (singleMonthData.isNextAvailable()) {
                    activityViewModel.notifySwipeEvent(ActivityDataViewModel.SwipeType.LEFT);
                }
                return;
            }

        }

        // Reached for the year tab, and also for day or month when that tab's model is still null.
        if (singleYearData != null && singleYearData.isNextAvailable()) {
            activityViewModel.notifySwipeEvent(ActivityDataViewModel.SwipeType.LEFT);
        }

    }

    /**
     * Mirror of actionRightNavigation for the previous period, sending SwipeType.RIGHT.
     */
    private void actionLeftNavigation() {

        if (chronoType == ActivityDataModel.ActivityChronoType.DAY) {

            if (singleDayData != null) {

                if (singleDayData.isPreviousAvailable()) {
                    activityViewModel.notifySwipeEvent(ActivityDataViewModel.SwipeType.RIGHT);
                }
                return;
            }

        }

        if (chronoType == ActivityDataModel.ActivityChronoType.MONTH) {

            if (singleMonthData != null) {

                if (singleMonthData.isPreviousAvailable()) {
                    activityViewModel.notifySwipeEvent(ActivityDataViewModel.SwipeType.RIGHT);
                }
                return;
            }

        }

        if (singleYearData != null && singleYearData.isPreviousAvailable()) {
            activityViewModel.notifySwipeEvent(ActivityDataViewModel.SwipeType.RIGHT);
        }

    }

    /**
     * Truncates axis values to whole numbers and leaves 0 blank, so the baseline has no label.
     * Example: 1500.7 becomes "1500", while 0 becomes "".
     */
    private class YValueFormatter implements IAxisValueFormatter {

         @Override
         public String getFormattedValue(float value, AxisBase axis) {
             String val = "" + (int) value;
             if (value == 0f) {
                 return "";
             }
             return val;
         }
     }

}
