/*
 * Draws a grid of doughnut charts, one per month, from a map keyed by month name. Each position is
 * turned into a month name by ActivityVMUtils.getMonthName and looked up in the map, so cell order
 * follows that conversion, not the map's iteration order. Each chart shows four slices, green,
 * yellow, red and gray, in fixed colours. A view laid over the chart passes taps, with the month
 * key, to the MonthCallback.
 */
package in.mpower.getactive.mapp.android.activity.newui.adpaters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;

import in.mpower.getactive.mapp.android.activity.R;
import in.mpower.getactive.mapp.android.activity.newui.interfaces.MonthCallback;
import in.mpower.getactive.mapp.android.activity.viewModel.ActivityVMUtils;
import in.mpower.getactive.mapp.android.activity.viewModel.ColorType;
import in.mpower.getactive.mapp.android.activity.viewModel.SingleYearData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CustomMonthAdapter extends BaseAdapter {
    private LayoutInflater inflater = null;
    Context context;
    private MonthCallback monthCallback;
    Map<String,SingleYearData.MonthDoughnutMap> monthDoughnutMaps;

    public CustomMonthAdapter(Context mainActivity, Map<String,SingleYearData.MonthDoughnutMap> monthDoughnutMaps,
                              MonthCallback monthCallback) {
        context = mainActivity;
        this.monthCallback = monthCallback;
        this.monthDoughnutMaps = monthDoughnutMaps;
        inflater = (LayoutInflater) context.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // The map size sets the count, so every position from 0 to size minus 1 must convert to a
        // month name that is a key in the map. A missing name makes getItem return null, and
        // getView then throws on it.
        return monthDoughnutMaps.size();
    }

    @Override
    public SingleYearData.MonthDoughnutMap getItem(int city) {
        String monthName = ActivityVMUtils.getMonthName(city);
        return monthDoughnutMaps.get(monthName);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public class Holder implements View.OnClickListener {
        RelativeLayout listItem;
        TextView tvMonthName;
        PieChart mChart;
        View viewClickHolder;

        @Override
        public void onClick(View p1) {
            int m = p1.getId();
            switch (m) {
                case R.id.listItem:

                    break;
            }
        }
    }

    @Override
    public View getView(int position, View m, ViewGroup parent) {
        Holder holder = new Holder();
        ArrayList<PieEntry> yValues = new ArrayList<PieEntry>();
        View view = inflater.inflate(R.layout.month_layout, parent, false);
        holder.listItem = (RelativeLayout) view.findViewById(R.id.listItem);

        holder.mChart = (PieChart) view.findViewById(R.id.pieChart);
        holder.tvMonthName = (TextView) view.findViewById(R.id.tvMonthName);
        holder.viewClickHolder = view.findViewById(R.id.viewClickHolder);
        // Brings the overlay in front of the chart, so taps reach its click listener instead of
        // the chart.
        holder.viewClickHolder.bringToFront();

        final SingleYearData.MonthDoughnutMap doughnutMapData = getItem(position);
        holder.tvMonthName.setText(doughnutMapData.getMonthName());
        setPieChartProperties(holder.mChart, doughnutMapData.getMonthName());
        // Entries are added in the order green, yellow, red, gray. setData assigns its colours in
        // that same order, so both lists must change together.
        yValues.add(new PieEntry(doughnutMapData.getDoughnutData().get(ColorType.GREEN)));
        yValues.add(new PieEntry(doughnutMapData.getDoughnutData().get(ColorType.YELLOW)));
        yValues.add(new PieEntry(doughnutMapData.getDoughnutData().get(ColorType.RED)));
        yValues.add(new PieEntry(doughnutMapData.getDoughnutData().get(ColorType.GRAY)));
        setData(yValues,holder.mChart);
        holder.viewClickHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A month without a key ignores the tap.
                if(doughnutMapData.getKey() == null) return;
                monthCallback.onMonth(doughnutMapData.getKey());

            }
        });

        return view;
    }

    private void setData(List<PieEntry> xData, PieChart mChart) {
        PieDataSet dataSet = new PieDataSet(xData, "");
        dataSet.setDrawIcons(false);
        dataSet.setDrawValues(false);
        // No gap between slices and no offset on selection, so the ring stays a closed, even band.
        dataSet.setSliceSpace(0f);
        dataSet.setSelectionShift(0f);

        // slice colors: green, yellow, red, grey
        ArrayList<Integer> colors = new ArrayList<>();
        colors.add(context.getResources().getColor(R.color.donut_green));
        // The yellow slice takes the daily_progress colour, not a colour named for yellow.
        colors.add(context.getResources().getColor(R.color.daily_progress));
        colors.add(context.getResources().getColor(R.color.donut_red));
        colors.add(context.getResources().getColor(R.color.donut_grey));

        dataSet.setColors(colors);

        PieData data = new PieData(dataSet);
        mChart.setData(data);

        // undo all highlights
        mChart.highlightValues(null);
    }

    private void setPieChartProperties(PieChart mChart, String year) {

        mChart.setUsePercentValues(false);
        mChart.getDescription().setEnabled(false);
        mChart.setExtraOffsets(0, 0, 0, 0);

        mChart.setDragDecelerationFrictionCoef(0f);

        mChart.setDrawHoleEnabled(true);
        mChart.setHoleColor(Color.WHITE);

        mChart.setTransparentCircleColor(Color.TRANSPARENT);
        mChart.setTransparentCircleAlpha(0);

        // A hole of 77 percent of the radius leaves a thin ring. The transparent circle is zeroed,
        // so no halo is drawn around the hole.
        mChart.setHoleRadius(77);
        mChart.setTransparentCircleRadius(0);

        mChart.setDrawCenterText(false);

        mChart.setRotationAngle(0);
        // disable rotation and tap highlighting
        mChart.setRotationEnabled(false);
        mChart.setHighlightPerTapEnabled(false);

        // A duration of zero draws the chart straight away with no visible animation; the easing
        // has no effect.
        mChart.animateY(0, Easing.EasingOption.EaseInOutQuad);

        Legend l = mChart.getLegend();
        l.setEnabled(false);

        // entry label styling
        mChart.setEntryLabelColor(Color.TRANSPARENT);
        // Together with the transparent label colour, a size of zero hides slice labels
        // completely.
        mChart.setEntryLabelTextSize(0f);
        // Rotates the whole chart view a quarter turn counter-clockwise, on top of the chart
        // rotation angle of 0 set above, so the point where slices start moves by 90 degrees.
        mChart.setRotation(-90);

    }

}
