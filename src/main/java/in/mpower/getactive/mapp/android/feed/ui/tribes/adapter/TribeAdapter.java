/*
 * Shows tribes in a RecyclerView with a name, an image and a status label, and filters them by
 * name. duplicateList keeps the list given to the constructor, while tribeList holds what is on
 * screen; ValueFilter builds its matches from duplicateList, and publishResults swaps them into
 * tribeList. MembershipStatusAction decides each row's status, and the label is visible only for
 * REQUESTED. Taps go to a TribeJoinListener: a row tap reports the tribe as selected, and a label
 * tap reports a join unless the label shows the requested text.
 */
package in.mpower.getactive.mapp.android.feed.ui.tribes.adapter;

import android.content.Context;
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
import in.mpower.getactive.mapp.android.feed.ui.tribes.enums.MembersStatus;
import in.mpower.getactive.mapp.android.feed.ui.tribes.interfaces.TribeJoinListener;

import java.util.ArrayList;
import java.util.List;

public class TribeAdapter extends RecyclerView.Adapter<TribeAdapter.CustomViewHolder> implements Filterable {

    private final String TAG = TribeAdapter.class.getSimpleName();
    private Context context;
    private List<Tribe> tribeList;
    /**
     * Both lists start as the same object; the filter reads only duplicateList, so an empty query
     * brings the full list back.
     */
    private List<Tribe> duplicateList;
    private DisplayImageOptions options;

    TribeJoinListener tribeJoinListener;

    public TribeAdapter(Context context, List<Tribe> tribes, TribeJoinListener tribeJoinListener) {
        this.context = context;
        this.tribeList = tribes;
        this.duplicateList = tribes;
        this.tribeJoinListener = tribeJoinListener;
        options = AndroidUtils.initImageLoader(context);
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View rowView = inflater.inflate(R.layout.tribe_list_item, viewGroup, false);
        return new CustomViewHolder(rowView);
    }

    @Override
    public void onBindViewHolder(final CustomViewHolder holder, int i) {

        final Tribe tribe = tribeList.get(i);
        if (tribe == null)
            return;

        // The status is worked out again on every bind, so a change to a Tribe shows after
        // notifyDataSetChanged or updateSearchList.
        MembersStatus membersStatus = MembershipStatusAction.getMemberShipFollowingStatus(tribe);
        setActionText(membersStatus, holder);

        holder.tvJoin.setOnClickListener(view -> {

            // The label text is compared with the localized requested string, so a label showing
            // that text never triggers onTribeJoin.
            if (!holder.tvJoin.getText().equals(context.getResources().getString(R.string.requested))) {
                tribeJoinListener.onTribeJoin(tribe);
            }

        });

        holder.rowItem.setOnClickListener(view -> {
            tribeJoinListener.onTribeItemSelected(tribe);
        });

        // Uses the default user drawable when the URL is null or empty; otherwise Universal Image
        // Loader loads the URL with the shared options.
        holder.tvTribeName.setText(tribe.getName());
        if (tribe.getImageUrl() != null && !tribe.getImageUrl().isEmpty()) {
            ImageLoader.getInstance().displayImage(tribe.getImageUrl(), holder.ivTribeImage, options);
        } else {
            holder.ivTribeImage.setImageDrawable(AndroidUtils.getDefaultUserImageDrawable(context));
        }

    }

    /**
     * Visibility is set on both branches on every bind, so a recycled row never keeps another
     * tribe's label. INVISIBLE keeps the label's space in the layout, unlike GONE.
     */
    private void setActionText(MembersStatus membersStatus, CustomViewHolder holder) {
        if (membersStatus.equals(MembersStatus.REQUESTED)) {
            holder.tvJoin.setVisibility(View.VISIBLE);
            holder.tvJoin.setText(context.getResources().getString(R.string.requested));
        } else {
            holder.tvJoin.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Looks up the views of tribe_list_item once for each row, so later binds need no findViewById
     * calls.
     */
    public class CustomViewHolder extends RecyclerView.ViewHolder {
        TextView tvTribeName;
        TextView tvTribeUpdateBy;
        TextView tvTribeUpdateTime;
        ImageViewRounded ivTribeImage;
        RelativeLayout rowItem;
        TextView tvJoin;

        public CustomViewHolder(View v) {
            super(v);
            tvTribeName = (TextView) v.findViewById(R.id.tvTribeName);
            tvTribeUpdateBy = (TextView) v.findViewById(R.id.tvUpdated);
            tvTribeUpdateTime = (TextView) v.findViewById(R.id.tvUpdatedTime);
            ivTribeImage = (ImageViewRounded) v.findViewById(R.id.ivRoundedTribe);
            rowItem = (RelativeLayout) v.findViewById(R.id.rowItem);
            tvJoin = (TextView) v.findViewById(R.id.tvTJoin);
        }
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    @Override
    public int getItemCount() {
        // A null list shows zero rows instead of throwing.
        return tribeList != null ? tribeList.size() : 0;
    }

    @Override
    public Filter getFilter() {
        // A new filter is returned on each call; it keeps no state of its own and always reads the
        // adapter's duplicateList.
        return new ValueFilter();

    }

    private class ValueFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            ArrayList<Tribe> filterList = new ArrayList<Tribe>();
            // A null or empty query returns duplicateList itself. Otherwise the match is a
            // case-insensitive substring test: the query "run" matches "Morning Runners" because
            // "MORNING RUNNERS" contains "RUN".
            if (constraint != null && constraint.length() > 0) {

                for (int i = 0; i < duplicateList.size(); i++) {

                    if ((duplicateList.get(i).getName().toUpperCase())
                            .contains(constraint.toString().toUpperCase())) {
                        filterList.add(duplicateList.get(i));
                    }
                }
                results.count = filterList.size();
                results.values = filterList;
            } else {
                results.count = duplicateList.size();
                results.values = duplicateList;
            }
            return results;

        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // This cast needs duplicateList to be an ArrayList too, because an empty query returns
            // that list unchanged.
            tribeList = (ArrayList<Tribe>) results.values;
            notifyDataSetChanged();
        }

    }

    /**
     * Redraws every row from the current tribeList without running the filter again.
     */
    public void updateSearchList() {
        notifyDataSetChanged();
    }

}
