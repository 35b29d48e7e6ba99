/*
 * Shows location labels as tappable cards and remembers one selection. Tapping a card stores its
 * position and the label's code, then rebinds every row so that only the selected card is drawn
 * highlighted. CampusLocationActivity reads the selection through getLabelCode and swaps in
 * fetched data with setListOfCampusName.
 */
package in.mpower.getactive.mapp.android.common.profile;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import in.mpower.getactive.mapp.android.common.R;

import java.util.List;

public class CampusSelectionAdapter extends RecyclerView.Adapter<CampusSelectionAdapter.CampusViewHolder> {

    private List<LabelInfo> listOfCampusName;
    /**
     * Position of the selected card. -1 means no selection and matches no row.
     */
    private int selectedCampus = -1;
    /**
     * Code of the selected label, null until the first tap.
     */
    private String labelCode = null;
    private Context context;

    public CampusSelectionAdapter(List<LabelInfo> listOfCampusName, Context context) {
        this.listOfCampusName = listOfCampusName;
        this.context = context;
    }

    public String getLabelCode() {
        return labelCode;
    }

    public void setListOfCampusName(List<LabelInfo> listOfCampusName) {
        this.listOfCampusName = listOfCampusName;
    }

    @NonNull
    @Override
    public CampusViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new CampusViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.campus_list_item, parent, false));
    }

    /**
     * A full refresh is needed because both the newly selected row and the previously selected one
     * change colour.
     */
    private void setSelectedCampus(int campus) {
        this.selectedCampus = campus;
        this.labelCode = listOfCampusName.get(selectedCampus).getCode();
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull CampusViewHolder holder, int position) {
        LabelInfo campusName = listOfCampusName.get(position);
        TextView campusTextView = holder.name;
        CardView campusCard = holder.campusCard;
        campusTextView.setText(campusName.getDescription());
        // The highlight is decided from the holder's current layout position, compared with the
        // stored selection index.
        if (holder.getLayoutPosition() == selectedCampus) {
            campusTextView.setTextColor(Color.WHITE);
            campusCard.setCardBackgroundColor(Color.parseColor("#174867"));
        } else {
            campusTextView.setTextColor(Color.parseColor("#424242"));
            campusCard.setCardBackgroundColor(Color.WHITE);
        }
        // Reads the position when the card is tapped instead of capturing the position it was
        // bound at.
        campusCard.setOnClickListener(view -> {
            setSelectedCampus(holder.getLayoutPosition());
        });
    }

    @Override
    public int getItemCount() {
        return listOfCampusName.size();
    }

    static class CampusViewHolder extends RecyclerView.ViewHolder {
        private TextView name;
        private CardView campusCard;

        CampusViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.campus_name_tv);
            campusCard = itemView.findViewById(R.id.campus_name_card_view);

        }
    }
}
