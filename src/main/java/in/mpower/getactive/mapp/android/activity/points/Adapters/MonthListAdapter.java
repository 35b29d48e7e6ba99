/*
 * Lists month labels and reports clicks to a HorizontalSelectionListener as adapter positions. A
 * click does not recolour anything by itself. The highlight changes only when updateSelectedView
 * is called with a holder, and prevSelectedHolder remembers the one highlighted holder. Binding
 * sets every row to the deselected colour first.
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

import java.util.List;

public class MonthListAdapter extends RecyclerView.Adapter<MonthListAdapter.CustomViewHolder> {

    /**
     * Holder highlighted by the last updateSelectedView call, or null before the first call.
     */
    private CustomViewHolder prevSelectedHolder;
    private HorizontalSelectionListener listener;
    private Context context;
    private List<String> dataList;

    public MonthListAdapter(Context context, List<String> dataList, HorizontalSelectionListener listener) {
        this.context = context;
        this.listener = listener;
        this.dataList = dataList;
    }

    @NonNull
    @Override
    public CustomViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new CustomViewHolder(LayoutInflater.from(context)
                .inflate(R.layout.month_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final CustomViewHolder holder, int position) {
        // A recycled holder may still have the highlight colour from an earlier row, so each bind
        // starts it deselected.
        holder.setSelected(false);
        final String month = dataList.get(position);
        holder.monthTv.setText(month);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, not captured at bind time, so it stays
                // correct after items move. RecyclerView returns NO_POSITION (-1) if the holder is
                // no longer bound to an item.
                listener.selectedIndex(holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    /**
     * Highlights the given holder and clears the previous one. A null holder is ignored, and
     * passing the current holder again only reapplies its highlight. A holder from another adapter fails the cast.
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
        // Remembered so the next call can clear this holder's colour.
        prevSelectedHolder = newSelectedHolder;
    }


    public class CustomViewHolder extends RecyclerView.ViewHolder {

        TextView monthTv;

        public CustomViewHolder(View itemView) {
            super(itemView);

            monthTv = itemView.findViewById(R.id.month_tv);
        }

        public void setSelected(Boolean selected) {
            // Only the month text view is recoloured, using one of two colour resources.
            monthTv.setTextColor(selected ? context.getResources().getColor(R.color.point_day_selected) :
                    context.getResources().getColor(R.color.point_day_deselected));
        }
    }
}
