/*
 * Shows one day's sleep summary text and a bar chart of that day's sleep values, and lets the user
 * move between days. SleepDataViewModel publishes a map from date key to DaySleepDataViewModel;
 * each non-empty update stores the map and shows yesterday's entry. The arrows and horizontal
 * flings move to the shown entry's next or previous key, and each arrow turns grey when its key is
 * absent from the map. refreshData passes new ActivityData into the same view model and asks it to
 * refresh.
 */
package in.mpower.getactive.mapp.android.activity.newui;

import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import in.mpower.getactive.mapp.android.activity.R;
import in.mpower.getactive.mapp.android.activity.data.ActivityData;
import in.mpower.getactive.mapp.android.activity.data.ActivityDataManager;
import in.mpower.getactive.mapp.android.activity.viewModel.ActivityVMUtils;
import in.mpower.getactive.mapp.android.activity.viewModel.DaySleepDataViewModel;
import in.mpower.getactive.mapp.android.activity.viewModel.SleepDataViewModel;
import in.mpower.getactive.mapp.android.activity.viewModel.SwipeEventType;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class SleepDetailsActivity extends UserActivityBase implements View.OnClickListener, View.OnTouchListener {

    private ImageView ivLeftArrow;
    private ImageView ivRightArrow;
    private SleepDataViewModel sleepDataViewModel;

    BarChart sleepBarChart;
    private TextView tvSleepDate;
    private TextView tvDeepSleep;
    private TextView tvLightSleep;
    private TextView tvAwake;
    private TextView tvTotalSleepPeriod;
    private TextView tvSleepDuration;
    private TextView tvSleepEndTime;
    private TextView tvSleepStartTime;
    private RelativeLayout rlParentView;

    private final String TAG= SleepDetailsActivity.class.getSimpleName();
    /**
     * Null until the first non-empty map arrives. singleDaySleepData is set only after this map,
     * so the null checks on singleDaySleepData in onClick and onFling also guard this map.
     */
    Map<String, DaySleepDataViewModel> daySleepDataViewModelMap;
    private DaySleepDataViewModel singleDaySleepData;
    /**
     * Day keys are looked up in this dd-MMM-yyyy form, formatted in the device's default locale.
     */
    SimpleDateFormat simpleDateFormat= new SimpleDateFormat("dd-MMM-yyyy");
    private GestureDetector gestureDetector;
    /**
     * Chart colours and bar entries, reused across days. initializeList empties them at the start
     * of each day change.
     */
    private List<Integer> colors;
    ArrayList<BarEntry> dailyEntry;
    private TextView tvNoData;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sleep_details);
        // initializeViews must run first, because setBarProperties ends by observing
        // sleepDataViewModel, which initializeViews obtains.
        initializeViews();
        setBarProperties();
    }

    private void initializeViews() {
        sleepDataViewModel= ViewModelProviders.of(this).get(SleepDataViewModel.class);
        ivLeftArrow =(ImageView) findViewById(R.id.ivLeftArrow);
        ivLeftArrow.setOnClickListener(this);
        ivRightArrow =(ImageView) findViewById(R.id.ivRightArrow);
        ivRightArrow.setOnClickListener(this);

        sleepBarChart= (BarChart) findViewById(R.id.sleepBarChart);
        ImageButton finish = (ImageButton) this.findViewById(R.id.ibBack);
        finish.setOnClickListener(this);

        tvSleepDate= findViewById(R.id.tvMonths);
        tvDeepSleep= findViewById(R.id.tvDeepSleep);
        tvLightSleep= findViewById(R.id.tvLightSleep);
        tvAwake= findViewById(R.id.tvAwake);
        tvTotalSleepPeriod= findViewById(R.id.tvTotalSleep);
        tvSleepDuration= findViewById(R.id.tvSleepDuration);
        tvSleepEndTime= findViewById(R.id.tvSleepEndTime);
        tvSleepStartTime= findViewById(R.id.tvSleepStartTime);
        tvNoData= findViewById(R.id.tvNoData);

        rlParentView= findViewById(R.id.rlParent);
        gestureDetector = new GestureDetector(rlParentView.getContext(), new GestureListener());
        // The lambda returns the detector's result, so the layout keeps receiving a gesture's
        // later events only when onDown returns true.
        rlParentView.setOnTouchListener((view, motionEvent) -> gestureDetector.onTouchEvent(motionEvent));

    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Same forwarding as the lambda on the parent layout, for any view that registers this
        // activity as its touch listener.
        return gestureDetector.onTouchEvent(motionEvent);
    }

    @Override
    protected void refreshData(ActivityData activityData) {
        if (activityData == null) {
            // With no data passed in, it falls back to what ActivityDataManager returns for a null
            // argument. If that is also null, nothing is refreshed.
            activityData = ActivityDataManager.getInstance().getData(null);
        }
        if (activityData == null) {
            return;
        }
        // For the same activity, ViewModelProviders returns the same instance held in
        // sleepDataViewModel.
        ViewModelProviders.of(this).get(SleepDataViewModel.class).setActivityData(activityData).refreshActivityData();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets the Calligraphy library apply its fonts to the views this
        // activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    private void setBarProperties() {
        sleepBarChart.setDrawBarShadow(false);
        sleepBarChart.setDrawValueAboveBar(true);

        sleepBarChart.getDescription().setEnabled(false);

        sleepBarChart.setMaxVisibleValueCount(100);

        sleepBarChart.setTouchEnabled(false);
        sleepBarChart.setDragEnabled(false);
        sleepBarChart.setScaleEnabled(false);
        sleepBarChart.setPinchZoom(false);

        sleepBarChart.setDrawGridBackground(false);

        setXAxisProperties();
        setYAxisProperties();

        sleepBarChart.getLegend().setEnabled(false);

        setInitialSleepData();

    }

    private void setInitialSleepData() {
        // Every non-empty update jumps back to yesterday, even if the user had moved to another
        // day. A null or empty map is ignored and the current display is kept.
        sleepDataViewModel.getSleepDataMap().observe(this, daySleepDataViewModelMap ->{
            if(daySleepDataViewModelMap!=null && daySleepDataViewModelMap.size()!=0) {
                SleepDetailsActivity.this.daySleepDataViewModelMap = daySleepDataViewModelMap;
                Calendar calendar= Calendar.getInstance();
                calendar.add(Calendar.DAY_OF_MONTH, -1);
                setDailySleepData(simpleDateFormat.format(calendar.getTime()));
            }
        });
    }

    /**
     * Checks presence only, so a key that maps to null still counts as enabled.
     */
    private boolean isKeyEnabled(String key) {
        if(daySleepDataViewModelMap.containsKey(key)){
            return true;
        }
        return false;
    }

    /**
     * Greys the right arrow when the next key is absent and the left arrow when the previous key
     * is absent. The arrows stay clickable; a click on a grey arrow finds no entry and changes
     * nothing.
     */
    private void updateNextPrevKey() {

        boolean nextKeyEnabled= isKeyEnabled(singleDaySleepData.getNextKey());
        boolean previousKeyEnabled= isKeyEnabled(singleDaySleepData.getPreviousKey());

        if(!nextKeyEnabled){
            ivRightArrow.setBackgroundResource(R.drawable.ic_keyboard_arrow_right_gray);
        }else {
            ivRightArrow.setBackgroundResource(R.drawable.ic_keyboard_arrow_right);
        }

        if(!previousKeyEnabled){
            ivLeftArrow.setBackgroundResource(R.drawable.ic_keyboard_arrow_left_gray);
        }else {
            ivLeftArrow.setBackgroundResource(R.drawable.ic_keyboard_arrow_left);

        }
    }

    /**
     * If the key is missing or maps to null, the labels and chart of the shown day stay on screen.
     * Otherwise the bar lists are cleared so no entries carry over from the previous day.
     */
    private void setDailySleepData(String dateKey) {
        if(!daySleepDataViewModelMap.containsKey(dateKey)){
            return;
        }

        singleDaySleepData= daySleepDataViewModelMap.get(dateKey);
        if(singleDaySleepData==null){
            return;
        }
        // Clearing first means a day without graph data shows the no-data message instead of the
        // previous day's bars.
        initializeList();
        updateNextPrevKey();
        // The summary text is set before the graph check, so the labels update even when the chart
        // gives way to the no-data message.
        setSleepData(singleDaySleepData);
        List<Integer> graphData = singleDaySleepData.getSleepData();
        List<Integer> dataColor= singleDaySleepData.getSleepDataColor();
        if(graphData==null || dataColor==null || graphData.size()==0 || dataColor.size()==0){
            updateNoDataMsgView();
            return;
        }

        // Assumes dataColor has at least as many items as graphData. Item i becomes bar i with
        // colour i; for example, graphData [2,1,0] gives bars at x 0, 1 and 2 with heights 2, 1
        // and 0.
        for(int i=0; i <graphData.size(); i++){
            int value= graphData.get(i);
            dailyEntry.add(new BarEntry(i, value));
            colors.add(dataColor.get(i));
        }
        updateNoDataMsgView();
        setBarData();

    }

    private void initializeList() {
        if(colors==null){
            colors= new ArrayList<>();
        }else {
            colors.clear();
        }

        if(dailyEntry== null){
            dailyEntry= new ArrayList<>();
        }else {
            dailyEntry.clear();
        }
    }

    private void updateNoDataMsgView() {
        // The chart is shown only when at least one bar entry exists. Otherwise it is made
        // INVISIBLE, which keeps its layout space, and the no-data text is shown.
        if(dailyEntry.size()>0){
            sleepBarChart.setVisibility(View.VISIBLE);
            tvNoData.setVisibility(View.INVISIBLE);
        }else {
            sleepBarChart.setVisibility(View.INVISIBLE);
            tvNoData.setVisibility(View.VISIBLE);
        }
    }

    private void setSleepData(DaySleepDataViewModel singleDaySleepData) {
        tvSleepDate.setText(singleDaySleepData.getDisplayTitle());
        tvDeepSleep.setText(singleDaySleepData.getTotalDeepSleep());
        tvLightSleep.setText(singleDaySleepData.getTotalLightSleep());
        tvAwake.setText(singleDaySleepData.getTotalSleep());
        tvSleepDuration.setText(singleDaySleepData.getTotalSleepDuration());
        tvTotalSleepPeriod.setText(singleDaySleepData.getTotalSleepPeriod());
        tvSleepEndTime.setText(singleDaySleepData.getSleepEndTime());
        tvSleepStartTime.setText(singleDaySleepData.getSleepStartTime());
    }

    private void setYAxisProperties() {
        YAxis leftAxis = sleepBarChart.getAxisLeft();
        leftAxis.setEnabled(false);
        leftAxis.setLabelCount(5);
        // The fixed 0 to 2 range keeps bar heights on the same scale every day instead of
        // rescaling to each day's highest value. The range applies even though the axis itself is
        // not drawn.
        leftAxis.setAxisMinimum(0f);
        leftAxis.setAxisMaximum(2f);
        sleepBarChart.getAxisRight().setEnabled(false);
    }

    private void setXAxisProperties() {
        XAxis xAxis = sleepBarChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setEnabled(true);
        xAxis.setTextColor(Color.BLACK);
        xAxis.setDrawGridLines(false);
        xAxis.setEnabled(false);
    }

    private void setBarData() {
        // The first call builds a new data set from dailyEntry. Later calls reuse data set 0, swap
        // in the current colours and entries, and notify the chart so it recomputes and redraws.
        if (sleepBarChart.getData() != null &&
                sleepBarChart.getData().getDataSetCount() > 0) {
            BarDataSet set1 = (BarDataSet) sleepBarChart.getData().getDataSetByIndex(0);
            set1.setColors(colors);
            set1.setValues(dailyEntry);
            sleepBarChart.getData().notifyDataChanged();
            sleepBarChart.notifyDataSetChanged();
            sleepBarChart.invalidate();
        } else {
            BarDataSet set1;
            set1 = new BarDataSet(dailyEntry, "");
            setBarValues(set1);
        }
    }

    private void setBarValues(BarDataSet set1) {
        set1.setDrawIcons(false);
        set1.setDrawValues(false);
        set1.setColors(colors);

        ArrayList<IBarDataSet> dataSets = new ArrayList<>();
        dataSets.add(set1);
        BarData data = new BarData(dataSets);
        // Entries sit one x unit apart, so a bar width of 1 makes adjacent bars touch.
        data.setBarWidth(1f);

        sleepBarChart.setData(data);
        sleepBarChart.invalidate();
    }

    @Override
    public void onClick(View view) {
        // Arrow clicks do nothing until a day has been shown. A missing next or previous key
        // leaves the current day on screen.
        switch (view.getId()){
            case R.id.ibBack:
                finish();
                break;

            case R.id.ivRightArrow:
                if(singleDaySleepData==null){
                    return;
                }
                setDailySleepData(singleDaySleepData.getNextKey());
                break;

            case R.id.ivLeftArrow:
                if(singleDaySleepData==null){
                    return;
                }
                setDailySleepData(singleDaySleepData.getPreviousKey());
        }

    }


    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            SwipeEventType eventType = ActivityVMUtils.getSwipeEventType(e1, e2, velocityX, velocityY);
            if(singleDaySleepData==null){
                return false;
            }

            // A left swipe moves to the next key and a right swipe to the previous one. Any other
            // swipe type is consumed without a change.
            if (eventType.equals(SwipeEventType.LEFT)) {
                setDailySleepData(singleDaySleepData.getNextKey());
            }else if (eventType.equals(SwipeEventType.RIGHT)) {
                setDailySleepData(singleDaySleepData.getPreviousKey());
            }
            return true;
        }
    }
}
