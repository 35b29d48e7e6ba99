/*
 * Grid adapter for a year view. Each MonthlyUserGoalSummary becomes a cell with the month name and
 * a donut chart. The donut's four slices are the map values for GREEN, YELLOW, RED and GREY,
 * coloured in that same order by setData. A tap on the cell's click overlay reports the summary's
 * index through CalendarOnClickInterface; YearStepsDataFragment turns that index into a date.
 */
package in.mpower.getactive.mapp.android.activity.StepsRefactor.adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;

import in.mpower.getactive.mapp.android.activity.R;
import in.mpower.getactive.mapp.android.activity.StepsRefactor.CalendarOnClickInterface;
import in.mpower.getactive.mapp.android.activity.StepsRefactor.datamodel.MonthlyUserGoalSummary;
import in.mpower.getactive.mapp.android.activity.StepsRefactor.datamodel.UserGoalStatus;

import java.util.ArrayList;
import java.util.List;

public class MonthDonutAdapter extends BaseAdapter {

    /**
     * The list reference is kept. YearStepsDataFragment only calls notifyDataSetChanged on later
     * updates, so changes must be made to this same list.
     */
    private List<MonthlyUserGoalSummary> monthlyUserGoalSummaries;
    private Context context;
    private CalendarOnClickInterface calendarOnClickInterface;
    private final LayoutInflater inflater;


    public MonthDonutAdapter(List<MonthlyUserGoalSummary> monthlyUserGoalSummaries, Context context, CalendarOnClickInterface calendarOnClickInterface) {
        this.monthlyUserGoalSummaries = monthlyUserGoalSummaries;
        this.context = context;
        this.calendarOnClickInterface = calendarOnClickInterface;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return monthlyUserGoalSummaries.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        MonthlyUserGoalSummary monthlyUserGoalSummary = monthlyUserGoalSummaries.get(position);
        // A new view is inflated on every call, and convertView is ignored.
        View v = inflater.inflate(R.layout.month_layout, parent, false);

        TextView monthName = v.findViewById(R.id.tvMonthName);
        PieChart pieChart = v.findViewById(R.id.pieChart);
        monthName.setText(monthlyUserGoalSummary.getMonthName());

        // Styling is applied before the data is set, once per inflated chart.
        setPieChartProperties(pieChart);
        List<PieEntry> pieEntries = new ArrayList<>();
        // Each of the four statuses needs a non-null value, because the value is unboxed to float.
        // The entry order must match the colour order in setData. Slices are proportional: values
        // 20, 5, 3 and 2 make green two thirds of the ring.
        pieEntries.add(new PieEntry(monthlyUserGoalSummary.getStatusValueMap().get(UserGoalStatus.GREEN)));
        pieEntries.add(new PieEntry(monthlyUserGoalSummary.getStatusValueMap().get(UserGoalStatus.YELLOW)));
        pieEntries.add(new PieEntry(monthlyUserGoalSummary.getStatusValueMap().get(UserGoalStatus.RED)));
        pieEntries.add(new PieEntry(monthlyUserGoalSummary.getStatusValueMap().get(UserGoalStatus.GREY)));
        setData(pieEntries, pieChart);

        // The listener sits on the overlay view, not on the cell root.
        v.findViewById(R.id.viewClickHolder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                calendarOnClickInterface.clickedAtIndex(monthlyUserGoalSummary.getIndex());
            }
        });

        return v;
    }

    class CustomViewHolder extends RecyclerView.ViewHolder {

        TextView monthNameTv;
        PieChart pieChart;

        public CustomViewHolder(View itemView) {
            super(itemView);


            monthNameTv = itemView.findViewById(R.id.tvMonthName);
            pieChart = itemView.findViewById(R.id.pieChart);

        }
    }

    /**
     * Builds one unlabeled data set with no values, icons, slice gaps or selection shift.
     * highlightValues(null) clears any highlight.
     */
    private void setData(List<PieEntry> pieEntries, PieChart piePieChart) {
        // custom colors
        PieDataSet dataSet = new PieDataSet(pieEntries, "");
        dataSet.setDrawIcons(false);
        dataSet.setDrawValues(false);


        dataSet.setSliceSpace(0f);
        dataSet.setSelectionShift(0f);
        final ArrayList<Integer> colors = new ArrayList<>();
        colors.add(context.getResources().getColor(R.color.donut_green));
        // The YELLOW slice uses the daily_progress colour.
        colors.add(context.getResources().getColor(R.color.daily_progress));
        colors.add(context.getResources().getColor(R.color.donut_red));
        colors.add(context.getResources().getColor(R.color.donut_grey));



        dataSet.setColors(colors);

        PieData data = new PieData(dataSet);

        piePieChart.setData(data);
        piePieChart.highlightValues(null);

    }

    /**
     * Makes the donut static and label-free: rotation, tap highlighting and the legend are off,
     * and entry labels are transparent with size 0. The hole fills 77 percent of the radius,
     * leaving a thin ring.
     */
    private void setPieChartProperties(PieChart piePieChart) {
        piePieChart.setUsePercentValues(false);
        piePieChart.getDescription().setEnabled(false);
        piePieChart.setExtraOffsets(0f, 0f, 0f, 0f);


        piePieChart.setDragDecelerationFrictionCoef(0f);
        piePieChart.setDrawHoleEnabled(true);

        piePieChart.setHoleColor(Color.WHITE);
        piePieChart.setTransparentCircleColor(Color.TRANSPARENT);
        piePieChart.setTransparentCircleAlpha(0);

        piePieChart.setHoleRadius(77f);
        piePieChart.setTransparentCircleRadius(0f);
        piePieChart.setDrawCenterText(false);

        piePieChart.setRotationAngle(0);
        piePieChart.setRotationEnabled(false);
        piePieChart.setHighlightPerTapEnabled(false);
        // A zero-duration animation, so the donut draws without visible animation.
        piePieChart.animateY(0, Easing.EasingOption.EaseInOutQuad);
        Legend l = piePieChart.getLegend();
        l.setEnabled(false);

        piePieChart.setEntryLabelColor(Color.TRANSPARENT);
        piePieChart.setEntryLabelTextSize(0f);
        // The chart's rotation angle is 0, which starts the first slice at the right. Rotating the
        // whole view by -90 degrees moves that start to the top, so green begins at twelve
        // o'clock.
        piePieChart.setRotation(-90f);
    }
}
