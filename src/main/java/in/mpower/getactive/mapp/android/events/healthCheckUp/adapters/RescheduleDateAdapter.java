/*
 * Shows a row of day numbers in a RecyclerView and tracks one selected date string. Each date is a
 * dash-separated string whose third field is the day, and each cell is forced to a width the
 * caller supplies. Tapping a cell stores its date in selected, reports it through
 * RescheduleDateSelectInterface and redraws every cell so only the matching one gets the selected
 * circle. setSelected can preset the highlight without firing the callback.
 */
package in.mpower.getactive.mapp.android.events.healthCheckUp.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import in.mpower.getactive.mapp.android.events.R;
import in.mpower.getactive.mapp.android.events.healthCheckUp.interfaces.RescheduleDateSelectInterface;

import java.util.List;

public class RescheduleDateAdapter extends RecyclerView.Adapter<RescheduleDateAdapter.DateViewHolder> {

    private List<String> dateList;
    private Context context;
    /**
     * Empty means no date is chosen yet; indexOf returns -1 for a string not in the list, so no
     * cell matches and none is highlighted.
     */
    private String selected = "";
    private int itemWidth;
    private RescheduleDateSelectInterface rescheduleDateSelectInterface;

    public List<String> getDateList() {
        return dateList;
    }

    public RescheduleDateAdapter(List<String> dateList, Context context, int itemWidth, RescheduleDateSelectInterface rescheduleDateSelectInterface) {
        this.dateList = dateList;
        this.context = context;
        this.itemWidth = itemWidth;
        this.rescheduleDateSelectInterface = rescheduleDateSelectInterface;
    }

    public void setSelected(String selected) {
        this.selected = selected;
    }

    @NonNull
    @Override
    public DateViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.reschedule_date_view_item, viewGroup, false);
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // Overrides the width from the layout so every cell uses the width the caller computed.
        params.width = itemWidth;
        view.setLayoutParams(params);
        return new DateViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull DateViewHolder dateViewHolder, int i) {
        // Takes the third dash-separated field as the day, so a field of "07" shows as 7; a string
        // with fewer than three fields throws here.
        int day = Integer.valueOf(dateList.get(i).split("-")[2]);

        dateViewHolder.date.setText(String.valueOf(day));

        // indexOf returns the first match, so if the list holds duplicate date strings only the
        // first copy is highlighted.
        if (i == dateList.indexOf(selected)) {
            dateViewHolder.date.setBackground(context.getResources().getDrawable(R.drawable.reschedule_date_selected_circle));
        } else {
            dateViewHolder.date.setBackground(context.getResources().getDrawable(R.drawable.reschedule_date_unselected_circle));
        }
        dateViewHolder.date.getRootView().setOnClickListener(v -> {
            // Reads the holder's position at tap time rather than the bound i, which can be stale
            // once the cell is reused or moved.
            selected = dateList.get(dateViewHolder.getLayoutPosition());
            rescheduleDateSelectInterface.dateSelected(selected);
            // A full refresh is needed because the previously highlighted cell, wherever it is,
            // must be redrawn as unselected.
            this.notifyDataSetChanged();
        });
    }

    @Override
    public int getItemCount() {
        return dateList.size();
    }

    static class DateViewHolder extends RecyclerView.ViewHolder {
        private TextView date;

        DateViewHolder(@NonNull View itemView) {
            super(itemView);
            this.date = itemView.findViewById(R.id.date_item);
        }
    }
}
