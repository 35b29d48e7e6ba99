/*
 * Shows one month of step data: the layout is inflated, the views and line chart are set up, and
 * then the views are bound to a MonthStepsDataViewModel. Each LiveData stream from that model
 * fills one part of the screen: the title, the totals, the calendar grid, the weekday header grid
 * and the chart. The next and previous buttons send tap actions to the view model. A tap on a
 * calendar cell comes back through clickedAtIndex and asks the hosting activity to switch to the
 * day view for that date. The activity callback is used without a null check, so it must be set
 * before the loader or any calendar tap fires.
 */
package in.mpower.getactive.mapp.android.activity.StepsRefactor.Fragments;

import android.arch.lifecycle.ViewModelProviders;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import in.mpower.getactive.mapp.android.activity.R;
import in.mpower.getactive.mapp.android.activity.StepsRefactor.CalendarOnClickInterface;
import in.mpower.getactive.mapp.android.activity.StepsRefactor.FragmentToActivityInterface;
import in.mpower.getactive.mapp.android.activity.StepsRefactor.STEPS_DATA_TYPE;
import in.mpower.getactive.mapp.android.activity.StepsRefactor.adapters.MonthCalendarAdapter;
import in.mpower.getactive.mapp.android.activity.StepsRefactor.viewmodel.DayStepsDataViewModel;
import in.mpower.getactive.mapp.android.activity.StepsRefactor.viewmodel.MonthStepsDataViewModel;
import in.mpower.getactive.mapp.android.activity.newui.Constants;
import in.mpower.getactive.mapp.android.activity.newui.adpaters.CustomDayOfWeekAdapter;
import in.mpower.getactive.mapp.android.common.utils.CommonUtil;

/**
 * Implementing CalendarOnClickInterface lets MonthCalendarAdapter report cell taps back to this
 * fragment, which is passed to it as the listener.
 */
public class MonthStepsDataFragment extends Fragment implements CalendarOnClickInterface {
    GridView calenderGV;

    GridView weekDayGv;
    TextView dayTitleTv;
    TextView totalStepsTv;
    TextView totalDistanceTv;

    ImageButton prevButton;
    ImageButton nextButton;

    TextView totalCaloriesTv;
    MonthStepsDataViewModel viewModel;
    private AlertDialog barLoaderLayoutDialog;

    LineChart lineChart;

    /**
     * Set from outside through the setter; clickedAtIndex and the loader observer call it
     * directly, so a null value there throws.
     */
    private FragmentToActivityInterface fragmentToActivityInterface;

