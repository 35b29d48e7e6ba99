/*
 * Shows leaderboard entries as search results in a RecyclerView and narrows them by name as the
 * user types. The list passed to the constructor stays the source for every filter pass, while
 * searchList holds what is currently displayed. ValueFilter builds a new display list from the
 * source, and publishResults swaps it in and redraws. Each bound row shows the name, steps, rank
 * and avatar. Image taps and row taps are forwarded to the ProfileSearchListener. setPoints
 * chooses the row icon and takes effect on the next bind.
 */
package in.mpower.getactive.mapp.android.leaderboard;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import in.mpower.getactive.mapp.android.common.utils.AndroidUtils;
import in.mpower.getactive.mapp.android.common.utils.Assert;
import in.mpower.getactive.mapp.android.common.utils.FormatterUtil;
import in.mpower.getactive.mapp.android.common.views.ImageViewRounded;
import in.mpower.getactive.mapp.android.leaderboard.data.JLeaderboardPage;

import java.util.ArrayList;
import java.util.List;

public class SearchAdapter extends RecyclerView.Adapter<SearchAdapter.CustomViewHolder> implements Filterable {

    /**
     * Rows currently shown; replaced by each published filter result.
     */
    private List<JLeaderboardPage.Entry> searchList;
    private Context context;
    private ProfileSearchListener searchListener;
    /**
     * When true, every bound row gets the wellness icon instead of the foot icon.
     */
    private Boolean isPoints = false;
    /**
     * Source list for filtering; it is set once here and filters only read it.
     */
    private List<JLeaderboardPage.Entry> duplicateList;
    private final String TAG = SearchAdapter.class.getSimpleName();

    public SearchAdapter(Context context, List<JLeaderboardPage.Entry> searchList,
                         ProfileSearchListener searchListener) {
        super();
        this.context = context;
        this.searchList = searchList;
        this.searchListener = searchListener;
        // Both fields start as the same list object, so the display list and the source are one
        // list until the first filter result is published.
        this.duplicateList = searchList;
    }

