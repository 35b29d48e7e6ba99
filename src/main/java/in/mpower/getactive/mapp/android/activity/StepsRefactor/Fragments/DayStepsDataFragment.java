/*
 * Shows one day's step summary: a bar chart, totals for steps, calories and distance, a
 * goal-progress ring, and a date title with previous and next buttons. onCreateView binds the
 * views first, then gets a DayStepsDataViewModel, connects the buttons to it, observes its
 * LiveData fields and finally asks it to load. Each LiveData update is copied into a single view,
 * while loader visibility is passed up through the FragmentToActivityInterface that the host must
 * set beforehand. moveToDate lets the host move the view model to a given date.
 */
package in.mpower.getactive.mapp.android.activity.StepsRefactor.Fragments;

import android.arch.lifecycle.ViewModelProviders;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import in.mpower.getactive.mapp.android.activity.R;
import in.mpower.getactive.mapp.android.activity.StepsRefactor.FragmentToActivityInterface;
import in.mpower.getactive.mapp.android.activity.StepsRefactor.viewmodel.DayStepsDataViewModel;
import in.mpower.getactive.mapp.android.activity.newui.Constants;
import in.mpower.getactive.mapp.android.common.utils.CommonUtil;
import in.mpower.getactive.mapp.android.common.views.curveanimatedprogress.FitChart;

public class DayStepsDataFragment extends Fragment {

    BarChart barChart;

    TextView dayTitleTv;
    TextView totalStepsTv;
    TextView totalCaloriesTv;
    TextView totalDistanceTv;
    TextView percentCompletedTv;

    ImageButton nextButton;
    ImageButton prevButton;

    FitChart fitChart;

    /**
     * Set by the hosting activity before the fragment is shown; the loader observer calls it
     * without a null check.
     */
    private FragmentToActivityInterface fragmentToActivityInterface;

    private AlertDialog barLoaderLayoutDialog;

    DayStepsDataViewModel viewModel;

    public void setFragmentToActivityInterface(FragmentToActivityInterface fragmentToActivityInterface) {
        this.fragmentToActivityInterface = fragmentToActivityInterface;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Views must be bound before initViewModel, because it attaches click listeners to the
        // buttons and its observers write into these views.
        View rootView = inflater.inflate(R.layout.daily, container, false);
        initViews(rootView);
        initViewModel();
        return rootView;
    }

    void initViews(View rootView) {
        nextButton = rootView.findViewById(R.id.next_button);
        prevButton = rootView.findViewById(R.id.prev_button);
        dayTitleTv = rootView.findViewById(R.id.date_title_tv);
        totalStepsTv = rootView.findViewById(R.id.tvStepsTaken);
        totalDistanceTv = rootView.findViewById(R.id.tvDistanceCovered);
        totalCaloriesTv = rootView.findViewById(R.id.tvCalories);
        barChart = rootView.findViewById(R.id.dailyChart);
        fitChart = rootView.findViewById(R.id.fitChart);
        percentCompletedTv = rootView.findViewById(R.id.tvProgressNew);

        setDailyBarProperties();
    }

    /**
     * Works only after onCreateView has run, because viewModel is assigned in initViewModel and is
     * null until then.
     */
    public void moveToDate(String date) {
        viewModel.moveToDate(date);
    }

