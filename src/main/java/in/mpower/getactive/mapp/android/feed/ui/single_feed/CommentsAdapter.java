/*
 * Shows one root tile's comments in a RecyclerView placed inside a NestedScrollView and sends row
 * actions to the feed action layer. Rows live in a list plus a map from tile id to row index, so
 * setData replaces everything while setSingleValue inserts or updates a single row. When
 * setCommentAndReply names a target, binding that comment's row fetches the reply once, caches it
 * and shows it inline. A global layout listener then scrolls the outer view to that row once.
 * setCommentAndReply must run before any row is bound or laid out, because binding and the
 * listener read commentId and replyId directly.
 */
package in.mpower.getactive.mapp.android.feed.ui.single_feed;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import in.mpower.getactive.mapp.android.common.auth.AuthManager;
import in.mpower.getactive.mapp.android.common.utils.CommonUtil;
import in.mpower.getactive.mapp.android.common.views.CircleImageView;
import in.mpower.getactive.mapp.android.feed.R;
import in.mpower.getactive.mapp.android.feed.firebase.enums.CreatedAs;
import in.mpower.getactive.mapp.android.feed.ui.AllRepliesActivity;
import in.mpower.getactive.mapp.android.feed.ui.model.Header;
import in.mpower.getactive.mapp.android.feed.ui.model.Reaction;
import in.mpower.getactive.mapp.android.feed.ui.model.TileItem;
import in.mpower.getactive.mapp.android.feed.ui.offline.FeedFactory;
import in.mpower.getactive.mapp.android.feed.ui.offline.FeedUtil;
import in.mpower.getactive.mapp.android.feed.utils.DateTimeUtil;

