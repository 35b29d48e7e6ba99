/*
 * Backs a searchable RecyclerView of tribes the user can find and join. Each row shows the tribe
 * name and image and a Join label whose visibility comes from the membership status. Tapping the
 * row opens the details screen with the tribe as an extra, and tapping Join while online hands the
 * tribe to the listener. Filtering always searches duplicateList and swaps tribeList to the
 * matching subset, and getItemCount and binding both read tribeList.
 */
package in.mpower.getactive.mapp.android.feed.ui.tribes.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import in.mpower.getactive.mapp.android.common.utils.AndroidUtils;
import in.mpower.getactive.mapp.android.common.views.ImageViewRounded;
import in.mpower.getactive.mapp.android.feed.R;
import in.mpower.getactive.mapp.android.feed.ui.model.Tribe;
import in.mpower.getactive.mapp.android.feed.ui.tribes.MembershipStatusAction;
import in.mpower.getactive.mapp.android.feed.ui.tribes.TribeDetailsActivity;
import in.mpower.getactive.mapp.android.feed.ui.tribes.enums.MembersStatus;
import in.mpower.getactive.mapp.android.feed.ui.tribes.interfaces.TribeJoinListener;

import java.util.ArrayList;
import java.util.List;

public class TribeFindAdapter extends RecyclerView.Adapter<TribeFindAdapter.CustomViewHolder> implements Filterable {
    private Context context;
    private List<Tribe> tribeList;
    /**
     * Filter source, never reassigned: it starts as the same list object as tribeList, so every
     * filter pass searches the full set even after tribeList has been replaced by a subset.
     */
    private List<Tribe> duplicateList;
    private final String TAG = TribeFindAdapter.class.getSimpleName();
    private DisplayImageOptions options;
    TribeJoinListener tribeJoinListener;

    public TribeFindAdapter(Context context, List<Tribe> tribeList, TribeJoinListener tribeJoinListener) {
        this.context = context;
        this.tribeList = tribeList;
        this.duplicateList = tribeList;
        this.tribeJoinListener = tribeJoinListener;
        // Display options reused by every image load in onBindViewHolder.
        options = AndroidUtils.initImageLoader(context);
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CustomViewHolder(LayoutInflater.from(context).inflate(R.layout.tribe_list_item_find, parent, false));
    }

    @Override
    public void onBindViewHolder(CustomViewHolder holder, int position) {
        final TribeFindAdapter adapter = this;

        final Tribe tribeItem = tribeList.get(position);
        // A null entry returns before anything is set, so the recycled holder keeps whatever it
        // showed before.
        if (null == tribeItem) {
            return;
        }
        MembersStatus membersStatus = MembershipStatusAction.getMemberShipFollowingStatus(tribeItem);

        setActionText(membersStatus, holder);

        // Taps are ignored while the label reads the requested string, and taps while offline show
        // a dialog instead of reaching the listener.
        holder.tvJoin.setOnClickListener(v -> {
            if (AndroidUtils.isOnline(adapter.context)) {
                if (!holder.tvJoin.getText().equals(adapter.context.getResources().getString(R.string.requested))) {
                    adapter.tribeJoinListener.onTribeJoin(tribeItem);
                }
            } else {
                displayNoInternetAlert(adapter.context);
            }
        });

        // putExtra only accepts the tribe under the key "object" if Tribe is Parcelable or
        // Serializable.
        holder.rowItem.setOnClickListener(v -> {
            context.startActivity(new Intent(context, TribeDetailsActivity.class)
                    .putExtra("object", tribeItem));
        });

        holder.tvTribeName.setText(tribeItem.getName());

        // A null or empty URL falls back to the default drawable, and setting it here replaces any
        // image left over from a recycled row.
        if (tribeItem.getImageUrl() != null && !tribeItem.getImageUrl().isEmpty()) {
            ImageLoader.getInstance().displayImage(tribeItem.getImageUrl(), holder.ivTribeImage, options);
        } else {
            holder.ivTribeImage.setImageDrawable(AndroidUtils.getDefaultUserImageDrawable(context));
        }
    }

    /**
     * Static, so it depends only on the passed context. Both buttons only dismiss the dialog.
     */
    private static void displayNoInternetAlert(Context mContext){
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage("No internet connection, please make sure you have an active internet connection.");
        builder.setPositiveButton("Ok", (dialog, id) -> dialog.cancel());
        builder.setNegativeButton("Cancel", (dialog, id) -> dialog.cancel());

        AlertDialog alert11 = builder.create();
        alert11.show();
    }

    /**
     * Both branches set visibility because holders are recycled. INVISIBLE keeps the label's
     * space, so the row layout does not shift when the label is hidden for any status other than
     * JOIN or JOIN_FOLLOW.
     */
    private void setActionText(MembersStatus membersStatus, CustomViewHolder holder) {
        if (membersStatus.equals(MembersStatus.JOIN) || membersStatus.equals(MembersStatus.JOIN_FOLLOW)) {
            holder.tvJoin.setVisibility(View.VISIBLE);
            holder.tvJoin.setText("Join");
        } else {
            holder.tvJoin.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    @Override
    public int getItemCount() {
        return (tribeList != null ? tribeList.size() : 0);
    }

    public class CustomViewHolder extends RecyclerView.ViewHolder {

        TextView tvTribeName;
        TextView tvTribeUpdateBy;
        TextView tvTribeUpdateTime;
        TextView tvJoin;
        ImageViewRounded ivTribeImage;
        RelativeLayout rowItem;

        public CustomViewHolder(View itemView) {
            super(itemView);
            tvTribeName = (TextView) itemView.findViewById(R.id.tvName);
            tvTribeUpdateBy = (TextView) itemView.findViewById(R.id.tvTUpdated);
            tvTribeUpdateTime = (TextView) itemView.findViewById(R.id.tvTime);
            tvJoin = (TextView) itemView.findViewById(R.id.tvTJoin);
            ivTribeImage = (ImageViewRounded) itemView.findViewById(R.id.ivTribe);
            rowItem = (RelativeLayout) itemView.findViewById(R.id.rowItem);

        }
    }

    @Override
    public Filter getFilter() {
        return new ValueFilter();
    }

    /**
     * Clears the list in place. Until a filter result is published, tribeList is the same object
     * as duplicateList and the caller's list, so those are emptied too.
     */
    public void clearAdapter(){
        tribeList.clear();
        notifyDataSetChanged();
    }

    private class ValueFilter extends Filter {
        //Invoked in a worker thread to filter the data according to the constraint.
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            ArrayList filterList = new ArrayList<>();
            // The match is a case-insensitive substring test on the name: the constraint "run"
            // becomes "RUN" and matches "Morning Runners" as "MORNING RUNNERS". A null or empty
            // constraint returns the full source list.
            if (constraint != null && constraint.length() > 0) {
                for (int i = 0; i < duplicateList.size(); i++) {
                    Tribe data = duplicateList.get(i);
                    if (data.getName().toUpperCase().contains(constraint.toString().toUpperCase()))
                        filterList.add(duplicateList.get(i));

                }
                results.count = filterList.size();
                results.values = filterList;
            } else {
                results.count = duplicateList.size();
                results.values = duplicateList;
            }
            return results;
        }

        //Invoked in the UI thread to publish the filtering results in the user interface.
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The cast needs results.values to be an ArrayList. In the unfiltered case that is the
            // original list passed to the constructor.
            tribeList = (ArrayList<Tribe>) results.values;
            notifyDataSetChanged();
        }
    }
}
