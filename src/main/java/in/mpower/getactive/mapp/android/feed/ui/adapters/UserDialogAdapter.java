/*
 * Binds a list of users into RecyclerView rows, each showing a name and a round profile picture.
 * The boolean given to the constructor picks the data source for the adapter's whole life: in
 * comment mode rows read User entries, otherwise UserReacted entries. Both getItemCount and
 * onBindViewHolder switch on that same flag, so the list that is not selected is never read.
 * Pictures load asynchronously through the shared ImageLoader with the options built in the
 * constructor. Each row's image view carries the requested URL as its tag, so late results can be
 * matched to the row that asked for them.
 */
package in.mpower.getactive.mapp.android.feed.ui.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import in.mpower.getactive.mapp.android.common.utils.CommonUtil;
import in.mpower.getactive.mapp.android.common.views.CircleImageView;
import in.mpower.getactive.mapp.android.feed.R;
import in.mpower.getactive.mapp.android.feed.ui.model.User;
import in.mpower.getactive.mapp.android.feed.ui.model.UserReacted;

import java.util.List;

public class UserDialogAdapter extends RecyclerView.Adapter<UserDialogAdapter.CustomViewHolder> {
    private Context mContext;
    private List<User> _userList;
    private List<UserReacted> _userReactedList;
    /**
     * Set once in the constructor; it decides which of the two lists backs the rows.
     */
    private boolean isComment;

    DisplayImageOptions options;

    public UserDialogAdapter(Context context, List<User> userList, List<UserReacted> userReactedList, boolean comment) {
        this._userList = userList;
        this.mContext = context;
        this._userReactedList = userReactedList;
        this.isComment = comment;


        // Decoded images are kept in both the memory and the disk cache, so rows scrolled back
        // into view reuse them instead of downloading again.
        options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View view = inflater.inflate(R.layout.user_item, parent, false);
        return new CustomViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final CustomViewHolder holder, int position) {

        // A view that has not been laid out yet reports a width or height of 0, and then no target
        // size is passed. For example, a measured 96x96 view gives ImageSize(96, 96).
        ImageSize targetSize = holder.ivProfile.getWidth() > 0 && holder.ivProfile.getHeight() > 0
                ? new ImageSize(holder.ivProfile.getWidth(), holder.ivProfile.getHeight()) : null;

        if (isComment) {
            User user = _userList.get(position);

            // A null entry leaves the row's views as they were and starts no image load.
            if (user == null) {
                return;
            }
            holder.tvUserName.setText(user.getName());

            final String imageUrl = CommonUtil.validateImageUrl(user.getImageUrl());
            // The tag records which URL this holder now expects; when a recycled holder is rebound
            // to another user, the tag is overwritten before the older load finishes.
            holder.ivProfile.setTag(imageUrl);
            ImageLoader.getInstance().loadImage(imageUrl, targetSize, options, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View arg1, Bitmap loadedImage) {
                    // The bitmap is applied only if the tag still equals the URL this load started
                    // with, so a stale image never lands on a reused row.
                    if (TextUtils.equals(imageUrl, (String) holder.ivProfile.getTag())) {
                        holder.ivProfile.setImageBitmap(loadedImage);
                    }
                }

                @Override
                public void onLoadingFailed(String imageUri, View arg1, FailReason arg2) {
                    if (TextUtils.equals(imageUrl, (String) holder.ivProfile.getTag())) {
                        // On failure the default account icon is shown, again only if the row
                        // still expects this URL.
                        holder.ivProfile.setImageResource(R.drawable.ic_account_circle);
                    }
                }
            });
        } else {
            // In reaction mode the name and picture come from the user nested in the reaction
            // entry, with the same tag check.
            UserReacted userReacted = _userReactedList.get(position);

            if (userReacted == null) {
                return;
            }
            holder.tvUserName.setText(userReacted.getUser().getName());

            final String imageUrl = CommonUtil.validateImageUrl(userReacted.getUser().getImageUrl());
            holder.ivProfile.setTag(imageUrl);
            ImageLoader.getInstance().loadImage(imageUrl, targetSize, options,
                    new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View arg1, Bitmap loadedImage) {
                            if (TextUtils.equals(imageUrl, (String) holder.ivProfile.getTag())) {
                                holder.ivProfile.setImageBitmap(loadedImage);
                            }
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View arg1, FailReason arg2) {
                            if (TextUtils.equals(imageUrl, (String) holder.ivProfile.getTag())) {
                                holder.ivProfile.setImageResource(R.drawable.ic_account_circle);
                            }
                        }
                    });
        }
    }

    @Override
    public int getItemCount() {
        // Uses the same flag as onBindViewHolder, so positions always index the list that is
        // actually read.
        return isComment ? _userList.size() : _userReactedList.size();
    }


    public class CustomViewHolder extends RecyclerView.ViewHolder {
        private TextView tvUserName;
        private CircleImageView ivProfile;

        public CustomViewHolder(View itemView) {
            super(itemView);
            tvUserName = (TextView) itemView.findViewById(R.id.tvUserName);
            ivProfile = (CircleImageView) itemView.findViewById(R.id.ivProfile);
        }
    }
}
