/*
 * Binds a list of CheckInData to RecyclerView rows inflated from check_in_tile_item, showing each
 * check-in's name, points and date. The adapter keeps the list it is given by reference rather
 * than copying it. After changing that list, the caller must use RecyclerView's notify methods so
 * the rows match.
 */
package in.mpower.getactive.mapp.android.activity.checkIn;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import in.mpower.getactive.mapp.android.activity.R;
import in.mpower.getactive.mapp.android.activity.checkIn.dataModel.CheckInData;

import java.util.ArrayList;
import java.util.List;

public class CheckInHistoryAdapter extends RecyclerView.Adapter<CheckInHistoryAdapter.CustomViewHolder> {

    /**
     * The constructor always replaces this initial empty list, so a null argument would make
     * getItemCount throw.
     */
    private List<CheckInData> dataList = new ArrayList<>();

    public CheckInHistoryAdapter(List<CheckInData> dataList) {
        this.dataList = dataList;
    }

    @NonNull
    @Override
    public CustomViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int i) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.check_in_tile_item, parent, false);
        return new CustomViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull CustomViewHolder holder, int position) {
        CheckInData item = dataList.get(position);
        holder.checkInNameTv.setText(item.getName());
        // Negative points hide the label with INVISIBLE, so the row keeps its layout space; zero
        // points still shows as "0 POINTS".
        holder.pointsTv.setVisibility(item.getPoints() >= 0 ? View.VISIBLE: View.INVISIBLE);

        // The text is set only when the label is visible, so a recycled row may keep old text, but
        // that text stays hidden.
        if (item.getPoints() >= 0){
            holder.pointsTv.setText(item.getPointString());
        }

        // getParsedDate returns null when the time cannot be parsed, and TextView shows null as
        // empty text.
        holder.dateTv.setText(item.getParsedDate());
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

   /**
    * Holds the three TextViews so that findViewById runs once per inflated row rather than on
    * every bind.
    */
   class CustomViewHolder extends RecyclerView.ViewHolder {
       public TextView checkInNameTv;

       public TextView pointsTv;

       public TextView dateTv;

        public CustomViewHolder(View itemView) {
            super(itemView);
            checkInNameTv = itemView.findViewById(R.id.check_in_title_tv);
            pointsTv = itemView.findViewById(R.id.check_in_points_tv);
            dateTv = itemView.findViewById(R.id.check_in_date_tv);
        }
    }
}
