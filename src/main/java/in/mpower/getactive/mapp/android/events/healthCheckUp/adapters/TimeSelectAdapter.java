/*
 * Lists appointment time slots as tappable labels and tracks which one the user picked. Each
 * slot's start string is parsed with the full date-time pattern and shown as hour, minute and
 * AM/PM. Unavailable slots are dimmed and cannot be tapped. Tapping an available slot reports its
 * display time, raw start string and slot id to HealthCheckupTimeSelectInterface, stores its
 * position in selectedIndex and refreshes all rows so only that position looks selected. setList
 * and setSelectedIndex change state without a refresh, so callers must notify the adapter
 * themselves.
 */
package in.mpower.getactive.mapp.android.events.healthCheckUp.adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import in.mpower.getactive.mapp.android.events.R;
import in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel.SlotObject;
import in.mpower.getactive.mapp.android.events.healthCheckUp.interfaces.HealthCheckupTimeSelectInterface;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TimeSelectAdapter extends RecyclerView.Adapter<TimeSelectAdapter.CustomViewHolder> {

    private static final String TIME_FORMAT = "hh:mm a";
    /**
     * Output pattern; with an English default locale, a start whose time part is 14:30:00 shows as
     * 02:30 PM.
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat(TIME_FORMAT, Locale.getDefault());
    /**
     * Input pattern expected for SlotObject start strings; the quoted T separates the date from
     * the time, and no time zone is read.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
    private Context context;
    private List<SlotObject> list;
    private HealthCheckupTimeSelectInterface anInterface;
    /**
     * Position of the selected slot; -1 matches no position, so nothing is highlighted until a
     * slot is tapped or preset.
     */
    private int selectedIndex = -1;

    public TimeSelectAdapter(Context context, List<SlotObject> list, HealthCheckupTimeSelectInterface anInterface) {
        this.context = context;
        this.list = list;
        this.anInterface = anInterface;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public void setList(List<SlotObject> list) {
        this.list = list;
    }

    @NonNull
    @Override
    public CustomViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {

        return new CustomViewHolder(LayoutInflater.from(context).inflate(R.layout.slot_booking_time_select_item, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(@NonNull CustomViewHolder customViewHolder, int i) {
        final SlotObject slotObject = list.get(i);
        // Half opacity marks a slot that cannot be booked; full opacity is set explicitly because
        // rows are recycled.
        customViewHolder.itemView.setAlpha(slotObject.isAvailable() ? 1 : 0.5f);
        try {
            Date date = dateFormat.parse(slotObject.getStart());
            final String timeString = timeFormat.format(date);
            customViewHolder.timeTv.setText(timeString);
            if (!slotObject.isAvailable()) {
                // Removing the listener matters on recycled rows, which may still carry one from
                // an available slot bound earlier.
                customViewHolder.itemView.setOnClickListener(null);
                customViewHolder.timeTv.setBackground(context.getResources().getDrawable(R.drawable.text_bg_unselected));
                customViewHolder.timeTv.setTextColor(Color.parseColor("#004867"));
                // Returning here skips the selection check, so an unavailable slot is never drawn
                // as selected even if selectedIndex points at it.
                return;
            }
            if (selectedIndex == customViewHolder.getLayoutPosition()) {
                customViewHolder.timeTv.setBackground(context.getResources().getDrawable(R.drawable.text_bg_selected));
                customViewHolder.timeTv.setTextColor(Color.WHITE);
            } else {
                customViewHolder.timeTv.setBackground(context.getResources().getDrawable(R.drawable.text_bg_unselected));
                customViewHolder.timeTv.setTextColor(Color.parseColor("#004867"));
            }

            customViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The callback gets the original start string as well as the formatted one, so
                    // the caller can send the exact value in a request.
                    anInterface.timeSelected(timeString, slotObject.getStart(), slotObject.getSlotId());
                    selectedIndex = customViewHolder.getLayoutPosition();
                    notifyDataSetChanged();
                }
            });
        } catch (ParseException e) {
            // When a start string does not match the input pattern, this binding sets neither the
            // row's text nor its click handling.
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    class CustomViewHolder extends RecyclerView.ViewHolder {
        TextView timeTv;

        CustomViewHolder(@NonNull View itemView) {
            super(itemView);
            timeTv = itemView.findViewById(R.id.time_tv);
        }
    }
}
