/*
 * Lists a period's sessions as a vertical timeline. Each row shows the session's clock time and an
 * inner list of that session's point entries, built by PointSessionItemAdapter. Connector lines
 * above and below each row are hidden at the ends, so the timeline starts at the first session and
 * stops at the last. Only code in this package can construct it, as MonthDetailAdapter does.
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

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class MonthItemAdapter extends RecyclerView.Adapter<MonthItemAdapter.CustomViewHolder> {

    private List<SessionPointsData> sessionDataList;
    private Context context;
    /**
     * Twelve-hour clock with an AM/PM marker, in GMT. A session time of 13:05 UTC prints "01:05
     * PM" in an English locale.
     */
    private final SimpleDateFormat dateFormatter = new SimpleDateFormat("hh:mm a", Locale.getDefault());

    MonthItemAdapter(Context context, List<SessionPointsData> sessionDataList) {
        this.context = context;
        this.sessionDataList = sessionDataList;
        dateFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    @NonNull
    @Override
    public CustomViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new CustomViewHolder(LayoutInflater.from(context)
                .inflate(R.layout.points_month_item_layout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull CustomViewHolder holder, int position) {
        SessionPointsData sessionPointsData = sessionDataList.get(position);
        // The top line is hidden on the first row and the bottom line on the last. With one
        // session both lines are hidden; with three, the middle row shows both.
        holder.topLine.setVisibility(position == 0 ? View.INVISIBLE : View.VISIBLE);
        holder.bottomLine.setVisibility(position == getItemCount() - 1 ? View.INVISIBLE : View.VISIBLE);
        holder.timeTv.setText(dateFormatter.format(new Date(sessionPointsData.getSessionTime())));

        //setup sub recycler view
        holder.sessionInfoRv.setNestedScrollingEnabled(false);
        // Same setup as the outer section: no scrolling of its own, a vertical layout, a new
        // adapter on each bind, then frozen.
        holder.sessionInfoRv.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        // setYearView is never called here, so the session rows keep the layout's default colours.
        PointSessionItemAdapter adapter = new PointSessionItemAdapter(context, sessionPointsData.getPointDataList());
        holder.sessionInfoRv.setAdapter(adapter);
        holder.sessionInfoRv.setLayoutFrozen(true);
    }

    @Override
    public int getItemCount() {
        return sessionDataList.size();
    }

    public class CustomViewHolder extends RecyclerView.ViewHolder {

        TextView timeTv;
        ImageView topLine, bottomLine;
        RecyclerView sessionInfoRv;

        public CustomViewHolder(View itemView) {
            super(itemView);

            timeTv = itemView.findViewById(R.id.time_tv);
            topLine = itemView.findViewById(R.id.topline_iv);
            bottomLine = itemView.findViewById(R.id.bottomline_iv);
            sessionInfoRv = itemView.findViewById(R.id.session_info_rv);
        }
    }

}
