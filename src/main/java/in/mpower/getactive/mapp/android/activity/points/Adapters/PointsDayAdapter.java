/*
 * Builds a row of day cells from a list of millisecond timestamps. Each cell shows its one-based
 * position and the weekday abbreviation of its timestamp in GMT. Clicks report the adapter
 * position to a HorizontalSelectionListener. Highlighting follows the month list: binding clears
 * the colour, and updateSelectedView keeps one highlighted holder in prevSelectedHolder.
 */
package in.mpower.getactive.mapp.android.activity.points.Adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import in.mpower.getactive.mapp.android.activity.R;
import in.mpower.getactive.mapp.android.activity.points.HorizontalSelectionListener;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class PointsDayAdapter extends RecyclerView.Adapter<PointsDayAdapter.CustomViewHolder> {

    /**
     * "EEE" gives the abbreviated weekday name in the default locale, such as "Mon" in English.
     */
    private final SimpleDateFormat dateFormatter = new SimpleDateFormat("EEE", Locale.getDefault());
    private List<Long> dateList;
    private Context context;
    /**
     * Holder highlighted by the last updateSelectedView call; null until the first call.
     */
    private CustomViewHolder prevSelectedHolder;
    private HorizontalSelectionListener listener;

    public PointsDayAdapter(Context context, List<Long> dateList, HorizontalSelectionListener listener) {
        this.context = context;
        this.listener = listener;
        this.dateList = dateList;
        dateFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    @NonNull
    @Override
    public CustomViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new CustomViewHolder(LayoutInflater.from(context)
                .inflate(R.layout.custom_view_holder_layout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final CustomViewHolder holder, int position) {
        // Resets a recycled holder that may still show the highlight colours.
        holder.setSelected(false);
        Long dateInMillis = dateList.get(position);
        // java.sql.Date extends java.util.Date, so the formatter accepts it and reads the same
        // millisecond value.
        Date date = new Date(dateInMillis);
        String dayText = dateFormatter.format(date);
        // The number comes from the position, not the date. The first cell reads " 1 " and the
        // tenth " 10 ", with one space on each side. The day_tv view gets this number, and
        // day_num_tv gets the weekday text.
        holder.dayTv.setText(String.format(" %s ", position + 1));
        holder.dayNumTv.setText(dayText);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is looked up at click time, so it follows item moves. NO_POSITION
                // (-1) is passed if the holder is no longer bound.
                listener.selectedIndex(holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return dateList.size();
    }

    /**
     * Same rules as the month list: a null holder changes nothing, the already highlighted holder
     * only gets its highlight reapplied, and the previous holder is cleared.
     */
    public void updateSelectedView(RecyclerView.ViewHolder newHolder) {
        CustomViewHolder newSelectedHolder = (CustomViewHolder) newHolder;

        if (newSelectedHolder == null) return;
        if (newSelectedHolder.equals(prevSelectedHolder)) {
            newSelectedHolder.setSelected(true);
            return;
        }

        newSelectedHolder.setSelected(true);
        if (prevSelectedHolder != null) {
            prevSelectedHolder.setSelected(false);
        }
        prevSelectedHolder = newSelectedHolder;
    }


    public class CustomViewHolder extends RecyclerView.ViewHolder {

        TextView dayNumTv, dayTv;

        public CustomViewHolder(View itemView) {
            super(itemView);

            dayNumTv = itemView.findViewById(R.id.day_num_tv);
            dayTv = itemView.findViewById(R.id.day_tv);

        }

        public void setSelected(Boolean selected) {
            // Both text views switch together between the selected and deselected colour
            // resources.
            dayNumTv.setTextColor(selected ? context.getResources().getColor(R.color.point_day_selected) :
                    context.getResources().getColor(R.color.point_day_deselected));
            dayTv.setTextColor(selected ? context.getResources().getColor(R.color.point_day_selected) :
                    context.getResources().getColor(R.color.point_day_deselected));
        }
    }
}
