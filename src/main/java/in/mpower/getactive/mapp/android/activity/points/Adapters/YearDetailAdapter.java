/*
 * Shows one section per PeriodPointsData: a year-and-month heading, the period's point total, and
 * an inner list built by YearPointsItemAdapter from the period's session list. It uses the same
 * section layout and holder fields as MonthDetailAdapter. Only the heading pattern and the inner
 * adapter differ. Dates are formatted in GMT.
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

public class YearDetailAdapter extends RecyclerView.Adapter<YearDetailAdapter.CustomViewHolder> {

    private List<PeriodPointsData> dataList;
    private Context context;
    /**
     * A four-digit year, a comma, then the full month name in the default locale, such as "July"
     * in English.
     */
    private final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy, MMMM", Locale.getDefault());

    public YearDetailAdapter(Context context, List<PeriodPointsData> dataList) {
        this.context = context;
        this.dataList = dataList;
        // Formatting in GMT matters near month boundaries. Without it, a timestamp at 00:00 UTC on
        // the first of a month would show the previous month on a device in a zone behind UTC.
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

        holder.recyclerView.setNestedScrollingEnabled(false);
        // The one-argument LinearLayoutManager is vertical and not reversed, like the month
        // section. Unlike the month section, this inner list is not frozen after its adapter is
        // set.
        holder.recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // A new inner adapter is built on every bind, replacing whatever a recycled holder showed.
        RecyclerView.Adapter adapter = new YearPointsItemAdapter(context, periodPointsData.getSessionPointsDataList());
        holder.recyclerView.setAdapter(adapter);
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
