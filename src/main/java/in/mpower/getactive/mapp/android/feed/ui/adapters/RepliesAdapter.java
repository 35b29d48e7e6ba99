/*
 * Binds a list of reply tiles to reply_item rows, showing the author, text, avatar, relative time,
 * like icon and like count. Like toggles on either like view are sent through FeedActions. Liked
 * state is read fresh from each tile's reaction map, keyed by the current user's encoded id,
 * rather than from a per-view tag. The list belongs to the caller and is only read here.
 */
package in.mpower.getactive.mapp.android.feed.ui.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import in.mpower.getactive.mapp.android.common.auth.AuthManager;
import in.mpower.getactive.mapp.android.common.utils.CommonUtil;
import in.mpower.getactive.mapp.android.common.views.CircleImageView;
import in.mpower.getactive.mapp.android.feed.R;
import in.mpower.getactive.mapp.android.feed.ui.model.TileItem;
import in.mpower.getactive.mapp.android.feed.ui.model.UserReacted;
import in.mpower.getactive.mapp.android.feed.ui.offline.FeedActionCallBack;
import in.mpower.getactive.mapp.android.feed.ui.offline.FeedActionStatus;
import in.mpower.getactive.mapp.android.feed.ui.offline.FeedActions;
import in.mpower.getactive.mapp.android.feed.ui.offline.FeedFactory;
import in.mpower.getactive.mapp.android.feed.ui.offline.FeedUtil;
import in.mpower.getactive.mapp.android.feed.utils.DateTimeUtil;

import java.util.List;
import java.util.Map;

public class RepliesAdapter extends RecyclerView.Adapter<RepliesAdapter.CustomViewHolder> {

    /**
     * Avatars are cached both in memory and on disk.
     */
    private final DisplayImageOptions options;
    private List<TileItem> repliesList;
    private Context context;
    /**
     * Obtained once from FeedFactory and used for every reply like.
     */
    private final FeedActions feedActions;

