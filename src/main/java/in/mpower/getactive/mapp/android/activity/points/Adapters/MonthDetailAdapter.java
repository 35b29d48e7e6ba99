/*
 * Shows one section per PeriodPointsData, each with a date heading, the period's point total and
 * an inner list of its sessions. Each bind builds a new MonthItemAdapter for the inner
 * RecyclerView. That adapter in turn builds a PointSessionItemAdapter for each session, so the
 * screen is a list nested three levels deep. All dates are formatted in GMT with the device's
 * default locale.
 */
package in.mpower.getactive.mapp.android.activity.points.Adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import in.mpower.getactive.mapp.android.activity.CommonUtils;
import in.mpower.getactive.mapp.android.activity.R;
import in.mpower.getactive.mapp.android.activity.points.Data.PeriodPointsData;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class MonthDetailAdapter extends RecyclerView.Adapter<MonthDetailAdapter.CustomViewHolder> {

    private List<PeriodPointsData> dataList;
    private Context context;
    /**
     * Each instance has its own formatter. The pattern gives a two-digit day, the abbreviated
     * month name and a four-digit year, so day 5 prints as "05".
     */
    private final SimpleDateFormat dateFormatter = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());

    public MonthDetailAdapter(Context context, List<PeriodPointsData> dataList) {
        this.context = context;
        this.dataList = dataList;
        // With GMT the millisecond value is shown as its UTC calendar day, so the heading does not
        // move with the device's time zone.
        dateFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    @NonNull
    @Override
    public CustomViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new CustomViewHolder(LayoutInflater.from(context)
                .inflate(R.layout.points_month_section_layout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull CustomViewHolder holder, int position) {
        PeriodPointsData periodPointsData = dataList.get(position);
        holder.dateTv.setText(dateFormatter.format(new Date(periodPointsData.getDateTime())));
        holder.pointsTv.setText(CommonUtils.formatNumberWithoutDecimal(String.valueOf(periodPointsData.getPoints())));

        // The inner list does not scroll on its own, so the outer list receives the scroll
        // gestures.
        holder.recyclerView.setNestedScrollingEnabled(false);
        holder.recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        // A new layout manager and adapter are created on every bind, so a recycled holder stops
        // showing the previous section's sessions.
        RecyclerView.Adapter adapter = new MonthItemAdapter(context, periodPointsData.getSessionPointsDataList());
        holder.recyclerView.setAdapter(adapter);
        // Freezing comes after the adapter is set, so the inner list postpones later layout
        // requests and ignores scrolling.
        holder.recyclerView.setLayoutFrozen(true);
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    public class CustomViewHolder extends RecyclerView.ViewHolder {

        TextView dateTv, pointsTv;
        RecyclerView recyclerView;

        public CustomViewHolder(View itemView) {
            super(itemView);

            dateTv = itemView.findViewById(R.id.date_tv);
            recyclerView = itemView.findViewById(R.id.recyclerView);
            pointsTv = itemView.findViewById(R.id.points_value_tv);
        }
    }
}
