/*
 * Shows one year of step data as a grid of monthly donut cells and a line chart, with totals and a
 * title above them. onCreateView binds the views and configures the chart first, then
 * initViewModel wires the next and previous buttons, subscribes to the view model's live data and
 * starts the load. Each observer writes its value into one view; the calendar and line chart
 * observers build their content on the first emission and refresh it on later ones. Tapping a
 * month cell comes back through clickedAtIndex, which asks the host to open that month.
 */
package in.mpower.getactive.mapp.android.activity.StepsRefactor.Fragments;

import android.arch.lifecycle.ViewModelProviders;
import android.graphics.Color;
import android.graphics.DashPathEffect;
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
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import in.mpower.getactive.mapp.android.activity.R;
import in.mpower.getactive.mapp.android.activity.StepsRefactor.CalendarOnClickInterface;
import in.mpower.getactive.mapp.android.activity.StepsRefactor.FragmentToActivityInterface;
import in.mpower.getactive.mapp.android.activity.StepsRefactor.STEPS_DATA_TYPE;
import in.mpower.getactive.mapp.android.activity.StepsRefactor.adapters.MonthDonutAdapter;
import in.mpower.getactive.mapp.android.activity.StepsRefactor.viewmodel.DayStepsDataViewModel;
import in.mpower.getactive.mapp.android.activity.StepsRefactor.viewmodel.YearStepsDataViewModel;
import in.mpower.getactive.mapp.android.activity.newui.Constants;
import in.mpower.getactive.mapp.android.common.utils.CommonUtil;

public class YearStepsDataFragment extends Fragment implements CalendarOnClickInterface {

    private AlertDialog barLoaderLayoutDialog;


    GridView calenderGV;
    LineChart lineChart;
    TextView totalCaloriesTv;
    TextView totalStepsTv;
    TextView totalDistanceTv;
    TextView dayTitleTv;
    ImageButton nextButton;
    ImageButton prevButton;
    YearStepsDataViewModel viewModel;

    /**
     * Host callback, set through the setter. It is called without a null check from the loader
     * observer and from clickedAtIndex, so it must be set before either can fire.
     */
    private FragmentToActivityInterface fragmentToActivityInterface;

    public void setFragmentToActivityInterface(FragmentToActivityInterface fragmentToActivityInterface) {
        this.fragmentToActivityInterface = fragmentToActivityInterface;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the framework attaches the returned view itself.
        View view = inflater.inflate(R.layout.yearly,container,false);
        initViews(view);
        // Must run after initViews: the button listeners and observers use the view fields bound
        // there.
        initViewModel();
        return view;
    }


    void initViews(View view){
        nextButton=view.findViewById(R.id.next_button);
        prevButton=view.findViewById(R.id.prev_button);
        dayTitleTv=view.findViewById(R.id.date_title_tv);
        totalStepsTv=view.findViewById(R.id.tvStepsTaken);
        totalDistanceTv=view.findViewById(R.id.tvDistanceCovered);
        totalCaloriesTv=view.findViewById(R.id.tvCalories);
        calenderGV =view.findViewById(R.id.gridCalendar);
        lineChart =view.findViewById(R.id.yearChart);
        // Needs lineChart to be bound already, so it comes last.
        setGraphProperties();
    }


    /**
     * Makes the chart static: touch, drag and scale are off, the right axis and legend are hidden,
     * and there is no border or description.
     */
    private void setGraphProperties() {
        lineChart.setDrawGridBackground(false);
        lineChart.getDescription().setEnabled(false);

        // disable touch gestures
        lineChart.setTouchEnabled(false);

        // disable scaling and dragging
        lineChart.setDragEnabled(false);
        lineChart.setScaleEnabled(false);
        // if disabled, scaling can be done on x- and y-axis separately

        lineChart.setPinchZoom(true);

        lineChart.setBorderWidth(0);
        lineChart.setBorderColor(Color.TRANSPARENT);


        YAxis rightAxis = lineChart.getAxisRight();
        rightAxis.setEnabled(false);
        setXAxisMonthVaules();
        setYAxisMonthValues();


        lineChart.animateX(0);

        Legend mLegend = lineChart.getLegend();

        // modify the legend ...
        mLegend.setForm(Legend.LegendForm.LINE);
        mLegend.setEnabled(false);

    }

    /**
     * Labels come from Constants.axisLabels, indexed by the x value cast to int, so every x
     * position the axis draws must be a valid index into that array. For example, 3.0 selects
     * axisLabels[3], and 2.7 truncates to 2.
     */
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
                int index = (int) value;