    void initViewModel() {
        // Scoped to this fragment through ViewModelProviders, so later requests for the same
        // fragment return the same instance.
        viewModel = ViewModelProviders.of(this).get(DayStepsDataViewModel.class);

        // Button taps only tell the view model which direction to move; the resulting date and
        // data arrive through the observers below.
        nextButton.setOnClickListener(v -> viewModel.didPress(DayStepsDataViewModel.TapAction.NEXT));
        prevButton.setOnClickListener(v -> viewModel.didPress(DayStepsDataViewModel.TapAction.PREVIOUS));

        // Each observer ignores null values, leaving the view unchanged. They are tied to this
        // fragment's view lifecycle.
        viewModel.getShowLoaderMutableLiveData().observe(getViewLifecycleOwner(), (showLoader) -> {
            if (showLoader != null) {
                // Throws NullPointerException if setFragmentToActivityInterface was never called
                // before a non-null value arrives.
                fragmentToActivityInterface.showOrHideLoader(showLoader);
            }
        });

        viewModel.getErrorMessageLiveData().observe(getViewLifecycleOwner(), (error) -> {
            if (error != null) {
                // A new dialog is built and shown for each non-null error value.
                CommonUtil.getErrorPopupDialog(getContext(), "Error", error, "Dismiss", null).show();
            }
        });

        viewModel.getDateTitleLiveData().observe(getViewLifecycleOwner(), (dateTitle) -> {
            if (dateTitle != null) {
                dayTitleTv.setText(dateTitle);
            }
        });

        viewModel.getTotalStepsMutableLiveData().observe(getViewLifecycleOwner(), (totalSteps) -> {
            if (totalSteps != null) {
                totalStepsTv.setText(totalSteps);
            }
        });

        viewModel.getTotalCaloriesMutableLiveData().observe(getViewLifecycleOwner(), (total) -> {
            if (total != null) {
                totalCaloriesTv.setText(total);
            }
        });

        viewModel.getTotalDistanceMutableLiveData().observe(getViewLifecycleOwner(), (total) -> {
            if (total != null) {
                totalDistanceTv.setText(total);
            }
        });

        viewModel.getPercentageStringMutableLiveData().observe(getViewLifecycleOwner(), (percentage) -> {
            if (percentage != null) {
                percentCompletedTv.setText(percentage);
            }
        });

        viewModel.getPieChartMutableLveData().observe(getViewLifecycleOwner(), (pieChartSummary) -> {
            if (pieChartSummary != null) {
                // The achieved value is multiplied by 100 before drawing, so 0.42 is drawn as 42;
                // Color.parseColor throws IllegalArgumentException if the colour string cannot be
                // parsed.
                fitChart.setValue(pieChartSummary.getAchieved() * 100, Color.parseColor(pieChartSummary.getColor()));
            }
        });

        viewModel.getBarDataMutableLiveData().observe(getViewLifecycleOwner(), (barData) -> {
            if (barData == null) return;
            // When the chart already holds data sets, the chart's existing data object is
            // refreshed in place and redrawn; the emitted barData is attached only when the chart
            // has no data yet, as on first load.
            if (barChart.getData() != null &&
                    barChart.getData().getDataSetCount() > 0) {
                barChart.getData().notifyDataChanged();
                barChart.notifyDataSetChanged();
                barChart.invalidate();
            } else {
                barChart.setData(barData);
                barChart.invalidate();
            }
        });

        // Called last so that every observer is registered before the view model starts publishing
        // values.
        viewModel.loadData();
    }

    /**
     * Turns off all touch, drag, zoom and scale gestures, hides the description and legend, and
     * caps value-label drawing at 60 visible entries before setting up the axes.
     */
    private void setDailyBarProperties() {
        barChart.setDrawBarShadow(false);
        barChart.setDrawValueAboveBar(true);
        barChart.getDescription().setEnabled(false);

        barChart.setMaxVisibleValueCount(60);

        barChart.setTouchEnabled(false);
        barChart.setDragEnabled(false);
        barChart.setScaleEnabled(false);
        barChart.setPinchZoom(false);
        barChart.setDoubleTapToZoomEnabled(false);
        barChart.setScaleEnabled(false);
        barChart.setDrawGridBackground(false);

        setXAxisProperties();
        setYAxisProperties();

        Legend l = barChart.getLegend();
        l.setEnabled(false);
    }

    private void setYAxisProperties() {
        YAxis rightAxis = barChart.getAxisRight();
        rightAxis.setEnabled(false);
        rightAxis.setDrawGridLines(false);
        rightAxis.setTextColor(Color.TRANSPARENT);
        rightAxis.setLabelCount(5, false);
        rightAxis.setSpaceTop(0.25f);
        rightAxis.setStartAtZero(true);
        rightAxis.setDrawGridLines(false);

        YAxis leftAxis = barChart.getAxisLeft();
        // Left-axis labels come from YValueFormatter, which blanks the zero label.
        leftAxis.setValueFormatter(new YValueFormatter());
    }

    private void setXAxisProperties() {
        XAxis axes = barChart.getXAxis();
        axes.setPosition(XAxis.XAxisPosition.BOTTOM);
        axes.setEnabled(true);
        axes.setTextColor(Color.BLACK);
        axes.setDrawGridLines(false);
        axes.setLabelCount(8);
        axes.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axisBase) {
                // Truncates the x value to an index into Constants.axisLabels, so 3.0 shows
                // axisLabels[3]; an x value outside the array's range throws
                // ArrayIndexOutOfBoundsException.
                return Constants.axisLabels[(int) value];
            }
        });
        barChart.getAxisLeft().setDrawGridLines(false);
        barChart.getXAxis().setDrawGridLines(false);
        barChart.getAxisLeft().setSpaceBottom(0.25f);
    }

    /**
     * Formats y-axis values by truncating them to int, so 2500.7 reads "2500" and 0.5 reads "0",
     * and returns an empty label for exactly 0 so the baseline carries no number.
     */
    private class YValueFormatter implements IAxisValueFormatter {

        @Override
        public String getFormattedValue(float value, AxisBase axis) {
            String label = "" + (int) value;
            if (value == 0) label = "";
            return label;
        }
    }
}