    /**
     * Rows already on screen keep their icon until rebound, because this does not notify the
     * adapter.
     */
    public void setPoints(boolean isPoints){
        this.isPoints = isPoints;
    }
    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View convertView = LayoutInflater.from(context).inflate(R.layout.
                new_lb_item_search, parent, false);
        return new CustomViewHolder(convertView);
    }

    @Override
    public void onBindViewHolder(CustomViewHolder holder, final int position) {
        // A null entry leaves the row's views untouched.
        final JLeaderboardPage.Entry item = searchList.get(position);
        if (item != null) {
            holder.tvName.setText(item.getName());
            // Steps of zero or less are shown as blank text, not as 0, just like missing ranks
            // below.
            holder.tvName.setTextColor(ContextCompat.getColor(context, R.color.name));


            // update the user steps
            if (item.getSteps() > 0)
                holder.tvDistance.setText(FormatterUtil.formatNumber(item.getSteps())
                        + "");
            else
                holder.tvDistance.setText("");

            // no user rank hence just empty.
            if (item.getRank() > 0)
                holder.tvRank.setText(FormatterUtil.formatNumber(item.getRank()) + "");
            else
                holder.tvRank.setText("");
            // Fetch the user image
            Drawable imageDrawable = AndroidUtils
                    .getDefaultUserImageDrawable(context
                            .getApplicationContext());
            // The default avatar is stored as the view's tag and is also used as the placeholder
            // while loading, for an empty URI and on failure.
            holder.ivUserImage.setTag(imageDrawable);
            // Caching in memory and on disk lets a rebound row show its image without fetching it
            // again.
            DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder()
                    .showImageOnLoading(imageDrawable)
                    .showImageForEmptyUri(imageDrawable)
                    .showImageOnFail(imageDrawable).cacheOnDisk(true)
                    .cacheInMemory(true).build();

            // When Assert.isValid rejects the URL, the default bitmap is set directly and the
            // image loader is not called.
            if (Assert.isValid(item.getImageURL())) {
                ImageLoader.getInstance().displayImage(
                        item.getImageURL(),
                        holder.ivUserImage, displayImageOptions);
            } else {
                holder.ivUserImage
                        .setImageBitmap(AndroidUtils
                                .getDefaultUserImage(context
                                        .getApplicationContext()));
            }
            // on click of the image notify the listener
            holder.ivUserImage.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Rank, URL and id are passed even when the rank is 0 or less, unlike the row
                    // tap.
                    searchListener.onImageClicked(
                            item.getRank(),
                            item.getImageURL(),item.getId());
                }
            });

            if (isPoints){
                holder.footIcon.setBackgroundResource(R.drawable.wellness_icon);
            }else {
                holder.footIcon.setBackgroundResource(R.drawable.foot_icon);
            }

            holder.rowItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Entries with a rank of 0 or less ignore row taps.
                    if (item.getRank() > 0 ) {
                        searchListener.onSearchSelected(item.getRank());
                    }
                }
            });

        }

    }

    @Override
    public int getItemViewType(int position) {
        // Only one row type is used; the default implementation returns 0 for every position.
        return super.getItemViewType(position);
    }

    @Override
    public int getItemCount() {
        // A null display list counts as empty.
        return searchList != null ? searchList.size() : 0;
    }

    @Override
    public Filter getFilter() {
        // A new filter object is created on each call; it keeps no state of its own.
        return new ValueFilter();
    }

    private class ValueFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();

            ArrayList<JLeaderboardPage.Entry> filteredList = new ArrayList<>();

            // Matching is a case-insensitive substring test on the name: the constraint "an" keeps
            // any name containing "AN", "An" or "an" anywhere.
            if (constraint != null && constraint.length() > 0) {

                for (int i = 0; i < duplicateList.size(); i++) {
                    if (duplicateList.get(i).getName().toUpperCase().contains(constraint.toString().toUpperCase())) {
                        filteredList.add(duplicateList.get(i));
                    }
                }

                results.count = filteredList.size();
                results.values = filteredList;
            } else {
                // A null or empty constraint returns the whole source list.
                results.count = duplicateList.size();
                results.values = duplicateList;
            }
            return results;

        }


        @Override
        protected void publishResults(CharSequence constraint, FilterResults resultsFilter) {
            // The count, not the list, decides the branch. A blank query returns the source
            // itself, so clearing the search text shows every entry again.
            if (resultsFilter.count > 0) {
                searchList = (ArrayList<JLeaderboardPage.Entry>) resultsFilter.values;
                notifyDataSetChanged();
            } else {
                // a fresh list, so the unfiltered entries are kept for later searches
                searchList = new ArrayList<>();
                notifyDataSetChanged();
            }
        }
    }


    /**
     * Holds the row views, looked up once when a new_lb_item_search row is inflated.
     */
    public class CustomViewHolder extends RecyclerView.ViewHolder {
        TextView tvName, tvRank, tvDistance;
        ImageViewRounded ivUserImage;
        RelativeLayout rowItem;
        ImageView footIcon;

        public CustomViewHolder(View view) {
            super(view);

            this.tvName = (TextView) view.findViewById(R.id.tvUserName);
            this.tvDistance = (TextView) view.findViewById(R.id.tvDistance);
            this.tvRank = (TextView) view.findViewById(R.id.tvRank);
            this.ivUserImage = (ImageViewRounded) view.findViewById(R.id.ivUserImage);
            this.rowItem = (RelativeLayout) view.findViewById(R.id.rowItem);
            this.footIcon = (ImageView) view.findViewById(R.id.foot_icon);
        }
    }

    /**
     * Clears the displayed list in place and redraws.
     */
    public void clearAdapter(){
        searchList.clear();
        notifyDataSetChanged();
    }

}