    /**
     * Instantiates a new Replies adapter.
     *
     * @param context     the context
     * @param repliesList the replies list
     */
    public RepliesAdapter(Context context, List<TileItem> repliesList) {
        this.repliesList = repliesList;
        this.context = context;
        options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();
        this.feedActions = FeedFactory.getFeedAction();
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CustomViewHolder(LayoutInflater.from(context).inflate(R.layout.reply_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final CustomViewHolder viewHolder, int i) {
        final TileItem commentTile = repliesList.get(i);
        // A null entry returns early and leaves the holder's previous content in place.
        if (commentTile == null) return;
        viewHolder.tvTimeCreated.setText(DateTimeUtil.getTimeAgo(DateTimeUtil.getTimeInDate(commentTile.getHeader().getCreatedAt())));
        viewHolder.tvUserNameReply.setText(commentTile.getHeader().getCreatedBy().getName());
        viewHolder.tvReplyDescription.setText(commentTile.getTileData().getText());
        if (isLiked(commentTile)) {
            viewHolder.tvLike.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_like_12, 0, 0, 0);
        } else {
            viewHolder.tvLike.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.like_icon_small, 0, 0, 0);
        }

        // A recycled holder's pending load is cancelled and its picture reset to the layout's
        // default, which a reply without an image URL keeps.
        ImageLoader.getInstance().cancelDisplayTask(viewHolder.ivProfile);
        viewHolder.ivProfile.setImageResource(R.drawable.default_user_image);
        if (commentTile.getHeader().getCreatedBy().getImageUrl() != null) {
            ImageLoader.getInstance().displayImage(CommonUtil.validateImageUrl(commentTile.getHeader().getCreatedBy().getImageUrl()),
                    viewHolder.ivProfile, options);
        }

        // When social or reactions is null, the count text is left as it was, so a recycled holder
        // keeps the text from its last bind.
        displayReactions(viewHolder, commentTile);
        // Both like views share one handler, bound to this bind's tile.
        viewHolder.tvLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                actionLikedReply(commentTile, viewHolder);
            }
        });
        viewHolder.tvLikeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                actionLikedReply(commentTile, viewHolder);
            }
        });
    }

    /**
     * Sends the opposite of the tile's current liked state and sets the icon to match. The count
     * is redrawn from the tile before any update arrives; the tile itself is not changed here.
     */
    private void actionLikedReply(TileItem commentTile, CustomViewHolder viewHolder) {
        if (isLiked(commentTile)) {
            displayReactions(viewHolder, commentTile);
            viewHolder.tvLike.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.like_icon_small, 0, 0, 0);
            updateReplyReaction(commentTile, false);
        } else {
            displayReactions(viewHolder, commentTile);
            viewHolder.tvLike.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_like_12, 0, 0, 0);
            updateReplyReaction(commentTile, true);
        }
    }

    /**
     * The callback's onDone is empty, so success and failure statuses are both ignored here.
     */
    private void updateReplyReaction(TileItem commentTile, boolean isLiked) {
        feedActions.updateReaction(commentTile, isLiked, new FeedActionCallBack() {
            @Override
            public void onDone(FeedActionStatus status, String tileId, TileItem failedTitle) {

            }
        });
    }

    @Override
    public int getItemCount() {
        return repliesList.size();
    }

    /**
     * Also guards a null social, and is true only when the reaction map contains the logged-in
     * user's encoded id.
     */
    private boolean isLiked(TileItem tileItem) {
        if (tileItem.getSocial() == null || tileItem.getSocial().getReactions() == null) return false;
        if (tileItem.getSocial().getReactions().getUserReactionMap() == null) return false;
        Map<String, UserReacted> userReactionMap = tileItem.getSocial().getReactions().getUserReactionMap();
        if (userReactionMap != null) {
            return userReactionMap.containsKey(FeedUtil.getDefaultInstance().getEncodedId(AuthManager.getInstance().getCurrentLoggedInUser()));
        }
        return false;
    }

    /**
     * A total of 0 shows an empty string, 1 shows "1", and 7 shows "7".
     */
    private void displayReactions(CustomViewHolder viewHolder, TileItem tileItem) {
        if (tileItem.getSocial() == null || tileItem.getSocial().getReactions() == null)
            return;
        if (tileItem.getSocial().getReactions().getTotalCount() == 0) {
            viewHolder.tvLikeCount.setText("");
        } else if (tileItem.getSocial().getReactions().getTotalCount() < 2) {
            viewHolder.tvLikeCount.setText("" + tileItem.getSocial().getReactions().getTotalCount());
        } else {
            viewHolder.tvLikeCount.setText("" + tileItem.getSocial().getReactions().getTotalCount());
        }

    }

    /**
     * Caches the reply_item views. tvLike is the view with the tvLiked id, and tvLikeText is the
     * second tap target for liking.
     */
    public class CustomViewHolder extends RecyclerView.ViewHolder {

        public TextView tvUserNameReply;
        public TextView tvReplyDescription;
        public TextView tvLikeText;
        public TextView tvLike;
        public TextView tvLikeCount;
        CircleImageView ivProfile;
        public TextView tvTimeCreated;

        /**
         * Instantiates a new Custom view holder.
         *
         * @param view the view
         */
        public CustomViewHolder(View view) {
            super(view);
            tvUserNameReply = (TextView) view.findViewById(R.id.tvUserNameReply);
            tvReplyDescription = (TextView) view.findViewById(R.id.tvReplyDescription);
            tvLikeText = (TextView) view.findViewById(R.id.tvLikeText);
            tvLike = (TextView) view.findViewById(R.id.tvLiked);
            tvLikeCount = (TextView) view.findViewById(R.id.tvLikeCount);
            ivProfile = (CircleImageView) view.findViewById(R.id.ivProfile);
            tvTimeCreated = (TextView) view.findViewById(R.id.tvTimeCreated);
        }
    }
}
