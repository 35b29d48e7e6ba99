/*
 * Binds one row per session in a year-view list: each row shows the session's day as an
 * upper-cased "day-number weekday" label and hosts a nested, frozen list of that session's point
 * entries. Connector lines above and below each row are hidden at the ends so the timeline starts
 * and stops cleanly. Tapping a row hands the session time back to the hosting details screen.
 */
package in.mpower.getactive.mapp.android.activity.points.Adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import in.mpower.getactive.mapp.android.activity.R;
import in.mpower.getactive.mapp.android.activity.points.Data.SessionPointsData;
import in.mpower.getactive.mapp.android.activity.points.PointsDetailsActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class YearPointsItemAdapter extends RecyclerView.Adapter<YearPointsItemAdapter.CustomViewHolder> {

    /**
     * Per-instance formatter, so rows of this adapter share one formatter object; the weekday name
     * follows the device locale.
     */
    private final SimpleDateFormat dateFormatter = new SimpleDateFormat("dd EEE", Locale.getDefault());

    private Context context;
    private List<SessionPointsData> sessionDataList;

    public YearPointsItemAdapter(Context context, List<SessionPointsData> sessionDataList) {
        this.context = context;
        this.sessionDataList = sessionDataList;
        // Session times are formatted in GMT, so a session time of 0 prints as "01 Thu",
        // upper-cased to "01 THU", whatever the device's time zone.
        dateFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    @NonNull
    @Override
    public CustomViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.points_year_item_layout, parent, false);
        return new CustomViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CustomViewHolder holder, int position) {
        SessionPointsData sessionPointsData = sessionDataList.get(position);
        // The first row hides its upper connector and the last row hides its lower one; a
        // single-row list hides both.
        holder.topLine.setVisibility(position == 0 ? View.INVISIBLE : View.VISIBLE);
        holder.bottomLine.setVisibility(position == getItemCount() - 1 ? View.INVISIBLE : View.VISIBLE);

        holder.timeTv.setText(dateFormatter.format(new Date(sessionPointsData.getSessionTime())).toUpperCase());
        // The inner list is laid out in full inside the row instead of scrolling on its own.
        holder.sessionInfoRv.setNestedScrollingEnabled(false);
        holder.sessionInfoRv.setLayoutManager(new LinearLayoutManager(context));

        // A fresh inner adapter is built on every bind, so a recycled row never keeps the previous
        // session's entries.
        PointSessionItemAdapter pointAdapter = new PointSessionItemAdapter(context, sessionPointsData.getPointDataList());
        pointAdapter.setYearView(true);
        holder.sessionInfoRv.setAdapter(pointAdapter);
        // Freezing stops the nested list from taking touch and scroll events, which leaves taps to
        // the row's click listener.
        holder.sessionInfoRv.setLayoutFrozen(true);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The adapter's context must be the details activity for the tap to pass the
                // chosen session time back.
                PointsDetailsActivity activity = (PointsDetailsActivity) context;
                if (activity == null) return;
                activity.selectedDate(sessionPointsData.getSessionTime());
            }
        });


    }

    @Override
    public int getItemCount() {
        return sessionDataList.size();
    }


    public class CustomViewHolder extends RecyclerView.ViewHolder {
        TextView timeTv;
        RecyclerView sessionInfoRv;
        ImageView topLine, bottomLine;

        public CustomViewHolder(View itemView) {
            super(itemView);
            timeTv = itemView.findViewById(R.id.time_tv);
            topLine = itemView.findViewById(R.id.topline_iv);
            bottomLine = itemView.findViewById(R.id.bottomline_iv);
            sessionInfoRv = itemView.findViewById(R.id.session_info_rv);
        }
    }
}
