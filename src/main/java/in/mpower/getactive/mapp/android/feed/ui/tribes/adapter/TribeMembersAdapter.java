/*
 * Backs a RecyclerView of tribe member images, loading each user's picture from its URL or falling
 * back to a default drawable. Every row tap calls onMemberSelected on the callback without saying
 * which member was tapped, so the callback reacts the same way to a tap anywhere in the list. The
 * list is held by reference and is not copied or filtered here.
 */
package in.mpower.getactive.mapp.android.feed.ui.tribes.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import in.mpower.getactive.mapp.android.common.utils.AndroidUtils;
import in.mpower.getactive.mapp.android.feed.R;
import in.mpower.getactive.mapp.android.feed.ui.model.User;
import in.mpower.getactive.mapp.android.feed.ui.tribes.interfaces.TribeMembersCallback;

import java.util.List;

public class TribeMembersAdapter extends RecyclerView.Adapter<TribeMembersAdapter.CustomViewHolder> {
    private Context context;
    private List<User> tribeList;
    private final String TAG = TribeAdapter.class.getSimpleName();
    private DisplayImageOptions options;
    private TribeMembersCallback tribeMembersCallback;

    /**
     * Keeps the caller's list itself, so later changes to it appear after a notify call on this
     * adapter.
     */
    public TribeMembersAdapter(Context context, List<User> tribeList, TribeMembersCallback tribeMembersCallback) {
        this.context = context;
        this.tribeList = tribeList;
        this.tribeMembersCallback = tribeMembersCallback;
        options = AndroidUtils.initImageLoader(context);
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CustomViewHolder(LayoutInflater.from(context).inflate(R.layout.tribe_member_image, parent, false));
    }

    @Override
    public void onBindViewHolder(CustomViewHolder holder, int position) {
        final User user = tribeList.get(position);

        // A null entry returns early, leaving the recycled row's previous image and click listener
        // in place.
        if (null == user) {
            return;
        }

        if (user.getImageUrl() != null && !user.getImageUrl().isEmpty()) {
            ImageLoader.getInstance().displayImage(user.getImageUrl(), holder.ivTribeImage, options);
        } else {
            holder.ivTribeImage.setImageDrawable(AndroidUtils.getDefaultUserImageDrawable(context));
        }
        // The listener is set again on each bind. It ignores position and user, so every row
        // triggers the same callback.
        holder.rlMemItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tribeMembersCallback.onMemberSelected();
            }
        });
    }


    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    @Override
    public int getItemCount() {
        // A null list yields zero rows instead of failing.
        return (tribeList != null ? tribeList.size() : 0);
    }

    public class CustomViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout rlMemItem;
        ImageView ivTribeImage;
        public CustomViewHolder(View itemView) {
            super(itemView);
            rlMemItem = (RelativeLayout) itemView.findViewById(R.id.rlMemItem);
            ivTribeImage = (ImageView) itemView.findViewById(R.id.ivMember);
        }
    }
}
