/*
 * Backs a filterable RecyclerView of users, each row showing the capitalized name and a profile
 * image. Once admin mode is set, a row's options icon becomes visible, and tapping it passes that
 * user to the listener's showOptions. Filtering searches duplicateList, the list given to the
 * constructor. It publishes either the matching subset or a fresh empty list into userList, which
 * getItemCount and binding read.
 */
package in.mpower.getactive.mapp.android.feed.ui.tribes.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import in.mpower.getactive.mapp.android.common.utils.AndroidUtils;
import in.mpower.getactive.mapp.android.common.utils.StringUtils;
import in.mpower.getactive.mapp.android.common.views.ImageViewRounded;
import in.mpower.getactive.mapp.android.feed.R;
import in.mpower.getactive.mapp.android.feed.ui.model.User;
import in.mpower.getactive.mapp.android.feed.ui.tribes.TribeAdmin.TribeMemberProcessInterface;

import java.util.ArrayList;
import java.util.List;

public class TribeMemberAdapter extends RecyclerView.Adapter<TribeMemberAdapter.CustomViewHolder>implements Filterable {
    /**
     * Read at bind time, so setAdmin only affects rows bound after the call.
     */
    private Boolean isAdmin = false;

    protected Context context;
    protected List<User> userList;
    protected TribeMemberProcessInterface listener;
    private List<User> duplicateList;
    private final String TAG = TribeAdapter.class.getSimpleName();
    protected DisplayImageOptions options;

    public TribeMemberAdapter(Context context, List<User> userList, TribeMemberProcessInterface listener) {
        this.context = context;
        this.userList = userList;
        this.listener = listener;
        // Same object as userList until a filter result is published. It remains the search source
        // for every filter pass.
        this.duplicateList = userList;
        options = AndroidUtils.initImageLoader(context);
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CustomViewHolder(LayoutInflater.from(context).inflate(R.layout.add_member_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(CustomViewHolder holder, int position) {
        final User item = userList.get(position);

        if (null == item) {
            return;
        }

        holder.tvName.setText(StringUtils.capitalized(item.getName()));
        // A null or empty URL uses the default drawable, so a recycled row does not keep another
        // user's picture.
        if (item.getImageUrl() != null && !item.getImageUrl().isEmpty()) {
            ImageLoader.getInstance().displayImage(item.getImageUrl(), holder.ivUserProfile, options);
        } else {
            holder.ivUserProfile.setImageDrawable(AndroidUtils.getDefaultUserImageDrawable(context));
        }

        // optionsIv is null-checked because findViewById returns null when the inflated layout has
        // no view with that id.
        if (isAdmin && holder.optionsIv != null){
            holder.optionsIv.setVisibility(View.VISIBLE);
            holder.optionsIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.showOptions(item);
                }
            });
        }
    }


    public class CustomViewHolder extends RecyclerView.ViewHolder {

        public TextView tvName;
        public ImageViewRounded ivUserProfile;
        public ImageView optionsIv;

        public CustomViewHolder(View itemView) {
            super(itemView);
            tvName = (TextView) itemView.findViewById(R.id.tvUserName);
            ivUserProfile = (ImageViewRounded) itemView.findViewById(R.id.ivRoundedProfile);
            optionsIv = (ImageView) itemView.findViewById(R.id.options_iv);
        }
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    @Override
    public int getItemCount() {
        return (userList != null ? userList.size() : 0);
    }


    @Override
    public Filter getFilter() {
        return new ValueFilter();
    }

    private class ValueFilter extends Filter {
        //Invoked in a worker thread to filter the data according to the constraint.
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            ArrayList filterList = new ArrayList();
            // Case-insensitive substring match on the user name: "an" matches both "Anita" and
            // "Sharan". A null or empty constraint returns the full source list.
            if (constraint != null && constraint.length() > 0) {
                for (int i = 0; i < duplicateList.size(); i++) {
                    User data = duplicateList.get(i);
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
            // A positive count publishes the matching list, or the full source list when the
            // constraint was empty.
            if (results.count > 0) {
                userList = (ArrayList<User>) results.values;
                notifyDataSetChanged();
            } else {
                // userList may still be the unfiltered list, so replace it instead of clearing it
                userList = new ArrayList<>();
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Rows already on screen change only when they are bound again, so set this before the data is
     * shown or follow it with notifyDataSetChanged.
     */
    public void setAdmin(Boolean admin) {
        isAdmin = admin;
    }
}