import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommentsAdapter extends RecyclerView.Adapter<CommentsAdapter.CommentsViewHolder> {


    /**
     * Rows in display order; each index must match the value stored for that row's tile id in
     * elementPositionMap.
     */
    private List<TileItem> comments;

    /**
     * Maps a tile id to its row index. setData rebuilds it fully, and setSingleValue adds one
     * entry per appended row.
     */
    private Map<String, Integer> elementPositionMap;
    private RecyclerView commentsRecyclerView;
    private NestedScrollView nestedScrollView;
    /**
     * Target comment whose row shows a reply inline and is scrolled to.
     */
    private String commentId;
    private String replyId;
    /**
     * Cached copy of the reply named by replyId. While it is null, binding the target row triggers
     * a fetch; setCommentAndReply clears it so a new target is fetched again.
     */
    private TileItem replyTile;
    private TileItem rootTile;
    /**
     * Tile ids whose reply box the user opened. Recycled holders read this list so the box stays
     * open when a row is rebound; sending removes the id.
     */
    private List<String> commentsForWhichReplyInputWasOpened;
    private DisplayImageOptions options;

    /**
     * The global layout callback fires on every layout pass, so this flag limits the scroll to
     * once per target; without it the view would keep snapping back to the comment.
     */
    private boolean alreadyScrolled = false;

    {
        comments = new ArrayList<>();
        elementPositionMap = new HashMap<>();
        commentsForWhichReplyInputWasOpened = new ArrayList<>();
        replyTile = null;
    }

    CommentsAdapter(@NonNull NestedScrollView nestedScrollView) {
        this.nestedScrollView = nestedScrollView;
        this.options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.commentsRecyclerView = recyclerView;
        // Waits until rows are mapped and a target is set. The first layout that finds the target
        // scrolls to it.
        this.commentsRecyclerView.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            if (!elementPositionMap.isEmpty() && !commentId.isEmpty() && !alreadyScrolled)
                scrollContainer();
        });
    }

    @NonNull
    @Override
    public CommentsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row view itself.
        return new CommentsViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.comment_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final CommentsViewHolder holder, int position) {
        holder.populateData(comments.get(position));
    }

    @Override
    public int getItemCount() {
        return comments.size();
    }

    void setRootTile(@NonNull TileItem tileItem ) {
        rootTile = tileItem;
    }

    /**
     * Copies the items into the adapter's own list, then rebuilds the id map before the full
     * refresh so that later lookups use the new indexes.
     */
    void setData(@NonNull List<TileItem> comments) {
        if (!this.comments.isEmpty())
            this.comments.clear();
        this.comments.addAll(comments);
        populateElementPositionMap();
        notifyDataSetChanged();
    }

    /**
     * Inserts or replaces a row by tile id. Example: with three rows, an unknown id is appended at
     * index 3, mapped to 3 and reported as an insertion at 3. An id already mapped to 1 replaces
     * row 1 and is reported as a change at 1.
     */
    void setSingleValue(@NonNull TileItem comment) {
        if (isNewElement(comment.getHeader().getTileId())) {
            comments.add(comment);
            int size = comments.size() - 1;
            notifyItemInserted(size);
            elementPositionMap.put(comment.getHeader().getTileId(), size);
        } else {
            int position = elementPositionMap.get(comment.getHeader().getTileId());
            comments.set(position, comment);
            notifyItemChanged(position);
        }
    }

    /**
     * Resets the scroll flag and cached reply so the new target is scrolled to and fetched afresh.
     */
    void setCommentAndReply(@NonNull String commentId, @NonNull String replyId) {
        this.commentId = commentId;
        this.replyId = replyId;
        this.alreadyScrolled = false;
        this.replyTile = null;
    }

    private void populateElementPositionMap() {
        // Ids of an earlier list must not keep pointing at rows of this one.
        elementPositionMap.clear();
        for (int i = 0; i < comments.size(); i++) {
            elementPositionMap.put(comments.get(i).getHeader().getTileId(), i);
        }
    }

    private boolean isNewElement(@NonNull String tileId) {
        return !elementPositionMap.containsKey(tileId);
    }

    /**
     * getChildAt indexes the views currently attached, so it matches the adapter position only
     * when rows from index 0 are attached. If no view is found, the scroll goes to the top of the
     * list. Example: a row at y 240 in a list at y 600 scrolls to 840. The flag is set only when
     * the id is mapped, so an unmapped target is retried on each layout.
     */
    private void scrollContainer() {
        Integer position = elementPositionMap.get(commentId);
        if (position != null) {
            View view = commentsRecyclerView.getChildAt(position);
            float top = 0;
            if (view != null)
                top = view.getY();
            top += commentsRecyclerView.getY();
            nestedScrollView.smoothScrollTo(0, (int) top);
            this.alreadyScrolled = true;
        }
    }

    /**
     * True only when the reactions and their user map exist and the map contains the encoded id of
     * the logged-in user.
     */
    private boolean isLiked(TileItem item) {
        if(item.getSocial().getReactions() == null){
            return false;
        }
        if(item.getSocial().getReactions().getUserReactionMap() == null){
            return false;
        }

        Map<?, ?> users = item.getSocial().getReactions().getUserReactionMap();
        return users != null &&
                users.containsKey(FeedUtil.getDefaultInstance()
                        .getEncodedId(AuthManager.getInstance().getCurrentLoggedInUser()));
    }

    /**
     * When the reaction is null, the view's text is left unchanged.
     */
    private void displayReactions(@NonNull TextView view, @Nullable Reaction reaction) {
        if (reaction != null) {
            view.setText(String.valueOf(reaction.getTotalCount()));
        }
    }

    /**
     * The icon and count reflect the item as read before the toggle is sent. updateReaction
     * receives the opposite of the current state, so a liked item is unliked and an unliked one
     * liked.
     */
    private void handleLikeDislike(@NonNull TileItem item, @NonNull TextView likeView, @NonNull TextView countView) {
        boolean isLiked = isLiked(item);
        if (isLiked) {
            likeView.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.like_icon_small, 0, 0, 0);
        } else {
            likeView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_like_12, 0, 0, 0);
        }
        displayReactions(countView, item.getSocial().getReactions());
        FeedFactory.getFeedAction().updateReaction(item, !isLiked,null);
    }

    private void showCommentAndItsReplies(@NonNull TileItem comment, @NonNull Context context) {
        context.startActivity(new Intent(context, AllRepliesActivity.class)
                .putExtra("root", rootTile)
                .putExtra("object", comment)
                .putExtra("tileId", comment.getHeader().getTileId()));
    }

    /**
     * Results are handled on the main thread. On success the reply is cached and rendered. On
     * error only the spinner is hidden and replyTile stays null, so the next bind of the target
     * row fetches again.
     */
    private void loadReply(@NonNull String replyId, @NonNull LinearLayout parentContainer, @Nullable ProgressBar progressBar) {
        new SingleFeedFetcher().fetchTile(replyId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<TileItem>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onSuccess(TileItem tileItem) {
                        replyTile = tileItem;
                        populateReplyData(parentContainer, progressBar);
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (progressBar != null) {
                            progressBar.setVisibility(View.GONE);
                        }
                    }
                });
    }

    /**
     * Removes existing children before adding the new view, so a rebind or refetch replaces the
     * shown reply rather than stacking a second one. The profile bitmap is set from the loader
     * callback; with no image URL, the layout's own image stays.
     */
    private void populateReplyData(@NonNull final LinearLayout parentContainer, @Nullable ProgressBar progressBar) {

        View replyView = LayoutInflater.from(parentContainer.getContext()).inflate(R.layout.reply_item, parentContainer, false);
        LinearLayout.LayoutParams replyParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        ImageLoader imageLoader = ImageLoader.getInstance();
        if (replyTile.getHeader().getCreatedBy().getImageUrl() != null) {
            imageLoader.loadImage(CommonUtil.validateImageUrl(replyTile.getHeader().getCreatedBy().getImageUrl()), options, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    ((ImageView) replyView.findViewById(R.id.ivProfile)).setImageBitmap(loadedImage);
                }
            });
        }
        final TextView tvLike = replyView.findViewById(R.id.tvLiked);
        final TextView tvLikeCount = replyView.findViewById(R.id.tvLikeCount);

        if (isLiked(replyTile)) {
            tvLike.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_like_12, 0, 0, 0);
        }else
            tvLike.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.like_icon_small, 0, 0, 0);

        TextView tvTimeCreated = replyView.findViewById(R.id.tvTimeCreated);
        tvTimeCreated.setText(DateTimeUtil.getTimeAgo(DateTimeUtil.getTimeInDate(replyTile.getHeader().getCreatedAt())));
        tvLike.setOnClickListener(v -> handleLikeOnReply(parentContainer, tvLike, tvLikeCount));
        View tvLikeText = replyView.findViewById(R.id.tvLikeText);
        tvLikeText.setOnClickListener(v -> handleLikeOnReply(parentContainer, tvLike, tvLikeCount));

        ((TextView) replyView.findViewById(R.id.tvUserNameReply)).setText(replyTile.getHeader().getCreatedBy().getName());
        ((TextView) replyView.findViewById(R.id.tvReplyDescription)).setText(replyTile.getTileData().getText());
        displayReactions(tvLikeCount, replyTile.getSocial().getReactions());
        parentContainer.removeAllViews();
        parentContainer.addView(replyView, replyParams);
    }

    /**
     * Toggles the like on the cached reply, then refetches it without a spinner, so the fetched
     * tile replaces both the cache and the view.
     */
    private void handleLikeOnReply(@NonNull LinearLayout parentContainer, @NonNull TextView tvLike, @NonNull TextView tvLikeCount) {
        handleLikeDislike(replyTile, tvLike, tvLikeCount);
        loadReply(this.replyId, parentContainer, null);
    }

    /**
     * Looks up each row view once so that binding only sets values.
     */
    class CommentsViewHolder extends RecyclerView.ViewHolder {

        private CircleImageView ivProfile;
        private TextView tvLike;
        private TextView tvHeart;
        private TextView tvLikeCount;
        private TextView tvUserName;
        private TextView tvTimeCreated;
        private TextView tvUserComment;
        private TextView tvViewReply;
        private TextView tvReply;
        private RelativeLayout commentDescriptionLl;
        private ProgressBar progressBar;
        private LinearLayout llReplyParentContainer;
        private RelativeLayout rlReplyInputContainer;
        private EditText replyInputEt;
        private Button sendBt;

        public CommentsViewHolder(View view) {
            super(view);
            tvLike = view.findViewById(R.id.tvLiked);
            tvUserComment = view.findViewById(R.id.tvDescription);
            tvUserName = view.findViewById(R.id.tvUserName);
            tvReply = view.findViewById(R.id.tvReply);
            commentDescriptionLl = view.findViewById(R.id.rlDescription);
            rlReplyInputContainer = view.findViewById(R.id.rlReply);
            tvViewReply = view.findViewById(R.id.tvViewReply);
            llReplyParentContainer = view.findViewById(R.id.llReplyContainer);
            tvLikeCount = view.findViewById(R.id.tvLikeCount);
            progressBar = view.findViewById(R.id.progress_indicator);
            ivProfile = view.findViewById(R.id.ivProfile);
            tvHeart = view.findViewById(R.id.tvHeart);
            tvTimeCreated = view.findViewById(R.id.tvTimeCreated);
            replyInputEt = view.findViewById(R.id.etComment);
            sendBt = view.findViewById(R.id.btnSend);
        }

        /**
         * Holders are recycled, so every visual state is set in both branches. Reply counts pick a
         * string by number: 1 uses the replyone string, and 5 gives "5" followed by the replies
         * string. INVISIBLE keeps the label's space when there are no replies. Only the target row
         * shows the reply area, using the cached reply or a fetch.
         */
        void populateData(@NonNull final TileItem comment) {
            Header header = comment.getHeader();
            tvUserName.setText(header.getCreatedBy().getName());
            tvUserComment.setText(comment.getTileData().getText());
            if (isLiked(comment)) {
                tvLike.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_like_12, 0, 0, 0);
            }else
                tvLike.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.like_icon_small, 0, 0, 0);

            ImageLoader imageLoader = ImageLoader.getInstance();
            if (header.getCreatedBy().getImageUrl() != null) {
                imageLoader.displayImage(CommonUtil.validateImageUrl(header.getCreatedBy().getImageUrl()), ivProfile, options);
            } else {
                imageLoader.cancelDisplayTask(ivProfile);
                ivProfile.setImageResource(R.drawable.default_user_image);
            }
            tvTimeCreated.setText(DateTimeUtil.getTimeAgo(DateTimeUtil.getTimeInDate(header.getCreatedAt())));
            displayReactions(tvLikeCount, comment.getSocial().getReactions());
            if (comment.getSocial().getComments() != null && comment.getSocial().getComments().getCount() > 0) {
                tvViewReply.setVisibility(View.VISIBLE);
                int count = comment.getSocial().getComments().getCount();
                if (1 == count) {
                    tvViewReply.setText(String.format("%s %s", count, tvViewReply.getContext().getResources().getString(R.string.replyone)));
                } else {
                    tvViewReply.setText(String.format("%s %s", count, tvViewReply.getContext().getResources().getString(R.string.replies)));
                }
            } else {
                tvViewReply.setVisibility(View.INVISIBLE);
            }
            if (commentId.equals(header.getTileId()) && !replyId.isEmpty()) {
                llReplyParentContainer.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                if (replyTile == null) {
                    loadReply(replyId, llReplyParentContainer, progressBar);
                } else {
                    populateReplyData(llReplyParentContainer, progressBar);
                }
            } else {
                llReplyParentContainer.setVisibility(View.GONE);
            }
            if (commentsForWhichReplyInputWasOpened.contains(comment.getHeader().getTileId())) {
                rlReplyInputContainer.setVisibility(View.VISIBLE);
            } else {
                rlReplyInputContainer.setVisibility(View.GONE);
            }
            tvLike.setOnClickListener(v -> handleLikeDislike(comment, tvLike, tvLikeCount));
            tvHeart.setOnClickListener(v -> handleLikeDislike(comment, tvLike, tvLikeCount));

            // Records the id so the box reopens if this holder is recycled and the row is bound
            // again.
            tvReply.setOnClickListener(v -> {
                rlReplyInputContainer.setVisibility(View.VISIBLE);
                replyInputEt.setHint(String.format("Reply to %s", header.getCreatedBy().getName()));
                commentsForWhichReplyInputWasOpened.add(comment.getHeader().getTileId());
            });
            tvViewReply.setOnClickListener(v -> showCommentAndItsReplies(comment, tvViewReply.getContext()));
            commentDescriptionLl.setOnClickListener(v -> showCommentAndItsReplies(comment, commentDescriptionLl.getContext()));
            // Trimmed text is posted as a REPLY to this comment under the root tile, and the box
            // is then closed. Blank or whitespace-only input only shows a toast.
            sendBt.setOnClickListener(v -> {
                String replyText = replyInputEt.getText().toString().trim();
                if (!replyText.isEmpty()) {
                    FeedFactory.getFeedAction().addTextComment(comment, rootTile, replyText, CreatedAs.REPLY, null);
                    rlReplyInputContainer.setVisibility(View.GONE);
                    commentsForWhichReplyInputWasOpened.remove(comment.getHeader().getTileId());
                } else {
                    Toast.makeText(sendBt.getContext(), "Please write something to reply", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

}