    public void setFragmentToActivityInterface(FragmentToActivityInterface fragmentToActivityInterface) {
        this.fragmentToActivityInterface = fragmentToActivityInterface;
    }
    

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.monthly,container,false);
        // Views must be found before initViewModel runs, because that method adds button listeners
        // and its observers write into these views.
        initViews(view);
        initViewModel();
        return view;
    }

    void initViews(View view) {
        nextButton = view.findViewById(R.id.next_button);
        prevButton = view.findViewById(R.id.prev_button);
        dayTitleTv = view.findViewById(R.id.date_title_tv);
        totalStepsTv = view.findViewById(R.id.tvStepsTaken);
        totalDistanceTv = view.findViewById(R.id.tvDistanceCovered);
        totalCaloriesTv = view.findViewById(R.id.tvCalories);
        calenderGV = view.findViewById(R.id.gridCalendar);
        weekDayGv = view.findViewById(R.id.gridDayOfWeek);
        lineChart = view.findViewById(R.id.monthChart);
        setGraphProperties();
    }

    private void setGraphProperties() {
        lineChart.setDrawGridBackground(false);
        lineChart.getDescription().setEnabled(false);
        lineChart.setTouchEnabled(false);
        lineChart.setDragEnabled(false);
        lineChart.setScaleEnabled(false);
        lineChart.setPinchZoom(true);
        lineChart.setBorderWidth(0);
        lineChart.setBorderColor(Color.TRANSPARENT);
        lineChart.getAxisRight().setEnabled(false);
        setXAxisMonthVaules();
        setYAxisMonthValues();
        // A zero-length X animation makes the chart draw its data at once, without a visible
        // build-up.
        lineChart.animateX(0);
        lineChart.getLegend().setForm(Legend.LegendForm.LINE);
        lineChart.getLegend().setEnabled(false);
    }

    private void setXAxisMonthVaules() {
        XAxis xAxis = lineChart.getXAxis();
        xAxis.setDrawLabels(true);
        xAxis.setDrawGridLines(false);
        xAxis.setLabelCount(8);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setAxisLineColor(Color.GRAY);
        xAxis.setAxisLineWidth(0);
        xAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // The x value is truncated to an int and used as an array index, so every x
                // position must fall inside Constants.axisLabels; for example 3.7 becomes index 3,
                // and a value past the array end throws ArrayIndexOutOfBoundsException.
                return Constants.axisLabels[(int) value];
            }
        });
    }

    private void fillMonthGraphColor(LineDataSet set, int[] colors) {
        // The colours from the view model run as a horizontal gradient, left to right across the
        // chart, and are drawn under the line because setInitialLineData turns on drawFilled.
        Drawable drawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
        set.setFillDrawable(drawable);
    }

    @Override
    public void clickedAtIndex(int value) {
        // The view model turns the adapter's cell index into a date string, and the activity then
        // opens that date as a DAY view.
        fragmentToActivityInterface.moveToDate(viewModel.getDateFor(value), STEPS_DATA_TYPE.DAY);
    }

    private void setYAxisMonthValues() {
        YAxis leftAxis = lineChart.getAxisLeft();
        leftAxis.setDrawGridLines(false);
        leftAxis.removeAllLimitLines(); // reset all limit lines to avoid overlapping lines
        leftAxis.setValueFormatter(new YValueFormatter());
        // A floor of zero keeps the axis from starting below zero steps; with setLabelCount(5,
        // false), about five labels are placed but the count is not forced.
        leftAxis.setAxisMinimum(0);
        leftAxis.setLabelCount(5, false);
        leftAxis.setDrawZeroLine(false);
        leftAxis.setAxisLineColor(Color.GRAY);
        leftAxis.setAxisLineWidth(1);
    }

    // Shows the integer value, leaving the zero label blank
    private class YValueFormatter implements IAxisValueFormatter{

        @Override
        public String getFormattedValue(float value, AxisBase axis) {
            // The float is truncated rather than rounded, so 1999.9 is labelled "1999".
            String prefix = "" + (int) value;
            return value == 0 ? "" : prefix;
        }
    }

    /**
     * Delegates to the view model, which is only assigned in initViewModel, so this must not be
     * called before onCreateView has run.
     */
    public void moveToDate(String date) {
        viewModel.moveToDate(date);
    }

    void initViewModel() {
        // Scoping the model to this fragment lets it survive configuration changes, so its
        // LiveData can re-deliver the last values to the new view.
        viewModel = ViewModelProviders.of(this).get(MonthStepsDataViewModel.class);
        nextButton.setOnClickListener(view -> {
            // The month screen reuses the TapAction enum declared in DayStepsDataViewModel.
            viewModel.didPress(DayStepsDataViewModel.TapAction.NEXT);
        });
        prevButton.setOnClickListener(view -> {
            viewModel.didPress(DayStepsDataViewModel.TapAction.PREVIOUS);
        });
        // Observing with the view lifecycle owner stops updates once the view is destroyed, so old
        // view references are not written to after the view is recreated.
        viewModel.getShowLoaderMutableLiveData().observe(getViewLifecycleOwner(), shouldShow -> {
            if(shouldShow != null)
            fragmentToActivityInterface.showOrHideLoader(shouldShow);
        });
        viewModel.getErrorMessageLiveData().observe(getViewLifecycleOwner(), message -> {
            if(message != null) {
                // Each non-null message builds and shows a new dialog, so repeated errors stack
                // separate dialogs.
                AlertDialog alertDialog = CommonUtil.getErrorPopupDialog(getContext(), "Error", message, "Dismiss", null);
                alertDialog.show();
            }
        });
        viewModel.getDateTitleLiveData().observe(getViewLifecycleOwner(), dateTitle -> {
            if(dateTitle != null)
            dayTitleTv.setText(dateTitle);
        });
        viewModel.getTotalStepsMutableLiveData().observe(getViewLifecycleOwner(), stepsTakentill -> {
            if(stepsTakentill != null)
            totalStepsTv.setText(stepsTakentill);
        });
        viewModel.getTotalCaloriesMutableLiveData().observe(getViewLifecycleOwner(), caloreisTill -> {
            if(caloreisTill != null)
            totalCaloriesTv.setText(caloreisTill);
        });
        viewModel.getTotalDistanceMutableLiveData().observe(getViewLifecycleOwner(), distanceTill -> {
            if(distanceTill != null)
            totalDistanceTv.setText(distanceTill);
        });
        viewModel.getCalendarMutableLiveData().observe(getViewLifecycleOwner(), dateModels -> {
            if(dateModels != null){
                // The adapter is built only from the first list; later emissions only call
                // notifyDataSetChanged and do not pass the new list to the adapter.
                if(calenderGV.getAdapter() == null) {
                    MonthCalendarAdapter adapter = new MonthCalendarAdapter(getContext(), dateModels, this);
                    calenderGV.setAdapter(adapter);
                } else {
                    ((MonthCalendarAdapter) calenderGV.getAdapter()).notifyDataSetChanged();
                }
            }
        });
        viewModel.getWeekDayListMutableLiveData().observe(getViewLifecycleOwner(), weekDays -> {
            if(weekDays != null) {
                // The weekday header is filled once; any later list is ignored while the adapter
                // exists.
                if(weekDayGv.getAdapter() == null){
                    CustomDayOfWeekAdapter adapter = new CustomDayOfWeekAdapter(getContext(), weekDays);
                    weekDayGv.setAdapter(adapter);
                }
            }
        });
        viewModel.getLineDataMutableLiveData().observe(getViewLifecycleOwner(), graphData -> {
            if(graphData == null) return;
            // Only the first data set is styled and gets the gradient fill; any others in the
            // LineData stay as they are.
            LineDataSet dataSet = (LineDataSet) graphData.getLineData().getDataSetByIndex(0);
            setInitialLineData(dataSet);
            // The first emission passes the LineData to the chart with setData; later emissions
            // refresh the chart's existing data and recompute it instead of replacing it.
            if(lineChart.getData() != null && lineChart.getData().getDataSetCount() > 0) {
                lineChart.getData().notifyDataChanged();
                lineChart.notifyDataSetChanged();
                lineChart.invalidate();
                // Setting the fill after invalidate still applies to the next frame, because
                // invalidate only schedules the redraw on the UI thread.
                fillMonthGraphColor(dataSet, graphData.getColors());
            } else {
                lineChart.setData(graphData.getLineData());
                lineChart.invalidate();
                fillMonthGraphColor(dataSet, graphData.getColors());
            }
        });

        // Loading starts only after every observer is registered, so no first value arrives before
        // its observer exists.
        viewModel.loadData();
    }

    private void setInitialLineData(LineDataSet dataSet) {
        dataSet.setDrawIcons(false);
        // The highlight line is dashed, 10 units drawn and 5 units left blank, with no phase
        // offset.
        dataSet.enableDashedHighlightLine(10f, 5f, 0f);
        // line thickness and point size
        dataSet.setDrawCircles(false);
        dataSet.setColor(getResources().getColor(R.color.donut_grey));
        dataSet.setLineWidth(1f);
        dataSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);
        // A text size of zero hides the value labels at each point, leaving only the smoothed line
        // and its fill.
        dataSet.setValueTextSize(0f);

        // customize legend entry
        dataSet.setDrawFilled(true);
        dataSet.setFormLineWidth(1f);
        dataSet.setFormLineDashEffect(new DashPathEffect(new float[]{10f, 5f}, 0f));
        dataSet.setFormSize(15.f);
    }
}