                return Constants.axisLabels[index] ;

            }
        });

    }

    /**
     * Builds a left-to-right gradient from the given colours and uses it as the fill under the
     * line. It only shows because setInitialLineData turns filling on.
     */
    private void fillMonthGraphColor(LineDataSet set1,int[] colors) {
        GradientDrawable gradientDrawable =  new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                colors);


        set1.setFillDrawable(gradientDrawable);


    }

    @Override
    public void clickedAtIndex(int index) {
        // The index is the one stored in the tapped month's summary. The view model maps it to a
        // date, and the host is asked to show that date in the MONTH view.
        fragmentToActivityInterface.moveToDate(viewModel.getDateFor(index), STEPS_DATA_TYPE.MONTH);
    }

    /**
     * Truncates each value to an int and hides zero. For example, 1234.9 shows "1234" and 0.0
     * shows "", while 0.5 still shows "0" because only exactly zero is blanked.
     */
    private class YValueFormatter implements IAxisValueFormatter {


        @Override
        public String getFormattedValue(float value, AxisBase axis) {
            String fmtval=""+(int) (value);
            if(value==0.0f)
                return "";

            return fmtval;
        }
    }

    private void setYAxisMonthValues() {
        YAxis yAxis = lineChart.getAxisLeft();

        yAxis.setDrawGridLines(false);
        yAxis.removeAllLimitLines();

        yAxis.setValueFormatter(new YValueFormatter());
        // The axis starts at zero; YValueFormatter leaves that bottom label blank.
        yAxis.setAxisMinimum(0f);


        // Asks for about five labels without forcing the exact count.
        yAxis.setLabelCount(5, false);
        yAxis.setDrawZeroLine(false);
        yAxis.setAxisLineColor(Color.GRAY);
        yAxis.setAxisLineWidth(1);

    }



    void initViewModel(){
        // ViewModelProviders.of(this) scopes the view model to this fragment, so it survives
        // configuration changes while the fragment lives.
        viewModel = ViewModelProviders.of(this).get(YearStepsDataViewModel.class);

        nextButton.setOnClickListener(view -> viewModel.didPress(DayStepsDataViewModel.TapAction.NEXT));
        prevButton.setOnClickListener(view -> viewModel.didPress(DayStepsDataViewModel.TapAction.PREVIOUS));

        // Each observer is tied to the view lifecycle, so it stops when the view is destroyed, and
        // each one ignores null values.
        viewModel.getShowLoaderMutableLiveData().observe(getViewLifecycleOwner(), aBoolean -> {
                    if (aBoolean != null) {
                        fragmentToActivityInterface.showOrHideLoader(aBoolean);
                    }


                }
        );


        viewModel.getErrorMessageLiveData().observe(getViewLifecycleOwner(),
                it -> {
                    if (it != null)
                        CommonUtil.getErrorPopupDialog(getContext(), "Error", it, "Dismiss", null).show();

                }


        );

        viewModel.getDateTitleLiveData().observe(getViewLifecycleOwner(), result -> {
                    if (result != null) {
                        dayTitleTv.setText(result);

                    }
                }
        );


        viewModel.getTotalStepsMutableLiveData().observe(getViewLifecycleOwner(), result -> {
                    if (result != null) {
                        totalStepsTv.setText(result);

                    }
                }
        );
        viewModel.getTotalCaloriesMutableLiveData().observe(getViewLifecycleOwner(), result -> {
                    if (result != null) {
                        totalCaloriesTv.setText(result);

                    }
                }
        );

        viewModel.getTotalDistanceMutableLiveData().observe(getViewLifecycleOwner(), result -> {
                    if (result != null) {
                        totalDistanceTv.setText(result);

                    }
                }
        );

        // The adapter is built once, from the first list emitted. Later emissions only call
        // notifyDataSetChanged, so the grid reflects only changes made to that same list object.
        viewModel.getCalendarMutableLiveData().observe(getViewLifecycleOwner(), result -> {
                    if (result != null) {
                        if (calenderGV.getAdapter() == null) {
                            MonthDonutAdapter monthCalendarAdapter = new MonthDonutAdapter(result, getContext(),this);
                            calenderGV.setAdapter(monthCalendarAdapter);
                        } else {
                            ((MonthDonutAdapter) calenderGV.getAdapter()).notifyDataSetChanged();
                        }
                    }
                }
        );






        // Styles the first data set of each result. If the chart already holds data, that data is
        // refreshed and redrawn; otherwise the result's LineData is set. The gradient fill is
        // applied in both branches.
        viewModel.getLineDataMutableLiveData().observe(getViewLifecycleOwner(),result->{
            if(result==null)
                return ;
            LineDataSet set1 = (LineDataSet) result.getLineData().getDataSetByIndex(0);

            setInitialLineData(set1);

            if (lineChart.getData() != null &&
                    lineChart.getData().getDataSetCount() > 0) {
                lineChart.getData().notifyDataChanged();
                lineChart.notifyDataSetChanged();
                lineChart.invalidate();

                fillMonthGraphColor(set1, result.getColors());
            } else {
                lineChart.setData(result.getLineData());
                lineChart.invalidate();

                // set color of filled area


                fillMonthGraphColor(set1, result.getColors());
            }
        });
        // Called after every observer is registered, so the first values reach the views.
        viewModel.loadData();
    }


    /**
     * Grey cubic line with no circles; value text size 0 hides the point values. A dashed
     * highlight line and legend form use 10 on, 5 off.
     */
    private void setInitialLineData(LineDataSet set){
        set.setDrawIcons(false);
        set.enableDashedHighlightLine(10f, 5f, 0f);
        set.setDrawCircles(false);
        set.setColor(getResources().getColor(R.color.donut_grey));
        set.setLineWidth(1.0f);
        set.setMode(LineDataSet.Mode.CUBIC_BEZIER);
        set.setValueTextSize(0f);
        set.setDrawFilled(true);
        set.setFormLineWidth(1f);
        set.setFormLineDashEffect(new DashPathEffect(new float[]{10f, 5f}, 0f));
        set.setFormSize(15.f);
    }

}
